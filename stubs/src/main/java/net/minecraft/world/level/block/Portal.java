// Stand-in for Minecraft's Portal: not the real interface.
package net.minecraft.world.level.block;

/// Marks a block that carries entities to another dimension.
public interface Portal {
}
