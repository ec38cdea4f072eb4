/*
 * Bridges Fabric lifecycle, tick, entity, damage, sync and player-interaction callbacks to the
 * mod's handlers. Each callback's arguments are wrapped in the platform event object those
 * handlers take. Within a callback, handlers run in the order written and share one event
 * instance. Each call to register adds another set of listeners, so it must run once. entityTick
 * is not hooked to any callback here and forwards living-entity ticks only when called.
 */
package com.quavizo.ravenstower.platform;

import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.cargo.RavenCargoEvents;
import com.quavizo.ravenstower.courier.CourierBudgetConfig;
import com.quavizo.ravenstower.courier.CourierBudgetEvents;
import com.quavizo.ravenstower.courier.RavenCourierEvents;
import com.quavizo.ravenstower.craft.CraftworkCompatibilityEvents;
import com.quavizo.ravenstower.craft.CraftworkStationRecipeEvents;
import com.quavizo.ravenstower.entity.ai.RavenFlightSearchQueue;
import com.quavizo.ravenstower.event.RavenMobileSealEvents;
import com.quavizo.ravenstower.event.RavenNestEvents;
import com.quavizo.ravenstower.event.RavenPredatorEvents;
import com.quavizo.ravenstower.event.RavenServerEvents;
import com.quavizo.ravenstower.event.RavenTowerDefenseEvents;
import com.quavizo.ravenstower.hunter.HunterEvents;
import com.quavizo.ravenstower.platform.event.EntityJoinLevelEvent;
import com.quavizo.ravenstower.platform.event.LivingDamageEvent;
import com.quavizo.ravenstower.platform.event.LivingDeathEvent;
import com.quavizo.ravenstower.platform.event.LivingEvent;
import com.quavizo.ravenstower.platform.event.OnDatapackSyncEvent;
import com.quavizo.ravenstower.platform.event.PlayerEvent;
import com.quavizo.ravenstower.platform.event.PlayerInteractEvent;
import com.quavizo.ravenstower.platform.event.PlayerTickEvent;
import com.quavizo.ravenstower.platform.event.ServerStoppedEvent;
import com.quavizo.ravenstower.platform.event.ServerTickEvent;
import com.quavizo.ravenstower.progression.RavenCombatProgress;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class RavenFabricEvents {
    public static void register() {
        // Budget config loads while the server is starting, before the first tick reaches the
        // budget handlers.
        ServerLifecycleEvents.SERVER_STARTING.register(CourierBudgetConfig::load);
        // Shutdown cleanup runs in this order: cargo, courier budget, general server state, then
        // the flight search queue.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ServerStoppedEvent e = new ServerStoppedEvent(server);
            RavenCargoEvents.stopped(e);
            CourierBudgetEvents.stopped(e);
            RavenServerEvents.onServerStopped(e);
            RavenFlightSearchQueue.stopped(e);
        });
        // Start of each server tick, before levels tick: cargo runs first, then the courier
        // budget.
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            ServerTickEvent.Pre e = new ServerTickEvent.Pre(server);
            RavenCargoEvents.serverTick(e);
            CourierBudgetEvents.tick(e);
        });
        // End of each server tick: the flight search queue advances, then each online player gets
        // one mobile-seal post-tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            RavenFlightSearchQueue.tick(new ServerTickEvent.Post(server));
            for (ServerPlayer player : server.getPlayerList().getPlayers())
                RavenMobileSealEvents.onPlayerTick(new PlayerTickEvent.Post(player));
        });
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((be, level) -> {
            // Only raven furniture reacts when a block entity loads on the server, through onLoad.
            // Every other block entity is ignored.
            if (be instanceof RavenFurnitureBlockEntity furniture)
                furniture.onLoad();
        });
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Every entity loaded on the server goes to the predator handler, then the cargo
            // handler.
            EntityJoinLevelEvent e = new EntityJoinLevelEvent(entity, level);
            RavenPredatorEvents.onEntityJoinLevel(e);
            RavenCargoEvents.joined(e);
        });
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
                RavenCargoEvents.playerArrived(new PlayerEvent.PlayerChangedDimensionEvent(player)));
        // Handlers receive the damage actually taken. The base amount and the blocked flag are not
        // passed on.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            LivingDamageEvent e = new LivingDamageEvent(entity, source, taken);
            RavenCargoEvents.damage(e);
            RavenTowerDefenseEvents.onDamage(e);
            RavenCombatProgress.damage(e);
        });
        // After a death, the cargo, hunter-owner and combat progress handlers run in that order.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            LivingDeathEvent e = new LivingDeathEvent(entity, source);
            RavenCargoEvents.died(e);
            HunterEvents.ownerDied(e);
            RavenCombatProgress.death(e);
        });
        // On each data pack sync, station recipes are sent using the player list of that player's
        // server. The joined flag is not used.
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.register((player, joined) ->
                CraftworkStationRecipeEvents.sendRecipesToPlayers(
                        new OnDatapackSyncEvent(player.level().getServer().getPlayerList(), player)));
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            PlayerInteractEvent.RightClickBlock e =
                    new PlayerInteractEvent.RightClickBlock(player, level, hit.getBlockPos());
            // The event's cancellation result is returned only when the compatibility handler
            // reports it opened something. Otherwise PASS lets vanilla and other listeners
            // continue.
            return CraftworkCompatibilityEvents.open(e) ? e.getCancellationResult() : InteractionResult.PASS;
        });
        AttackBlockCallback.EVENT.register((player, level, hand, pos, face) -> {
            // The nest handler sees left clicks but cannot stop them, because PASS is always
            // returned.
            RavenNestEvents.onLeftClickBlock(new PlayerInteractEvent.LeftClickBlock(player, level, pos));
            return InteractionResult.PASS;
        });
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> {
            // Returning true lets the break go ahead. Blocks that do not implement
            // PlayerBreakableBlock are always allowed; for the others, the block's own answer
            // decides.
            return !(state.getBlock() instanceof PlayerBreakableBlock block)
                    || block.onDestroyedByPlayer(state, level, pos, player, true, level.getFluidState(pos));
        });
    }

    public static void entityTick(Entity entity) {
        // Only living entities are forwarded, to the cargo handler first and then the courier
        // handler.
        if (entity instanceof LivingEntity living) {
            LivingEvent.LivingTickEvent e = new LivingEvent.LivingTickEvent(living);
            RavenCargoEvents.tick(e);
            RavenCourierEvents.tick(e);
        }
    }

    private RavenFabricEvents() {}
}
