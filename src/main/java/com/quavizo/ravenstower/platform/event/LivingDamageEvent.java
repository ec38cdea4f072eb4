/*
 * Carries the damaged living entity, the damage source and the float amount.
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public record LivingDamageEvent(LivingEntity getEntity, DamageSource getSource, float getAmount) {
}
