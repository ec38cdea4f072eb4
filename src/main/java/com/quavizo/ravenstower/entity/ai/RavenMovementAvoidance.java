/*
 * Steers tamed adult ravens in controlled flight around blocked steps and each other, and checks
 * walking destinations against ravens on the ground. avoidDuringFlight replaces a blocked straight
 * step with the best clear detour, and canWalkThrough vets ground moves. yieldForTraffic and
 * continueTrafficYield make one of two head-on ravens back off to the side until the other has
 * passed. Two static weak maps are shared by all ravens: recent flight targets, written by
 * yieldForTraffic, and active yield records. Targets older than 10 or 20 ticks are ignored, so
 * they must be refreshed often, and clearTrafficYield drops both entries for a raven.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenVariantBonuses;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Obstacle and traffic avoidance for tamed ravens. Flight movement is only
 * overridden while the raven is in a controlled air state; otherwise the
 * normal movement logic applies.
 */
public final class RavenMovementAvoidance {
    private RavenMovementAvoidance() {}

    public static boolean avoidDuringFlight(AbstractRavenEntity raven, Vec3 walkTarget) {
        // Returns false, leaving normal movement in charge, unless the raven is a tamed adult that
        // is unleashed, in a controlled air state and not on a breeding task.
        if (!(raven instanceof TamedRavenEntity)
                || raven.isJuvenile()
                || raven.isLeashed()
                || !raven.isControlledAirState()
                || raven.isPerformingBreedingTask()) return false;

        Vec3 direct = walkTarget.subtract(raven.position());
        if (direct.lengthSqr() < 0.0001D) return false;
        // Each probe looks at most 0.80 blocks ahead; a clear straight step needs no override.
        double travel = Math.min(0.80D, direct.length());
        Vec3 ideal = direct.normalize().scale(travel);
        if (isClearFlightStep(raven, ideal)) return false;

        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Even and odd ids try opposite sides first, and only a strictly higher score replaces the
        // best. So mirror-image candidates with equal scores go to the preferred side, and two
        // ravens of different parity dodge in opposite directions.
        int preferredSide = raven.getId() % 2 == 0 ? 1 : -1;
        double[] angles = {
                preferredSide * 45D,
                -preferredSide * 45D,
                preferredSide * 90D,
                -preferredSide * 90D,
                preferredSide * 135D,
                -preferredSide * 135D
        };
        double horizontal = Math.sqrt(ideal.x * ideal.x + ideal.z * ideal.z);
        Vec3 forward = horizontal > 0.0001D ? new Vec3(ideal.x / horizontal, 0.0D, ideal.z / horizontal)
                : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 toTarget = direct.normalize();

        for (double angle : angles) {
            double radians = Math.toRadians(angle);
            double cosine = Math.cos(radians);
            double sine = Math.sin(radians);
            Vec3 direction = new Vec3(
                    forward.x * cosine - forward.z * sine,
                    0.0D,
                    forward.x * sine + forward.z * cosine);
            // 6 headings times 3 pitches give 18 candidates; raising a unit heading by 0.5 tilts
            // it about 27 degrees.
            for (double vertical : new double[]{0.0D, 0.50D, -0.50D}) {
                Vec3 candidate = direction.add(0.0D, vertical, 0.0D).normalize().scale(travel);
                if (!isClearFlightStep(raven, candidate)) continue;
                double progress = candidate.normalize().dot(toTarget);
                // The score is the cosine to the target minus a climb penalty. Against a level
                // target, 45 degrees level scores about 0.71, while 45 degrees with a 0.5 lift
                // scores about 0.63 - 0.075 = 0.56.
                double score = progress - Math.abs(vertical) * 0.15D;
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        // Zeroing speed and the input axes keeps the normal movement control from adding its own
        // push on top of the detour.
        raven.setSpeed(0.0F);
        raven.setXxa(0.0F);
        raven.setYya(0.0F);
        raven.setZza(0.0F);
        if (best == null) {
            // With no clear candidate the raven hovers in place.
            raven.setDeltaMovement(Vec3.ZERO);
        } else {
            // 0.12 blocks per tick scaled by the variant bonus, and never more than the probe
            // length.
            double speed = Math.min(0.12D * RavenVariantBonuses.movementFactor(raven), best.length());
            raven.setDeltaMovement(best.normalize().scale(speed));
            if (best.horizontalDistanceSqr() > 0.0001D) {
                // atan2(z, x) - 90 converts to the game's yaw, so a detour along +X gives -90.
                // Each call turns at most 20 degrees, so the heading catches up over several
                // ticks.
                float targetYaw = (float) (Math.toDegrees(Math.atan2(best.z, best.x)) - 90.0D);
                float yawDelta = Mth.wrapDegrees(targetYaw - raven.getYRot());
                raven.setYRot(raven.getYRot() + Mth.clamp(yawDelta, -20.0F, 20.0F));
                raven.yBodyRot = raven.getYRot();
            }
        }
        // Refresh the path every 10 ticks rather than every tick.
        if (raven.tickCount % 10 == 0 && !raven.getNavigation().isDone()) {
            raven.getNavigation().recomputePath();
        }
        // true tells the caller this tick's movement has been set here.
        return true;
    }

    private static boolean isClearFlightStep(AbstractRavenEntity raven, Vec3 movement) {
        // Route and block clearance are checked before the chunk and entity scans.
        if (!RavenTowerFlightRoute.isAllowedStep(raven, raven.position(), raven.position().add(movement)))
            return false;
        if (!RavenFlightClearance.isClearSegment(raven, raven.position(), raven.position().add(movement)))
            return false;
        // Swept box of the whole step, widened 0.08 horizontally. Every chunk it touches must be
        // loaded, tested at each chunk's corner block at the raven's height.
        AABB path = raven.getBoundingBox().expandTowards(movement).inflate(0.08D, 0.0D, 0.08D);
        for (int chunkX = Mth.floor(path.minX) >> 4; chunkX <= Mth.floor(path.maxX) >> 4; chunkX++)
            for (int chunkZ = Mth.floor(path.minZ) >> 4; chunkZ <= Mth.floor(path.maxZ) >> 4; chunkZ++)
                if (!raven.level().hasChunkAt(new BlockPos(chunkX << 4, raven.blockPosition().getY(), chunkZ << 4)))
                    return false;
        Vec3 destination = raven.position().add(movement);
        // Ravens are gathered from a box 0.5 larger, then tested against the swept box with a 0.12
        // margin around each of them.
        for (AbstractRavenEntity other : raven.level().getEntitiesOfClass(AbstractRavenEntity.class,
                path.inflate(0.50D), candidate -> candidate != raven && candidate.isAlive() && !candidate.isRemoved())) {
            if (!path.intersects(other.getBoundingBox().inflate(0.12D))) continue;
            double currentDistance = raven.position().distanceToSqr(other.position());
            double nextDistance = destination.distanceToSqr(other.position());
            boolean alreadyClose = raven.getBoundingBox().inflate(0.12D).intersects(other.getBoundingBox());
            // Only a raven that is already overlapping may move, and only
            // in a direction that increases the distance.
            if (!alreadyClose || nextDistance <= currentDistance) return false;
        }
        return true;
    }

    /**
     * Whether the raven can move to the given position without running into
     * obstacles or deeper into grounded ravens.
     */
    public static boolean canWalkThrough(AbstractRavenEntity raven, Vec3 destination) {
        // Untamed and juvenile ravens are not limited here.
        if (!raven.isTamed() || raven.isJuvenile()) return true;
        if (!RavenFlightClearance.isClearAt(raven, destination)) return false;
        // Only ravens outside a controlled air state count, searched within 2 blocks of the box
        // moved to the destination.
        for (AbstractRavenEntity other : raven.level().getEntitiesOfClass(AbstractRavenEntity.class,
                raven.getBoundingBox().move(destination.subtract(raven.position())).inflate(2.0D),
                candidate -> candidate != raven && candidate.isAlive() && !candidate.isRemoved()
                        && !candidate.isControlledAirState())) {
            // The destination overlap is measured with this raven treated as not resting; null
            // means no overlap with that raven.
            Vec3 nextOverlap = RavenGroundSeparation.overlap(raven, destination.x, destination.z, false,
                    other, other.getX(), other.getZ(), other.isResting());
            if (nextOverlap == null) continue;
            Vec3 currentOverlap = RavenGroundSeparation.overlap(raven, raven.getX(), raven.getZ(),
                    raven.isResting(), other, other.getX(), other.getZ(), other.isResting());
            // An overlapping point is only acceptable if it reduces an
            // existing overlap.
            if (currentOverlap == null || nextOverlap.lengthSqr() >= currentOverlap.lengthSqr()) return false;
        }
        return true;
    }

    /** The raven with the greater UUID yields to the other. */
    private static boolean mustYieldTo(AbstractRavenEntity raven, AbstractRavenEntity other) {
        if (raven == other || !raven.isTamed() || !other.isTamed() || !other.isAlive() || other.isRemoved()) return false;
        // UUID comparison is antisymmetric, so of two distinct tamed ravens exactly one yields and
        // they never wait on each other.
        return raven.getUUID().compareTo(other.getUUID()) > 0;
    }

    private static Vec3 findYieldPosition(AbstractRavenEntity raven, AbstractRavenEntity other) {
        // Horizontal direction away from the other raven; when both are at the same point, the
        // reverse of this raven's facing is used.
        Vec3 away = raven.position().subtract(other.position()).multiply(1.0D, 0.0D, 1.0D);
        if (away.horizontalDistanceSqr() < 0.0001D) {
            double yawRadians = Math.toRadians(raven.getYRot());
            away = new Vec3(Math.sin(yawRadians), 0.0D, -Math.cos(yawRadians));
        }
        away = away.normalize();
        // side is away turned 90 degrees. The two diagonal retreats, 1.2 back and 1 to either
        // side, are tried before a plain 1 block back, and the first allowed and clear one wins.
        Vec3 side = new Vec3(-away.z, 0.0D, away.x);
        for (Vec3 candidateOffset : new Vec3[]{
                away.scale(1.20D).add(side.scale(1.0D)),
                away.scale(1.20D).subtract(side.scale(1.0D)),
                away.scale(1.0D)}) {
            Vec3 candidate = raven.position().add(candidateOffset);
            if (RavenTowerFlightRoute.isAllowedStep(raven, raven.position(), candidate)
                    && RavenFlightClearance.isClearSegment(raven, raven.position(), candidate))
                return candidate;
        }
        // null leaves the yield without a retreat point, so the raven just hovers.
        return null;
    }

    /**
     * One raven's yield: whom it waits for, where it started, its heading then, and its current
     * retreat point.
     */
    private static final class YieldState {
        /**
         * Held weakly so a yield record does not keep the priority raven in memory.
         */
        final WeakReference<AbstractRavenEntity> priorityRaven;
        final Vec3 origin;
        final Vec3 forward;
        /**
         * A yield ends 120 ticks after it starts at the latest.
         */
        final long expiresAt;
        Vec3 destination;
        /**
         * Caps re-picking of retreat points at 3.
         */
        int retreatAttempts;

        YieldState(AbstractRavenEntity priorityRaven, Vec3 origin, Vec3 forward, Vec3 destination, long now) {
            this.priorityRaven = new WeakReference<>(priorityRaven);
            this.origin = origin;
            this.forward = forward;
            this.destination = destination;
            this.expiresAt = now + 120L;
        }
    }

    /**
     * Last walk target announced by a raven and the game time it was set; other ravens judge
     * oncoming traffic from it.
     */
    private record FlightIntent(Vec3 target, long updatedAt) {}

    /**
     * Weak keys let entries vanish once a raven entity is no longer referenced elsewhere.
     */
    private static final Map<AbstractRavenEntity, FlightIntent> FLIGHT_INTENTS = new WeakHashMap<>();
    private static final Map<AbstractRavenEntity, YieldState> TRAFFIC_YIELDS = new WeakHashMap<>();

    public static boolean yieldForTraffic(AbstractRavenEntity raven, Vec3 walkTarget) {
        // A raven that cannot coordinate also drops its target, so others stop treating it as
        // traffic.
        if (!canCoordinateTraffic(raven)) { clearTrafficYield(raven); return false; }
        long now = raven.level().getGameTime();
        // Recorded before the yield check, so a raven that is already yielding still announces its
        // heading.
        FLIGHT_INTENTS.put(raven, new FlightIntent(walkTarget, now));
        if (continueTrafficYield(raven)) return true;
        Vec3 forward = walkTarget.subtract(raven.position()).multiply(1.0D, 0.0D, 1.0D);
        if (forward.horizontalDistanceSqr() < 0.01D) return false;
        forward = forward.normalize();
        AbstractRavenEntity priority = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (AbstractRavenEntity other : raven.level().getEntitiesOfClass(AbstractRavenEntity.class,
                raven.getBoundingBox().inflate(3.0D),
                candidate -> candidate != raven && candidate.isAlive() && !candidate.isRemoved())) {
            if (!mustYieldTo(raven, other)) continue;
            FlightIntent otherIntent = FLIGHT_INTENTS.get(other);
            // Only ravens this one must yield to, with a target set in the last 10 ticks, count.
            if (otherIntent == null || now - otherIntent.updatedAt() > 10L) continue;
            Vec3 otherForward = otherIntent.target().subtract(other.position()).multiply(1.0D, 0.0D, 1.0D);
            // A dot above -0.30 means the headings differ by less than about 107 degrees, which is
            // not treated as head-on.
            if (otherForward.horizontalDistanceSqr() < 0.01D
                    || forward.dot(otherForward.normalize()) > -0.30D) continue;
            Vec3 relative = other.position().subtract(raven.position());
            double ahead = relative.dot(forward);
            // The other raven must be from 0.1 behind to 3 ahead along this raven's heading and
            // inside its lane. For two 0.6-wide ravens the lane reaches 0.6 + 0.25 = 0.85 to
            // either side, and vertically it spans the taller height plus 0.2.
            if (ahead < -0.10D || ahead > 3.0D) continue;
            double sideways = relative.subtract(forward.scale(ahead)).horizontalDistance();
            double combinedWidth = (raven.getBbWidth() + other.getBbWidth()) * 0.50D + 0.25D;
            if (sideways > combinedWidth
                    || Math.abs(relative.y) > Math.max(raven.getBbHeight(), other.getBbHeight()) + 0.20D)
                continue;
            double distance = relative.lengthSqr();
            if (distance < nearest) { nearest = distance; priority = other; }
        }
        if (priority == null) return false;
        YieldState created = new YieldState(priority, raven.position(), forward,
                findYieldPosition(raven, priority), now);
        TRAFFIC_YIELDS.put(raven, created);
        return continueTrafficYield(raven);
    }

    private static boolean canCoordinateTraffic(AbstractRavenEntity raven) {
        return !raven.level().isClientSide()
                && raven.isTamed() && !raven.isJuvenile() && !raven.isLeashed()
                && !raven.isResting() && !raven.isLandingInProgress() && raven.isControlledAirState()
                && raven.getTowerFlightBoundary() != null;
    }

    public static boolean continueTrafficYield(AbstractRavenEntity raven) {
        YieldState state = TRAFFIC_YIELDS.get(raven);
        if (state == null) return false;
        AbstractRavenEntity priority = state.priorityRaven.get();
        long now = raven.level().getGameTime();
        // The yield ends once this raven cannot coordinate, the priority raven is gone, dead or in
        // another level, or the record has expired.
        if (!canCoordinateTraffic(raven) || priority == null || !priority.isAlive() || priority.isRemoved()
                || priority.level() != raven.level() || now >= state.expiresAt) {
            TRAFFIC_YIELDS.remove(raven); return false;
        }
        FlightIntent intent = FLIGHT_INTENTS.get(priority);
        // passed means the priority raven is more than 0.9 blocks behind along the original
        // heading. The yield also ends beyond 6 blocks (36 is 6 squared) or when that raven's
        // target is missing or older than 20 ticks.
        boolean passed = priority.position().subtract(raven.position()).dot(state.forward) < -0.90D;
        if (passed || raven.position().distanceToSqr(priority.position()) > 36.0D
                || intent == null || now - intent.updatedAt() > 20L) {
            TRAFFIC_YIELDS.remove(raven); return false;
        }
        // Within 0.12 blocks (0.0144 is 0.12 squared) counts as having reached the retreat point.
        boolean settled = state.destination != null
                && raven.position().distanceToSqr(state.destination) < 0.0144D;
        if (state.destination == null || settled) {
            Vec3 backward = raven.position().subtract(state.origin);
            Vec3 sideways = backward.subtract(state.forward.scale(backward.dot(state.forward)));
            // A new retreat point is picked only while the raven has moved under 0.8 blocks
            // sideways from its start, and at most 3 times.
            if (sideways.horizontalDistance() < 0.80D && state.retreatAttempts < 3) {
                state.destination = findYieldPosition(raven, priority);
                ++state.retreatAttempts;
            }
        }
        Vec3 move = Vec3.ZERO;
        if (state.destination != null) {
            Vec3 delta = state.destination.subtract(raven.position());
            double distance = delta.length();
            if (distance > 0.04D) {
                // The step is 35 percent of the remaining distance, capped at 0.12: 1 block away
                // gives 0.12, 0.2 away gives 0.07, and under 0.04 the raven stays put.
                move = delta.scale(Math.min(0.12D, distance * 0.35D) / distance);
                Vec3 next = raven.position().add(move);
                if (!RavenTowerFlightRoute.isAllowedStep(raven, raven.position(), next)
                        || !RavenFlightClearance.isClearSegment(raven, raven.position(), next))
                    move = Vec3.ZERO;
            }
        }
        // Navigation and the move control are pinned to the current spot and gravity is turned
        // off, so only the step above moves the hovering raven.
        raven.getNavigation().stop();
        raven.getMoveControl().setWantedPosition(raven.getX(), raven.getY(), raven.getZ(), 0.0D);
        raven.setSpeed(0.0F); raven.setXxa(0.0F); raven.setYya(0.0F); raven.setZza(0.0F);
        raven.setNoGravity(true); raven.enterIdleFlying(); raven.setDeltaMovement(move);
        // true tells the caller the raven is yielding this tick.
        return true;
    }

    public static void clearTrafficYield(AbstractRavenEntity raven) {
        // Removing the target too means other ravens stop seeing this one as oncoming traffic.
        TRAFFIC_YIELDS.remove(raven); FLIGHT_INTENTS.remove(raven);
    }
}
