/*
 * Keeps one alarm per tower per server level in a static map, which alert fills when a tower is
 * attacked. alert records the attacker with the current game time and enrols each eligible raven
 * that is registered to the tower and inside its area, handing it the shared Alarm. Ravens then
 * ask that Alarm for targets. Every Alarm query first prunes targets that died, left the level or
 * became friendly, and those outside the tower area with no alert in the last 200 ticks.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Coordinates ravens registered to the same tower when the tower is attacked. Attackers are
 * shared as alarm targets and distributed among the responding ravens.
 */
public final class RavenTowerDefense {
    public static final double DAMAGE_MULTIPLIER = 0.75;
    /**
     * Keyed by level, then by tower id. An entry stays until alert replaces it or clear empties
     * the map.
     */
    private static final Map<ServerLevel, Map<UUID, Alarm>> ALARMS = new HashMap<>();

    public static final class Alarm {
        private final ServerLevel level;
        private final RavenTowerRecord tower;
        /**
         * Holds ravens in enrolment order, which getTargetFor uses to split cargo and hunting
         * ravens across targets.
         */
        private final List<UUID> participants = new ArrayList<>();
        /**
         * Insertion order keeps attackers in the order they were first alerted, so index 0 is the
         * oldest remaining target.
         */
        private final Map<UUID, LivingEntity> targets = new LinkedHashMap<>();
        /**
         * Holds the game time of each attacker's latest alert, which keeps a target that has left
         * the tower area for up to 200 ticks.
         */
        private final Map<UUID, Long> lastAttackTicks = new HashMap<>();

        private Alarm(ServerLevel level, RavenTowerRecord tower) {
            this.level = level;
            this.tower = tower;
        }

        public RavenTowerRecord getTower() {
            return tower;
        }

        private void removeInvalidTargets() {
            long now = level.getGameTime();
            targets.entrySet().removeIf(e -> {
                LivingEntity target = e.getValue();
                if (!isValidTarget(level, tower, target)) {
                    lastAttackTicks.remove(e.getKey());
                    return true;
                }
                boolean insideArea = RavenTowerSavedData.isWithinTowerArea(tower, target.getX(), target.getY(), target.getZ());
                long lastSeen = lastAttackTicks.getOrDefault(e.getKey(), Long.MIN_VALUE);
                // With a last alert at tick 1000, a target outside the area is kept through tick
                // 1199 and dropped at tick 1200.
                boolean recentlyAttacking = lastSeen != Long.MIN_VALUE && now - lastSeen < 200L;
                if (!insideArea && !recentlyAttacking) {
                    lastAttackTicks.remove(e.getKey());
                    return true;
                }
                return false;
            });
        }

        public int getTargetCount() {
            removeInvalidTargets();
            return targets.size();
        }

        public boolean containsTarget(LivingEntity entity) {
            removeInvalidTargets();
            // Compares by identity, so a different entity object with the same UUID is not
            // counted.
            return entity != null && targets.get(entity.getUUID()) == entity;
        }

        public LivingEntity getTargetFor(AbstractRavenEntity r) {
            removeInvalidTargets();
            // Only ravens enrolled by alert get a target.
            if (!participants.contains(r.getUUID()) || targets.isEmpty()) return null;
            List<LivingEntity> valid = new ArrayList<>(targets.values());
            // Messengers ignore the split and take the closest target by squared distance.
            if (r.getProfession() == RavenProfession.MESSENGER) {
                LivingEntity nearest = null;
                double bestDistance = Double.MAX_VALUE;
                for (LivingEntity candidate : valid) {
                    double distance = r.distanceToSqr(candidate);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        nearest = candidate;
                    }
                }
                return nearest;
            }
            // Cargo and hunting ravens are spread over the targets in participant order so a group
            // draws several enemies instead of piling onto one.
            int workerIndex = 0;
            // Counts only the qualifying cargo and hunting ravens ahead of r. With three targets,
            // the fourth such raven gets index 3 % 3 = 0, the first target.
            for (UUID id : participants) {
                if (!(level.getEntity(id) instanceof AbstractRavenEntity raven)) continue;
                if (!raven.isTamed() || !raven.canRespondToTowerAlarm()
                        || (raven.getProfession() != RavenProfession.CARGO
                        && raven.getProfession() != RavenProfession.HUNTING)) continue;
                if (id.equals(r.getUUID())) return valid.get(workerIndex % valid.size());
                workerIndex++;
            }
            // Reached when r is not itself a qualifying worker, for example one that is unloaded
            // or unable to respond, so it falls back to the oldest target.
            return valid.get(0);
        }
    }

    private RavenTowerDefense() {
    }

    public static void alert(ServerLevel level, RavenTowerRecord tower, LivingEntity attacker) {
        if (tower == null || !tower.getDimension().equals(level.dimension())) return;
        if (!isValidTarget(level, tower, attacker)) return;
        Map<UUID, Alarm> worldAlarms = ALARMS.computeIfAbsent(level, ignored -> new HashMap<>());
        Alarm alarm = worldAlarms.get(tower.getTowerId());
        // A new Alarm replaces one with no valid targets left, which also discards its old
        // participant list.
        if (alarm == null || alarm.getTargetCount() == 0) {
            alarm = new Alarm(level, tower);
            worldAlarms.put(tower.getTowerId(), alarm);
        }
        alarm.targets.put(attacker.getUUID(), attacker);
        // Each alert refreshes this time, restarting the attacker's 200-tick grace period outside
        // the area.
        alarm.lastAttackTicks.put(attacker.getUUID(), level.getGameTime());
        for (UUID id : tower.getRegisteredRavens()) {
            if (!(level.getEntity(id) instanceof AbstractRavenEntity raven)) continue;
            if (!raven.isAlive() || !raven.isTamed() || raven.isJuvenile() || raven.getProfession() == RavenProfession.NONE)
                continue;
            if (!RavenTowerSavedData.isWithinTowerArea(tower, raven.getX(), raven.getY(), raven.getZ())) continue;
            // The contains check stops repeated alerts from adding duplicate participants, but
            // beginTowerAlarm is still called on every alert.
            if (!alarm.participants.contains(id)) alarm.participants.add(id);
            raven.beginTowerAlarm(alarm);
        }
    }

    private static boolean isValidTarget(ServerLevel level, RavenTowerRecord tower, LivingEntity target) {
        // Rejects targets that are gone or in another level, creative or spectator players, the
        // tower's owner or members, and tamed ravens owned by them.
        if (target == null || !target.isAlive() || target.isRemoved() || target.level() != level) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator()
                || tower.getOwnerId().equals(player.getUUID()) || tower.getMembers().contains(player.getUUID())))
            return false;
        if (target instanceof AbstractRavenEntity raven && raven.isTamed()) {
            UUID owner = raven.getRavenOwnerUUID();
            if (tower.getOwnerId().equals(owner) || tower.getMembers().contains(owner)) return false;
        }
        return true;
    }

    public static void clear() {
        ALARMS.clear();
    }
}
