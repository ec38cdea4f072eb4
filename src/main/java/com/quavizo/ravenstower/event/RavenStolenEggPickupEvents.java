/*
 * Handles a player picking up a stolen egg that its raven group is still guarding. The handler
 * first checks, on a copy of the player's main inventory, whether every live guarded drop of that
 * group would fit. If any would not fit, the pickup is denied and nothing moves. Otherwise every
 * live guarded drop is added to the real inventory and discarded, and the player becomes the
 * group's egg carrier.
 */
package com.quavizo.ravenstower.event;

import com.quavizo.ravenstower.entity.ai.RavenGroup;
import com.quavizo.ravenstower.entity.ai.RavenGroupRegistry;
import com.quavizo.ravenstower.entity.ai.RavenStolenEggData;
import com.quavizo.ravenstower.platform.event.EntityItemPickupEvent;
import com.quavizo.ravenstower.platform.event.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class RavenStolenEggPickupEvents {

	private RavenStolenEggPickupEvents() {
	}

	public static void onStolenEggPickup(EntityItemPickupEvent event) {
		Player player = event.getEntity();
		ItemEntity egg = event.getItem();
		UUID groupId = RavenStolenEggData.getGroupId(egg.getItem());

		if (groupId == null) return;

		RavenGroup group = RavenGroupRegistry.get(groupId);

		if (group == null) return;

		List<ItemEntity> guardedEggs = group.getGuardedStolenEggDrops();

		if (guardedEggs.isEmpty()) return;

		// Only drops the group is tracking trigger the all-or-nothing transfer; a tagged egg that
		// is not on the list goes through normal pickup.
		if (!guardedEggs.contains(egg)) return;

		Inventory inventory = player.getInventory();

		// Each slot is copied so the simulation can grow and shrink stacks without touching the
		// real inventory. Only the main slots 0 to INVENTORY_SIZE - 1 are modelled.
		List<ItemStack> simulatedInventory = new ArrayList<>();

		for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
			simulatedInventory.add(inventory.getItem(slot).copy());
		}

		for (ItemEntity guardedEgg : guardedEggs) {
			// The transfer pass below skips the same dead or removed drops, so both passes work on
			// the same set.
			if (guardedEgg == null || guardedEgg.isRemoved() || !guardedEgg.isAlive()) continue;

			ItemStack remaining = guardedEgg.getItem().copy();

			// First, try to merge into existing stacks.
			for (ItemStack slotStack : simulatedInventory) {
				if (remaining.isEmpty()) break;
				if (slotStack.isEmpty()) continue;
				if (!ItemStack.isSameItemSameComponents(slotStack, remaining)) continue;

				int freeSpace = slotStack.getMaxStackSize() - slotStack.getCount();

				if (freeSpace <= 0) continue;

				int moved = Math.min(freeSpace, remaining.getCount());

				slotStack.grow(moved);
				remaining.shrink(moved);
			}

			// Then, place the remainder into empty slots.
			while (!remaining.isEmpty()) {
				int emptySlot = -1;

				for (int slot = 0; slot < simulatedInventory.size(); slot++) {
					if (simulatedInventory.get(slot).isEmpty()) {
						emptySlot = slot;
						break;
					}
				}

				if (emptySlot == -1) {
					event.setResult(Result.DENY);
					return;
				}

				// A full stack goes into each empty slot before the rest: with 20 eggs and a max
				// stack of 16, one slot gets 16 and the next gets 4.
				int moved = Math.min(remaining.getMaxStackSize(), remaining.getCount());
				ItemStack inserted = remaining.copyWithCount(moved);

				simulatedInventory.set(emptySlot, inserted);
				remaining.shrink(moved);
			}
		}

		for (ItemEntity guardedEgg : guardedEggs) {
			if (guardedEgg == null || guardedEgg.isRemoved() || !guardedEgg.isAlive()) continue;

			ItemStack eggStack = guardedEgg.getItem().copy();

			inventory.add(eggStack);
			guardedEgg.discard();
		}

		// The stacks were already added directly, so the default pickup of the touched drop is
		// denied rather than repeated.
		event.setResult(Result.DENY);

		group.setStolenEggCarrier(player);
	}
}
