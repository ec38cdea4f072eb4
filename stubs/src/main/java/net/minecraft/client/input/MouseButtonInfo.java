// Stand-in for Minecraft's MouseButtonInfo: not the real class.
package net.minecraft.client.input;

/** A mouse button and the modifier keys held with it. */
public record MouseButtonInfo(int button, int modifiers) {
}
