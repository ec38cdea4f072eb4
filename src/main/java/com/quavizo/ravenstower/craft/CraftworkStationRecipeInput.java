/*
 * Carries the six station input stacks in slot order for recipe matching; getItem maps indexes 0
 * to 5 onto the fields and throws for any other index, and size fixes the count at six.
 */
package com.quavizo.ravenstower.craft;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

public record CraftworkStationRecipeInput(
	ItemStack first,
	ItemStack second,
	ItemStack third,
	ItemStack fourth,
	ItemStack fifth,
	ItemStack sixth
) implements RecipeInput {
	@Override
	public ItemStack getItem(int slot) {
		return switch (slot) {
			case 0 -> first;
			case 1 -> second;
			case 2 -> third;
			case 3 -> fourth;
			case 4 -> fifth;
			case 5 -> sixth;
			default -> throw new IllegalArgumentException("No item for slot " + slot);
		};
	}

	@Override
	public int size() {
		return 6;
	}
}
