// Stand-in for Minecraft's Material: not the real class.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

/** A texture on an atlas. */
public record Material(Identifier atlasLocation, Identifier texture) {
}
