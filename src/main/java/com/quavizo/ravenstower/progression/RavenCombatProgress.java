/*
 * Credits hunting ravens with combat XP when a creature they hit dies. damage records, per server,
 * the game time each hunting raven on an active expedition last damaged each victim, pruning hits
 * older than 6000 ticks. death takes the victim's record, drops stale hits and adds the killing
 * raven. It then passes the XP from combatXp to each participant still alive on an active
 * expedition through its career. Servers are held as weak map keys, so the table does not keep a
 * stopped server reachable.
 */
package com.quavizo.ravenstower.progression;

import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.platform.event.LivingDamageEvent;
import com.quavizo.ravenstower.platform.event.LivingDeathEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

public final class RavenCombatProgress {
    // Per server: victim UUID -> hunting raven UUID -> game time of its last hit.
    private static final Map<MinecraftServer, Map<UUID, Map<UUID, Long>>> HITS = new WeakHashMap<>();

    public static void damage(LivingDamageEvent event) {
        if (event.getAmount() <= 0 || !(event.getEntity().level() instanceof ServerLevel level)) return;
        if (!(event.getSource().getEntity() instanceof CourierRavenEntity raven)) return;
        if (raven.getProfession() != RavenProfession.HUNTING || !raven.expedition().active()) return;
        Map<UUID, Map<UUID, Long>> hits = HITS.computeIfAbsent(level.getServer(), ignored -> new HashMap<>());
        long now = level.getGameTime();
        // Every recorded hit is pruned on each new hit, and emptied victim maps are removed, so
        // the table cannot grow with long-dead records.
        hits.values().forEach(map -> map.values().removeIf(time -> now - time > 6000));
        hits.values().removeIf(Map::isEmpty);
        hits.computeIfAbsent(event.getEntity().getUUID(), ignored -> new HashMap<>()).put(raven.getUUID(), now);
    }

    public static int combatXp(LivingEntity victim) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).getPath();
        // Named bosses or any creature with at least 100 max health give 20, at least 40 gives 5,
        // other monsters 2 and everything else 1.
        if (id.equals("ender_dragon") || id.equals("wither") || id.equals("warden")
                || victim.getMaxHealth() >= 100) return 20;
        if (victim.getMaxHealth() >= 40) return 5;
        return victim instanceof Monster ? 2 : 1;
    }

    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        Map<UUID, Map<UUID, Long>> hits = HITS.computeIfAbsent(level.getServer(), ignored -> new HashMap<>());
        // Removing the entry means a victim's record is consumed on death even if no raven
        // qualifies.
        Map<UUID, Long> participants = hits.remove(event.getEntity().getUUID());
        if (participants == null) participants = new HashMap<>();
        participants.values().removeIf(time -> level.getGameTime() - time > 6000);
        if (event.getSource().getEntity() instanceof CourierRavenEntity killer
                && killer.getProfession() == RavenProfession.HUNTING && killer.expedition().active())
            participants.put(killer.getUUID(), level.getGameTime());
        int xp = combatXp(event.getEntity());
        for (UUID id : participants.keySet()) {
            // Every level is searched because a participant may have changed dimension since its
            // hit.
            for (ServerLevel world : level.getServer().getAllLevels()) {
                Entity entity = world.getEntity(id);
                if (entity instanceof CourierRavenEntity raven && raven.isAlive() && raven.expedition().active())
                    raven.career().combat(xp, xp == 20);
            }
        }
    }

    private RavenCombatProgress() {}
}
