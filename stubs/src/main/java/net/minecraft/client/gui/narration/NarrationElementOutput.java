// Stand-in for Minecraft's NarrationElementOutput: not the real interface.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Takes what a widget says about itself to the narrator. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
