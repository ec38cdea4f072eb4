// Stand-in for Minecraft's RecipeDisplay: not the real interface.
package net.minecraft.world.item.crafting.display;

/** How the recipe book would draw a recipe; the stand-in draws none. */
public interface RecipeDisplay {
}
