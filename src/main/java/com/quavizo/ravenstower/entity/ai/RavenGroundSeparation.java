/*
 * Detects and resolves overlap between ravens on the ground. Each body is modelled as a rectangle
 * turned by its body yaw plus a vertical span, sized by juvenile and resting state. overlapAt runs
 * a separating-axis test and returns the shortest push. canRestAt uses it to test a resting pose
 * at a candidate spot, and separateAdults uses it to push grounded adults apart through
 * moveIfSafe, which applies a push only if it stays collision-free and keeps ground below.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;

import net.minecraft.world.phys.Vec3;

/** Oriented body separation for grounded and resting ravens. */
public final class RavenGroundSeparation {
    /**
     * Indices 0 and 1 are the rectangle centre's offset along the body's two horizontal axes, and
     * 2 and 3 are its half-extents along those axes. Indices 4 and 5 are the bottom and top
     * relative to the raven's Y.
     */
    private static double[] bounds(AbstractRavenEntity raven, boolean resting) {
        if (raven.isJuvenile()) {
            return resting
                    ? new double[]{0.0024415, 0.0030945, 0.0986380, 0.2548710, -0.0106630, 0.1801010}
                    : new double[]{0.0025868, 0.0333276, 0.0954370, 0.1858060, -0.0208590, 0.3505450};
        }
        return resting
                ? new double[]{-0.0063748, 0.0776250, 0.2491332, 0.5613918, -0.0320030, 0.3599880}
                : new double[]{-0.0063748, 0.1376677, 0.2491332, 0.4607268, -0.0707870, 0.7690880};
    }

    /** Minimum separation vector for two oriented ground bodies, or null if they do not overlap. */
    public static Vec3 overlap(AbstractRavenEntity first, double firstX, double firstZ, boolean firstResting,
                               AbstractRavenEntity second, double secondX, double secondZ,
                               boolean secondResting) {
        return overlapAt(first, firstX, first.getY(), firstZ, firstResting,
                second, secondX, second.getY(), secondZ, secondResting);
    }

    private static Vec3 overlapAt(AbstractRavenEntity first, double firstX, double firstY, double firstZ,
                                  boolean firstResting,
                                  AbstractRavenEntity second, double secondX, double secondY, double secondZ,
                                  boolean secondResting) {
        double[] firstBounds = bounds(first, firstResting);
        double[] secondBounds = bounds(second, secondResting);
        // Bodies whose vertical spans do not overlap, including spans that only touch, never
        // collide.
        if (firstY + firstBounds[4] >= secondY + secondBounds[5]
                || secondY + secondBounds[4] >= firstY + firstBounds[5]) return null;
        // Convert both body yaws to rotation angles in the horizontal plane.
        double firstAngle = Math.toRadians(180.0F - first.yBodyRot);
        double secondAngle = Math.toRadians(180.0F - second.yBodyRot);
        double firstCos = Math.cos(firstAngle), firstSin = Math.sin(firstAngle);
        double secondCos = Math.cos(secondAngle), secondSin = Math.sin(secondAngle);
        // dx and dz form the horizontal vector from the second rectangle's centre to the first's.
        double dx = firstX + firstCos * firstBounds[0] + firstSin * firstBounds[1]
                - secondX - secondCos * secondBounds[0] - secondSin * secondBounds[1];
        double dz = firstZ - firstSin * firstBounds[0] + firstCos * firstBounds[1]
                - secondZ + secondSin * secondBounds[0] - secondCos * secondBounds[1];
        // These are the four candidate separating axes, two unit edge directions per rectangle.
        double[] axes = {firstCos, -firstSin, firstSin, firstCos, secondCos, -secondSin, secondSin, secondCos};
        double smallest = Double.POSITIVE_INFINITY;
        double nxBest = 0.0, nzBest = 0.0;
        for (int i = 0; i < 8; i += 2) {
            double nx = axes[i], nz = axes[i + 1];
            // Each radius is the rectangle's half-projection onto the current axis.
            double firstRadius = firstBounds[2] * Math.abs(nx * firstCos - nz * firstSin)
                    + firstBounds[3] * Math.abs(nx * firstSin + nz * firstCos);
            double secondRadius = secondBounds[2] * Math.abs(nx * secondCos - nz * secondSin)
                    + secondBounds[3] * Math.abs(nx * secondSin + nz * secondCos);
            double distance = dx * nx + dz * nz;
            // For example, radii 0.3 and 0.25 with centres 0.4 apart along the axis give 0.15. A
            // value of zero or less marks a separating axis, so the bodies do not overlap.
            double penetration = firstRadius + secondRadius - Math.abs(distance);
            if (penetration <= 0.0) return null;
            if (penetration < smallest) {
                smallest = penetration;
                // The push points from the second body towards the first. Coincident centres fall
                // back to entity ids so the pair still splits.
                double sign = distance == 0.0 ? (first.getId() < second.getId() ? -1 : 1) : Math.signum(distance);
                nxBest = nx * sign;
                nzBest = nz * sign;
            }
        }
        // The 1e-6 margin leaves the bodies just apart after the push.
        return new Vec3(nxBest * (smallest + 1.0E-6), 0.0, nzBest * (smallest + 1.0E-6));
    }

