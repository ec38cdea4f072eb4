/*
 * Mixin accessor that exposes the private `recipes` map of `RecipeManager` so other code can read
 * the loaded recipes.
 */
package com.quavizo.ravenstower.mixin;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RecipeManager.class)
public interface RecipeManagerAccessor {
    @Accessor("recipes")
    RecipeMap ravensTower$recipes();
}
