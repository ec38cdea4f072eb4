// Stand-in for Minecraft's Orientation: not the real class.
// Redstone is not simulated.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public record Orientation(Direction front, Direction up) {
}
