/*
 * Nests the post-tick player record, whose accessor is player() rather than getPlayer().
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.world.entity.player.Player;

public final class PlayerTickEvent {
    public record Post(Player player) {
    }
}
