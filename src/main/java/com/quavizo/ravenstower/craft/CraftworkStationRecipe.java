/*
 * Defines a positional six-slot station recipe: each of six positions holds an optional
 * ingredient, plus a category tag and a result template. The same fields are read from datapack
 * JSON through CODEC and sent to clients through STREAM_CODEC, and matches compares the menu's six
 * stacks position by position. Vanilla recipe-book hooks get fixed answers, and placement info is
 * built lazily from the ingredients that are present.
 */
package com.quavizo.ravenstower.craft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

public final class CraftworkStationRecipe implements Recipe<CraftworkStationRecipeInput> {
	/**
	 * An omitted ingredient field means that position must stay empty; category falls back to
	 * DISPLAY when omitted, while result is required.
	 */
	public static final MapCodec<CraftworkStationRecipe> CODEC = RecordCodecBuilder.mapCodec(instance ->
		instance.group(
			net.minecraft.world.item.crafting.Ingredient.CODEC.optionalFieldOf("first").forGetter(recipe -> recipe.first),
			net.minecraft.world.item.crafting.Ingredient.CODEC.optionalFieldOf("second").forGetter(recipe -> recipe.second),
			net.minecraft.world.item.crafting.Ingredient.CODEC.optionalFieldOf("third").forGetter(recipe -> recipe.third),
			net.minecraft.world.item.crafting.Ingredient.CODEC.optionalFieldOf("fourth").forGetter(recipe -> recipe.fourth),
			net.minecraft.world.item.crafting.Ingredient.CODEC.optionalFieldOf("fifth").forGetter(recipe -> recipe.fifth),
			net.minecraft.world.item.crafting.Ingredient.CODEC.optionalFieldOf("sixth").forGetter(recipe -> recipe.sixth),
			Category.CODEC.optionalFieldOf("category", Category.DISPLAY).forGetter(recipe -> recipe.category),
			ItemStackTemplate.CODEC.fieldOf("result").forGetter(recipe -> recipe.result)
		)
		.apply(instance, CraftworkStationRecipe::new)
	);
	/**
	 * Category travels as its name string, so a name fromName does not know decodes as DISPLAY;
	 * each optional ingredient carries a presence flag before its contents.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CraftworkStationRecipe> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.optional(net.minecraft.world.item.crafting.Ingredient.CONTENTS_STREAM_CODEC), recipe -> recipe.first,
		ByteBufCodecs.optional(net.minecraft.world.item.crafting.Ingredient.CONTENTS_STREAM_CODEC), recipe -> recipe.second,
		ByteBufCodecs.optional(net.minecraft.world.item.crafting.Ingredient.CONTENTS_STREAM_CODEC), recipe -> recipe.third,
		ByteBufCodecs.optional(net.minecraft.world.item.crafting.Ingredient.CONTENTS_STREAM_CODEC), recipe -> recipe.fourth,
		ByteBufCodecs.optional(net.minecraft.world.item.crafting.Ingredient.CONTENTS_STREAM_CODEC), recipe -> recipe.fifth,
		ByteBufCodecs.optional(net.minecraft.world.item.crafting.Ingredient.CONTENTS_STREAM_CODEC), recipe -> recipe.sixth,
		ByteBufCodecs.STRING_UTF8.map(Category::fromName, Category::getName), recipe -> recipe.category,
		ItemStackTemplate.STREAM_CODEC, recipe -> recipe.result,
		CraftworkStationRecipe::new
	);
	private final Optional<net.minecraft.world.item.crafting.Ingredient> first;
	private final Optional<net.minecraft.world.item.crafting.Ingredient> second;
	private final Optional<net.minecraft.world.item.crafting.Ingredient> third;
	private final Optional<net.minecraft.world.item.crafting.Ingredient> fourth;
	private final Optional<net.minecraft.world.item.crafting.Ingredient> fifth;
	private final Optional<net.minecraft.world.item.crafting.Ingredient> sixth;
	private final Category category;
	private final ItemStackTemplate result;
	/**
	 * Built on the first placementInfo call and reused afterwards; neither codec carries it.
	 */
	private PlacementInfo placementInfo;

