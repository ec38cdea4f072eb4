/*
 * Carries the entity and the level it joins, through accessors named getEntity() and getLevel().
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public record EntityJoinLevelEvent(Entity getEntity, Level getLevel) {
}
