// Stand-in for Minecraft's EntitySpawnReason: not the real enum.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    CHUNK_GENERATION,
    COMMAND,
    SPAWN_ITEM_USE,
    CONVERSION,
    TRIGGERED,
    LOAD
}
