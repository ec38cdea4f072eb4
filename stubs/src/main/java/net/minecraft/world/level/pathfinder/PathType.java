// Stand-in for Minecraft's PathType: not the real enum.
package net.minecraft.world.level.pathfinder;

/** What a block position is to a moving mob. */
public enum PathType {
    BLOCKED,
    OPEN,
    WALKABLE,
    WATER,
    LAVA
}
