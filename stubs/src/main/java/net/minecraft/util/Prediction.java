// Stand-in for Minecraft's Prediction: not the real type.
package net.minecraft.util;

/** Who predicts an action's outcome; the mod passes SERVER_ONLY. */
public enum Prediction {
    SERVER_ONLY
}
