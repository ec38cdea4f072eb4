package com.quavizo.ravenstower.event;

import com.quavizo.ravenstower.entity.ai.RavenPredatorTargetGoal;
import com.quavizo.ravenstower.mixin.MobAccessor;
import com.quavizo.ravenstower.platform.event.EntityJoinLevelEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.feline.Ocelot;
import net.minecraft.world.entity.animal.wolf.Wolf;

public final class RavenPredatorEvents {
    /**
     * Below the vanilla retaliation goals, so a predator still answers an attack first.
     */
    private static final int TARGET_PRIORITY = 5;

    private RavenPredatorEvents() {}

    /**
     * Wolves, cats and ocelots hunt ravens. Villagers also scare ravens in RavenEmergencyGoal,
     * but cannot attack, so they get no target goal.
     */
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)) return;
        Entity entity = event.getEntity();
        if (!(entity instanceof Wolf || entity instanceof Cat || entity instanceof Ocelot)) return;
        Mob predator = (Mob) entity;
        GoalSelector targetSelector = ((MobAccessor) predator).raven$targetSelector();
        // An entity can join a level more than once, so the goal is added only once.
        for (WrappedGoal goal : targetSelector.getAvailableGoals()) {
            if (goal.getGoal() instanceof RavenPredatorTargetGoal) return;
        }
        targetSelector.addGoal(TARGET_PRIORITY, new RavenPredatorTargetGoal(predator));
    }
}
