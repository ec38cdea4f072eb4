/*
 * Stores, in the overworld's data storage, a numbered label with an optional custom name for each
 * expedition perch position, keyed by dimension and packed block position. ensure is the single
 * place numbers are handed out: it reuses an entry for the same tower or gives the smallest number
 * that tower has not used. rename and the instance displayName both go through ensure first, and
 * remove drops a label. The static displayName turns a stored name into chat text, falling back to
 * the translated block name plus the number.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RavenExpeditionNames extends SavedData {
    /**
     * The codec rejects numbers below 1 and reads a missing name as an empty string, which
     * displayName treats as "no custom name".
     */
    public record Entry(UUID tower, String dimension, BlockPos pos, int number, String name) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("tower").forGetter(Entry::tower),
                Codec.STRING.fieldOf("dimension").forGetter(Entry::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("number").forGetter(Entry::number),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Entry::name)
        ).apply(i, Entry::new));
    }
    /**
     * Saved as a plain list; loading rebuilds the map through the private constructor, recomputing
     * each key from the entry's dimension and position, so a later entry with the same key
     * replaces an earlier one.
     */
    public static final Codec<RavenExpeditionNames> CODEC = Entry.CODEC.listOf().xmap(RavenExpeditionNames::new, data -> List.copyOf(data.entries.values()));
    private static final SavedDataType<RavenExpeditionNames> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("ravens_tower", "expedition_names"), RavenExpeditionNames::new, CODEC, null);

    /**
     * LinkedHashMap keeps insertion order, so entries are saved in the order they were first
     * added.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public RavenExpeditionNames() {}

    private RavenExpeditionNames(List<Entry> entries) {
        for (Entry entry : entries) this.entries.put(key(entry.dimension(), entry.pos()), entry);
    }

    /**
     * Always uses the overworld's storage, so one instance serves every dimension and the
     * dimension lives in the key instead.
     */
    public static RavenExpeditionNames get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Example: dimension "minecraft:overworld" and a position packing to 42 give
     * "minecraft:overworld/42", the same format RavenExpeditionPerchSavedData uses, so both can
     * address one perch.
     */
    private static String key(String dim, BlockPos pos) {
        return dim + "/" + pos.asLong();
    }

    /**
     * An entry owned by another tower is replaced, keeping its custom name but taking a new
     * number; only the requesting tower's numbers count as used, so with {1, 2, 4} taken the new
     * entry gets 3.
     */
    public Entry ensure(ServerLevel level, RavenTowerRecord tower, BlockPos pos) {
        String dim = level.dimension().identifier().toString(), key = key(dim, pos);
        Entry existing = entries.get(key);
        if (existing != null && existing.tower().equals(tower.getTowerId())) return existing;
        Set<Integer> used = new HashSet<>();
        for (Entry entry : entries.values()) if (entry.tower().equals(tower.getTowerId())) used.add(entry.number());
        int number = 1;
        while (used.contains(number)) number++;
        // immutable() keeps a mutable position passed in by the caller from changing the stored
        // entry later.
        Entry entry = new Entry(tower.getTowerId(), dim, pos.immutable(), number, existing == null ? "" : existing.name());
        entries.put(key, entry);
        setDirty();
        return entry;
    }

    public void remove(ServerLevel level, BlockPos pos) {
        // Marks dirty only when an entry was actually removed.
        if (entries.remove(key(level.dimension().identifier().toString(), pos)) != null) setDirty();
    }

    public void rename(ServerLevel level, RavenTowerRecord tower, BlockPos pos, String name) {
        // ensure guarantees a numbered entry exists; its dimension is this level's, so the rebuilt
        // key matches the one ensure used.
        Entry entry = ensure(level, tower, pos);
        entries.put(key(entry.dimension(), pos), new Entry(entry.tower(), entry.dimension(), pos.immutable(), entry.number(), name));
        setDirty();
    }

    public Component displayName(ServerLevel level, RavenTowerRecord tower, BlockPos pos, String asset) {
        // Called for its side effects: count prunes stale perches in this dimension and ensures
        // labels for perches in the tower area; the returned list is discarded.
        RavenExpeditionPerchSavedData.get(level).positions(level, tower);
        Entry entry = ensure(level, tower, pos);
        return displayName(asset, entry.name(), entry.number());
    }

    public static Component displayName(String asset, String customName, int number) {
        // Example: a blank name for asset "expedition_perch_basic" with number 3 shows the
        // translated block name followed by " 3".
        if (customName.isBlank()) return Component.translatable("block.ravens_tower." + asset).append(" " + number);
        // A custom name that still matches a generated default name (German or
        // English prefix plus number) is shown with the translated block name.
        String[] generated = switch (asset) {
            case "expedition_perch_basic" -> new String[]{"Klassische Expeditionsstange", "Basic Expedition Perch"};
            case "expedition_perch_subtle" -> new String[]{"Schlichte Expeditionsstange", "Subtle Expedition Perch"};
            case "expedition_perch_ornate" -> new String[]{"Verzierte Expeditionsstange", "Ornate Expedition Perch"};
            case "raven_perch_basic" -> new String[]{"Klassische Rabenstange", "Basic Raven perch", "Basic Raven Perch"};
            case "raven_perch_subtle" -> new String[]{"Schlichte Rabenstange", "Subtle Raven perch", "Subtle Raven Perch"};
            case "raven_perch_ornate" -> new String[]{"Verzierte Rabenstange", "Ornate Raven perch", "Ornate Raven Perch"};
            default -> new String[0];
        };
        // The suffix must be digits without a leading zero, so "Basic Expedition Perch 12" shows
        // the translated name plus " 12" (the suffix, not the stored number), while "... 07" or an
        // unknown asset falls through to the literal name.
        String normalized = customName.strip();
        for (String prefix : generated) {
            String exact = prefix + " ";
            if (normalized.startsWith(exact)) {
                String suffix = normalized.substring(exact.length());
                if (suffix.matches("[1-9][0-9]*")) return Component.translatable("block.ravens_tower." + asset).append(" " + suffix);
            }
        }
        return Component.literal(customName);
    }
}
