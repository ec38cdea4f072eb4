/*
 * Holds records for the start and the end of a server tick, and each carries the server.
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.server.MinecraftServer;

public final class ServerTickEvent {
    public record Pre(MinecraftServer server) {
    }

    public record Post(MinecraftServer server) {
    }
}
