/*
 * Registers the craftwork station's recipe type and its serializer under the "ravens_tower"
 * namespace through two deferred registers. The public suppliers hand out the registered objects
 * to the rest of the mod.
 */
package com.quavizo.ravenstower.craft;

import com.quavizo.ravenstower.platform.DeferredRegister;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public final class ModRecipes {

    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "ravens_tower");

    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "ravens_tower");

    /**
     * The anonymous type overrides toString so that it prints the same namespaced id it is
     * registered under.
     */
    public static final Supplier<RecipeType<CraftworkStationRecipe>> CRAFTWORK_STATION_TYPE = RECIPE_TYPES.register(
            "craftwork_station",
            () -> new RecipeType<>() {
                @Override
                public String toString() {
                    return "ravens_tower:craftwork_station";
                }
            }
    );

    /**
     * Pairs CraftworkStationRecipe's codec, used for recipe data, with its stream codec, used for
     * network sync.
     */
    public static final Supplier<RecipeSerializer<CraftworkStationRecipe>> CRAFTWORK_STATION_SERIALIZER =
            RECIPE_SERIALIZERS.register(
                    "craftwork_station",
                    () -> new RecipeSerializer<>(
                            CraftworkStationRecipe.CODEC,
                            CraftworkStationRecipe.STREAM_CODEC
                    )
            );

    /**
     * Private constructor: the class only holds static registrations.
     */
    private ModRecipes() {
    }
}
