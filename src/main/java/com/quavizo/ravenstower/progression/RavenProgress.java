/*
 * Keeps per-owner career counters and turns raven deliveries, expeditions, combats and tower state
 * into achievement progress, stored as one JSON string in overworld saved data. The static entry
 * points delivery, expedition and combat bump counters and pass running totals to achievement.
 * That method only ever moves the tower-side objective forward and, on first completion, queues XP
 * for the contributing ravens; masters then checks each profession's master set. Queued XP waits
 * in pendingXp until update runs for that raven, which also re-evaluates flock-wide achievements
 * for its active tower, throttled per tower.
 */
package com.quavizo.ravenstower.progression;

import com.google.gson.Gson;
import com.mojang.serialization.Codec;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.tower.RavenAchievementDefinition;
import com.quavizo.ravenstower.tower.RavenAchievementProgress;
import com.quavizo.ravenstower.tower.RavenAchievements;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;
import com.quavizo.ravenstower.tower.RavenTowerConnection;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RavenProgress extends SavedData {
    private static final Gson GSON = new Gson();
    // The whole state is persisted as a single JSON string
    public static final Codec<RavenProgress> CODEC = Codec.STRING.xmap(RavenProgress::new, d -> GSON.toJson(d.state));
    public static final SavedDataType<RavenProgress> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("ravens_tower", "career_progress"), RavenProgress::new, CODEC, null);
    /**
     * checkedTowers is not part of State, so it is never serialized and the per-tower throttle
     * starts empty whenever this data is loaded.
     */
    private State state = new State(); private final Map<UUID, Long> checkedTowers = new HashMap<>();
    /**
     * Falls back to a fresh State when Gson returns null, so later lookups never dereference a
     * null state.
     */
    public RavenProgress() {} private RavenProgress(String json) { state = GSON.fromJson(json, State.class); if (state == null) state = new State(); }
    public static RavenProgress get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(TYPE); }
    /**
     * Creates an empty Owner on first lookup, so callers never see null; keys are the UUID's
     * string form, like the other maps in State.
     */
    private Owner owner(UUID id) { return state.owners.computeIfAbsent(id.toString(), k -> new Owner()); }
    private static ServerLevel level(TamedRavenEntity r) { return (ServerLevel) r.level(); }
    /**
     * Treats value as an absolute running total, not an increment: only the positive difference
     * from the stored "progress" objective is added, e.g. stored 7 and value 10 adds 3, while
     * value 5 adds nothing. Unknown ids and already completed achievements return before any
     * contributor is recorded.
     */
    private void achievement(ServerLevel level, UUID owner, String id, int value, Collection<UUID> participants) {
        RavenAchievementDefinition definition = RavenAchievements.get(id); if (definition == null) return;
        RavenTowerSavedData data = RavenTowerSavedData.get(level.getServer());
        RavenAchievementProgress old = data.getAchievementProgress(owner, id); if (definition.isCompleted(old)) return;
        Owner personal = owner(owner); Set<String> contributors = personal.contributors.computeIfAbsent(id, k -> new HashSet<>());
        participants.forEach(p -> contributors.add(p.toString()));
        int delta = value - old.getObjectiveProgress("progress"); if (delta > 0) data.addAchievementObjectiveProgress(owner, definition, "progress", delta);
        // Set.add returning true makes the XP reward fire once per owner and achievement, even if
        // completion is observed again.
        if (definition.isCompleted(data.getAchievementProgress(owner, id)) && personal.awarded.add(id)) {
            // XP reward is encoded as an "xp:<amount>" unlock id and queued for every contributing raven
            int xp = definition.reward().unlockIds().stream().filter(k -> k.startsWith("xp:")).mapToInt(k -> Integer.parseInt(k.substring(3))).findFirst().orElse(0);
            // Summing in long and capping at Integer.MAX_VALUE keeps repeated rewards to one raven
            // from wrapping negative before update collects them.
            if (xp > 0) for (String raven : contributors) state.pendingXp.merge(raven, xp, (a,b)->(int)Math.min(Integer.MAX_VALUE, (long)a+b));
        }
        setDirty();
    }
    /**
     * Reports the new owner-wide total, so the achievement tracks all of that owner's ravens
     * together.
     */
    private void increment(TamedRavenEntity raven, String counter, String id) {
        Owner o = owner(raven.getRavenOwnerUUID()); int count = o.counters.merge(counter, 1, Integer::sum);
        achievement(level(raven), raven.getRavenOwnerUUID(), id, count, List.of(raven.getUUID()));
    }
    /**
     * Ignores non-courier and ownerless ravens; any profession other than CARGO is scored as
     * messenger.
     */
    public static void delivery(TamedRavenEntity raven, double distance, int occupied) {
        if (!(raven instanceof CourierRavenEntity)) return;
        if (raven.getRavenOwnerUUID() == null) return;
        RavenProgress d = get(level(raven).getServer());
        String role = raven.getProfession() == RavenProfession.CARGO ? "cargo" : "messenger";
        Owner o = d.owner(raven.getRavenOwnerUUID());
        int n = o.counters.merge(role + "_deliveries", 1, Integer::sum);
        // Messengers also add their delivered units to "messages", which only the 50 tier uses;
        // the 10 and 25 tiers and every cargo tier use the delivery count n.
        int messages = role.equals("messenger") ? o.counters.merge("messages", raven.career().deliveredUnits(), Integer::sum) : n;
        for (int limit : new int[]{10, 25, 50}) d.achievement(level(raven), raven.getRavenOwnerUUID(), role + "_deliver" + limit, role.equals("messenger")? (limit==50?messages:n) : n, List.of(raven.getUUID()));
        if (role.equals("messenger")) {
            // Each threshold the trip meets is completed with value 1, e.g. a distance of 3000
            // satisfies 500 and 2500 but not 5000.
            for (int threshold : new int[]{500, 2500, 5000}) if (distance >= threshold) d.achievement(level(raven), raven.getRavenOwnerUUID(), role + "_distance" + threshold, 1, List.of(raven.getUUID()));
            if (((CourierRavenEntity) raven).courier().mobile) d.achievement(level(raven), raven.getRavenOwnerUUID(), "messenger_mobile", 1, List.of(raven.getUUID()));
            // Only fixed targets are collected, and the set removes duplicates, so targets10
            // counts distinct destinations.
            if (!((CourierRavenEntity) raven).courier().mobile && ((CourierRavenEntity) raven).courier().target != null) o.targets.add(((CourierRavenEntity) raven).courier().target.toString());
            d.achievement(level(raven), raven.getRavenOwnerUUID(), "messenger_targets10", o.targets.size(), List.of(raven.getUUID()));
        } else if (occupied == 6) d.achievement(level(raven), raven.getRavenOwnerUUID(), "cargo_full6", 1, List.of(raven.getUUID()));
        d.masters(level(raven), raven.getRavenOwnerUUID()); d.setDirty();
    }
    /**
     * Any profession other than HUNTING is scored as cargo; both the tick and distance bounds must
     * hold, e.g. 20000 ticks over 2000 distance earns exp10 only.
     */
    public static void expedition(TamedRavenEntity raven, long ticks, double distance, boolean nether) {
        RavenProgress d = get(level(raven).getServer()); String role = raven.getProfession() == RavenProfession.HUNTING ? "hunter" : "cargo";
        if (ticks >= 12000 && distance >= 1000) d.achievement(level(raven), raven.getRavenOwnerUUID(), role + "_exp10", 1, List.of(raven.getUUID()));
        if (ticks >= 36000 && distance >= 3000) d.achievement(level(raven), raven.getRavenOwnerUUID(), role + "_exp30", 1, List.of(raven.getUUID()));
        if (role.equals("hunter") && nether) d.achievement(level(raven), raven.getRavenOwnerUUID(), "hunter_nether", 1, List.of(raven.getUUID()));
        d.masters(level(raven), raven.getRavenOwnerUUID());
    }
    public static void combat(TamedRavenEntity raven, boolean boss) {
        // hunter_combats10 counts fights across all of the owner's ravens, while hunter_combats25
        // uses the per-raven tally in ravenCombats, so it needs 25 fights by one raven.
        RavenProgress d = get(level(raven).getServer()); d.increment(raven, "hunter_combats", "hunter_combats10");
        int count = d.state.ravenCombats.merge(raven.getUUID().toString(), 1, Integer::sum);
        d.achievement(level(raven), raven.getRavenOwnerUUID(), "hunter_combats25", count, List.of(raven.getUUID()));
        if (boss) d.achievement(level(raven), raven.getRavenOwnerUUID(), "hunter_boss", 1, List.of(raven.getUUID()));
        d.masters(level(raven), raven.getRavenOwnerUUID()); d.setDirty();
    }
    // Grants a profession's master achievement once all of its listed achievements are completed
    private void masters(ServerLevel level, UUID owner) {
        RavenTowerSavedData towers = RavenTowerSavedData.get(level.getServer());
        // Required ids are prefixed with the group name, e.g. cargo needs cargo_full6 and
        // cargo_deliver50; groups are checked independently, so Map.of iteration order does not
        // matter.
        for (Map.Entry<String, List<String>> group : Map.of("messenger", List.of("deliver50", "distance5000", "targets10"), "cargo", List.of("full6", "deliver50"), "hunter", List.of("boss", "nether")).entrySet()) {
            if (group.getValue().stream().allMatch(s -> { var d = RavenAchievements.get(group.getKey() + "_" + s); return d.isCompleted(towers.getAchievementProgress(owner, d.id())); }))
                achievement(level, owner, group.getKey() + "_master", 1, List.of());
        }
    }
    /**
     * Collects queued XP for this raven first, even when it has no active tower, then runs
     * tower-wide checks for the tower's owner and members.
     */
    public static void update(TamedRavenEntity raven) {
        ServerLevel level = level(raven); RavenProgress d = get(level.getServer());
        Integer pending = d.state.pendingXp.remove(raven.getUUID().toString());
        if (pending != null) { raven.career().addXp(pending); d.setDirty(); }
        RavenTowerSavedData towers = RavenTowerSavedData.get(level.getServer()); RavenTowerRecord tower = towers.getActiveTowerForRaven(raven); if (tower == null) return;
        // Tower-wide achievements are evaluated at most once every 20 ticks per tower
        long now = level.getGameTime(); long previousCheck = d.checkedTowers.getOrDefault(tower.getTowerId(), Long.MIN_VALUE);
        // The sentinel test must come before the subtraction: now minus Long.MIN_VALUE overflows
        // to a negative number, which is below 20 and would block the first check. With a previous
        // check at tick 90, tick 105 is skipped and tick 110 runs.
        if (previousCheck != Long.MIN_VALUE && now - previousCheck < 20) return;
        d.checkedTowers.put(tower.getTowerId(), now);
        // Ravens without a desk entry or marked dead are left out, so flock size and contributors
        // cover only living registered ravens.
        List<UUID> ids = tower.getRegisteredRavens().stream().filter(id -> { RavenDeskRavenEntry e = towers.getRavenEntry(id); return e != null && !e.dead(); }).toList();
        // Arrays are indexed by profession id, and ids outside 0 to 3 are not counted; highest
        // starts at 1, so an empty flock still reports rank 1 to level3.
        int[] professions = new int[4]; boolean[] masters = new boolean[4]; int highest = 1;
        for (UUID id : ids) {
            RavenDeskRavenEntry e = towers.getRavenEntry(id); int p = e.professionId();
            if (p >= 0 && p < professions.length) professions[p]++;
            // Prefer live XP from a loaded entity over the stored snapshot
            int xp = (int) RavenStats.value(e.stats(), "xp"); for (ServerLevel world : level.getServer().getAllLevels()) if (world.getEntity(id) instanceof TamedRavenEntity t) { xp = t.career().xp(); break; }
            // Any raven at rank 5 marks its profession as mastered for level5_all.
            int rank = RavenLevels.level(xp); highest = Math.max(highest, rank); if (p >= 0 && p < masters.length && rank == 5) masters[p] = true;
        }
        // Adding the owner to a set means an owner also listed as a member is evaluated once.
        Set<UUID> members = new HashSet<>(tower.getMembers()); members.add(tower.getOwnerId());
        for (UUID member : members) {
            // All three flock tiers get the same living-raven count, and every listed raven is
            // recorded as a contributor.
            for (int n : new int[]{5, 10, 24}) d.achievement(level, member, "flock" + n, ids.size(), ids);
            d.achievement(level, member, "level3", highest, ids);
            int messenger = RavenProfession.MESSENGER.getId(), cargo = RavenProfession.CARGO.getId(), hunter = RavenProfession.HUNTING.getId();
            // professions needs at least one messenger, cargo and hunting raven; variety needs
            // three of each, e.g. counts 3, 3 and 2 earn professions but not variety.
            if (professions[messenger]>=1&&professions[cargo]>=1&&professions[hunter]>=1) d.achievement(level, member, "professions", 1, ids);
            if (professions[messenger]>=3&&professions[cargo]>=3&&professions[hunter]>=3) d.achievement(level, member, "variety", 1, ids);
            if (masters[messenger]&&masters[cargo]&&masters[hunter]) d.achievement(level, member, "level5_all", 1, ids);
            // Connected towers and targets of active connections merge into one set, so a tower
            // reachable both ways counts once.
            Set<UUID> connected = new HashSet<>(tower.getConnectedTowers()); tower.getConnections().stream().filter(RavenTowerConnection::isActive).map(RavenTowerConnection::getTargetTowerId).forEach(connected::add);
            d.achievement(level, member, "network10", connected.size(), ids);
        }
    }
    /**
     * counters holds running totals by name, contributors maps an achievement id to raven UUID
     * strings, awarded holds ids whose XP was already queued, and targets holds distinct messenger
     * destinations.
     */
    private static final class Owner { Map<String, Integer> counters = new HashMap<>(); Map<String, Set<String>> contributors = new HashMap<>(); Set<String> awarded = new HashSet<>(); Set<String> targets = new HashSet<>(); }
    /**
     * pendingXp and ravenCombats are keyed by raven UUID string, whereas owners is keyed by owner
     * UUID string.
     */
    private static final class State { Map<String, Owner> owners = new HashMap<>(); Map<String, Integer> pendingXp = new HashMap<>(); Map<String, Integer> ravenCombats = new HashMap<>(); }
}
