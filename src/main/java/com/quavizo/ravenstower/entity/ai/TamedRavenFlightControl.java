/*
 * Steers a tamed raven in flight by turning a pending move-to target straight into a velocity each
 * tick, instead of into walk inputs. Each tick first clears the raven's inputs, then lets a
 * running traffic yield or flight avoidance take over. Otherwise it plans a speed from heading
 * alignment, owner-route and courier expedition rules, blends that with the current motion, and
 * checks the step against the tower route and block clearance before applying it. With no active
 * move, the raven is held still unless it is landing.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenVariantBonuses;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

public final class TamedRavenFlightControl extends FlyingMoveControl<TamedRavenEntity> {
    private final TamedRavenEntity raven;

    public TamedRavenFlightControl(TamedRavenEntity raven) {
        super(raven, 20, true);
        this.raven = raven;
    }

    @Override
    public void tick() {
        // Inputs are zeroed before anything else, so every early return below leaves no walk input
        // behind and motion comes only from setDeltaMovement.
        this.raven.setSpeed(0.0F);
        this.raven.setXxa(0.0F);
        this.raven.setYya(0.0F);
        this.raven.setZza(0.0F);
        // While a traffic yield is still running, that manoeuvre owns the raven for this tick and
        // the planned move is skipped.
        if (RavenMovementAvoidance.continueTrafficYield(this.raven)) {
            return;
        }

        // A move-to with a zero or negative speed modifier does not fly; it falls through to the
        // stop branch at the bottom.
        if (this.operation == MoveControl.Operation.MOVE_TO && !(this.speedModifier <= 0.0)) {
            Vec3 target = new Vec3(this.wantedX, this.wantedY, this.wantedZ);
            Vec3 vec = target.subtract(this.raven.position());
            double distance = vec.length();
            // Within 0.035 blocks the raven counts as arrived and is stopped outright, which also
            // keeps the later division by distance away from zero.
            if (distance < 0.035) {
                this.raven.setDeltaMovement(Vec3.ZERO);
                return;
            }
            if (RavenMovementAvoidance.avoidDuringFlight(this.raven, target)) return;

            double alignment = 1.0;
            // 0.0016 is 0.04 squared, so the heading is only turned when the target is more than
            // 0.04 blocks away horizontally. yawDelta is taken before the turn, and the weight
            // falls linearly from 1 when facing the target to 0 when facing away, with a floor of
            // 0.25. Example: 90° off gives 0.5; 150° off gives 0.167, raised to 0.25.
            if (vec.horizontalDistanceSqr() > 0.0016) {
                // atan2 measures the angle from +X; subtracting 90 converts it to Minecraft yaw,
                // where 0 faces +Z.
                float targetYaw = (float) (Math.toDegrees(Math.atan2(vec.z, vec.x)) - 90.0);
                float yawDelta = Mth.wrapDegrees(targetYaw - this.raven.getYRot());
                this.raven.setYRot(this.rotlerp(this.raven.getYRot(), targetYaw, 20.0F));
                this.raven.yBodyRot = this.raven.getYRot();
                double headingWeight = 1.0 - Math.abs(yawDelta) / 180.0;
                alignment = Math.max(0.25, headingWeight);
            }
            // In a steep descent, where the drop is more than 1.5 times the horizontal distance,
            // full speed is kept so a raven dropping almost straight down is not slowed by a yaw
            // mismatch.
            if (vec.y < -0.035 && -vec.y > vec.horizontalDistance() * 1.5) {
                alignment = 1.0;
            }
            // Base cruise is 0.2806 blocks per tick, raised 30% on an owner route but capped by
            // 0.2806 times the speed modifier, then scaled by alignment and the variant factor.
            // Example: modifier 1.0 on an owner route gives min(0.3648, 0.2806) = 0.2806;
            // alignment 0.5 and factor 1 give 0.1403.
            double plannedSpeed = Math.min(0.2806 * (this.raven.isFollowingTamedOwnerRoute() ? 1.3 : 1.0), 0.2806 * this.speedModifier) * alignment * RavenVariantBonuses.movementFactor(this.raven);
            // A courier flying after its owner never drops below 1.11 times the expedition's
            // required follow speed, still scaled by alignment.
            if (this.raven instanceof CourierRavenEntity courier && (courier.expedition().ownerFollowFlight() && this.raven.isFollowingTamedOwnerRoute())) {
                plannedSpeed = Math.max(plannedSpeed, courier.expedition().requiredFollowSpeed() * 1.11 * alignment);
            }
            // A courier that is following but not called and is dropping nearly vertically onto
            // its target gets at least 0.42 times its variant factor.
            if (this.raven instanceof CourierRavenEntity descending && (descending.expedition().following() && !descending.expedition().called() && vec.y < -0.035 && vec.horizontalDistanceSqr() < 0.0016)) {
                plannedSpeed = Math.max(plannedSpeed, 0.42 * RavenVariantBonuses.movementFactor(this.raven));
            }
            // The step is the planned speed but at most 40% of the remaining distance, so the
            // raven eases in. Example: 0.5 blocks away at 0.2806 gives a step of 0.2.
            Vec3 plannedMovement = vec.scale(Math.min(plannedSpeed, distance * 0.4) / distance);
            // Moving 45% of the way from the current motion toward the planned step smooths turns,
            // and the result is then clipped to the remaining distance so it cannot overshoot.
            Vec3 smoothedMovement = this.raven.getDeltaMovement().lerp(plannedMovement, 0.45);
            if (smoothedMovement.length() > distance) smoothedMovement = smoothedMovement.normalize().scale(distance);
            // If the smoothed step leaves the tower route or crosses blocks, the unsmoothed
            // planned step is tried instead; if that is blocked too, the raven stops in place for
            // this tick.
            if (!RavenTowerFlightRoute.isAllowedStep(this.raven, this.raven.position(), this.raven.position().add(smoothedMovement)) || !RavenFlightClearance.isClearSegment(this.raven, this.raven.position(), this.raven.position().add(smoothedMovement))) {
                smoothedMovement = plannedMovement;
                if (!RavenTowerFlightRoute.isAllowedStep(this.raven, this.raven.position(), this.raven.position().add(smoothedMovement)) || !RavenFlightClearance.isClearSegment(this.raven, this.raven.position(), this.raven.position().add(smoothedMovement))) {
                    this.raven.setDeltaMovement(Vec3.ZERO);
                    return;
                }
            }
            // Gravity is switched off while flying, so the applied velocity is the whole movement,
            // and pitch is levelled.
            this.raven.setNoGravity(true);
            this.raven.setDeltaMovement(smoothedMovement);
            this.raven.setXRot(0.0F);
        } else if (!this.raven.isLandingInProgress()) {
            this.raven.setDeltaMovement(Vec3.ZERO);
        }
    }

}
