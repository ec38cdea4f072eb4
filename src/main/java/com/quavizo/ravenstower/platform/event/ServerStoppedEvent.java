/*
 * Carries the MinecraftServer instance after the server has stopped.
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.server.MinecraftServer;

public record ServerStoppedEvent(MinecraftServer getServer) {
}
