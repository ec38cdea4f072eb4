package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.block.RavenCageBlock;
import com.quavizo.ravenstower.block.RavenCageCollisionBlock;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Checks whether a raven's body fits at a position or along a straight movement.
 *
 * Tamed adult cargo and hunting ravens additionally need two free blocks of vertical passage.
 */
public final class RavenFlightClearance {
    /**
     * Static helpers only; never instantiated.
     */
    private RavenFlightClearance() {
    }

    /**
     * Evaluated on every call, so a courier's requirement changes as soon as its expedition flags
     * change.
     */
    private static boolean needsTwoBlockPassage(AbstractRavenEntity raven) {
        // Couriers that are following without having been called skip the two-block requirement.
        if (raven instanceof CourierRavenEntity courier
                && (courier.expedition().following() && !courier.expedition().called()))
            return false;
        return raven.isTamed() && !raven.isJuvenile()
                && (raven.getProfession() == RavenProfession.CARGO
                || raven.getProfession() == RavenProfession.HUNTING);
    }

    private static AABB getBodyAt(AbstractRavenEntity raven, Vec3 position) {
        // Translates the current bounding box, so the body keeps its present size at the new
        // position.
        return raven.getBoundingBox().move(position.subtract(raven.position()));
    }

    /**
     * Body box used for block collision checks, slightly widened horizontally and raised a little
     * above the head.
     */
    private static AABB getBodyCorridorAt(AbstractRavenEntity raven, Vec3 position) {
        AABB body = getBodyAt(raven, position).inflate(0.02, 0.0, 0.02);
        // Only the top is raised; minY is unchanged, so a body resting exactly on a floor does not
        // collide with it.
        return new AABB(body.minX, body.minY, body.minZ, body.maxX, body.maxY + 0.03, body.maxZ);
    }

    private static AABB getPassageBoxAt(AbstractRavenEntity raven, Vec3 position) {
        AABB body = getBodyAt(raven, position);
        if (!needsTwoBlockPassage(raven)) return body;
        // Reach just below the top of the second block above the feet so a block face shared
        // exactly with the passage top does not count as an overlap.
        double passageTop = Math.floor(body.minY + 1.0E-6) + 2.0 - 1.0E-6;
        // Example: feet at y 64.3 give a passage top of 65.999999. A body already taller than that
        // keeps its own maxY.
        return new AABB(body.minX, body.minY, body.minZ, body.maxX, Math.max(body.maxY, passageTop), body.maxZ);
    }

    /**
     * The cage whose blocks are ignored by the two-block passage check: the raven's known own cage,
     * or the cage it is inside if that cage's door is fully open.
     */
    private static BlockPos clearanceCagePos(AbstractRavenEntity raven) {
        // Null when no two-block passage is needed, so the cage exemption applies only to that
        // check.
        if (!needsTwoBlockPassage(raven)) return null;
        BlockPos assigned = raven.getKnownOwnCagePos();
        if (assigned != null) return assigned;
        if (raven instanceof TamedRavenEntity tamed) {
            RavenCageBlockEntity containing = tamed.getCageContaining();
            if (containing != null && containing.isDoorFullyOpen())
                return containing.getBlockPos();
        }
        return null;
    }

    /** Whether the raven's body fits at the position without hitting blocks or nearby ravens. */
    public static boolean isClearAt(AbstractRavenEntity raven, Vec3 position) {
        // The 0.7 neighbour search margin is wider than the 0.14 horizontal gap that
        // isClearPosition tests.
        return isClearPosition(raven, position, clearanceCagePos(raven),
                nearbyRavens(raven, getBodyAt(raven, position).inflate(0.7)));
    }

    /**
     * Whether movement from `from` to `to` is passable.
     * If the start is already blocked, the movement is still allowed while every blocked sample
     * reduces block penetration, the last sample ends the contact and no blocked sample lies more
     * than 0.8 blocks from the start.
     */
    public static boolean isClearSegment(AbstractRavenEntity raven, Vec3 from, Vec3 to) {
        Vec3 movement = to.subtract(from);
        // Samples every 0.1 blocks, both ends included. Example: a 0.25 move gives 3 steps,
        // sampled at 0, 1/3, 2/3 and 1. A zero-length move still samples `from` twice.
        int steps = Math.max(1, (int) Math.ceil(movement.length() / 0.1));
        // Neighbours are queried once over the whole swept box and reused for every sample.
        List<AbstractRavenEntity> neighbours = nearbyRavens(raven,
                getBodyAt(raven, from).expandTowards(movement).inflate(0.7));
        BlockPos ownCagePos = clearanceCagePos(raven);
        double previousPenetration = 0.0;
        boolean escapingContact = false;
        for (int i = 0; i <= steps; i++) {
            Vec3 position = from.add(movement.scale((double) i / steps));
            if (isClearPosition(raven, position, ownCagePos, neighbours)) {
                // Once a sample is clear, any later blocked sample fails the segment.
                escapingContact = false;
                continue;
            }

            // Penetration counts blocks only. A start blocked only by a raven or the passage gives
            // 0, so escape is never enabled. 0.64 is 0.8 squared.
            double penetration = blockPenetration(raven, position);
            if (i == 0) {
                previousPenetration = penetration;
                escapingContact = penetration > 1.0E-8;
            }
            // Compare with the previous blocked sample; the final sample must reduce the contact.
            if (!escapingContact || penetration > previousPenetration + 1.0E-8
                    || i == steps && penetration >= previousPenetration - 1.0E-8
                    || position.distanceToSqr(from) > 0.64) return false;
            // Intermediate samples may keep equal penetration within 1e-8; only the final sample
            // must strictly reduce it.
            previousPenetration = penetration;
        }
        return true;
    }

