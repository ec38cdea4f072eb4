// Stand-in for Minecraft's SyncedDataHolder: not the real interface.
package net.minecraft.network.syncher;

/** The owner of a SynchedEntityData; told when one of its values changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
