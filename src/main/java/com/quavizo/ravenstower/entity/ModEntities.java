/*
 * Declares the mod's four entity types in one deferred register and keeps a ResourceKey and a
 * holder for each. Each builder runs lazily inside its supplier and is built with its own key.
 * Nothing is attached to the game until register() runs, and the attribute setup in
 * ModEntityEvents reads these holders through get().
 */
package com.quavizo.ravenstower.entity;

import com.quavizo.ravenstower.platform.DeferredHolder;
import com.quavizo.ravenstower.platform.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntities {
	/**
	 * The namespace here must match the one used in every key below, so that each registered name
	 * lines up with the key passed to build.
	 */
	public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
			Registries.ENTITY_TYPE, "ravens_tower");

	/**
	 * The path "raven" must equal the name given to register below; the same pairing holds for
	 * every key and holder in this class.
	 */
	public static final ResourceKey<EntityType<?>> RAVEN_KEY = ResourceKey.create(Registries.ENTITY_TYPE,
			Identifier.fromNamespaceAndPath("ravens_tower", "raven"));
	/**
	 * All three raven types share a 0.45 by 0.65 hitbox and an update interval of 1, so their
	 * position is sent to clients every tick.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RavenEntity>> RAVEN = ENTITY_TYPES.register(
			"raven",
			() -> EntityType.Builder.of(RavenEntity::new, MobCategory.CREATURE)
					.sized(0.45f, 0.65f)
					.updateInterval(1)
					.build(RAVEN_KEY));

	public static final ResourceKey<EntityType<?>> TAMED_RAVEN_KEY = ResourceKey.create(Registries.ENTITY_TYPE,
			Identifier.fromNamespaceAndPath("ravens_tower", "tamed_raven"));
	public static final DeferredHolder<EntityType<?>, EntityType<TamedRavenEntity>> TAMED_RAVEN = ENTITY_TYPES.register(
			"tamed_raven",
			() -> EntityType.Builder.of(TamedRavenEntity::new, MobCategory.CREATURE)
					.sized(0.45f, 0.65f)
					.updateInterval(1)
					.build(TAMED_RAVEN_KEY));

	public static final ResourceKey<EntityType<?>> COURIER_RAVEN_KEY = ResourceKey.create(Registries.ENTITY_TYPE,
			Identifier.fromNamespaceAndPath("ravens_tower", "courier_raven"));
	public static final DeferredHolder<EntityType<?>, EntityType<CourierRavenEntity>> COURIER_RAVEN = ENTITY_TYPES
			.register("courier_raven", () -> EntityType.Builder.of(CourierRavenEntity::new, MobCategory.CREATURE)
					.sized(0.45f, 0.65f)
					.updateInterval(1)
					.build(COURIER_RAVEN_KEY));

	public static final ResourceKey<EntityType<?>> THROWN_RAVEN_EGG_KEY = ResourceKey.create(Registries.ENTITY_TYPE,
			Identifier.fromNamespaceAndPath("ravens_tower", "thrown_raven_egg"));
	/**
	 * The egg projectile uses MISC, a 0.25 cube hitbox, tracking range 4 and an update every 10
	 * ticks, which is lighter than the living ravens.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ThrownRavenEgg>> THROWN_RAVEN_EGG = ENTITY_TYPES.register(
			"thrown_raven_egg",
			() -> EntityType.Builder.<ThrownRavenEgg>of(ThrownRavenEgg::new, MobCategory.MISC)
					.sized(0.25f, 0.25f)
					.clientTrackingRange(4)
					.updateInterval(10)
					.build(THROWN_RAVEN_EGG_KEY));

	private ModEntities() {
	}

	/**
	 * Must run during mod setup before ModEntityEvents.registerAttributes, which resolves the
	 * holders with get().
	 */
	public static void register() {
		ENTITY_TYPES.register();
	}
}
