/*
 * Nests the per-tick living entity record inside a holder class named LivingEvent.
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.world.entity.LivingEntity;

public final class LivingEvent {
    public record LivingTickEvent(LivingEntity getEntity) {
    }
}
