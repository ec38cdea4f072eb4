// Stand-in for Minecraft's DeltaTracker: not the real interface.
package net.minecraft.client;

/** How far the frame is between two ticks. */
public interface DeltaTracker {
    DeltaTracker ONE = partial -> 1f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
