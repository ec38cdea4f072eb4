/*
 * Persists which expedition raven is bound to which desk perch, keyed by raven UUID so each raven
 * holds at most one perch. All dimensions share one instance in overworld storage, so each entry
 * carries its dimension as an identifier string. assign checks the tower, the furniture block and
 * the raven before writing a binding. assigned and remove find bindings by dimension and position
 * through a linear scan, and deskEntries joins perch positions from the perch index with these
 * bindings into display rows. Each change calls setDirty so the map is written back through CODEC.
 */
package com.quavizo.ravenstower.cargo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.tower.RavenDeskPerchEntry;
import com.quavizo.ravenstower.tower.RavenExpeditionNames;
import com.quavizo.ravenstower.tower.RavenExpeditionPerchSavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Restart-safe assignments from one expedition raven to one desk perch.
 */
public final class RavenExpeditionAssignments extends SavedData {
    /** Serialized relationship between a raven and its assigned desk perch. */
    public record Entry(UUID raven, UUID owner, UUID tower, String dimension, BlockPos pos) {
        /**
         * These field names are the keys in the saved data, so renaming one stops existing saves
         * from decoding.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("raven").forGetter(Entry::raven),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Entry::owner),
                UUIDUtil.CODEC.fieldOf("tower").forGetter(Entry::tower),
                Codec.STRING.fieldOf("dimension").forGetter(Entry::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos)).apply(i, Entry::new));
    }

    /**
     * Entries are saved as a plain list, and the private constructor rebuilds the map on load,
     * where a later entry for the same raven replaces an earlier one.
     */
    public static final Codec<RavenExpeditionAssignments> CODEC = Entry.CODEC.listOf()
            .xmap(RavenExpeditionAssignments::new, d -> List.copyOf(d.entries.values()));
    /**
     * get resolves this type, and when nothing has been saved yet the no-argument constructor
     * supplies an empty instance.
     */
    public static final SavedDataType<RavenExpeditionAssignments> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath(
                    "ravens_tower", "expedition_assignments"),
                    RavenExpeditionAssignments::new, CODEC, null);

    /**
     * Keyed by raven, so putting a new entry moves that raven off its old perch. Insertion order
     * decides which raven assigned reports if two entries ever share a position.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    public RavenExpeditionAssignments() {}
    private RavenExpeditionAssignments(List<Entry> list) { for (Entry e : list) entries.put(e.raven(), e); }

    /**
     * Always goes to the overworld's storage whatever level is passed, so every dimension sees the
     * same bindings.
     */
    public static RavenExpeditionAssignments get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns null when the raven has no perch.
     */
    public Entry home(UUID raven) { return entries.get(raven); }

    /**
     * Compares the level's dimension identifier as a string and returns the first matching raven
     * in insertion order, or null when the perch is free.
     */
    public UUID assigned(ServerLevel level, BlockPos pos) {
        return entries.values().stream()
                .filter(e -> e.dimension().equals(level.dimension().identifier().toString()) && e.pos().equals(pos))
                .map(Entry::raven).findFirst().orElse(null);
    }

    /**
     * Removes every binding at this position in this dimension, and marks the data dirty only if
     * at least one was removed.
     */
    public void remove(ServerLevel level, BlockPos pos) {
        if (entries.values().removeIf(e -> e.dimension().equals(level.dimension().identifier().toString()) && e.pos().equals(pos)))
            setDirty();
    }

    /**
     * Counts bindings for the tower and returns 0 when there are none.
     */
    public int count(UUID tower) { return (int) entries.values().stream().filter(e -> e.tower().equals(tower)).count(); }

    /** Binds one loaded raven to one loaded expedition perch inside its tower's area, unless another raven holds it. */
    public boolean assign(ServerPlayer player, ServerLevel level, BlockPos pos, UUID towerId, UUID ravenId) {
        RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer()).getTower(towerId);
        // Any failed check returns false and changes nothing. The tower must exist, be active, be
        // in this dimension, be owned by the player and list the raven. The chunk must be loaded,
        // and the block entity must be furniture whose asset starts with expedition_perch_. The
        // block centre, for example 10.5, 64.5, -3.5 for pos 10, 64, -4, must lie in the tower
        // area. The raven must be loaded here with the CARGO or HUNTING profession and be owned by
        // the player.
        if (tower == null || !tower.isActive() || !tower.getDimension().equals(level.dimension())
                || !tower.getOwnerId().equals(player.getUUID()) || !tower.containsRaven(ravenId)
                || !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof RavenFurnitureBlockEntity furniture)
                || !furniture.asset().startsWith("expedition_perch_")
                || !RavenTowerSavedData.isWithinTowerArea(tower, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D)
                || !(level.getEntity(ravenId) instanceof TamedRavenEntity raven)
                || (raven.getProfession() != RavenProfession.CARGO
                    && raven.getProfession() != RavenProfession.HUNTING)
                || !player.getUUID().equals(raven.getRavenOwnerUUID())) return false;
        UUID occupant = assigned(level, pos);
        // A perch held by a different raven rejects the request, but assigning a raven to the
        // perch it already holds passes and rewrites its entry.
        if (occupant != null && !occupant.equals(ravenId)) return false;
        // Put replaces this raven's previous binding, which frees its old perch. immutable() keeps
        // a mutable position passed in from changing the stored entry later.
        entries.put(ravenId, new Entry(ravenId, player.getUUID(), towerId,
                level.dimension().identifier().toString(), pos.immutable()));
        setDirty();
        return true;
    }

    /** Builds a row for every loaded desk perch of the tower. */
    public List<RavenDeskPerchEntry> deskEntries(ServerLevel level, RavenTowerRecord tower, UUID viewer) {
        List<RavenDeskPerchEntry> result = new ArrayList<>();
        // Positions whose chunk is unloaded, or whose block entity is not furniture, produce no
        // row.
        for (BlockPos pos : RavenExpeditionPerchSavedData.get(level).positions(level, tower)) {
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof RavenFurnitureBlockEntity furniture)) continue;
            UUID id = assigned(level, pos);
            RavenExpeditionNames.Entry identity = RavenExpeditionNames.get(level).ensure(level, tower, pos);
            // A free perch gets an empty raven id string, and the last flag is true only when the
            // viewer owns the tower.
            result.add(new RavenDeskPerchEntry(pos, identity.name(), furniture.asset(), identity.number(),
                    id == null ? "" : id.toString(), tower.getOwnerId().equals(viewer)));
        }
        return result;
    }
}
