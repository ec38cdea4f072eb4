/*
 * Carries a dying living entity together with the damage source that killed it.
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public record LivingDeathEvent(LivingEntity getEntity, DamageSource getSource) {
}
