/*
 * Stores the queue of waiting ravens persistently on the overworld, keyed by raven id, together
 * with the last owner that was granted. Entries keep a sequence number so decoding can rebuild the
 * original insertion order. Each mutation marks the data dirty only when something actually
 * changed.
 */
package com.quavizo.ravenstower.courier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class CourierQueueSavedData extends SavedData {
    public record Entry(UUID raven, UUID owner, String dimension,
                        BlockPos position, long order) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("raven").forGetter(Entry::raven),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Entry::owner),
                Codec.STRING.fieldOf("dimension").forGetter(Entry::dimension),
                BlockPos.CODEC.fieldOf("position").forGetter(Entry::position),
                Codec.LONG.fieldOf("order").forGetter(Entry::order))
                .apply(instance, Entry::new));
    }

    /**
     * Both fields are optional, so an empty or older save decodes as an empty queue.
     */
    public static final Codec<CourierQueueSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Entry.CODEC.listOf().optionalFieldOf("waiting", List.of())
                    .forGetter(CourierQueueSavedData::entries),
            Codec.STRING.optionalFieldOf("last_owner", "").forGetter(data -> data.lastOwner))
            .apply(instance, CourierQueueSavedData::new));
    public static final SavedDataType<CourierQueueSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ravens_tower", "courier_queue"),
            CourierQueueSavedData::new, CODEC, null);

    private final Map<UUID, Entry> waiting = new LinkedHashMap<>();
    private long sequence;
    private String lastOwner = "";

    public CourierQueueSavedData() {}

    private CourierQueueSavedData(List<Entry> entries, String lastOwner) {
        // Sorting by order restores the map's iteration order. The sequence resumes after the
        // highest order, so orders 3 and 7 continue at 8. A duplicate raven id keeps its first
        // position and takes the later entry.
        entries.stream().sorted(Comparator.comparingLong(Entry::order)).forEach(entry -> {
            this.waiting.put(entry.raven(), entry);
            this.sequence = Math.max(this.sequence, entry.order() + 1L);
        });
        this.lastOwner = lastOwner;
    }

    public static CourierQueueSavedData get(MinecraftServer server) {
        // Always stored in the overworld's data storage, whatever dimension an entry names.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * A copy in queue order, so callers cannot change the map.
     */
    public List<Entry> entries() { return List.copyOf(this.waiting.values()); }
    public boolean contains(UUID ravenId) { return this.waiting.containsKey(ravenId); }
    public Entry entry(UUID ravenId) { return this.waiting.get(ravenId); }

    public String lastOwner() { return this.lastOwner; }

    public void granted(UUID ownerId) {
        this.lastOwner = ownerId.toString();
        setDirty();
    }

    public void enqueue(UUID ravenId, UUID owner, String dimension, BlockPos position) {
        Entry previous = this.waiting.get(ravenId);
        long order;
        if (previous == null) {
            // A new raven takes the next number, while a re-enqueued raven keeps its old number
            // and position in line.
            order = this.sequence++;
        } else {
            order = previous.order();
        }
        Entry entry = new Entry(ravenId, owner, dimension, position.immutable(), order);
        // Record equality compares all five fields, so repeating an identical enqueue leaves the
        // data clean.
        if (!entry.equals(previous)) {
            this.waiting.put(ravenId, entry);
            setDirty();
        }
    }

    public void remove(UUID ravenId) {
        // Marks dirty only if an entry was actually removed.
        if (this.waiting.remove(ravenId) != null) setDirty();
    }
}
