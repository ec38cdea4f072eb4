// Stand-in for Minecraft's Unit: not the real enum.
package net.minecraft.util;

/** The one value of a type that carries nothing. */
public enum Unit {
    INSTANCE
}
