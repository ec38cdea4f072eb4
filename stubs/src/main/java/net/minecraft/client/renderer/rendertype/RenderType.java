// Stand-in for Minecraft's RenderType: not the real class.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How a task's vertices are drawn: a kind name and the texture. */
public record RenderType(String name, Identifier texture) {
}
