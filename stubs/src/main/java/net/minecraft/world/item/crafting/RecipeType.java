// Stand-in for Minecraft's RecipeType: not the real interface.
package net.minecraft.world.item.crafting;

/** A kind of recipe; recipes are grouped by it in the RecipeMap. */
public interface RecipeType<T extends Recipe<?>> {
}
