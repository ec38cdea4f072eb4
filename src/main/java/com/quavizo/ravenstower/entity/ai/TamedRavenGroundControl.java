/*
 * Drives a tamed raven on foot, with its own handling for resting and for moving inside a cage. In
 * the stand, resting and feeding states, all input and horizontal motion are frozen. Inside a
 * cage, jumps are cancelled and a walk or hop move only turns the raven and sets its speed. Every
 * other case goes to the base MoveControl.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.TamedRavenEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

public final class TamedRavenGroundControl extends MoveControl<TamedRavenEntity> {
    private final TamedRavenEntity raven;

    public TamedRavenGroundControl(TamedRavenEntity raven) {
        super(raven);
        this.raven = raven;
    }

    @Override
    public void tick() {
        boolean inCage = this.raven.getCageContaining() != null;
        if (inCage) {
            // In a cage the jump control still ticks, but jumping is forced off and a pending jump
            // becomes a wait, so the raven cannot jump there.
            this.raven.getJumpControl().tick();
            this.raven.setJumping(false);
            if (this.operation == MoveControl.Operation.JUMPING) this.operation = MoveControl.Operation.WAIT;
        }

        RavenState state = this.raven.getRavenState();
        if (state == RavenState.STAND || state == RavenState.RESTING || state == RavenState.FEEDING) {
            this.operation = MoveControl.Operation.WAIT;
            this.raven.setJumping(false);
            this.raven.setSpeed(0.0F);
            this.raven.setXxa(0.0F);
            this.raven.setYya(0.0F);
            this.raven.setZza(0.0F);
            // A leashed raven keeps its horizontal motion so a leash pull still moves it; vertical
            // motion is kept either way so it still falls.
            if (!this.raven.isLeashed()) {
                this.raven.setDeltaMovement(0.0, this.raven.getDeltaMovement().y, 0.0);
            }
            return;
        }

        if (inCage && (state == RavenState.WALK || state == RavenState.HOP)) {
            if (this.operation != MoveControl.Operation.MOVE_TO) {
                this.raven.setSpeed(0.0F);
                this.raven.setZza(0.0F);
                return;
            }
            // The move is consumed here, so the raven only keeps walking while its target is set
            // again each tick.
            this.operation = MoveControl.Operation.WAIT;
            double dx = this.wantedX - this.raven.getX();
            double dz = this.wantedZ - this.raven.getZ();
            // 0.0025 is 0.05 squared: within 0.05 blocks horizontally the raven stops, and the
            // height difference is ignored.
            if (dx * dx + dz * dz < 0.0025) {
                this.raven.setSpeed(0.0F);
                this.raven.setZza(0.0F);
                return;
            }
            float targetYaw = (float)(Math.toDegrees(Mth.atan2(dz, dx)) - 90.0);
            // Turns up to 90° per tick and sets speed from the modifier times the movement speed
            // attribute, skipping the base class's jump and step handling.
            this.raven.setYRot(this.rotlerp(this.raven.getYRot(), targetYaw, 90.0F));
            this.raven.setSpeed((float)(this.speedModifier * this.raven.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            return;
        }

        super.tick();
    }
}
