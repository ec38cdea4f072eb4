/*
 * Turns a raven's variant into stat effects. apply sets fixed-id attribute modifiers: MIDNIGHT
 * gets +2 max health, and EIS gets +5 % movement and flying speed. movementFactor and attackRate
 * return scalars that multiply the variant bonus by level and artifact buffs; these buffs apply
 * only to tamed ravens. Repeating apply replaces or removes the same-id modifiers instead of
 * stacking them.
 */
package com.quavizo.ravenstower.entity;

import com.quavizo.ravenstower.progression.RavenArtifacts;
import com.quavizo.ravenstower.progression.RavenLevels;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class RavenVariantBonuses {
	private static final Identifier HEALTH = Identifier.fromNamespaceAndPath("ravens_tower", "variant_health");
	/**
	 * One id serves both speed attributes; they are separate attribute instances, so the two
	 * modifiers do not collide.
	 */
	private static final Identifier SPEED = Identifier.fromNamespaceAndPath("ravens_tower", "variant_speed");

	private RavenVariantBonuses() {
	}

	/** Movement scalar from the variant, level and artifact buffs. */
	public static double movementFactor(AbstractRavenEntity raven) {
		// Example: a tamed EIS raven with level factor 1.2 and speed buff 0.1 gives 1.05 × 1.3 =
		// 1.365; untamed ravens keep a level term of 1.0.
		double variant = raven.getVariant() == RavenVariant.EIS ? 1.05 : 1.0;
		double level = raven instanceof TamedRavenEntity tamed
				? RavenLevels.factor(raven) + RavenArtifacts.buffs(tamed).speed()
				: 1.0;
		return variant * level;
	}

	public static double attackRate(AbstractRavenEntity raven) {
		// LEGION attacks 15 % faster; the level part works as in movementFactor.
		double variant = raven.getVariant() == RavenVariant.LEGION ? 1.15 : 1.0;
		double level = raven instanceof TamedRavenEntity tamed
				? RavenLevels.factor(raven) + RavenArtifacts.buffs(tamed).rate()
				: 1.0;
		return variant * level;
	}

	public static void apply(AbstractRavenEntity raven) {
		// Modifiers are set only on the server.
		if (raven.level().isClientSide()) return;
		modifier(raven.getAttribute(Attributes.MAX_HEALTH), HEALTH,
				raven.getVariant() == RavenVariant.MIDNIGHT ? 2.0 : 0.0,
				AttributeModifier.Operation.ADD_VALUE);
		double speed = raven.getVariant() == RavenVariant.EIS ? 0.05 : 0.0;
		modifier(raven.getAttribute(Attributes.MOVEMENT_SPEED), SPEED, speed,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		modifier(raven.getAttribute(Attributes.FLYING_SPEED), SPEED, speed,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		// Clamps current health once the health bonus is gone, e.g. when a raven is no longer
		// MIDNIGHT.
		if (raven.getHealth() > raven.getMaxHealth()) raven.setHealth(raven.getMaxHealth());
	}

	private static void modifier(AttributeInstance attribute, Identifier id, double amount,
			AttributeModifier.Operation operation) {
		if (attribute == null) return;
		// A zero amount removes the modifier, so a variant without the bonus drops any earlier
		// one.
		if (amount == 0.0) {
			attribute.removeModifier(id);
			return;
		}
		AttributeModifier wanted = new AttributeModifier(id, amount, operation);
		// Replaces the modifier only when it differs, so repeat calls with the same value leave it
		// untouched.
		if (!wanted.equals(attribute.getModifier(id))) attribute.addOrReplacePermanentModifier(wanted);
	}
}
