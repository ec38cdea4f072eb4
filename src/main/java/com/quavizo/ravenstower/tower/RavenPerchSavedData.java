/*
 * Stores raven perch registrations in the overworld's data storage: one Entry per location key,
 * plus a raven-to-location assignments map recording home perches, and a counters map that is
 * loaded and saved but not otherwise used here. register resolves name clashes within a tower,
 * reuses or assigns the smallest free number, caps reception perches and writes the result back to
 * the perch block entity. isNameAvailable compares against live block entity names where the chunk
 * is loaded. assign checks a home-perch request against the entry, the block entity, the tower and
 * the raven record before storing it, and getAssignedRaven clears assignments whose raven is gone
 * or dead as it finds them.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.entity.RavenProfession;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RavenPerchSavedData extends SavedData {
    /**
     * Per-tower cap on reception perches, checked in register.
     */
    public static final int MAX_RECEPTION_PERCHES = 10;

    /**
     * towerId holds the tower UUID as a string and is always compared with UUID.toString().
     */
    public record Entry(String towerId, String dimension, BlockPos pos, String variant, boolean reception, int number, String name) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("tower").forGetter(Entry::towerId),
                Codec.STRING.fieldOf("dimension").forGetter(Entry::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                Codec.STRING.fieldOf("variant").forGetter(Entry::variant),
                Codec.BOOL.fieldOf("reception").forGetter(Entry::reception),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("number").forGetter(Entry::number),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Entry::name)
        ).apply(instance, Entry::new));
    }

    /**
     * Every map is optional, so data missing a key loads as empty; encoding saves copies of the
     * current maps.
     */
    private static final Codec<RavenPerchSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Entry.CODEC).optionalFieldOf("perches", Map.of()).forGetter(data -> Map.copyOf(data.perches)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("counters", Map.of()).forGetter(data -> Map.copyOf(data.counters)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("assignments", Map.of()).forGetter(data -> Map.copyOf(data.assignments))
    ).apply(instance, RavenPerchSavedData::new));

    public static final SavedDataType<RavenPerchSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ravens_tower", "raven_perches"),
            RavenPerchSavedData::new,
            CODEC,
            null
    );

    private final Map<String, Entry> perches = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    /**
     * Key is the raven UUID string and value the location key of its home perch, so each raven has
     * at most one home.
     */
    private final Map<String, String> assignments = new HashMap<>();

    public RavenPerchSavedData() {
    }

    private RavenPerchSavedData(Map<String, Entry> perches, Map<String, Integer> counters, Map<String, String> assignments) {
        this.perches.putAll(perches);
        this.counters.putAll(counters);
        this.assignments.putAll(assignments);
    }

    public static RavenPerchSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private static String locationKey(ServerLevel level, BlockPos pos) {
        return level.dimension().identifier() + "/" + pos.asLong();
    }

    /**
     * Returns false only when a reception perch would exceed the cap; in every other case the
     * entry is stored and the block entity gets its number.
     */
    public boolean register(ServerLevel level, RavenPerchBlockEntity perch, RavenTowerRecord tower) {
        String key = locationKey(level, perch.getBlockPos());
        String towerId = tower.getTowerId().toString();
        String variant = perch.getVariantId();
        boolean reception = perch.isReception();
        Entry existing = perches.get(key);

        // If another perch of the same tower already uses the requested name,
        // append the first free parenthesized number, keeping the name within
        // 30 characters, and store it on the block entity.
        String requestedName = perch.getCustomPerchName();
        if (!requestedName.isEmpty()
                && !isNameAvailable(level, tower.getTowerId(), perch.getBlockPos(), requestedName)) {
            String base = requestedName;
            // Tries " (2)", " (3)" and so on, cutting the base so the result fits in 30
            // characters: a 29-character name becomes its first 26 characters plus " (2)".
            for (int suffix = 2; ; suffix++) {
                String suffixText = " (" + suffix + ")";
                String candidate = base.substring(0, Math.min(base.length(), 30 - suffixText.length())) + suffixText;
                if (isNameAvailable(level, tower.getTowerId(), perch.getBlockPos(), candidate)) {
                    requestedName = candidate;
                    perch.setCustomPerchName(candidate);
                    break;
                }
            }
        }

        // Keep the existing number when the registration is otherwise unchanged.
        if (existing != null && existing.towerId().equals(towerId) && existing.variant().equals(variant)
                && existing.reception() == reception && isNumberAvailable(towerId, key, existing.number())) {
            updateName(level, perch.getBlockPos(), requestedName);
            perch.setPerchNumber(tower.getTowerId(), existing.number());
            return true;
        }
        // unregister also drops any home assignment pointing here, so a change of tower, variant
        // or reception loses the raven.
        if (existing != null) unregister(level, perch.getBlockPos());

        // The perch's own old entry was removed above, so it is not counted against the cap.
        int receptionCount = (int) perches.values().stream()
                .filter(entry -> entry.towerId().equals(towerId))
                .filter(Entry::reception)
                .count();
        // With 10 reception perches already registered, an 11th is refused and its block entity
        // registration cleared.
        if (reception && receptionCount >= MAX_RECEPTION_PERCHES) {
            // Over the reception limit the perch stays unregistered.
            perch.clearPerchRegistration();
            return false;
        }

        // Use the smallest number not yet taken in this tower.
        Set<Integer> used = new HashSet<>();
        for (var entry : perches.entrySet()) {
            // Numbers are shared across variants and between reception and normal perches of one
            // tower.
            if (!entry.getKey().equals(key) && entry.getValue().towerId().equals(towerId)) used.add(entry.getValue().number());
        }
        int number = 1;
        while (used.contains(number)) number++;

        perches.put(key, new Entry(
                towerId,
                level.dimension().identifier().toString(),
                perch.getBlockPos().immutable(),
                variant,
                reception,
                number,
                requestedName
        ));
        setDirty();
        perch.setPerchNumber(tower.getTowerId(), number);
        return true;
    }

    /**
     * True when no other location of the tower holds this number.
     */
    private boolean isNumberAvailable(String towerId, String ignoredLocation, int number) {
        return perches.entrySet().stream().noneMatch(entry ->
                !entry.getKey().equals(ignoredLocation)
                        && entry.getValue().towerId().equals(towerId)
                        && entry.getValue().number() == number
        );
    }

    private static String nameKey(String name) {
        // Stripping, NFKC folding and root-locale lowercasing make " Nest" and "nest" clash, and
        // full-width letters fold to their ASCII forms.
        return Normalizer
                .normalize(name.strip(), Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
    }

    public boolean isNameAvailable(ServerLevel level, UUID towerId, BlockPos ignored, String requestedName) {
        String ignoredLocation = locationKey(level, ignored);
        String requested = nameKey(requestedName);

        for (Map.Entry<String, Entry> indexed : perches.entrySet()) {
            Entry entry = indexed.getValue();
            // Checks the tower's perches in every dimension, skipping the perch being named.
            if (indexed.getKey().equals(ignoredLocation) || !entry.towerId().equals(towerId.toString())) continue;

            String name = entry.name();
            ResourceKey<Level> key = ResourceKey.create(
                    Registries.DIMENSION,
                    Identifier.parse(entry.dimension())
            );
            ServerLevel dimension = level.getServer().getLevel(key);
            if (dimension != null && dimension.hasChunkAt(entry.pos())
                    && dimension.getBlockEntity(entry.pos()) instanceof RavenPerchBlockEntity loadedPerch) {
                // A loaded block entity's name overrides the stored one, since the stored name is
                // only refreshed through register and updateName.
                name = loadedPerch.getCustomPerchName();
            }
            // Empty names never clash.
            if (!name.isEmpty() && nameKey(name).equals(requested)) return false;
        }
        return true;
    }

    public void updateName(ServerLevel level, BlockPos pos, String name) {
        String key = locationKey(level, pos);
        Entry entry = perches.get(key);
        // No-op for an unregistered location or an unchanged name, so nothing is marked dirty.
        if (entry != null && !entry.name().equals(name)) {
            perches.put(key, new Entry(
                    entry.towerId(), entry.dimension(), entry.pos(), entry.variant(),
                    entry.reception(), entry.number(), name));
            setDirty();
        }
    }

    public void unregister(ServerLevel level, BlockPos pos) {
        String key = locationKey(level, pos);
        boolean changed = perches.remove(key) != null;
        // A raven assigned here loses its home perch.
        changed |= assignments.entrySet().removeIf(entry -> entry.getValue().equals(key));
        if (changed) setDirty();
    }

    public List<Entry> getEntries(UUID towerId, boolean reception) {
        return perches.values().stream()
                .filter(entry -> entry.towerId().equals(towerId.toString()) && entry.reception() == reception)
                .sorted(Comparator.comparing(Entry::variant).thenComparingInt(Entry::number))
                .toList();
    }

    public UUID getAssignedRaven(ServerLevel level, BlockPos pos) {
        String key = locationKey(level, pos);

        for (Map.Entry<String, String> assignment : assignments.entrySet()) {
            // Only the first assignment found for this location is checked; if its raven is
            // missing or dead it is removed and null returned without looking at others.
            if (assignment.getValue().equals(key)) {
                UUID ravenId = UUID.fromString(assignment.getKey());
                RavenDeskRavenEntry entry = RavenTowerSavedData.get(level.getServer()).getRavenEntry(ravenId);
                if (entry != null && !entry.dead()) return ravenId;
                // Remove stale assignments so a perch does not stay permanently occupied.
                assignments.remove(assignment.getKey());
                setDirty();
                return null;
            }
        }
        return null;
    }

    public Entry getHomePerch(UUID ravenId) {
        String location = assignments.get(ravenId.toString());
        // Null both when the raven has no assignment and when its location is no longer
        // registered.
        return location == null ? null : perches.get(location);
    }

    /**
     * Any failed check returns false and changes nothing; on success the raven's single home is
     * replaced.
     */
    public boolean assign(ServerPlayer player, ServerLevel level, BlockPos pos, UUID towerId, UUID ravenId) {
        // Every part of the request is checked on the server before the raven
        // gets this perch as its home.
        if (level != player.level() || !player.isAlive()
                || pos == null || towerId == null || ravenId == null || !level.hasChunkAt(pos)) return false;

        String newLocation = locationKey(level, pos);
        String tower = towerId.toString();
        Entry entry = perches.get(newLocation);
        if (entry == null || entry.reception() || !entry.towerId().equals(tower)) return false;

        // The live block entity must still match the stored entry's tower, number and variant, and
        // the player must own it.
        if (!(level.getBlockEntity(pos) instanceof RavenPerchBlockEntity perch)
                || perch.isReception() || !perch.isOwner(player)
                || !towerId.equals(perch.getNumberingTowerId())
                || entry.number() != perch.getPerchNumber()
                || !entry.variant().equals(perch.getVariantId())) {
            return false;
        }

        RavenTowerSavedData towerData = RavenTowerSavedData.get(level.getServer());
        RavenTowerRecord record = towerData.findActiveTowerContaining(level.dimension(), pos);
        if (record == null || !record.getTowerId().equals(towerId)
                || !record.canUseTower(player.getUUID()) || !record.containsRaven(ravenId)) return false;

        RavenDeskRavenEntry raven = towerData.getRavenEntry(ravenId);
        if (raven == null || raven.dead() || !raven.ownerId().equals(player.getUUID())) return false;

        // Only messenger and cargo ravens can have a home perch.
        RavenProfession profession = RavenProfession.byId(raven.professionId());
        if (profession != RavenProfession.MESSENGER && profession != RavenProfession.CARGO) return false;
        UUID occupant = getAssignedRaven(level, pos);
        // Reassigning the same raven to the perch it already holds is allowed.
        if (occupant != null && !occupant.equals(ravenId)) return false;
        Entry previous = getHomePerch(ravenId);
        // A raven may move between perches of its own tower; put replaces the old location because
        // assignments are keyed by raven.
        if (previous != null && !previous.towerId().equals(tower)) return false;

        assignments.put(ravenId.toString(), newLocation);
        setDirty();
        return true;
    }
}
