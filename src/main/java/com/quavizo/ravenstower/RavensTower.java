/*
 * Registers the mod's shared content once at startup, in one fixed sequence of static calls.
 * Blocks, block entities, entities, armor and craft content, items, creative tabs, sounds, menus
 * and courier ticket types are filled first. Entity attributes, spawn placements, network payloads
 * and platform event hooks are wired up after that.
 */
package com.quavizo.ravenstower;

import com.mojang.logging.LogUtils;
import com.quavizo.ravenstower.armor.FieldArmorContent;
import com.quavizo.ravenstower.armor.MessengerArmorContent;
import com.quavizo.ravenstower.block.ModBlocks;
import com.quavizo.ravenstower.block.entity.ModBlockEntities;
import com.quavizo.ravenstower.courier.RavenCourierLoadBudget;
import com.quavizo.ravenstower.craft.CraftworkContent;
import com.quavizo.ravenstower.entity.ModEntities;
import com.quavizo.ravenstower.entity.ModEntityEvents;
import com.quavizo.ravenstower.entity.RavenSpawnEvents;
import com.quavizo.ravenstower.item.ModCreativeTabs;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.ModMenus;
import com.quavizo.ravenstower.network.ModNetworking;
import com.quavizo.ravenstower.platform.PayloadRegistry;
import com.quavizo.ravenstower.platform.RavenFabricEvents;
import com.quavizo.ravenstower.sound.ModSounds;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;

public final class RavensTower implements ModInitializer {
    /**
     * Namespace for every identifier the mod creates, so a path such as test_key becomes
     * ravens_tower:test_key.
     */
    public static final String MODID = "ravens_tower";

    /**
     * One logger shared by the whole mod.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        ModBlocks.register();
        ModBlockEntities.register();
        ModEntities.register();
        MessengerArmorContent.register();
        FieldArmorContent.register();
        CraftworkContent.register();
        ModItems.register();
        ModCreativeTabs.register();
        ModSounds.register();
        ModMenus.register();
        // Courier ticket types are registered after the content registries and before the entity
        // and network wiring.
        RavenCourierLoadBudget.TICKET_TYPES.register();
        ModEntityEvents.registerAttributes();
        RavenSpawnEvents.registerSpawnPlacements();
        // The registry object lives only for this call and is handed straight to the networking
        // setup.
        PayloadRegistry payloads = new PayloadRegistry();
        ModNetworking.registerPayloads(payloads);
        RavenFabricEvents.register();
    }
}
