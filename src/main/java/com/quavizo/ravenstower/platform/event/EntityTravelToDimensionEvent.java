/*
 * Carries an entity and its target dimension key, through accessors named getEntity() and
 * getDimension().
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public record EntityTravelToDimensionEvent(Entity getEntity, ResourceKey<Level> getDimension) {
}
