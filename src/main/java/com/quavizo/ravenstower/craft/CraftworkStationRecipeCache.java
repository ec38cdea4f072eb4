package com.quavizo.ravenstower.craft;

import java.util.List;

import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Holds an immutable snapshot of station recipes that the menu reads when it runs without a
 * ServerLevel.
 */
public final class CraftworkStationRecipeCache {
    private static List<RecipeHolder<CraftworkStationRecipe>> recipes = List.of();

    private CraftworkStationRecipeCache() {
    }

    public static void setRecipes(List<RecipeHolder<CraftworkStationRecipe>> newRecipes) {
        // Copies the list, so later changes to the caller's list are not seen here.
        recipes = List.copyOf(newRecipes);
    }

    public static List<RecipeHolder<CraftworkStationRecipe>> getRecipes() {
        return recipes;
    }

    public static void clear() {
        recipes = List.of();
    }
}
