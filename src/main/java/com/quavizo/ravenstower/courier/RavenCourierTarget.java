/*
 * An immutable courier destination, either a fixed tower or a mobile holder, that can build its
 * own display text.
 */
package com.quavizo.ravenstower.courier;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public record RavenCourierTarget(UUID id, UUID tower, UUID holder, boolean mobile, String label, int sealNumber, String holderName) {
	/**
	 * Defaults the seal number to 0 and the holder name to empty.
	 */
	public RavenCourierTarget(UUID id, UUID tower, UUID holder, boolean mobile, String label) { this(id, tower, holder, mobile, label, 0, ""); }
	/**
	 * Mobile targets use a translated text with the label, seal and holder, while fixed targets
	 * show the label as it is.
	 */
	public Component displayName() { return mobile ? mobileName(label, sealNumber, holderName) : Component.literal(label); }
	public static Component mobileName(String name, int seal, String holder) { return Component.translatable("gui.ravens_tower.courier.mobile_target", name, seal, holder); }
}
