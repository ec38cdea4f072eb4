/*
 * Replaces the flying move control's per-tick steering with direct 3D velocity. It first lets
 * traffic yielding and obstacle avoidance take over, then turns toward the wanted position. It
 * picks a speed from profession, cruising state, heading error, variant, armor and career, and
 * blends the current velocity toward that target. Each step is checked against the tower route and
 * block clearance, and if neither the blended nor the direct step passes, the raven stops.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.armor.MessengerArmorRules;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.RavenVariantBonuses;
import com.quavizo.ravenstower.entity.ai.RavenFlightClearance;
import com.quavizo.ravenstower.entity.ai.RavenMovementAvoidance;
import com.quavizo.ravenstower.entity.ai.RavenTowerFlightRoute;
import com.quavizo.ravenstower.hunter.HunterController;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

public final class CourierFlightControl extends FlyingMoveControl<CourierRavenEntity> {
    private static final double BASE_TRAVEL_SPEED = 0.2806D;
    private static final double CARGO_TRAVEL_SPEED = 0.22448D;
    private static final double CARGO_FOLLOW_CATCHUP_SPEED = 0.38582500000000003D;
    private static final double AIR_DRAG_COMPENSATION = 1.11D;

    private final CourierRavenEntity raven;

    public CourierFlightControl(CourierRavenEntity raven) {
        // Passes a 20-degree turn limit and the hover flag to the vanilla control, whose movement
        // tick is fully overridden below.
        super(raven, 20, true);
        this.raven = raven;
    }

    @Override
    public void tick() {
        // Clear the ground-style movement inputs before replacing them with
        // direct 3D velocity.
        raven.setSpeed(0.0F);
        raven.setXxa(0F);
        raven.setYya(0F);
        raven.setZza(0F);
        if (RavenMovementAvoidance.continueTrafficYield(raven)) return;
        // Steering happens only for a pending move with a positive speed modifier.
        if (operation == MoveControl.Operation.MOVE_TO && !(speedModifier <= 0.0D)) {
            Vec3 target = new Vec3(wantedX, wantedY, wantedZ);
            Vec3 direction = target.subtract(raven.position());
            double distance = direction.length();
            // Close enough to the target: stop here.
            if (distance < 0.035D) {
                raven.setDeltaMovement(Vec3.ZERO);
                return;
            }
            if (RavenMovementAvoidance.avoidDuringFlight(raven, target)) return;

            // Turn toward the target and slow down while the heading is still off.
            double turnFactor = 1.0D;
            // 0.0016 is 0.04 squared, so the yaw only changes when the target is more than 0.04
            // blocks away horizontally.
            if (direction.horizontalDistanceSqr() > 0.0016D) {
                // atan2 measures from +x, and subtracting 90 converts it to Minecraft yaw, where 0
                // faces +z.
                float targetYaw = (float) (Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90.0D);
                float yawError = Mth.wrapDegrees(targetYaw - raven.getYRot());
                raven.setYRot(rotlerp(raven.getYRot(), targetYaw, 20.0F));
                raven.yBodyRot = raven.getYRot();
                // A 90-degree error halves the speed, and a 180-degree error would give 0 but is
                // held at 0.25.
                turnFactor = Math.max(0.25D, 1.0D - Math.abs(yawError) / 180.0D);
            }

            // Counts as steep when the drop exceeds 1.5 times the horizontal distance, for example
            // 3 blocks down over 1 across; the turn penalty is then dropped.
            boolean steepDescent = direction.y < -0.035D
                    && -direction.y > direction.horizontalDistance() * 1.5D;
            if (steepDescent) {
                turnFactor = 1.0D;
            }
            boolean cruising = raven.courierController().isCruising()
                    || raven.expedition().cruising();
            boolean cargoCatchup = raven.getProfession() == RavenProfession.CARGO
                    && raven.expedition().following()
                    && speedModifier > 1.2D;
            boolean cargo = raven.getProfession() == RavenProfession.CARGO;
            // Cargo uses 0.22448, or 0.385825 when catching up. Hunting uses 0.2806 times 1.1
            // while following on a FOLLOW order at modifier above 1.2, and times 0.9 otherwise.
            // Everything else uses 0.2806.
            double travelSpeed = cargo
                    ? (cargoCatchup ? CARGO_FOLLOW_CATCHUP_SPEED : CARGO_TRAVEL_SPEED)
                    : raven.getProfession() == RavenProfession.HUNTING
                    ? BASE_TRAVEL_SPEED * (raven.expedition().following()
                            && raven.hunter().order()
                                    == HunterController.Order.FOLLOW
                            && speedModifier > 1.2D ? 1.1D : 0.9D)
                    : BASE_TRAVEL_SPEED;
            travelSpeed *= AIR_DRAG_COMPENSATION;
            // Cruising scales by modifier/1.2 up to full travel speed, so a modifier of 0.6 gives
            // half. Otherwise 0.14 times the modifier is capped at 0.2, which is reached near
            // 1.43.
            double speed = (cruising
                    ? Math.min(travelSpeed, travelSpeed * speedModifier / 1.2D)
                    : Math.min(0.2D, 0.14D * speedModifier))
                    * turnFactor
                    * RavenVariantBonuses.movementFactor(raven)
                    * MessengerArmorRules.travelMultiplier(raven)
                    * raven.career().deliverySpeed();
            if (raven.expedition().ownerFollowFlight()
                    && raven.isFollowingTamedOwnerRoute()) {
                // Following the owner's route imposes a floor, so the raven is not left behind.
                speed = Math.max(speed,
                        raven.expedition().requiredFollowSpeed()
                                * AIR_DRAG_COMPENSATION * turnFactor);
            }
            if (steepDescent) {
                // A steep dive gets a floor that ignores the heading penalty.
                speed = Math.max(speed, Math.min(travelSpeed,
                                travelSpeed * speedModifier)
                        * RavenVariantBonuses.movementFactor(raven)
                        * MessengerArmorRules.travelMultiplier(raven)
                        * raven.career().deliverySpeed());
            }
            // Speed is capped at 40% of the remaining distance, so at 0.5 blocks the step is at
            // most 0.2, which eases the arrival.
            Vec3 desired = direction.scale(Math.min(speed, distance * 0.4D) / distance);
            // Moves 45% of the way from the current velocity to the desired one, which smooths
            // sharp changes in speed and direction.
            Vec3 next = raven.getDeltaMovement().lerp(desired, 0.45D);
            // Never overshoot the target in a single tick.
            if (next.length() > distance) next = next.normalize().scale(distance);
            if (!RavenTowerFlightRoute.isAllowedStep(raven, raven.position(), raven.position().add(next))
                    || !RavenFlightClearance.isClearSegment(raven, raven.position(), raven.position().add(next))) {
                // Falls back to the unblended vector, which points straight at the target.
                next = desired;
                if (!RavenTowerFlightRoute.isAllowedStep(raven, raven.position(),
                                raven.position().add(next))
                        || !RavenFlightClearance.isClearSegment(raven, raven.position(),
                                raven.position().add(next))) {
                    // Neither the blended nor the direct step is safe; stop this tick.
                    raven.setDeltaMovement(Vec3.ZERO);
                    return;
                }
            }
            // Gravity stays off while steering, and the pitch is kept level.
            raven.setNoGravity(true);
            raven.setDeltaMovement(next);
            raven.setXRot(0.0F);
            return;
        }
        // Without a move target, hold still unless a landing is in progress.
        if (!raven.isLandingInProgress()) raven.setDeltaMovement(Vec3.ZERO);
    }
}
