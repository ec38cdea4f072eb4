/*
 * Performs the client-only setup that ties shared content to its visuals and client hooks. It
 * binds block entity types and entity types to renderers and menu types to screen constructors,
 * then registers client payload handling and key bindings. It adapts Fabric's end-of-tick and
 * tooltip callbacks into the mod's own event objects and fans them out to several handlers. It
 * also clears the cached recipe snapshot on disconnect. All of it reads holders with get(), so the
 * shared content has to be registered before this runs.
 */
package com.quavizo.ravenstower;

import com.quavizo.ravenstower.block.entity.ModBlockEntities;
import com.quavizo.ravenstower.client.CourierPerformanceEvents;
import com.quavizo.ravenstower.client.HunterKeys;
import com.quavizo.ravenstower.client.HunterTargetHighlights;
import com.quavizo.ravenstower.client.renderer.RavenCageRenderer;
import com.quavizo.ravenstower.client.renderer.RavenDeskRenderer;
import com.quavizo.ravenstower.client.renderer.RavenFurnitureRenderer;
import com.quavizo.ravenstower.client.renderer.RavenHatchRenderer;
import com.quavizo.ravenstower.client.renderer.RavenNestRenderer;
import com.quavizo.ravenstower.client.renderer.RavenPerchRenderer;
import com.quavizo.ravenstower.client.renderer.RavenRenderer;
import com.quavizo.ravenstower.client.renderer.RavenSmallFlame;
import com.quavizo.ravenstower.client.renderer.RavenWallSealRenderer;
import com.quavizo.ravenstower.client.screen.RavenArchiveScreen;
import com.quavizo.ravenstower.client.screen.RavenCageScreen;
import com.quavizo.ravenstower.client.screen.RavenCourierReceiveScreen;
import com.quavizo.ravenstower.client.screen.RavenDeskScreen;
import com.quavizo.ravenstower.client.screen.RavenExpeditionScreen;
import com.quavizo.ravenstower.client.screen.RavenPerchScreen;
import com.quavizo.ravenstower.client.screen.RavenTowerNameScreen;
import com.quavizo.ravenstower.client.screen.RavenWritingScreen;
import com.quavizo.ravenstower.craft.CraftworkContent;
import com.quavizo.ravenstower.craft.CraftworkStationBlockRenderer;
import com.quavizo.ravenstower.craft.CraftworkStationRecipeCache;
import com.quavizo.ravenstower.craft.CraftworkStationScreen;
import com.quavizo.ravenstower.entity.ModEntities;
import com.quavizo.ravenstower.menu.ModMenus;
import com.quavizo.ravenstower.platform.PayloadRegistry;
import com.quavizo.ravenstower.platform.event.ClientTickEvent;
import com.quavizo.ravenstower.platform.event.ItemTooltipEvent;
import com.quavizo.ravenstower.progression.RavenArtifactTooltips;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;

public final class RavensTowerClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Each block entity renderer is built from the renderer context by a lambda, because the
        // renderer classes are generic and need the type inferred.
        BlockEntityRendererRegistry.register(CraftworkContent.BLOCK_ENTITY.get(), c -> new CraftworkStationBlockRenderer<>(c));
        // The tamed, courier and wild raven types all share one renderer class.
        EntityRendererRegistry.register(ModEntities.TAMED_RAVEN.get(), RavenRenderer::new);
        EntityRendererRegistry.register(ModEntities.COURIER_RAVEN.get(), RavenRenderer::new);
        EntityRendererRegistry.register(ModEntities.RAVEN.get(), RavenRenderer::new);
        // The thrown egg reuses the vanilla flying-item renderer instead of a custom model.
        EntityRendererRegistry.register(ModEntities.THROWN_RAVEN_EGG.get(), ThrownItemRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.RAVEN_FURNITURE.get(), c -> new RavenFurnitureRenderer<>(c));
        BlockEntityRendererRegistry.register(ModBlockEntities.RAVEN_HATCH.get(), c -> new RavenHatchRenderer<>(c));
        BlockEntityRendererRegistry.register(ModBlockEntities.RAVEN_NEST.get(), c -> new RavenNestRenderer<>(c));
        BlockEntityRendererRegistry.register(ModBlockEntities.RAVEN_WALL_SEAL.get(), c -> new RavenWallSealRenderer<>(c));
        BlockEntityRendererRegistry.register(ModBlockEntities.RAVENS_DESK.get(), c -> new RavenDeskRenderer<>(c));
        BlockEntityRendererRegistry.register(ModBlockEntities.RAVEN_CAGE.get(), c -> new RavenCageRenderer<>(c));
        BlockEntityRendererRegistry.register(ModBlockEntities.RAVEN_PERCH.get(), c -> new RavenPerchRenderer<>(c));
        // Each menu type is paired with the screen the client opens when the server opens that
        // menu; a menu type with no entry here has no screen to show.
        MenuScreens.register(CraftworkContent.MENU.get(), CraftworkStationScreen::new);
        MenuScreens.register(ModMenus.RAVEN_EXPEDITION.get(), RavenExpeditionScreen::new);
        MenuScreens.register(ModMenus.RAVEN_COURIER_RECEIVE.get(), RavenCourierReceiveScreen::new);
        MenuScreens.register(ModMenus.RAVEN_WRITING.get(), RavenWritingScreen::new);
        MenuScreens.register(ModMenus.RAVEN_ARCHIVE.get(), RavenArchiveScreen::new);
        MenuScreens.register(ModMenus.RAVENS_DESK.get(), RavenDeskScreen::new);
        MenuScreens.register(ModMenus.RAVEN_TOWER_NAME.get(), RavenTowerNameScreen::new);
        MenuScreens.register(ModMenus.RAVEN_CAGE.get(), RavenCageScreen::new);
        MenuScreens.register(ModMenus.RAVEN_PERCH.get(), RavenPerchScreen::new);
        // Client-side payload receivers are registered after the screens and renderers they may
        // act on.
        PayloadRegistry.registerClient();
        // Key bindings are registered here, before the tick hook below reads them through
        // HunterKeys.tick.
        HunterKeys.register();
        // One Post event object is made per client tick and passed to four handlers in order, so
        // state one handler sets on it is visible to the later ones.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ClientTickEvent.Post event = new ClientTickEvent.Post();
            HunterKeys.tick(event);
            HunterTargetHighlights.tick(event);
            CourierPerformanceEvents.tick(event);
            RavenSmallFlame.clientTick(event);
        });
        // The Fabric callback is wrapped in the mod's tooltip event, passing the stack and the
        // live lines list so that added lines appear; the context and tooltip type are dropped.
        ItemTooltipCallback.EVENT.register((stack, ctx, type, lines) ->
                RavenArtifactTooltips.tooltip(new ItemTooltipEvent(stack, lines)));
        // Drop the cached recipe snapshot when the connection ends.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> CraftworkStationRecipeCache.clear());
    }
}
