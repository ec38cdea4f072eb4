// Stand-in for Minecraft's SynchedEntityData: not the real class.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Values by accessor, all defined up front by the owner's defineSynchedData. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder owner;
    private final DataItem<?>[] items;

    private SynchedEntityData(SyncedDataHolder owner, DataItem<?>[] items) {
        this.owner = owner;
        this.items = items;
    }

    /** Ids are numbered per class, continuing after the ids its superclasses took. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner,
            EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(owner)) {
            id = ID_COUNTS.get(owner) + 1;
        } else {
            int parent = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    parent = ID_COUNTS.get(c) + 1;
                    break;
                }
            }
            id = parent;
        }
        if (id > 254) throw new IllegalArgumentException("Too many synched values for " + owner);
        ID_COUNTS.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= items.length || items[id] == null)
            throw new IllegalArgumentException("Synched value " + id + " was not defined for " + owner.getClass().getName());
        return (DataItem<T>) items[id];
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    /** Sets the value; the owner hears of it when it changed. */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = item(accessor);
        if (!Objects.equals(value, item.value)) {
            item.value = value;
            // No dirty flag is set, so unlike Minecraft nothing marks the change for sending to
            // clients.
            owner.onSyncedDataUpdated(accessor);
        }
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public static class Builder {
        private final SyncedDataHolder owner;
        private DataItem<?>[] items = new DataItem<?>[8];

        public Builder(SyncedDataHolder owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= items.length) items = java.util.Arrays.copyOf(items, Math.max(id + 1, items.length * 2));
            if (items[id] != null) throw new IllegalArgumentException("Duplicate synched id " + id);
            items[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            // Minecraft's builder throws when any slot of its id range is left undefined; here
            // gaps stay null and fail only when get or set reaches them.
            return new SynchedEntityData(owner, items);
        }
    }
}
