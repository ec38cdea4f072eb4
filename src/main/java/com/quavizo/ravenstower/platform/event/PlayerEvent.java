/*
 * Nests the dimension-change record, which holds the player, inside PlayerEvent.
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.world.entity.player.Player;

public final class PlayerEvent {
    public record PlayerChangedDimensionEvent(Player getEntity) {
    }
}
