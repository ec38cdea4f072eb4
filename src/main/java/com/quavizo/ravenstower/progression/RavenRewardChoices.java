/*
 * Maps an achievement's artifact reward to an item: size reads the size from the reward's unlock
 * ids, and artifact turns a family plus size into a registered ravens_tower item, or an empty
 * stack when either is unknown.
 */
package com.quavizo.ravenstower.progression;

import com.quavizo.ravenstower.tower.RavenAchievementDefinition;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class RavenRewardChoices {
    public static final List<String> FAMILIES = List.of("copper", "gold", "iron", "redstone", "diamond", "prismarin");
    public static ItemStack artifact(String family, String size) {
        if (!FAMILIES.contains(family) || !List.of("small", "big").contains(size)) return ItemStack.EMPTY;
        // prismarin uses its own path pattern, e.g. gold and big give medallion_gold_big, while
        // prismarin and small give artefakt_prismarin_small.
        String path = family.equals("prismarin") ? "artefakt_prismarin_" + size : "medallion_" + family + "_" + size;
        Identifier id = Identifier.fromNamespaceAndPath("ravens_tower", path);
        return BuiltInRegistries.ITEM.containsKey(id) ? new ItemStack(BuiltInRegistries.ITEM.getValue(id)) : ItemStack.EMPTY;
    }
    // Artifact size is encoded as an "artifact:<size>" unlock id
    public static String size(RavenAchievementDefinition definition) {
        // substring(9) drops the nine-character prefix.
        return definition.reward().unlockIds().stream().filter(s -> s.startsWith("artifact:")).map(s -> s.substring(9)).findFirst().orElse("");
    }
    private RavenRewardChoices() {}
}
