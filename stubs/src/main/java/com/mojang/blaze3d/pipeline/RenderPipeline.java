// Stand-in for Minecraft's RenderPipeline: not the real class.
package com.mojang.blaze3d.pipeline;

/** A named drawing pipeline; the stand-in only keeps the name. */
public record RenderPipeline(String name) {
}
