/*
 * Pairs the receiving player with an executor. enqueueWork runs an action on that executor and
 * returns a future that completes when the action ends.
 */
package com.quavizo.ravenstower.platform;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.world.entity.player.Player;

public record PayloadContext(Player player, Executor executor) {
    public CompletableFuture<Void> enqueueWork(Runnable action) {
        return CompletableFuture.runAsync(action, executor);
    }
}
