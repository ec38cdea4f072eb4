package com.quavizo.ravenstower.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelResolver;

/**
 * Access to the client's block model resolver, which the candle and glass layers use to draw
 * vanilla block models on GeckoLib bones. Nothing has to set it up: the resolver is taken from
 * the running client on first use.
 */
public final class RavenBlockModels {
    private static BlockModelResolver resolver;

    private RavenBlockModels() {
    }

    public static BlockModelResolver resolver() {
        if (resolver == null) {
            resolver = Minecraft.getInstance().getBlockModelResolver();
        }
        return resolver;
    }
}
