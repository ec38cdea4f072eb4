/*
 * Keeps a generation counter for each tower in world saved data, as a map from tower UUID string
 * to long. get loads or creates the one instance from the overworld's data storage. generation
 * reads a counter, which is 0 for a tower never revoked. revoke increments the counter and marks
 * the data dirty so it is written on the next save.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RavenTowerKeySavedData extends SavedData {

    private static final Codec<RavenTowerKeySavedData> CODEC = Codec.unboundedMap(Codec.STRING, Codec.LONG).xmap(
            RavenTowerKeySavedData::new,
            data -> Map.copyOf(data.generations)
    );
    public static final SavedDataType<RavenTowerKeySavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ravens_tower", "tower_keys"),
            RavenTowerKeySavedData::new,
            CODEC,
            null
    );

    private final Map<String, Long> generations;

    public RavenTowerKeySavedData() {
        this(Map.of());
    }

    private RavenTowerKeySavedData(Map<String, Long> generations) {
        this.generations = new HashMap<>(generations);
    }

    public static RavenTowerKeySavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public long generation(UUID towerId) {
        return generations.getOrDefault(towerId.toString(), 0L);
    }

    public void revoke(UUID towerId) {
        // incrementExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE. The
        // first revoke turns 0 into 1.
        generations.put(towerId.toString(), Math.incrementExact(generation(towerId)));
        setDirty();
    }
}