    /** Whether the raven could rest at the position without overlapping another raven that is not in controlled flight. */
    public static boolean canRestAt(AbstractRavenEntity raven, Vec3 position) {
        // Treats the raven as resting at the position, but uses each neighbour's actual resting
        // state.
        for (AbstractRavenEntity other : raven.level().getEntitiesOfClass(AbstractRavenEntity.class,
                raven.getBoundingBox().move(position.subtract(raven.position())).inflate(2.0),
                candidate -> candidate != raven && candidate.isAlive() && !candidate.isRemoved()
                        && !candidate.isControlledAirState())) {
            if (overlapAt(raven, position.x, position.y, position.z, true,
                    other, other.getX(), other.getY(), other.getZ(), other.isResting()) != null) return false;
        }
        return true;
    }

    /** Pushes overlapping grounded adults apart; resting ravens are not moved. */
    public static void separateAdults(AbstractRavenEntity raven) {
        if (raven.isJuvenile() || !raven.onGround() || raven.isControlledAirState()) return;
        for (AbstractRavenEntity other : raven.level().getEntitiesOfClass(AbstractRavenEntity.class,
                raven.getBoundingBox().inflate(2.0),
                candidate -> candidate.getId() > raven.getId() && !candidate.isJuvenile()
                        && candidate.isAlive() && candidate.onGround()
                        && !candidate.isControlledAirState())) {
            Vec3 push = overlap(raven, raven.getX(), raven.getZ(), raven.isResting(),
                    other, other.getX(), other.getZ(), other.isResting());
            if (push == null || (raven.isResting() && other.isResting())) continue;
            // A resting raven stays put and the other takes the whole push; otherwise each moves
            // half.
            if (raven.isResting()) moveIfSafe(other, push.scale(-1.0));
            else if (other.isResting()) moveIfSafe(raven, push);
            else {
                moveIfSafe(raven, push.scale(0.5));
                moveIfSafe(other, push.scale(-0.5));
            }
        }
    }

    private static void moveIfSafe(AbstractRavenEntity raven, Vec3 delta) {
        // Resting ravens are never pushed.
        if (raven.isResting()) return;
        delta = RavenTowerFlightRoute.limitMovement(raven, delta);
        // Skips tiny moves and moves whose swept box hits blocks. It also skips moves where the
        // box, shifted 0.05 down at the new spot, meets no collision, since nothing would hold the
        // raven up there.
        if (delta.lengthSqr() < 1.0E-12
                || !raven.level().noCollision(raven, raven.getBoundingBox().expandTowards(delta))
                || raven.level().noCollision(raven,
                raven.getBoundingBox().move(delta).move(0.0, -0.05, 0.0))) return;
        // Only the horizontal components of the limited delta are applied.
        raven.setPos(raven.getX() + delta.x, raven.getY(), raven.getZ() + delta.z);
    }

    private RavenGroundSeparation() {
    }
}
