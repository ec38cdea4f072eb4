// Stand-in for Minecraft's FontDescription: not the real interface.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a piece of text is drawn with. */
public interface FontDescription {
    /** A font named by a resource id. */
    record Resource(Identifier id) implements FontDescription {
    }
}
