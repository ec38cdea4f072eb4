/*
 * Keeps a persisted registry of raven cages in the overworld's data storage, so one instance
 * serves every dimension. Cages are keyed by dimension plus packed block position, and raven
 * assignments map a raven UUID string to such a cage key. register numbers each cage with the
 * lowest number not held by another cage of the same tower, and makes its custom name unique
 * within that tower. assign and getAssignedRaven keep the assignment map and any loaded cage block
 * entities in step. Each change to the maps is followed by setDirty so it gets saved.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;

import java.text.Normalizer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Registry der Raben-Käfige pro Tower. */
public final class RavenCageSavedData extends SavedData {

    /**
     * One registered cage, with the tower id and dimension held as strings; an empty name means
     * the cage has no custom name.
     */
    public record Entry(String towerId, String dimension, BlockPos pos,
                        String variant, int number, String name) {
        /**
         * The number field decodes through intRange(1, MAX_VALUE), so a stored 0 or negative
         * number fails to decode; a missing name loads as "".
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("tower").forGetter(Entry::towerId),
            Codec.STRING.fieldOf("dimension").forGetter(Entry::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
            Codec.STRING.fieldOf("variant").forGetter(Entry::variant),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("number").forGetter(Entry::number),
            Codec.STRING.optionalFieldOf("name", "").forGetter(Entry::name)
        ).apply(instance, Entry::new));
    }

    /**
     * Each of the three maps is optional, so a save lacking one loads it as empty; the getters
     * hand the encoder a Map.copyOf snapshot.
     */
    private static final Codec<RavenCageSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.unboundedMap(Codec.STRING, Entry.CODEC).optionalFieldOf("cages", Map.of())
            .forGetter(data -> Map.copyOf(data.cages)),
        Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("counters", Map.of())
            .forGetter(data -> Map.copyOf(data.counters)),
        Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("assignments", Map.of())
            .forGetter(data -> Map.copyOf(data.assignments))
    ).apply(instance, (cages, counters, assignments) ->
        new RavenCageSavedData(cages, counters, assignments)));

    public static final SavedDataType<RavenCageSavedData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("ravens_tower", "raven_cages"),
        RavenCageSavedData::new,
        CODEC,
        null
    );

    /**
     * Keyed by locationKey, for example "minecraft:overworld/" followed by the packed position.
     */
    private final Map<String, Entry> cages = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    /**
     * Raven UUID string to cage location key; because the raven is the key, a raven holds at most
     * one cage at a time.
     */
    private final Map<String, String> assignments = new HashMap<>();

    public RavenCageSavedData() {
    }

    /**
     * Copies the decoded maps into the mutable HashMaps so later put and remove calls work on
     * loaded data.
     */
    private RavenCageSavedData(Map<String, Entry> cages, Map<String, Integer> counters,
                               Map<String, String> assignments) {
        this.cages.putAll(cages);
        this.counters.putAll(counters);
        this.assignments.putAll(assignments);
    }

    public static RavenCageSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private static String locationKey(ServerLevel level, BlockPos pos) {
        return level.dimension().identifier() + "/" + pos.asLong();
    }

    /**
     * Dedupes the custom name first, then reuses the old number or assigns a new one, and finally
     * pushes the number and current raven into the block entity.
     */
    public void register(ServerLevel level, RavenCageBlockEntity cage, RavenTowerRecord tower) {
        String location = locationKey(level, cage.getBlockPos());
        String towerId = tower.getTowerId().toString();
        String variant = cage.getVariant().getId();
        Entry previous = cages.get(location);
        String name = cage.getCustomCageName();
        // On a name clash it tries " (2)", " (3)", and so on until one is free, cutting the base
        // so the result stays within 30 characters: a 30-character base with " (2)" keeps its
        // first 26 characters.
        if (!name.isEmpty() && !isNameAvailable(level, tower.getTowerId(), cage.getBlockPos(), name)) {
            String base = name;
            for (int i = 2;; i++) {
                String suffix = " (" + i + ")";
                name = base.substring(0, Math.min(base.length(), 30 - suffix.length())) + suffix;
                if (isNameAvailable(level, tower.getTowerId(), cage.getBlockPos(), name)) break;
            }
            cage.setCustomCageName(name);
        }

        // The old number is kept only if the tower and variant are unchanged and no other cage of
        // that tower now holds it; this path writes nothing except a changed name.
        if (previous != null && previous.towerId().equals(towerId)
            && previous.variant().equals(variant) && isNumberAvailable(towerId, location, previous.number())) {
            updateName(level, cage.getBlockPos(), name);
            cage.setCageNumber(tower.getTowerId(), previous.number());
            cage.updateRavenAssignment(tower.getTowerId(), getAssignedRaven(level, cage.getBlockPos()));
            return;
        }

        // Collects the numbers of all other cages in the same tower, whatever their variant, so
        // numbers are unique per tower: with {1, 2, 4} taken, the loop stops at 3.
        Set<Integer> used = new HashSet<>();
        for (Map.Entry<String, Entry> entry : cages.entrySet()) {
            if (!entry.getKey().equals(location) && entry.getValue().towerId().equals(towerId)) {
                used.add(entry.getValue().number());
            }
        }
        int number = 1;
        while (used.contains(number)) number++;
        // Overwrites any earlier entry at this location, including one that belonged to another
        // tower.
        cages.put(location, new Entry(towerId, level.dimension().identifier().toString(),
            cage.getBlockPos().immutable(), variant, number, name));
        setDirty();
        cage.setCageNumber(tower.getTowerId(), number);
        cage.updateRavenAssignment(tower.getTowerId(), getAssignedRaven(level, cage.getBlockPos()));
    }

    /**
     * True when no cage at another location in the same tower already uses this number.
     */
    private boolean isNumberAvailable(String towerId, String location, int number) {
        return cages.entrySet().stream().noneMatch(item -> !item.getKey().equals(location)
            && item.getValue().towerId().equals(towerId) && item.getValue().number() == number);
    }

    /**
     * Strips, applies NFKC and lowercases with the root locale, so "Nest", " nest " and full-width
     * forms of the same letters compare equal.
     */
    private static String nameKey(String name) {
        return Normalizer.normalize(name.strip(), Normalizer.Form.NFKC)
            .toLowerCase(Locale.ROOT);
    }

    /**
     * Ignores the cage at the given position and cages of other towers; empty names never clash.
     */
    public boolean isNameAvailable(ServerLevel level, UUID towerId, BlockPos pos, String name) {
        String location = locationKey(level, pos);
        String key = nameKey(name);
        for (Map.Entry<String, Entry> item : cages.entrySet()) {
            Entry entry = item.getValue();
            if (item.getKey().equals(location) || !entry.towerId().equals(towerId.toString())) continue;
            String existing = entry.name();
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(entry.dimension()));
            ServerLevel otherLevel = level.getServer().getLevel(dimension);
            // For a cage whose chunk is loaded, its live block entity name wins over the stored
            // one; hasChunkAt keeps unloaded chunks from being loaded.
            if (otherLevel != null && otherLevel.hasChunkAt(entry.pos())
                && otherLevel.getBlockEntity(entry.pos()) instanceof RavenCageBlockEntity other) {
                existing = other.getCustomCageName();
            }
            if (!existing.isEmpty() && nameKey(existing).equals(key)) return false;
        }
        return true;
    }

    /**
     * Does nothing when no cage is registered at the position, and marks dirty only when the name
     * actually changes.
     */
    public void updateName(ServerLevel level, BlockPos pos, String name) {
        String location = locationKey(level, pos);
        Entry entry = cages.get(location);
        if (entry != null && !entry.name().equals(name)) {
            cages.put(location, new Entry(entry.towerId(), entry.dimension(), entry.pos(),
                entry.variant(), entry.number(), name));
            setDirty();
        }
    }

    /**
     * Removes the cage and also any assignment that points at it, so no raven keeps a home in a
     * vanished cage.
     */
    public void unregister(ServerLevel level, BlockPos pos) {
        String location = locationKey(level, pos);
        boolean cageRemoved = cages.remove(location) != null;
        boolean assignmentRemoved = assignments.entrySet().removeIf(assignment ->
            assignment.getValue().equals(location));
        if (cageRemoved || assignmentRemoved) setDirty();
    }

    /**
     * Sorted by variant id, then by number.
     */
    public List<Entry> getEntries(UUID towerId) {
        return cages.values().stream()
            .filter(entry -> entry.towerId().equals(towerId.toString()))
            .sorted(Comparator.comparing(Entry::variant).thenComparingInt(Entry::number))
            .toList();
    }

    /**
     * Returns the raven assigned to this cage, but first drops the assignment if that raven is
     * unknown or dead and clears the loaded cage if it still shows that raven.
     */
    public UUID getAssignedRaven(ServerLevel level, BlockPos pos) {
        String location = locationKey(level, pos);
        for (Map.Entry<String, String> assignment : assignments.entrySet()) {
            if (!assignment.getValue().equals(location)) continue;
            UUID id = UUID.fromString(assignment.getKey());
            RavenDeskRavenEntry entry = RavenTowerSavedData.get(level.getServer()).getRavenEntry(id);
            if (entry == null || entry.dead()) {
                // Removing during the loop is followed by an immediate return, so the iterator is
                // never advanced after the change.
                assignments.remove(assignment.getKey());
                setDirty();
                if (level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof RavenCageBlockEntity cage
                    && id.equals(cage.getAssignedRavenId())) {
                    cage.updateRavenAssignment(null, null);
                }
                return null;
            }
            return id;
        }
        return null;
    }

    /**
     * Null when the raven has no assignment or its cage entry is gone.
     */
    public Entry getHomeCage(UUID ravenId) {
        String location = assignments.get(ravenId.toString());
        return location == null ? null : cages.get(location);
    }

    /**
     * Each check returns false before anything changes: the cage must belong to this tower, its
     * loaded block entity must match the registry's tower, variant and number, and the raven must
     * be alive and share the cage's owner.
     */
    public boolean assign(ServerLevel level, BlockPos cagePos, UUID towerId, UUID ravenId) {
        String newLocation = locationKey(level, cagePos);
        Entry target = cages.get(newLocation);
        if (target == null || !target.towerId().equals(towerId.toString())) return false;
        if (!level.hasChunkAt(cagePos)
            || !(level.getBlockEntity(cagePos) instanceof RavenCageBlockEntity newCage)
            || !(towerId.equals(newCage.getNumberingTowerId())
            && target.variant().equals(newCage.getVariant().getId())
            && target.number() == newCage.getCageNumber())) {
            return false;
        }

        RavenDeskRavenEntry raven = RavenTowerSavedData.get(level.getServer()).getRavenEntry(ravenId);
        if (raven == null || raven.dead() || !raven.ownerId().equals(newCage.getOwnerId())) return false;

        // getAssignedRaven may prune a dead occupant first, which frees the cage for the new
        // raven.
        UUID occupant = getAssignedRaven(level, cagePos);
        if (occupant != null && !occupant.equals(ravenId)) return false;

        String oldLocation = assignments.get(ravenId.toString());
        Entry oldCage = oldLocation == null ? null : cages.get(oldLocation);
        // A raven cannot move to another tower's cage while its current cage belongs to a
        // different tower.
        if (oldCage != null && !oldCage.towerId().equals(towerId.toString())) return false;

        assignments.put(ravenId.toString(), newLocation);
        setDirty();
        newCage.updateRavenAssignment(towerId, ravenId);
        // The old cage block entity is cleared only when it sits in this same dimension and its
        // chunk is loaded.
        if (oldCage != null && !newLocation.equals(oldLocation)
            && oldCage.dimension().equals(level.dimension().identifier().toString())
            && level.hasChunkAt(oldCage.pos())
            && level.getBlockEntity(oldCage.pos()) instanceof RavenCageBlockEntity previousCage) {
            previousCage.updateRavenAssignment(null, null);
        }
        return true;
    }
}
