// Stand-in for Minecraft's Heightmap: not the real class.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    /// MOTION_BLOCKING counts blocks with collision or fluid; NO_LEAVES also skips leaves.
    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
