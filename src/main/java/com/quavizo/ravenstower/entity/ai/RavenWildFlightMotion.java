/*
 * Static helpers that steer a calm wild raven through the air by setting its velocity directly.
 * tick returns false, leaving movement to other code, unless the raven qualifies, is not landing
 * and is in a flying state. Uncommanded idle flight only keeps gravity off, while commanded flight
 * accelerates toward the target. hover brakes horizontally and eases toward a height. Both check
 * each step with RavenFlightClearance before applying it.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.RavenEntity;
import com.quavizo.ravenstower.entity.RavenVariantBonuses;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Smoothed flight movement for calm wild ravens: velocity and heading change
 * only in small steps, and blocked steps fall back to clear partial moves.
 */
public final class RavenWildFlightMotion {
    private RavenWildFlightMotion() {}

    public static boolean isCalmWild(RavenEntity raven) {
        return !raven.isTamed() && !raven.isJuvenile() && !raven.isLeashed()
            && !raven.isFalling() && !raven.isFleeing()
            && !raven.isInRevenge() && !raven.isPerformingBreedingTask()
            && !raven.isAirAttackActive();
    }

    public static boolean tick(RavenEntity raven, Vec3 target, double speed, boolean commanded) {
        if (!isCalmWild(raven) || raven.isLandingInProgress()) return false;
        if (raven.getRavenState() != RavenState.FLYING
            && raven.getRavenState() != RavenState.IDLE_FLYING) return false;
        // Movement inputs are zeroed so only the velocity set in this method moves the raven.
        raven.setSpeed(0.0F);
        raven.setXxa(0.0F);
        raven.setYya(0.0F);
        raven.setZza(0.0F);
        // Uncommanded idle flight keeps its current velocity unchanged.
        if (!commanded && raven.getRavenState() == RavenState.IDLE_FLYING) {
            raven.setNoGravity(true);
            return true;
        }
        Vec3 direction = target.subtract(raven.position());
        double distance = direction.length();
        Vec3 desired = Vec3.ZERO;
        if (commanded && distance > 0.04D) {
            // Target speed is 0.18 times the variant factor times speed / 1.333, and that ratio is
            // capped at 1.25. With speed 1.0 and factor 1 this gives 0.135 blocks per tick.
            double cap = 0.18D * RavenVariantBonuses.movementFactor(raven)
                * Math.min(1.25D, Math.max(0.0D, speed) / 1.3333333333333333D);
            // The raven slows near the target at a quarter of the remaining distance: at 0.4
            // blocks away it aims for 0.1. Climb is capped at 0.085, but descent is not.
            desired = direction.scale(Math.min(cap, distance * 0.25D) / distance);
            desired = new Vec3(desired.x, Math.min(desired.y, 0.085D), desired.z);
        }
        Vec3 velocity = raven.getDeltaMovement();
        Vec3 delta = desired.subtract(velocity);
        double horizontal = delta.horizontalDistance();
        // Each tick, horizontal velocity changes by at most 0.014 and vertical velocity by at most
        // 0.009, so reaching 0.135 from rest takes about ten ticks.
        if (horizontal > 0.014D) delta = new Vec3(delta.x * 0.014D / horizontal, delta.y,
            delta.z * 0.014D / horizontal);
        Vec3 next = velocity.add(delta.x, Mth.clamp(delta.y, -0.009D, 0.009D), delta.z);
        double cap = 0.225D * RavenVariantBonuses.movementFactor(raven);
        if (next.length() > cap) next = next.normalize().scale(cap);
        // Prevents overshoot: if the step is longer than the remaining distance, the raven moves
        // exactly onto the target.
        if (commanded && next.length() > distance) next = direction;
        if (!RavenFlightClearance.isClearSegment(raven, raven.position(), raven.position().add(next))) {
            // Try axis-limited variants of the blocked step and keep the one that advances most toward the target.
            Vec3 best = Vec3.ZERO;
            double score = Double.NEGATIVE_INFINITY;
            // Each candidate keeps some axes of the blocked step and is scored by its dot product
            // with the direction to the target. If none is clear or long enough, best stays zero
            // and the raven stops.
            for (Vec3 step : new Vec3[]{new Vec3(next.x, 0.0D, next.z), new Vec3(0.0D, next.y, 0.0D),
                new Vec3(next.x, next.y, 0.0D), new Vec3(0.0D, next.y, next.z)}) {
                if (step.lengthSqr() < 1.0E-6D) continue;
                if (!RavenFlightClearance.isClearSegment(raven, raven.position(), raven.position().add(step)))
                    continue;
                double progress = step.dot(direction);
                if (progress > score) {best = step; score = progress;}
            }
            next = best;
        }
        // Heading turns only above 0.02 blocks per tick of horizontal speed, and by at most 6
        // degrees per tick.
        if (next.horizontalDistanceSqr() > 0.0004D) {
            float yaw = (float) Math.toDegrees(Math.atan2(next.z, next.x)) - 90.0F;
            raven.setYRot(raven.getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - raven.getYRot()),
                -6.0F, 6.0F));
            raven.yBodyRot = raven.getYRot();
        }
        raven.setDeltaMovement(next);
        raven.setNoGravity(true);
        raven.setXRot(0.0F);
        return true;
    }

    public static void hover(RavenEntity raven, double targetY) {
        raven.enterIdleFlying();
        raven.getNavigation().stop();
        raven.getMoveControl().setWantedPosition(raven.getX(), raven.getY(), raven.getZ(), 0.0D);
        raven.setSpeed(0.0F);
        raven.setXxa(0.0F);
        raven.setYya(0.0F);
        raven.setZza(0.0F);
        raven.setNoGravity(true);
        Vec3 old = raven.getDeltaMovement();
        // Desired climb rate is 12% of the height gap, clamped to between -0.18 and 0.065. At 2
        // blocks below the target, 0.24 becomes 0.065. Velocity moves toward it by at most 0.007
        // per tick, while horizontal speed decays by 20% per tick.
        double wanted = Mth.clamp((targetY - raven.getY()) * 0.12D, -0.18D, 0.065D);
        Vec3 next = new Vec3(old.x * 0.8D, old.y + Mth.clamp(wanted - old.y, -0.007D, 0.007D), old.z * 0.8D);
        // A blocked hover step stops all motion instead of trying partial moves.
        if (!RavenFlightClearance.isClearSegment(raven, raven.position(), raven.position().add(next)))
            next = Vec3.ZERO;
        raven.setDeltaMovement(next);
    }
}
