/*
 * Tower keys bind to a tower id and a key generation stored in custom data. belongsToTower matches
 * only the id, and holdsKeyFor uses it to search a player's inventory, ender chest and cursor.
 * isValid also needs the tower to be active in RavenTowerSavedData and the stored generation to
 * equal the current one in RavenTowerKeySavedData, so changing that generation stops older keys
 * from working. useOn resolves the clicked block to a lockable block entity, checks the key
 * against the tower bound to it and toggles its lock, then shows the outcome as an action-bar
 * message.
 */
package com.quavizo.ravenstower.item;

import com.quavizo.ravenstower.block.RavenCageCollisionBlock;
import com.quavizo.ravenstower.block.RavenHatchBlock;
import com.quavizo.ravenstower.tower.RavenTowerKeySavedData;
import com.quavizo.ravenstower.tower.RavenTowerLockable;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

public final class RavenTowerKeyItem extends Item {
	public RavenTowerKeyItem(Properties properties) { super(properties); }

	/** Creates a tower key bound to the given key generation. */
	public ItemStack createBoundStack(java.util.UUID towerId, String name, long generation) {
		ItemStack stack = getDefaultInstance();
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.putString("RavenTowerId", towerId.toString());
			tag.putLong("RavenKeyGeneration", generation);
		});
		stack.set(DataComponents.CUSTOM_NAME,
			Component.translatable("item.ravens_tower.tower_key.bound", name)
					.withStyle(style -> style.withItalic(false)));
		return stack;
	}

	public static boolean belongsToTower(ItemStack stack, java.util.UUID towerId) {
		// A null tower id is rejected first because toString is called on it below.
		if (!(stack.getItem() instanceof RavenTowerKeyItem) || towerId == null) return false;
		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		return customData != null && towerId.toString().equals(customData
				.copyTag().getString("RavenTowerId").orElse(""));
	}

	/** Includes Ender Chest and the cursor slot of the open inventory menu. */
	public static boolean holdsKeyFor(Player player, java.util.UUID towerId) {
		// The main inventory and then the ender chest are scanned slot by slot, and the first
		// match returns.
		for (var container : new Container[] {player.getInventory(), player.getEnderChestInventory()}) {
			for (int slot = 0; slot < container.getContainerSize(); slot++) {
				if (belongsToTower(container.getItem(slot), towerId)) return true;
			}
		}
		// The carried stack is the one held on the cursor in an open menu, which neither container
		// includes.
		return belongsToTower(player.containerMenu.getCarried(), towerId);
	}

	public static boolean isValid(ItemStack stack, ServerLevel level, java.util.UUID towerId) {
		if (!(stack.getItem() instanceof RavenTowerKeyItem) || towerId == null) return false;
		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		if (customData == null) return false;
		var nbt = customData.copyTag();
		// The tower must exist and be active; a stack without a generation tag is compared as -1.
		var tower = RavenTowerSavedData.get(level.getServer()).getTower(towerId);
		return tower != null && tower.isActive()
				&& towerId.toString().equals(nbt.getString("RavenTowerId").orElse(""))
				&& nbt.getLong("RavenKeyGeneration").orElse(-1L)
				== RavenTowerKeySavedData.get(level.getServer()).generation(towerId);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		var level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		BlockState state = level.getBlockState(pos);
		// Clicks on a cage's collision part or on a hatch are redirected to their origin position,
		// so the lookup below finds the lockable block entity there.
		if (state.getBlock() instanceof RavenCageCollisionBlock cageCollision) {
			pos = cageCollision.getCagePos(state, pos);
		} else if (state.getBlock() instanceof RavenHatchBlock hatch) {
			pos = hatch.origin(pos, state);
		}
		if (!(level.getBlockEntity(pos) instanceof RavenTowerLockable lockable)) {
			return InteractionResult.PASS;
		}
		// On the client, or with no player, the click reports success without acting; only the
		// server changes the lock and sends the message.
		if (!(level instanceof ServerLevel serverLevel) || context.getPlayer() == null) {
			return InteractionResult.SUCCESS;
		}

		var tower = RavenTowerSavedData.get(serverLevel.getServer())
				.findActiveTowerContaining(level.dimension(), pos);
		// A locked block keeps its own stored tower id. An unlocked one uses the active tower
		// whose area contains the position, or null if there is none, and isValid then fails.
		java.util.UUID boundTowerId = lockable.isTowerLocked() ? lockable.getLockTowerId() :
				tower == null ? null : tower.getTowerId();
		String result;
		if (!RavenTowerKeyItem.isValid(context.getItemInHand(), serverLevel, boundTowerId)) {
			result = "invalid";
		} else if (!lockable.isTowerLocked() && !lockable.isReadyToLock()) {
			result = "close_first";
		} else {
			// Toggles the lock; locking stores the tower id.
			boolean unlocking = lockable.isTowerLocked();
			lockable.setLockTowerId(unlocking ? null : boundTowerId);
			result = unlocking ? "unlocked" : "locked";
		}
		// The outcome picks the translation key, e.g. message.ravens_tower.key.close_first; only
		// locked and unlocked are coloured blue.
		var translatable = Component.translatable("message.ravens_tower.key." + result);
		if (result.equals("locked") || result.equals("unlocked")) {
			translatable.withStyle(net.minecraft.ChatFormatting.BLUE);
		}
		((ServerPlayer) context.getPlayer()).sendSystemMessage(translatable, true);
		return InteractionResult.SUCCESS;
	}
}
