/*
 * Server and client menu for a six-input crafting station. Each input change rebuilds the list of
 * matching recipes, selects the first, and puts its output in a virtual result slot; the client
 * chooses other recipes through button ids that equal list indexes. Unlock state for gated results
 * is read from tower saved data on the server and mirrored to the client through data slots.
 * Taking the result consumes one item from every input and rebuilds the list.
 */
package com.quavizo.ravenstower.craft;

import com.quavizo.ravenstower.platform.RavenRecipeMaps;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class CraftworkStationMenu extends AbstractContainerMenu {
    private static final int INPUT_SLOT_COUNT = 6;
    private static final int RESULT_SLOT = INPUT_SLOT_COUNT;
	/**
	 * Slot order is inputs 0-5, result 6, then 27 main-inventory slots (7-33) and 9 hotbar slots
	 * (34-42); the quick-move ranges depend on this.
	 */
	private static final int PLAYER_INVENTORY_START = RESULT_SLOT + 1;

	private final Container stationContainer;
	private final ResultContainer resultContainer;
	private final Player player;
	/**
	 * Sorted by recipe id so client and server agree on indexes, which double as button ids and as
	 * the synced selection.
	 */
	private final List<RecipeHolder<CraftworkStationRecipe>> availableRecipes = new ArrayList<>();
	private final Map<String, DataSlot> recipeUnlocks = new LinkedHashMap<>();
	/**
	 * Index into availableRecipes, -1 when nothing is selected; added as the first data slot so
	 * the client follows the server's choice.
	 */
	private final DataSlot selectedRecipe = DataSlot.standalone();

	public CraftworkStationMenu(int containerId, Inventory playerInventory) {
		this(containerId, playerInventory, new SimpleContainer(INPUT_SLOT_COUNT));
	}

	public CraftworkStationMenu(int containerId, Inventory playerInventory, Container stationContainer) {
		super(CraftworkContent.MENU.get(), containerId);
		checkContainerSize(stationContainer, INPUT_SLOT_COUNT);
		this.stationContainer = stationContainer;
		this.resultContainer = new ResultContainer();
		this.player = playerInventory.player;
		this.selectedRecipe.set(-1);
		addDataSlot(this.selectedRecipe);
		// The TreeSet both removes duplicate keys and sorts them, so both sides add the unlock
		// data slots in the same order, which index-based data slot sync needs.
		TreeSet<String> unlockKeys = new TreeSet<>();
		for (Item item : BuiltInRegistries.ITEM) {
			String key = CraftworkUnlocks.required(new ItemStack(item));
			if (!key.isEmpty()) {
				unlockKeys.add(key);
			}
		}
		for (String key : unlockKeys) {
			// On the server get() asks saved data on every poll, giving 1 for unlocked; on the
			// client the synced value arrives through set() and get() returns it.
			DataSlot unlocked = new DataSlot() {
				private int clientValue;

				@Override
				public int get() {
					if (player.level() instanceof ServerLevel level) {
						return RavenTowerSavedData.get(level.getServer()).hasAchievementUnlock(player.getUUID(), key)
								? 1
								: 0;
					}
					return clientValue;
				}

				@Override
				public void set(int value) {
					clientValue = value;
				}
			};
			recipeUnlocks.put(key, unlocked);
			addDataSlot(unlocked);
		}

		this.stationContainer.startOpen(player);

		addInputSlot(0, 16, 28);
		addInputSlot(1, 38, 28);
		addInputSlot(2, 16, 50);
		addInputSlot(3, 38, 50);
		addInputSlot(4, 16, 72);
		addInputSlot(5, 38, 72);

		// Nothing can be placed here, and pickup needs an in-range selection whose recipe still
		// matches the current inputs and that the player may craft, so a stale or locked result
		// cannot be taken.
		addSlot(new Slot(resultContainer, 0, 196, 50) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return false;
			}

			@Override
			public boolean mayPickup(Player player) {
				int index = selectedRecipe.get();
				return index >= 0
						&& index < availableRecipes.size()
						&& availableRecipes.get(index).value().matches(createRecipeInput(), player.level())
						&& CraftworkUnlocks.canCraft(player, availableRecipes.get(index).value());
			}

			@Override
			public void onTake(Player player, ItemStack stack) {
				consumeInputs();
				super.onTake(player, stack);
				updateAvailableRecipes();
			}
		});

		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				addSlot(new Slot(playerInventory, column + row * 9 + 9, 34 + column * 18, 106 + row * 18));
			}
		}
		for (int column = 0; column < 9; column++) {
			addSlot(new Slot(playerInventory, column, 34 + column * 18, 164));
		}
		updateAvailableRecipes();
	}

	/**
	 * Every input slot rebuilds the recipe list whenever it is marked changed.
	 */
	private void addInputSlot(int slotIndex, int x, int y) {
		addSlot(new Slot(stationContainer, slotIndex, x, y) {
			@Override
			public void setChanged() {
				super.setChanged();
				updateAvailableRecipes();
			}
		});
	}

	/**
	 * Results with no unlock key are always allowed; the server checks CraftworkUnlocks directly,
	 * while the client reads the synced data slot and treats a key without one as locked.
	 */
	public boolean isRecipeUnlocked(CraftworkStationRecipe recipe) {
		String key = CraftworkUnlocks.required(recipe.result().create());
		if (key.isEmpty()) {
			return true;
		}
		if (player.level() instanceof ServerLevel) {
			return CraftworkUnlocks.canCraft(player, recipe);
		}
		DataSlot unlocked = recipeUnlocks.get(key);
		return unlocked != null && unlocked.get() != 0;
	}

    private CraftworkStationRecipeInput createRecipeInput() {
        return new CraftworkStationRecipeInput(
                stationContainer.getItem(0),
                stationContainer.getItem(1),
                stationContainer.getItem(2),
                stationContainer.getItem(3),
                stationContainer.getItem(4),
                stationContainer.getItem(5));
    }

	/**
	 * Resetting the result and selection first means empty inputs or no match leave nothing to
	 * take. The server gathers matches from the recipe manager plus CraftworkCompatibility, the
	 * client only from CraftworkStationRecipeCache. Sorting by id string, e.g. "ravens_tower:a"
	 * before "ravens_tower:b", aligns indexes before index 0 is selected.
	 */
	private void updateAvailableRecipes() {
		availableRecipes.clear();
		resultContainer.setItem(0, ItemStack.EMPTY);
		selectedRecipe.set(-1);

		CraftworkStationRecipeInput input = createRecipeInput();
		if (input.isEmpty()) {
			broadcastChanges();
			return;
		}

		if (player.level() instanceof ServerLevel serverLevel) {
			RavenRecipeMaps.get(serverLevel.getServer().getRecipeManager())
					.byType(ModRecipes.CRAFTWORK_STATION_TYPE.get())
					.forEach(recipeHolder -> {
						if (recipeHolder.value().matches(input, serverLevel)) {
							availableRecipes.add(recipeHolder);
						}
					});
		} else {
			CraftworkStationRecipeCache.getRecipes().forEach(recipeHolder -> {
				if (recipeHolder.value().matches(input, player.level())) {
					availableRecipes.add(recipeHolder);
				}
			});
		}
		if (player.level() instanceof ServerLevel serverLevel) {
			for (RecipeHolder<CraftworkStationRecipe> holder : CraftworkCompatibility
					.recipes(RavenRecipeMaps.get(serverLevel.getServer().getRecipeManager()))) {
				if (holder.value().matches(input, serverLevel)) {
					availableRecipes.add(holder);
				}
			}
		}
		availableRecipes.sort(Comparator.comparing(holder -> holder.id().identifier().toString()));

		if (!availableRecipes.isEmpty()) {
			selectedRecipe.set(0);
			updateResult();
		}
		broadcastChanges();
	}

	/**
	 * A locked recipe stays listed and selected but leaves the result slot empty.
	 */
	private void updateResult() {
		int selectedIndex = selectedRecipe.get();
		if (selectedIndex >= 0 && selectedIndex < availableRecipes.size()) {
			if (!CraftworkUnlocks.canCraft(player, availableRecipes.get(selectedIndex).value())) {
				resultContainer.setItem(0, ItemStack.EMPTY);
				return;
			}
			CraftworkStationRecipeInput input = createRecipeInput();
			ItemStack result = availableRecipes.get(selectedIndex).value().assemble(input);
			resultContainer.setItem(0, result);
		} else {
			resultContainer.setItem(0, ItemStack.EMPTY);
		}
	}

	/**
	 * Takes one item from each of the six inputs, since every recipe position matches a single
	 * stack.
	 */
	private void consumeInputs() {
		for (int slot = 0; slot < INPUT_SLOT_COUNT; slot++) {
			stationContainer.removeItem(slot, 1);
		}
		stationContainer.setChanged();
	}

	@Override
	public boolean clickMenuButton(Player player, int buttonId) {
		if (buttonId >= 0 && buttonId < availableRecipes.size()) {
			selectedRecipe.set(buttonId);
			updateResult();
			broadcastChanges();
			return true;
		}
		return false;
	}

	public List<RecipeHolder<CraftworkStationRecipe>> getAvailableRecipes() {
		return List.copyOf(availableRecipes);
	}

	public int getSelectedRecipeIndex() {
		return selectedRecipe.get();
	}

	public boolean hasAvailableRecipes() {
		return !availableRecipes.isEmpty();
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		Slot slot = this.slots.get(slotIndex);
		if (slot.hasItem() && slot.mayPickup(player)) {
			ItemStack sourceStack = slot.getItem();
			ItemStack copiedStack = sourceStack.copy();
			if (slotIndex == RESULT_SLOT) {
				if (!this.moveItemStackTo(sourceStack, PLAYER_INVENTORY_START, this.slots.size(), true)) {
					return ItemStack.EMPTY;
				}
				slot.onQuickCraft(sourceStack, copiedStack);
			} else if (slotIndex < INPUT_SLOT_COUNT) {
				if (!this.moveItemStackTo(sourceStack, PLAYER_INVENTORY_START, this.slots.size(), true)) {
					return ItemStack.EMPTY;
				}
			} else if (!this.moveItemStackTo(sourceStack, 0, INPUT_SLOT_COUNT, false)) {
				return ItemStack.EMPTY;
			}

			if (sourceStack.isEmpty()) {
				slot.set(ItemStack.EMPTY);
			} else {
				slot.setChanged();
			}

			// An unchanged count means nothing moved; returning EMPTY stops the repeated
			// shift-click loop.
			if (sourceStack.getCount() == copiedStack.getCount()) {
				return ItemStack.EMPTY;
			}
			// For the result slot this runs the overridden onTake, consuming one set of inputs and
			// rebuilding the list, so each pass yields one craft.
			slot.onTake(player, sourceStack);
			return copiedStack;
		}
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		return stationContainer.stillValid(player);
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		stationContainer.stopOpen(player);
		resultContainer.clearContent();
	}
}
