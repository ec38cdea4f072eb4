/*
 * Mobile seal items carry a fixed seal variant and, once bound, keep a tower id, a tower name, an
 * expiry in world game time and a warning counter in the stack's custom data. createBoundStack
 * writes these values and a translated display name. The static readers getTowerId,
 * getRemainingTicks and isExpired decode them from any stack and return null or 0 for stacks that
 * are not mobile seals or lack the data.
 */
package com.quavizo.ravenstower.item;

import com.quavizo.ravenstower.tower.RavenSealVariant;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * A mobile seal item.
 * <p>
 * Data is stored in {@link DataComponents#CUSTOM_DATA}:
 * <ul>
 *   <li>{@code RavenTowerId}: tower UUID.</li>
 *   <li>{@code RavenTowerName}: tower name.</li>
 *   <li>{@code RavenMobileSealExpiresAt}: expiration timestamp (world game time).</li>
 * </ul>
 */
public class RavenMobileSealItem extends Item {
	private final RavenSealVariant variant;

	public RavenMobileSealItem(RavenSealVariant variant, Properties properties) {
		super(properties);
		this.variant = variant;
	}

	public RavenSealVariant getVariant() {
		return this.variant;
	}

	/**
	 * Binds the mobile seal to a tower at the sealing time.
	 */
	public ItemStack createBoundStack(java.util.UUID towerId, String towerName, long createdAt) {
		ItemStack stack = this.getDefaultInstance();
		// The expiry is stored as an absolute game time, createdAt plus VALIDITY_TICKS, so a seal
		// bound at time 5000 expires at 125000; the warning counter starts at zero.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.putString("RavenTowerId", towerId.toString());
			tag.putString("RavenTowerName", towerName);
			tag.putLong("RavenMobileSealExpiresAt", createdAt + VALIDITY_TICKS);
			tag.putInt("RavenMobileSealWarnings", 0);
		});
		stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
			"item.ravens_tower.mobile_seal.bound_name",
			towerName
		).withStyle(style -> style.withItalic(false)));
		return stack;
	}

	public static java.util.UUID getTowerId(ItemStack stack) {
		if (!(stack.getItem() instanceof RavenMobileSealItem)) return null;
		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		if (customData == null) return null;
		var compound = customData.copyTag();
		// A missing id reads as an empty string, and a malformed one makes UUID.fromString throw;
		// both cases give null, so callers see null for any unbound or damaged seal.
		String raw = compound.getString("RavenTowerId").orElse("");
		if (raw.isEmpty()) return null;
		try {
			return java.util.UUID.fromString(raw);
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}

	public static long getRemainingTicks(ItemStack stack, long gameTime) {
		if (!(stack.getItem() instanceof RavenMobileSealItem)) return 0;
		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		if (customData == null) return 0;
		var compound = customData.copyTag();
		// A missing expiry reads as 0, so such a stack counts as already expired. The clamp keeps
		// the result non-negative: with expiresAt 125000, game time 100000 gives 25000 and game
		// time 130000 gives 0.
		long expiresAt = compound.getLong("RavenMobileSealExpiresAt").orElse(0L);
		return Math.max(0, expiresAt - gameTime);
	}

	public static boolean isExpired(ItemStack stack, long gameTime) {
		// Zero remaining ticks covers a passed expiry, a stack without seal data and a stack of
		// another item.
		return getRemainingTicks(stack, gameTime) == 0;
	}

	/**
	 * At the standard 20 ticks per second this is 100 minutes of game time.
	 */
	public static final long VALIDITY_TICKS = 120000L;
}
