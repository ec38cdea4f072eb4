// Stand-in for Minecraft's EntityDataAccessor: not the real class.
package net.minecraft.network.syncher;

/** The key of one synched value: its slot number and its serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
