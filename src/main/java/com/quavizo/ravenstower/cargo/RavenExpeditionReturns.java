/*
 * Stores one pending return per raven in overworld saved data, keyed by raven UUID. schedule
 * snapshots the raven's owner, dimension, block position and due tick. tick hands each entry whose
 * due tick has been reached to the courier queue and then drops it. Due values are compared with
 * the overworld's game time.
 */
package com.quavizo.ravenstower.cargo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.quavizo.ravenstower.courier.CourierQueueSavedData;
import com.quavizo.ravenstower.entity.CourierRavenEntity;

import java.util.ArrayList;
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

/**
 * Restart-safe arrival schedule for raven-specific expedition returns.
 */
public final class RavenExpeditionReturns extends SavedData {
    /** Serialized return request for one sleeping raven. */
    public record Entry(UUID raven, UUID owner, String dimension, BlockPos pos, long due) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("raven").forGetter(Entry::raven),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Entry::owner),
                Codec.STRING.fieldOf("dimension").forGetter(Entry::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                Codec.LONG.fieldOf("due").forGetter(Entry::due)).apply(i, Entry::new));
    }

    /**
     * A later list entry for the same raven replaces an earlier one on load.
     */
    public static final Codec<RavenExpeditionReturns> CODEC = Entry.CODEC.listOf()
            .xmap(RavenExpeditionReturns::new, d -> List.copyOf(d.sleepers.values()));
    public static final SavedDataType<RavenExpeditionReturns> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ravens_tower",
                    "expedition_returns"), RavenExpeditionReturns::new, CODEC, null);
    private final Map<UUID, Entry> sleepers = new LinkedHashMap<>();

    public RavenExpeditionReturns() {}
    private RavenExpeditionReturns(List<Entry> entries) { for (Entry e : entries) sleepers.put(e.raven(), e); }

    public static RavenExpeditionReturns get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void schedule(CourierRavenEntity raven, long due) {
        // The position and dimension are captured now, so the return is enqueued at where the
        // raven was when scheduled, not where it is later.
        Entry next = new Entry(raven.getUUID(), raven.getRavenOwnerUUID(), raven.level().dimension().identifier().toString(),
                raven.blockPosition(), due);
        // put returns the replaced entry, and record equality compares every field, so
        // rescheduling with identical values leaves the data clean while any change marks it
        // dirty.
        if (!next.equals(sleepers.put(next.raven(), next))) setDirty();
    }

    public void remove(UUID raven) { if (sleepers.remove(raven) != null) setDirty(); }

    /** Moves every sleeper whose return is due into the courier queue. */
    public void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Iterates over a copy because due entries are removed from the map inside the loop.
        for (Entry entry : new ArrayList<>(sleepers.values())) {
            // Due ticks are inclusive: with due 1000, the entry is enqueued on the tick where now
            // is 1000.
            if (now < entry.due()) continue;
            CourierQueueSavedData.get(server).enqueue(entry.raven(), entry.owner(), entry.dimension(), entry.pos());
            sleepers.remove(entry.raven());
            setDirty();
        }
    }
}
