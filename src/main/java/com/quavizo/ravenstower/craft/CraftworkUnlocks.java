/*
 * Decides which station results need a per-player unlock and whether a player holds it.
 */
package com.quavizo.ravenstower.craft;

import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CraftworkUnlocks {

    private CraftworkUnlocks() {
    }

    /**
     * Only this mod's items can be gated: paths with a subtle or ornate suffix or infix, plus
     * three named wallseal items. E.g. ravens_tower:chair_ornate yields
     * "recipe:ravens_tower:chair_ornate"; anything else yields "".
     */
    public static String required(ItemStack result) {
        Identifier id = BuiltInRegistries.ITEM.getKey(result.getItem());
        if (!id.getNamespace().equals("ravens_tower")) {
            return "";
        }
        String path = id.getPath();
        if (path.endsWith("_subtle") || path.endsWith("_ornate") || path.contains("_subtle_") || path.contains("_ornate_")
                || path.equals("wallseal_messenger") || path.equals("wallseal_load") || path.equals("wallseal_hunter")) {
            return "recipe:" + id;
        }
        return "";
    }

    /**
     * Off the server this returns true, so client-side checks rely on the menu's synced data slots
     * instead.
     */
    public static boolean canCraft(Player player, CraftworkStationRecipe recipe) {
        String unlock = required(recipe.result().create());
        return unlock.isEmpty()
                || !(player.level() instanceof ServerLevel level)
                || RavenTowerSavedData.get(level.getServer()).hasAchievementUnlock(player.getUUID(), unlock);
    }
}
