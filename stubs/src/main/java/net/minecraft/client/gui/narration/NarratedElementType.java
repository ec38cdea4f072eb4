// Stand-in for Minecraft's NarratedElementType: not the real class.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
