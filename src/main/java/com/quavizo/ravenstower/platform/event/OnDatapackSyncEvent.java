/*
 * Carries the server player list and the player that the datapack sync is sent to.
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public record OnDatapackSyncEvent(PlayerList getPlayerList, ServerPlayer getPlayer) {
}