    /** Total overlap volume with genuinely colliding blocks intersecting the body. */
    private static double blockPenetration(AbstractRavenEntity raven, Vec3 position) {
        AABB body = getBodyCorridorAt(raven, position);
        double volume = 0.0;
        // Measured against the widened corridor, so the 0.02 margins count toward the volume.
        for (VoxelShape shape : raven.level().getBlockCollisions(raven, body)) {
            for (AABB obstacle : shape.toAabbs()) {
                double x = Math.min(body.maxX, obstacle.maxX) - Math.max(body.minX, obstacle.minX);
                double y = Math.min(body.maxY, obstacle.maxY) - Math.max(body.minY, obstacle.minY);
                double z = Math.min(body.maxZ, obstacle.maxZ) - Math.max(body.minZ, obstacle.minZ);
                // Boxes that only share a face give a zero extent and add nothing.
                if (x > 0.0 && y > 0.0 && z > 0.0) volume += x * y * z;
            }
        }
        return volume;
    }

    private static List<AbstractRavenEntity> nearbyRavens(AbstractRavenEntity raven, AABB box) {
        // Untamed ravens get no neighbours, which disables the raven spacing check.
        if (!(raven instanceof TamedRavenEntity)) return List.of();
        return raven.level().getEntitiesOfClass(AbstractRavenEntity.class, box,
                other -> other != raven && other.isAlive() && !other.isRemoved());
    }

    private static boolean isClearPosition(AbstractRavenEntity raven, Vec3 position, BlockPos ownCagePos,
                                           List<AbstractRavenEntity> neighbours) {
        AABB bodyCorridor = getBodyCorridorAt(raven, position);
        AABB passageCorridor = getPassageBoxAt(raven, position).inflate(0.02, 0.0, 0.02);
        // Uses the passage box, so a required second block must also be loaded and below the build
        // limit.
        if (!isLoadedAndInBounds(raven, passageCorridor)) return false;
        // Tamed ravens keep a small horizontal gap to other ravens.
        if (raven instanceof TamedRavenEntity) {
            AABB clearance = bodyCorridor.inflate(0.12, 0.0, 0.12);
            for (AbstractRavenEntity other : neighbours) {
                if (!clearance.intersects(other.getBoundingBox())) continue;
                // A raven already too close to another may still move, as long as it does not get closer.
                boolean alreadyOverlapping = raven.getBoundingBox().inflate(0.12, 0.0, 0.12)
                        .intersects(other.getBoundingBox());
                // Keeping or increasing the distance is allowed; only moving closer by more than
                // 1e-6 in squared distance fails.
                if (alreadyOverlapping && !(position.distanceToSqr(other.position())
                        < raven.position().distanceToSqr(other.position()) - 1.0E-6)) continue;
                return false;
            }
        }
        // The body corridor is tested without the cage exemption, so the own cage still blocks the
        // body itself.
        if (!raven.level().noCollision(raven, bodyCorridor)) return false;
        if (!needsTwoBlockPassage(raven)) return true;
        VoxelShape passageShape = Shapes.create(passageCorridor);
        CollisionContext context = CollisionContext.of(raven);
        // Maxima are lowered by 1e-6 so a box ending exactly on a block boundary does not take in
        // the next cell. Example: maxX 11.0 gives cell 10.
        for (BlockPos cell : BlockPos.betweenClosed(
                Mth.floor(passageCorridor.minX),
                Mth.floor(passageCorridor.minY),
                Mth.floor(passageCorridor.minZ),
                Mth.floor(passageCorridor.maxX - 1.0E-6),
                Mth.floor(passageCorridor.maxY - 1.0E-6),
                Mth.floor(passageCorridor.maxZ - 1.0E-6))) {
            BlockState state = raven.level().getBlockState(cell);
            // Skips the own cage block and every helper block that reports that cage as its owner.
            if (ownCagePos != null && (state.getBlock() instanceof RavenCageBlock
                    && cell.equals(ownCagePos)
                    || state.getBlock() instanceof RavenCageCollisionBlock helper
                    && helper.getCagePos(state, cell).equals(ownCagePos))) continue;
            VoxelShape collision = state.getCollisionShape(raven.level(), cell, context)
                    .move(cell.getX(), cell.getY(), cell.getZ());
            if (Shapes.joinIsNotEmpty(passageShape, collision, BooleanOp.AND)) return false;
        }
        return true;
    }

    private static boolean isLoadedAndInBounds(AbstractRavenEntity raven, AABB box) {
        // The whole box must lie between the level's minimum and maximum Y.
        if (box.minY < raven.level().getMinY() || box.maxY > raven.level().getMaxY()) return false;

        // Block to chunk coordinate. The shift is arithmetic, so block -1 maps to chunk -1.
        int minChunkX = Mth.floor(box.minX) >> 4;
        int maxChunkX = Mth.floor(box.maxX) >> 4;
        int minChunkZ = Mth.floor(box.minZ) >> 4;
        int maxChunkZ = Mth.floor(box.maxZ) >> 4;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                // A chunk covers the full height, so one probe per column suffices.
                if (!raven.level().hasChunkAt(new BlockPos(x << 4, Mth.floor(box.minY), z << 4))) return false;
            }
        }
        return true;
    }
}
