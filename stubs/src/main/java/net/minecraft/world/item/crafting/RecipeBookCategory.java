// Stand-in for Minecraft's RecipeBookCategory: not the real class.
package net.minecraft.world.item.crafting;

/** A tab of the recipe book; only named here. */
public final class RecipeBookCategory {
    private final String name;

    RecipeBookCategory(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
