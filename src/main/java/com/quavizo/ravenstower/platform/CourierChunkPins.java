/*
 * Keeps chunks loaded for courier ravens by pairing per-level saved owner lists with radius-2
 * chunk tickets. forceChunk adds or removes one owner UUID for one chunk, and the ticket is
 * dropped only once no owner remains. existing reads one owner's chunks and release clears them.
 * validate scans every level and releases owners whose entity is no longer a busy raven. Owners
 * that cannot be found wait more than 200 game ticks, counted from when all their chunks have
 * entities loaded. Those absence timers live only in memory.
 */
package com.quavizo.ravenstower.platform;

import com.mojang.serialization.Codec;
import com.quavizo.ravenstower.courier.RavenCourierLoadBudget;
import com.quavizo.ravenstower.entity.CourierRavenEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class CourierChunkPins {
    /**
     * Saved per level. Each key is a packed chunk position written as a decimal string, and each
     * value lists the UUID strings of that chunk's owners.
     */
    public static final class Owners extends SavedData {
        private final Map<String, List<String>> chunks = new HashMap<>();
        /**
         * Encoding snapshots the map. Decoding goes through the private constructor, which copies
         * every list into a mutable ArrayList.
         */
        private static final Codec<Owners> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                .xmap(Owners::new, owners -> Map.copyOf(owners.chunks));
        public static final SavedDataType<Owners> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("ravens_tower", "courier_pin_owners"), Owners::new, CODEC, null);
        public Owners() {}
        private Owners(Map<String, List<String>> values) { values.forEach((key, value) -> this.chunks.put(key, new ArrayList<>(value))); }
    }

    /**
     * Per level, the game time at which each owner was first missing while all its chunks had
     * entities loaded. The weak keys let an unloaded level's timers be collected.
     */
    private final Map<ServerLevel, Map<UUID, Long>> absentSince = new WeakHashMap<>();

    private Owners data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Owners.TYPE);
    }

    public synchronized boolean forceChunk(ServerLevel level, UUID owner, int x, int z,
            boolean add, boolean naturalSpawning) {
        // With natural spawning requested, nothing is pinned or unpinned and the call reports no
        // change.
        if (naturalSpawning) return false;
        Owners data = data(level); String key = Long.toString(new ChunkPos(x, z).pack());
        // Works on a copy and writes it back at the end, which replaces or deletes the stored
        // entry as a whole.
        ArrayList<String> owners = new ArrayList<>(data.chunks.getOrDefault(key, List.of())); boolean changed;
        if (add) {
            changed = !owners.contains(owner.toString());
            if (changed) owners.add(owner.toString());
            // The ticket is requested on every add, whether or not the owner was newly listed.
            level.getChunkSource().addTicketWithRadius(
                    RavenCourierLoadBudget.PINS.get(), new ChunkPos(x, z), 2);
        } else {
            changed = owners.remove(owner.toString());
            // The ticket is removed only when this removal leaves the chunk with no owners.
            if (owners.isEmpty())
                level.getChunkSource().removeTicketWithRadius(
                        RavenCourierLoadBudget.PINS.get(), new ChunkPos(x, z), 2);
        }
        // Empty lists are never stored, so every key always has at least one owner.
        if (owners.isEmpty()) data.chunks.remove(key); else data.chunks.put(key, owners);
        // Marks the data dirty only when this owner's membership actually changed, and returns
        // that same flag.
        if (changed) data.setDirty(); return changed;
    }

    /**
     * Scans every pinned chunk and unpacks the keys whose list contains this owner.
     */
    public List<ChunkPos> existing(ServerLevel level, UUID owner) {
        return data(level).chunks.entrySet().stream().filter(e -> e.getValue().contains(owner.toString()))
                .map(e -> ChunkPos.unpack(Long.parseLong(e.getKey()))).toList();
    }

    public void release(ServerLevel level, UUID owner) {
        // Loops over a copy of the keys because forceChunk deletes keys during the loop. Chunks
        // without this owner are left untouched, since the remove finds nothing and the list stays
        // non-empty.
        for (String key : new ArrayList<>(data(level).chunks.keySet())) {
            ChunkPos pos = ChunkPos.unpack(Long.parseLong(key));
            forceChunk(level, owner, pos.x(), pos.z(), false, false);
        }
    }

    public void validate(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            Owners data = data(level); HashSet<UUID> owners = new HashSet<>();
            data.chunks.values().forEach(list -> list.forEach(id -> owners.add(UUID.fromString(id))));
            Map<UUID, Long> absent = absentSince.computeIfAbsent(level, k -> new HashMap<>());
            for (UUID id : owners) {
                Entity entity = level.getEntity(id);
                // A living raven with an active courier or expedition, or a called one, keeps its
                // pins and has its timer cleared.
                if (entity instanceof CourierRavenEntity raven
                        && raven.isAlive() && (raven.courier().active()
                        || raven.expedition().active() || raven.expedition().called())) { absent.remove(id); continue; }
                // Any other entity found with this UUID is released at once, whether it is dead,
                // idle or not a raven at all.
                if (entity != null) { release(level, id); absent.remove(id); continue; }
                // An owner that is not found is only counted as absent when every chunk it pins
                // has entities loaded. Otherwise a raven in a chunk that is still loading would
                // look missing.
                boolean ready = data.chunks.entrySet().stream()
                        .filter(e -> e.getValue().contains(id.toString()))
                        .allMatch(e -> level.areEntitiesLoaded(Long.parseLong(e.getKey())));
                // The timer starts on the first ready check. If it is first recorded at tick 1000,
                // release happens at the first check after tick 1200, for example at 1201.
                if (ready && level.getGameTime() - absent.computeIfAbsent(id, k -> level.getGameTime()) > 200) {
                    release(level, id); absent.remove(id);
                }
            }
            // Drops timers for UUIDs that no longer appear in this level's owner lists as gathered
            // at the start of the pass.
            absent.keySet().retainAll(owners);
        }
    }
}