	public CraftworkStationRecipe(
		Optional<net.minecraft.world.item.crafting.Ingredient> first,
		Optional<net.minecraft.world.item.crafting.Ingredient> second,
		Optional<net.minecraft.world.item.crafting.Ingredient> third,
		Optional<net.minecraft.world.item.crafting.Ingredient> fourth,
		Optional<net.minecraft.world.item.crafting.Ingredient> fifth,
		Optional<net.minecraft.world.item.crafting.Ingredient> sixth,
		Category category,
		ItemStackTemplate result
	) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.fifth = fifth;
		this.sixth = sixth;
		this.category = category;
		this.result = result;
	}

	@Override
	public boolean matches(CraftworkStationRecipeInput input, Level level) {
		return matchesSlot(first, input.first())
			&& matchesSlot(second, input.second())
			&& matchesSlot(third, input.third())
			&& matchesSlot(fourth, input.fourth())
			&& matchesSlot(fifth, input.fifth())
			&& matchesSlot(sixth, input.sixth());
	}

	/**
	 * An absent ingredient accepts only an empty stack; a present one defers to Ingredient.test.
	 */
	private static boolean matchesSlot(Optional<net.minecraft.world.item.crafting.Ingredient> ingredient, ItemStack stack) {
		if (ingredient.isEmpty()) {
			return stack.isEmpty();
		}
		return ingredient.get().test(stack);
	}

	@Override
	public ItemStack assemble(CraftworkStationRecipeInput input) {
		return result.create();
	}

    @Override
    public boolean isSpecial() {
        return true;
    }

	@Override
	public boolean showNotification() {
		return false;
	}

	@Override
	public String group() {
		return "";
	}

	@Override
	public PlacementInfo placementInfo() {
		if (placementInfo == null) {
			List<net.minecraft.world.item.crafting.Ingredient> usedIngredients = Stream
				.of(first, second, third, fourth, fifth, sixth)
				.flatMap(Optional::stream)
				.toList();
			placementInfo = PlacementInfo.create(usedIngredients);
		}
		return placementInfo;
	}

	@Override
	public List<RecipeDisplay> display() {
		return List.of();
	}

	@Override
	public RecipeBookCategory recipeBookCategory() {
		return RecipeBookCategories.CRAFTING_MISC;
	}

	@Override
	public RecipeSerializer<? extends Recipe<CraftworkStationRecipeInput>> getSerializer() {
		return ModRecipes.CRAFTWORK_STATION_SERIALIZER.get();
	}

	@Override
	public RecipeType<? extends Recipe<CraftworkStationRecipeInput>> getType() {
		return ModRecipes.CRAFTWORK_STATION_TYPE.get();
	}

	public Optional<net.minecraft.world.item.crafting.Ingredient> first() {
		return first;
	}

	public Optional<net.minecraft.world.item.crafting.Ingredient> second() {
		return second;
	}

	public Optional<net.minecraft.world.item.crafting.Ingredient> third() {
		return third;
	}

	public Optional<net.minecraft.world.item.crafting.Ingredient> fourth() {
		return fourth;
	}

	public Optional<net.minecraft.world.item.crafting.Ingredient> fifth() {
		return fifth;
	}

	public Optional<net.minecraft.world.item.crafting.Ingredient> sixth() {
		return sixth;
	}

	public Category category() {
		return category;
	}

	public ItemStackTemplate result() {
		return result;
	}

	/**
	 * Category tag stored with each recipe; lenient parsing turns unknown strings from data or the
	 * network into DISPLAY instead of failing.
	 */
	public enum Category {
		DISPLAY("display"),
		ARMOR("armor"),
		ANIMAL_DISPLAY("animal_display");

		public static final Codec<Category> CODEC = Codec.STRING.xmap(Category::fromName, Category::getName);
		private final String name;

		Category(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Matching is exact and case-sensitive, so "Armor" maps to DISPLAY.
		 */
		private static Category fromName(String name) {
			return switch (name) {
				case "armor" -> ARMOR;
				case "animal_display" -> ANIMAL_DISPLAY;
				default -> DISPLAY;
			};
		}
	}
}
