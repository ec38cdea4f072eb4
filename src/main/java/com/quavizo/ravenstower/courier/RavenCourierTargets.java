/*
 * Builds the list of courier destinations a player can choose from a source tower: towers linked
 * to it, then mobile seals carried by online players. Both public methods first require the source
 * tower to be non-null, active and usable by the viewer, and return an empty list otherwise.
 * available() collects tower entries reachable from the viewer's dimension, then appends mobile()
 * results. Both methods return immutable copies.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.item.RavenMobileSealItem;
import com.quavizo.ravenstower.tower.RavenDeskTowerEntry;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class RavenCourierTargets {
    private RavenCourierTargets() {}

    /**
     * Tower targets pass the tower id twice, with a null player and false. Mobile targets pass the
     * seal id, the holder's id and true.
     */
    public static List<RavenCourierTarget> available(ServerPlayer viewer, RavenTowerRecord source) {
        if (!canView(viewer, source)) return List.of();
        MinecraftServer server = viewer.level().getServer();
        RavenTowerSavedData data = RavenTowerSavedData.get(server);
        List<RavenCourierTarget> result = new ArrayList<>();
        for (RavenDeskTowerEntry entry : data.getTowerEntriesForDesk(server, source.getTowerId(), viewer.getUUID())) {
            RavenTowerRecord tower = data.getTower(entry.towerId());
            // && binds tighter than ||, so each side repeats the active-connection and non-null
            // checks. A tower counts if it is in the viewer's dimension or in the paired
            // Overworld/Nether dimension.
            if (entry.connectionActive() && tower != null && tower.getDimension().equals(viewer.level().dimension())
                    || entry.connectionActive() && tower != null && RavenNetherRoutes.pair(viewer.level().dimension(), tower.getDimension()))
                result.add(new RavenCourierTarget(entry.towerId(), entry.towerId(), null, false, entry.name()));
        }
        for (RavenCourierTarget target : mobile(viewer, source)) {
            // The 256 cap covers the combined list but is only checked here. With 250 tower
            // entries and 10 seals, 6 seals are added. With 256 or more tower entries, no seals
            // are added, and the tower entries are never trimmed.
            if (result.size() >= 256) break;
            result.add(target);
        }
        return List.copyOf(result);
    }

    /**
     * A seal qualifies only if it is bound to the source tower itself or to a tower on an active
     * connection of this desk.
     */
    public static List<RavenCourierTarget> mobile(ServerPlayer viewer, RavenTowerRecord source) {
        if (!canView(viewer, source)) return List.of();
        MinecraftServer server = viewer.level().getServer();
        RavenTowerSavedData data = RavenTowerSavedData.get(server);
        Set<UUID> allowed = new HashSet<>();
        allowed.add(source.getTowerId());
        for (RavenDeskTowerEntry entry : data.getTowerEntriesForDesk(server, source.getTowerId(), viewer.getUUID())) {
            if (entry.connectionActive()) allowed.add(entry.towerId());
        }
        // Expiry is measured against overworld game time, so seals carried in any dimension use
        // the same clock.
        long now = server.overworld().getGameTime();
        Set<UUID> seen = new HashSet<>();
        List<RavenCourierTarget> result = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The viewer's level is compared by reference. Players elsewhere are kept only when
            // their dimension pairs with the viewer's across the Nether.
            if (!player.isAlive() || player.level() != viewer.level() && !RavenNetherRoutes.pair(viewer.level().dimension(), player.level().dimension())) continue;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                UUID towerId = RavenMobileSealItem.getTowerId(stack);
                if (towerId == null || !allowed.contains(towerId) || RavenMobileSealItem.isExpired(stack, now)) continue;
                RavenTowerRecord tower = data.getTower(towerId);
                if (tower == null || !tower.isActive()) continue;
                UUID seal = RavenCourierAccess.sealId(stack);
                // The same seal found in several slots or inventories is listed once, under the
                // first holder scanned.
                if (!seen.add(seal)) continue;
                result.add(new RavenCourierTarget(seal, towerId, player.getUUID(), true,
                        tower.getName(), RavenMobileSealNumbers.number(server, towerId, stack), player.getGameProfile().name()));
                // Returns as soon as 256 seals are collected, skipping the remaining slots and
                // players.
                if (result.size() >= 256) return List.copyOf(result);
            }
        }
        return List.copyOf(result);
    }

    private static boolean canView(ServerPlayer viewer, RavenTowerRecord source) {
        return source != null && source.isActive() && source.canUseTower(viewer.getUUID());
    }
}
