// Stand-in for Minecraft's RecipeBookCategories: not the real class.
package net.minecraft.world.item.crafting;

public final class RecipeBookCategories {
    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory("minecraft:crafting_misc");

    private RecipeBookCategories() {
    }
}
