/*
 * Mixin accessor that exposes the private `targetSelector` of `Mob` so other code can reach its
 * targeting goals.
 */
package com.quavizo.ravenstower.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobAccessor {
    @Accessor("targetSelector")
    GoalSelector raven$targetSelector();
}
