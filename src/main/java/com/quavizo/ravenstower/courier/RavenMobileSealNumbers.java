/*
 * Gives each seal a small persistent display number per tower, stored in overworld saved data
 * under the string key "tower:seal". Numbers are assigned on first request and then reused.
 */
package com.quavizo.ravenstower.courier;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Stable server-owned display numbers for tower/mobile-seal pairs. */
public final class RavenMobileSealNumbers extends SavedData {
    private final Map<String, Integer> numbers = new HashMap<>();
    /**
     * Persists the map as string-to-int pairs. Saving encodes a copy of the map rather than the
     * live map.
     */
    private static final Codec<RavenMobileSealNumbers> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT)
            .xmap(RavenMobileSealNumbers::new, n -> Map.copyOf(n.numbers));
    public static final SavedDataType<RavenMobileSealNumbers> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ravens_tower", "mobile_seal_numbers"),
            RavenMobileSealNumbers::new, CODEC, null);

    public RavenMobileSealNumbers() {}
    private RavenMobileSealNumbers(Map<String, Integer> values) { this.numbers.putAll(values); }

    /**
     * Unknown pairs get one more than the highest number already held under this tower, starting
     * at 1. If a tower's seals hold 1 and 3, the next new seal gets 4. Gaps are not reused. The
     * prefix scan visits every stored key.
     */
    public static int number(MinecraftServer server, UUID tower, ItemStack stack) {
        RavenMobileSealNumbers data = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        UUID id = RavenCourierAccess.sealId(stack);
        String key = tower + ":" + id;
        Integer existing = data.numbers.get(key);
        if (existing != null) return existing;
        int next = data.numbers.entrySet().stream()
                .filter(e -> e.getKey().startsWith(tower + ":"))
                .mapToInt(Map.Entry::getValue).max().orElse(0) + 1;
        data.numbers.put(key, next);
        // Marks the data dirty so the new number is written out and survives a restart.
        data.setDirty();
        return next;
    }
}
