package com.quavizo.ravenstower.item;

import com.quavizo.ravenstower.tower.RavenSealVariant;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * A small seal item.
 * <p>
 * Data is stored in {@link DataComponents#CUSTOM_DATA}:
 * <ul>
 *   <li>{@code RavenTowerId}: tower UUID bound to this seal.</li>
 * </ul>
 */
public class RavenSmallSealItem extends Item {
	private final RavenSealVariant variant;

	public RavenSmallSealItem(RavenSealVariant variant, Properties properties) {
		super(properties);
		this.variant = variant;
	}

	public RavenSealVariant getVariant() {
		return this.variant;
	}

	/**
	 * Binds this seal to a tower UUID at creation time.
	 */
	public ItemStack createBoundStack(java.util.UUID towerId) {
		// Only the tower id is stored; a small seal has no expiry or name.
		ItemStack stack = this.getDefaultInstance();
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.putString("RavenTowerId", towerId.toString());
		});
		return stack;
	}

	/**
	 * The instanceof check means mobile seal stacks return null here even though they carry the
	 * same key. Missing data or an empty or malformed id also return null.
	 */
	public static java.util.UUID getTowerId(ItemStack stack) {
		if (!(stack.getItem() instanceof RavenSmallSealItem)) return null;
		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		if (customData == null) return null;
		var compound = customData.copyTag();
		String raw = compound.getString("RavenTowerId").orElse("");
		if (raw.isEmpty()) return null;
		try {
			return java.util.UUID.fromString(raw);
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}
}
