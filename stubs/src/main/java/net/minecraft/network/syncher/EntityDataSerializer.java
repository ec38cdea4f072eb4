// Stand-in for Minecraft's EntityDataSerializer: not the real interface.
package net.minecraft.network.syncher;

/** Names the kind of a synched value. */
public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
