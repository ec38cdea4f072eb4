// Stand-in for Minecraft's SpawnGroupData: not the real interface.
package net.minecraft.world.entity;

/** Data shared by the members of one spawn pack. */
public interface SpawnGroupData {
}
