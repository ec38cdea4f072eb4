/*
 * Static handlers that forward server events to the cargo, expedition and route systems, and that
 * remember nether portal crossings. When an entity leaves through a nether portal between two
 * paired dimensions, its entry portal is stored by UUID. When the entity joins the new level,
 * changes dimension or ticks later, the landing portal is searched for near it, and both ends are
 * recorded as a traversed route. Entries whose exit is not found stay and are retried, and server
 * shutdown drops the entries belonging to that server.
 */
package com.quavizo.ravenstower.cargo;

import com.quavizo.ravenstower.courier.RavenNetherRoutes;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.platform.event.EntityJoinLevelEvent;
import com.quavizo.ravenstower.platform.event.EntityTravelToDimensionEvent;
import com.quavizo.ravenstower.platform.event.LivingDamageEvent;
import com.quavizo.ravenstower.platform.event.LivingDeathEvent;
import com.quavizo.ravenstower.platform.event.LivingEvent;
import com.quavizo.ravenstower.platform.event.PlayerEvent;
import com.quavizo.ravenstower.platform.event.ServerStoppedEvent;
import com.quavizo.ravenstower.platform.event.ServerTickEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;

public final class RavenCargoEvents {
    /**
     * Holds the server so that stopped can drop only that server's entries from the static map. It
     * also holds the departure portal and the target dimension's identifier string.
     */
    private record Transfer(MinecraftServer server, RavenNetherRoutes.Portal from, String to) {
    }

    /**
     * Static and keyed by entity UUID, so a later departure by the same entity replaces its
     * pending entry.
     */
    private static final Map<UUID, Transfer> transfers = new HashMap<>();

    public static void damage(LivingDamageEvent event) {
        if (event.getEntity() instanceof CourierRavenEntity raven
                && event.getSource().getEntity() instanceof LivingEntity attacker) {
            raven.expedition().attacked(attacker);
        }
    }

    public static void serverTick(ServerTickEvent.Pre event) {
        // Runs expedition returns once every 20 server ticks, which is once a second at the normal
        // tick rate.
        if (event.server().getTickCount() % 20 == 0) {
            RavenExpeditionReturns.get(event.server()).tick(event.server());
        }
    }

    public static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RavenCargoWorldData.get(player.level()).died(player);
        }
    }

    public static void leaving(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (entity instanceof CourierRavenEntity raven && !level.dimension().equals(event.getDimension())) {
            // Done before the route checks, so a raven is prepared for every dimension change,
            // whether or not it goes through a portal.
            raven.courierController().prepareDimensionChange();
        }
        if (!RavenNetherRoutes.pair(level.dimension(), event.getDimension())) {
            return;
        }
        // Only crossings made through a nether portal block are tracked; other portal kinds return
        // here.
        if (entity.portalProcess == null
                || !entity.portalProcess.isSamePortal((Portal) Blocks.NETHER_PORTAL)) {
            return;
        }
        var entry = entity.portalProcess.getEntryPosition();
        // The entry position must be loaded and still hold a portal block, or no route is
        // recorded.
        if (!level.hasChunkAt(entry) || !level.getBlockState(entry).is(Blocks.NETHER_PORTAL)) {
            return;
        }
        transfers.put(entity.getUUID(), new Transfer(level.getServer(),
                new RavenNetherRoutes.Portal(level.dimension().identifier().toString(), entry),
                event.getDimension().identifier().toString()));
    }

    private static void arrived(Entity entity) {
        Transfer transfer = transfers.get(entity.getUUID());
        if (transfer == null || !(entity.level() instanceof ServerLevel level)
                || !transfer.to().equals(level.dimension().identifier().toString())) {
            return;
        }
        BlockPos center = entity.blockPosition();
        BlockPos exit = null;
        // Scans a 5 by 6 by 5 box reaching two blocks around and three above the entity's block,
        // and keeps the first loaded portal block in iteration order.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -2, -2), center.offset(2, 3, 2))) {
            if (level.hasChunkAt(pos) && level.getBlockState(pos).is(Blocks.NETHER_PORTAL)) {
                // immutable is needed because betweenClosed reuses one mutable position while
                // iterating.
                exit = pos.immutable();
                break;
            }
        }
        if (exit != null) {
            RavenNetherRoutes.get(level).traversed(entity.getUUID(), transfer.from(),
                    new RavenNetherRoutes.Portal(transfer.to(), exit),
                    level.getServer().overworld().getGameTime());
            // The entry is removed only once an exit is found; otherwise later calls retry the
            // search.
            transfers.remove(entity.getUUID());
        }
    }

    public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()) {
            arrived(event.getEntity());
        }
    }

    public static void playerArrived(PlayerEvent.PlayerChangedDimensionEvent event) {
        arrived(event.getEntity());
    }

    public static void tick(LivingEvent.LivingTickEvent event) {
        // Living ticks retry pending crossings only for players and courier ravens.
        if (event.getEntity() instanceof ServerPlayer || event.getEntity() instanceof CourierRavenEntity) {
            arrived(event.getEntity());
        }
    }

    public static void stopped(ServerStoppedEvent event) {
        // Compares servers by identity, so entries belonging to any other server instance stay.
        transfers.values().removeIf(transfer -> transfer.server() == event.getServer());
    }

    private RavenCargoEvents() {
    }
}
