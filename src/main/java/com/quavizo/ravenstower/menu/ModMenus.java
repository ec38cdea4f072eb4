/*
 * Declares the mod's menu types in a deferred register under the ravens_tower namespace. Each
 * MenuType is built from its menu's (containerId, Inventory) constructor, which is how the client
 * creates its copy of a menu without a block entity. Loading the class queues every entry, and
 * register() hands them to the game, so it must run during setup before any holder's get() is
 * called.
 */
package com.quavizo.ravenstower.menu;

import com.quavizo.ravenstower.platform.DeferredHolder;
import com.quavizo.ravenstower.platform.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

public final class ModMenus {
	/**
	 * Each name below becomes a registry id in this namespace, e.g. ravens_tower:raven_archive.
	 */
	public static final DeferredRegister<MenuType<?>> MENUS =
			DeferredRegister.create(Registries.MENU, "ravens_tower");

	public static final DeferredHolder<MenuType<?>, MenuType<RavenDeskMenu>> RAVENS_DESK = MENUS.register(
			"ravens_desk",
			() -> new MenuType<>(RavenDeskMenu::new, FeatureFlags.VANILLA_SET)
	);

	public static final DeferredHolder<MenuType<?>, MenuType<RavenTowerNameMenu>> RAVEN_TOWER_NAME = MENUS.register(
			"raven_tower_name",
			() -> new MenuType<>(RavenTowerNameMenu::new, FeatureFlags.VANILLA_SET)
	);

	public static final DeferredHolder<MenuType<?>, MenuType<RavenCageMenu>> RAVEN_CAGE = MENUS.register(
			"raven_cage",
			() -> new MenuType<>(RavenCageMenu::new, FeatureFlags.VANILLA_SET)
	);

	public static final DeferredHolder<MenuType<?>, MenuType<RavenPerchMenu>> RAVEN_PERCH = MENUS.register(
			"raven_perch",
			() -> new MenuType<>(RavenPerchMenu::new, FeatureFlags.VANILLA_SET)
	);

	public static final DeferredHolder<MenuType<?>, MenuType<RavenWritingMenu>> RAVEN_WRITING = MENUS.register(
			"raven_writing",
			() -> new MenuType<>(RavenWritingMenu::new, FeatureFlags.VANILLA_SET)
	);

	public static final DeferredHolder<MenuType<?>, MenuType<RavenArchiveMenu>> RAVEN_ARCHIVE = MENUS.register(
			"raven_archive",
			() -> new MenuType<>(RavenArchiveMenu::new, FeatureFlags.VANILLA_SET)
	);

	public static final DeferredHolder<MenuType<?>, MenuType<RavenCourierReceiveMenu>> RAVEN_COURIER_RECEIVE = MENUS.register(
			"raven_courier_receive",
			() -> new MenuType<>(RavenCourierReceiveMenu::new, FeatureFlags.VANILLA_SET)
	);

	public static final DeferredHolder<MenuType<?>, MenuType<RavenExpeditionMenu>> RAVEN_EXPEDITION = MENUS.register(
			"raven_expedition",
			() -> new MenuType<>(RavenExpeditionMenu::new, FeatureFlags.VANILLA_SET)
	);

	/**
	 * Only static holders are used, so no instances are made.
	 */
	private ModMenus() {
	}

	public static void register() {
		// Calling this loads the class first, so every static holder above is already queued when
		// the register runs.
		MENUS.register();
	}
}
