/*
 * AI goal that hands the raven's movement and looking to the courier controller while a job is
 * active and nothing holds the raven back: a leash, a closed cage, water, weakness, falling or a
 * tower alarm. canContinueToUse repeats canUse, so the goal stops as soon as any of these appears.
 * It then runs every tick.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.entity.CourierRavenEntity;

import java.util.EnumSet;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.goal.Goal;

public final class RavenCourierGoal extends Goal {
    private final CourierRavenEntity raven;

    public RavenCourierGoal(CourierRavenEntity raven) {
        this.raven = raven;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean canUse() {
        return raven.courier().active() && !raven.isLeashed()
                && raven.getClosedCageContaining() == null && !raven.isInWater()
                && !raven.hasEffect(MobEffects.WEAKNESS) && !raven.isFalling()
                && !raven.hasTowerAlarm();
    }
    @Override public boolean canContinueToUse() { return canUse(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void start() {
        raven.stopTowerMovementCommand();
        raven.setFollowingTamedOwnerRoute(true);
        raven.setLandingInProgress(false);
    }

    /**
     * Pausing the controller here keeps route state from running while the raven is held; start
     * sets the follow-route flag again.
     */
    @Override public void stop() {
        raven.courierController().pause();
        raven.setFollowingTamedOwnerRoute(false);
        raven.setLandingInProgress(false);
    }

    @Override public void tick() { raven.courierController().tick(); }
}
