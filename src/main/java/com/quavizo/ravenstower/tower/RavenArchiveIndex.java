package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Stabiler Index der Archiv-Nummern (im Overworld-DataStorage).
 *  - Nummern sind pro Tower vergeben (die kleinste freie wird genommen),
 *  - stabil (gleicher Ort behält die Nummer),
 *  - und nach dem Entfernen wiederverwendbar.
 */
public final class RavenArchiveIndex extends SavedData {
    /** Schlüssel: "towerId/dimension/pos" → Nummer. */
    private final Map<String, Integer> numbers;

    /**
     * Saves a copy of the map and loads into a fresh mutable HashMap through the private
     * constructor.
     */
    private static final Codec<RavenArchiveIndex> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT)
        .xmap(RavenArchiveIndex::new, index -> Map.copyOf(index.numbers));

    /**
     * Stored under "ravens_tower:archive_numbers"; the no-arg constructor supplies an empty index
     * when nothing is saved yet.
     */
    private static final SavedDataType<RavenArchiveIndex> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("ravens_tower", "archive_numbers"),
        RavenArchiveIndex::new,
        CODEC,
        null
    );

    public RavenArchiveIndex() {
        this(Map.of());
    }

    private RavenArchiveIndex(Map<String, Integer> values) {
        this.numbers = new HashMap<>(values);
    }

    /**
     * Always read from the overworld's storage, so one index covers all dimensions; the dimension
     * is part of each key instead.
     */
    public static RavenArchiveIndex get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Location part of a key, "/<dimension>/<packed pos>"; the leading slash lets it be matched
     * with endsWith regardless of the tower prefix.
     */
    private static String suffix(ServerLevel level, BlockPos pos) {
        return "/" + level.dimension().identifier() + "/" + pos.asLong();
    }

    /**
     * Nummer des Archivs an diesem Ort innerhalb seines Towers. Vergibt bei Bedarf die kleinste
     * freie Nummer des Towers; ein alter Eintrag desselben Orts unter einem anderen Tower
     * wird dabei entfernt.
     */
    public int number(ServerLevel level, BlockPos pos) {
        RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer())
            .findActiveTowerContaining(level.dimension(), pos);
        // Archives outside any active tower share the "unbound" pool. The trailing slash keeps
        // startsWith from matching another id that merely begins the same way.
        String prefix = (tower == null ? "unbound" : tower.getTowerId().toString()) + "/";
        // Dropping the prefix's slash before adding the suffix gives "<towerId>/<dimension>/<pos>"
        // with a single separator.
        String key = prefix.substring(0, prefix.length() - 1) + suffix(level, pos); // stabil je Ort

        // A location already numbered under its current tower keeps that number and nothing is
        // written.
        Integer existing = numbers.get(key);
        if (existing != null) return existing;

        // Alten Eintrag (egal welche Nummer) am Ort tilgen.
        numbers.keySet().removeIf(k -> k.endsWith(suffix(level, pos)));

        // Smallest number not used in this tower, e.g. used {1, 2, 4} gives 3.
        Set<Integer> used = new HashSet<>();
        numbers.forEach((k, v) -> { if (k.startsWith(prefix)) used.add(v); });
        int number = 1;
        while (used.contains(number)) number++;

        numbers.put(key, number);
        setDirty();
        return number;
    }

    /** Gibt die Nummer am Ort frei. */
    public void remove(ServerLevel level, BlockPos pos) {
        // Clears the location under every tower prefix; only marks dirty if something was actually
        // removed.
        if (numbers.keySet().removeIf(k -> k.endsWith(suffix(level, pos)))) setDirty();
    }
}
