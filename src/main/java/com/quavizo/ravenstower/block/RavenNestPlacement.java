/*
 * Works out where ravens sit in a nest block and keeps juvenile ravens inside it without
 * overlapping each other. ravenSeat and ravenFeet turn a block position into world coordinates
 * using the model pivot and scale. juvenileRadius sets how far a juvenile's centre may stray from
 * the block centre, and constrainJuvenile clamps position and velocity to that box.
 * separateJuveniles gathers a group's live juveniles and pushes overlapping pairs apart over a few
 * passes. If overlap remains, it falls back to an exhaustive search over a 5x5 grid of spots for
 * the arrangement with the least total movement, and neither step moves resting juveniles.
 */
package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.ai.RavenGroundSeparation;
import com.quavizo.ravenstower.entity.ai.RavenGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class RavenNestPlacement {
    /**
     * Model coordinates are in sixteenths of a block, so pivot values are divided by 16 and then
     * scaled by this factor.
     */
    public static final float MODEL_SCALE = 0.5F;
    public static final double FLOOR_BOTTOM = 0.011875D;
    /**
     * Height above the block's base where a raven's feet rest; it is both the feet Y and the
     * lowest Y a juvenile may take.
     */
    public static final double COLLISION_TOP = 0.0371875D;
    /**
     * The inner walls sit at 1/16 and 15/16 of the block, which leaves 0.875 of usable width.
     */
    public static final double INNER_MIN = 0.0625D;
    public static final double INNER_MAX = 0.9375D;
    /**
     * Headroom for juveniles: a juvenile's Y may rise by this height minus its own bounding-box
     * height.
     */
    public static final double JUVENILE_SPACE_HEIGHT = 16.0D / 16.0D;
    /**
     * Pivot in model pixels; ravenSeat subtracts its X from the block centre but adds its Z.
     */
    private static final Vec3 RAVEN_PIVOT = new Vec3(1.78641D, 3.72905D, 0.63494D);
    public static final Vec3 BREEDING_BODY_ANCHOR = new Vec3(
            0.007099375D,
            0.13306562499999997D,
            0.09593375D
    );

    /**
     * For a block at (0, 64, 0), the X offset is 1.78641 * 0.5 / 16 ≈ 0.0558, giving roughly
     * (0.4442, 64.1165, 0.5198).
     */
    public static Vec3 ravenSeat(BlockPos pos) {
        return new Vec3(
                (double) pos.getX()
                        + 0.5D
                        - (RAVEN_PIVOT.x * MODEL_SCALE / 16.0D),
                (double) pos.getY()
                        + (RAVEN_PIVOT.y * MODEL_SCALE / 16.0D),
                (double) pos.getZ()
                        + 0.5D
                        + (RAVEN_PIVOT.z * MODEL_SCALE / 16.0D)
        );
    }

    /**
     * Keeps the seat's horizontal position but drops Y to the collision top, about 0.079 below the
     * seat.
     */
    public static Vec3 ravenFeet(BlockPos pos) {
        Vec3 seat = ravenSeat(pos);
        return new Vec3(seat.x, (double) pos.getY() + COLLISION_TOP, seat.z);
    }

    /**
     * Half of the inner width left after the raven's own width. A width of 0.375 gives (0.875 -
     * 0.375) / 2 = 0.25, and any width of 0.875 or more gives 0, which pins the juvenile to the
     * centre.
     */
    public static double juvenileRadius(AbstractRavenEntity raven) {
        return Math.max(0.0D, (INNER_MAX - INNER_MIN - raven.getBbWidth()) / 2.0D);
    }

    /**
     * Clamps the juvenile into a square around the block centre with half-size juvenileRadius,
     * between the floor and the headroom ceiling, and cancels only velocity that points further
     * out.
     */
    public static void constrainJuvenile(AbstractRavenEntity raven, BlockPos towerPos) {
        double radius = juvenileRadius(raven);
        double minX = towerPos.getX() + 0.5D - radius;
        double maxX = towerPos.getX() + 0.5D + radius;
        double minZ = towerPos.getZ() + 0.5D - radius;
        double maxZ = towerPos.getZ() + 0.5D + radius;
        double minY = (double) towerPos.getY() + COLLISION_TOP;
        // With a bounding-box height of 0.5, maxY is minY + 0.5, so the top of the box never goes
        // past one block above the floor.
        double maxY = minY + Math.max(0.0D, JUVENILE_SPACE_HEIGHT - raven.getBbHeight());

        double x = Mth.clamp(raven.getX(), minX, maxX);
        double y = Mth.clamp(raven.getY(), minY, maxY);
        double z = Mth.clamp(raven.getZ(), minZ, maxZ);

        Vec3 velocity = raven.getDeltaMovement();
        // Inward velocity is kept, so a juvenile at a wall can still move back toward the centre.
        if ((x <= minX && velocity.x < 0.0D) || (x >= maxX && velocity.x > 0.0D)) {
            velocity = new Vec3(0.0D, velocity.y, velocity.z);
        }
        // The floor test uses the unclamped Y, so downward speed is cancelled only when the raven
        // was below the floor, not when it stands exactly on it.
        if ((raven.getY() < minY && velocity.y < 0.0D) || (y >= maxY && velocity.y > 0.0D)) {
            velocity = new Vec3(velocity.x, 0.0D, velocity.z);
        }
        if ((z <= minZ && velocity.z < 0.0D) || (z >= maxZ && velocity.z > 0.0D)) {
            velocity = new Vec3(velocity.x, velocity.y, 0.0D);
        }

        // setPos is called only when a coordinate actually changed.
        if (x != raven.getX() || y != raven.getY() || z != raven.getZ()) {
            raven.setPos(x, y, z);
        }
        // This is a reference comparison: a new Vec3 exists only when some component was zeroed,
        // so setDeltaMovement runs only then.
        if (velocity != raven.getDeltaMovement()) {
            raven.setDeltaMovement(velocity);
        }
    }

    /**
     * Only members of the juvenile's raven group are separated; ravens outside the group are
     * ignored.
     */
    public static void separateJuveniles(AbstractRavenEntity juvenile, BlockPos towerPos) {
        RavenGroup group = juvenile.getRavenGroup();
        if (group == null) {
            return;
        }

        List<AbstractRavenEntity> orderedJuveniles = new ArrayList<>();
        for (AbstractRavenEntity member : group.getMembers()) {
            // Dead, removed, adult and other-level members are skipped, so they neither move nor
            // block others.
            if (!member.isJuvenile()
                    || !member.isAlive()
                    || member.isRemoved()
                    || member.level() != juvenile.level()) {
                continue;
            }
            // Clamping first means every push starts from an in-bounds position.
            constrainJuvenile(member, towerPos);
            orderedJuveniles.add(member);
        }

        // Sorting by entity id fixes the pair order, and with it the push order, whatever order
        // the group returns members in.
        orderedJuveniles.sort(Comparator.comparingInt(Entity::getId));

        // Clamping after a push can create a new overlap with a third juvenile, so up to 8 passes
        // run and stop early once a pass moves nothing.
        for (int iteration = 0; iteration < 8; iteration++) {
            boolean moved = false;
            for (int i = 0; i < orderedJuveniles.size(); i++) {
                for (int j = i + 1; j < orderedJuveniles.size(); j++) {
                    AbstractRavenEntity first = orderedJuveniles.get(i);
                    AbstractRavenEntity second = orderedJuveniles.get(j);
                    Vec3 overlap = RavenGroundSeparation.overlap(
                            first, first.getX(), first.getZ(), first.isResting(),
                            second, second.getX(), second.getZ(), second.isResting()
                    );
                    // Two resting juveniles are never pushed, even when they overlap.
                    if (overlap == null || (first.isResting() && second.isResting())) {
                        continue;
                    }

                    // Both active means each takes half, so together they move apart by the full
                    // overlap; if one rests, the other takes the whole overlap alone.
                    double firstPush = first.isResting() ? 0.0D : second.isResting() ? 1.0D : 0.5D;
                    double secondPush = second.isResting() ? 0.0D : first.isResting() ? 1.0D : 0.5D;
                    first.setPos(
                            first.getX() + overlap.x * firstPush,
                            first.getY(),
                            first.getZ() + overlap.z * firstPush
                    );
                    second.setPos(
                            second.getX() - overlap.x * secondPush,
                            second.getY(),
                            second.getZ() - overlap.z * secondPush
                    );
                    constrainJuvenile(first, towerPos);
                    constrainJuvenile(second, towerPos);
                    moved = true;
                }
            }
            if (!moved) {
                break;
            }
        }

        // Pushing can stall against the walls, so any overlap left is handed to the grid search.
        if (hasJuvenileOverlap(orderedJuveniles)) {
            resolveCrowdedJuveniles(orderedJuveniles, towerPos);
        }
    }

    /**
     * True as soon as any pair overlaps at its current position.
     */
    private static boolean hasJuvenileOverlap(List<AbstractRavenEntity> juveniles) {
        for (int i = 0; i < juveniles.size(); i++) {
            for (int j = i + 1; j < juveniles.size(); j++) {
                if (juvenileOverlapAt(
                        juveniles.get(i),
                        juveniles.get(i).getX(),
                        juveniles.get(i).getZ(),
                        juveniles.get(j),
                        juveniles.get(j).getX(),
                        juveniles.get(j).getZ()
                )) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works only for 2 to 4 juveniles; with 25 spots each, 4 juveniles give at most 25^4 = 390,625
     * full arrangements.
     */
    private static void resolveCrowdedJuveniles(
            List<AbstractRavenEntity> juveniles,
            BlockPos towerPos
    ) {
        int count = juveniles.size();
        if (count < 2 || count > 4) {
            return;
        }

        int[] current = new int[count];
        int[] best = new int[count];
        // A one-element array lets the recursion lower the shared bound in place.
        double[] bestDistance = new double[] { Double.POSITIVE_INFINITY };
        findSeparatedArrangement(juveniles, towerPos, 0, current, best, 0.0D, bestDistance);
        // Still infinite means no overlap-free arrangement exists, so positions are left as they
        // are.
        if (!Double.isFinite(bestDistance[0])) {
            return;
        }

        for (int i = 0; i < count; i++) {
            AbstractRavenEntity juvenile = juveniles.get(i);
            // Resting juveniles were searched only at their own position, so they are not moved.
            if (juvenile.isResting()) {
                continue;
            }

            double radius = juvenileRadius(juvenile);
            // Spot index to grid: spot 7 is column 2, row 1, so X is the centre and Z is centre -
            // radius / 2. Y is kept.
            double x = towerPos.getX() + 0.5D - radius + radius * 2.0D * (best[i] % 5) / 4.0D;
            double z = towerPos.getZ() + 0.5D - radius + radius * 2.0D * (best[i] / 5) / 4.0D;
            juvenile.setPos(x, juvenile.getY(), z);
        }
    }

    /**
     * Depth-first search that gives each juvenile a spot in list order. The cost is the sum of
     * squared horizontal moves, and a branch is cut once its cost reaches the best so far. Because
     * cost only grows, no cheaper arrangement is cut, and on ties the first one found is kept.
     */
    private static void findSeparatedArrangement(
            List<AbstractRavenEntity> juveniles,
            BlockPos towerPos,
            int index,
            int[] current,
            int[] best,
            double distance,
            double[] bestDistance
    ) {
        if (distance >= bestDistance[0]) {
            return;
        }
        // Every juvenile has a spot, and this is cheaper than the best so far, so it is copied
        // into best.
        if (index == juveniles.size()) {
            bestDistance[0] = distance;
            System.arraycopy(current, 0, best, 0, current.length);
            return;
        }

        AbstractRavenEntity juvenile = juveniles.get(index);
        double radius = juvenileRadius(juvenile);
        // Candidates form a 5x5 grid across the juvenile's allowed area; resting juveniles keep their spot.
        for (int candidate = 0; candidate < 25; candidate++) {
            double x = towerPos.getX() + 0.5D - radius + radius * 2.0D * (candidate % 5) / 4.0D;
            double z = towerPos.getZ() + 0.5D - radius + radius * 2.0D * (candidate / 5) / 4.0D;
            // A resting juvenile gets a single candidate, its current position, which costs
            // nothing.
            if (juvenile.isResting()) {
                if (candidate > 0) {
                    break;
                }
                x = juvenile.getX();
                z = juvenile.getZ();
            }

            boolean overlapsPrevious = false;
            // Earlier juveniles are checked at the spots already chosen for them, rebuilt from
            // current with their own radius.
            for (int previous = 0; previous < index; previous++) {
                AbstractRavenEntity other = juveniles.get(previous);
                double otherRadius = juvenileRadius(other);
                double otherX = towerPos.getX() + 0.5D - otherRadius
                        + otherRadius * 2.0D * (current[previous] % 5) / 4.0D;
                double otherZ = towerPos.getZ() + 0.5D - otherRadius
                        + otherRadius * 2.0D * (current[previous] / 5) / 4.0D;
                if (other.isResting()) {
                    otherX = other.getX();
                    otherZ = other.getZ();
                }
                if (juvenileOverlapAt(juvenile, x, z, other, otherX, otherZ)) {
                    overlapsPrevious = true;
                    break;
                }
            }
            if (overlapsPrevious) {
                continue;
            }

            // current is overwritten by later candidates; only a finished, cheaper arrangement
            // survives in best.
            current[index] = candidate;
            double movementX = x - juvenile.getX();
            double movementZ = z - juvenile.getZ();
            findSeparatedArrangement(
                    juveniles,
                    towerPos,
                    index + 1,
                    current,
                    best,
                    distance + movementX * movementX + movementZ * movementZ,
                    bestDistance
            );
        }
    }

    /**
     * Overlap test at given coordinates rather than at the entities' current positions, so the
     * search can try spots without moving anyone.
     */
    private static boolean juvenileOverlapAt(
            AbstractRavenEntity first,
            double firstX,
            double firstZ,
            AbstractRavenEntity second,
            double secondX,
            double secondZ
    ) {
        return RavenGroundSeparation.overlap(
                first, firstX, firstZ, first.isResting(),
                second, secondX, secondZ, second.isResting()
        ) != null;
    }

    /**
     * Holds static helpers only and is never instantiated.
     */
    private RavenNestPlacement() {
    }
}
