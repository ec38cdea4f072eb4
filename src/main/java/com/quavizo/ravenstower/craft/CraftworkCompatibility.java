/*
 * Converts craftwork station recipes from the optional "animal_armor_displays" mod into this mod's
 * CraftworkStationRecipe. Conversion happens only when that mod is loaded and its recipe type is
 * registered. Fields are read by reflection through public accessor names, so this code needs no
 * compile-time reference to the other mod's classes.
 */
package com.quavizo.ravenstower.craft;

import com.quavizo.ravenstower.RavensTower;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;

public final class CraftworkCompatibility {
    public static boolean available() {
        return FabricLoader.getInstance().isModLoaded("animal_armor_displays");
    }

    /**
     * Returns an empty list when the mod is absent or its recipe type is not registered. Otherwise
     * it returns an immutable list keeping each source recipe's id.
     */
    public static List<RecipeHolder<CraftworkStationRecipe>> recipes(RecipeMap map) {
        if (!available()) return List.of();
        Identifier id = Identifier.fromNamespaceAndPath("animal_armor_displays", "craftwork_station");
        if (!BuiltInRegistries.RECIPE_TYPE.containsKey(id)) return List.of();
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.getValue(id);
        ArrayList<RecipeHolder<CraftworkStationRecipe>> adapted = new ArrayList<>();
        for (RecipeHolder<?> holder : map.byType(type)) {
            Recipe<?> recipe = holder.value();
            try {
                Class<? extends Recipe> cls = recipe.getClass();
                // getMethod finds only public methods with these exact names and no parameters. A
                // missing one throws and skips that recipe.
                Optional<Ingredient> first = (Optional<Ingredient>) cls.getMethod("first").invoke(recipe);
                Optional<Ingredient> second = (Optional<Ingredient>) cls.getMethod("second").invoke(recipe);
                Optional<Ingredient> third = (Optional<Ingredient>) cls.getMethod("third").invoke(recipe);
                Optional<Ingredient> fourth = (Optional<Ingredient>) cls.getMethod("fourth").invoke(recipe);
                Optional<Ingredient> fifth = (Optional<Ingredient>) cls.getMethod("fifth").invoke(recipe);
                Optional<Ingredient> sixth = (Optional<Ingredient>) cls.getMethod("sixth").invoke(recipe);
                ItemStackTemplate result = (ItemStackTemplate) cls.getMethod("result").invoke(recipe);
                Object category = cls.getMethod("category").invoke(recipe);
                // Category is matched by its string form. "ARMOR" maps to ARMOR, and every other
                // value maps to ANIMAL_DISPLAY.
                boolean armor = category.toString().equals("ARMOR");
                adapted.add(new RecipeHolder<>(holder.id(), new CraftworkStationRecipe(first, second, third,
                        fourth, fifth, sixth,
                        armor ? CraftworkStationRecipe.Category.ARMOR : CraftworkStationRecipe.Category.ANIMAL_DISPLAY,
                        result)));
            } catch (ReflectiveOperationException | ClassCastException e) {
                // A recipe that cannot be read is logged with its id and left out, while the
                // remaining recipes are still converted.
                RavensTower.LOGGER.warn("Cannot adapt optional Animal Armor Displays recipe {}", holder.id(), e);
            }
        }
        return List.copyOf(adapted);
    }

    private CraftworkCompatibility() {
    }
}
