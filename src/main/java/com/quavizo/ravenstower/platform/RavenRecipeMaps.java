/*
 * Returns a recipe manager's recipe map by casting the manager to the mixin accessor interface
 * applied to it.
 */
package com.quavizo.ravenstower.platform;

import com.quavizo.ravenstower.mixin.RecipeManagerAccessor;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;

public final class RavenRecipeMaps {
    public static RecipeMap get(RecipeManager manager) {
        return ((RecipeManagerAccessor) manager).ravensTower$recipes();
    }
    private RavenRecipeMaps() {}
}
