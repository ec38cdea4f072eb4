// Stand-in for Minecraft's RecipeInput: not the real interface.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** The items a recipe is matched against, by slot. */
public interface RecipeInput {
    ItemStack getItem(int slot);

    int size();

    default boolean isEmpty() {
        for (int slot = 0; slot < size(); slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
