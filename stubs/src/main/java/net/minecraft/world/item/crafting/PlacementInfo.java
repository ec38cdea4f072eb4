// Stand-in for Minecraft's PlacementInfo: not the real class.
package net.minecraft.world.item.crafting;

import java.util.List;

/** The ingredients a recipe needs, in order. */
public record PlacementInfo(List<Ingredient> ingredients) {
    public static PlacementInfo create(List<Ingredient> ingredients) {
        return new PlacementInfo(List.copyOf(ingredients));
    }
}
