/*
 * Keeps the shared state of one raven colony: its loaded member entities, the adult and juvenile
 * UUIDs it remembers while members are unloaded, the area it occupies and moves between, a nesting
 * cycle with up to three egg attempts, and the group-wide revenge and nest-defense targets. Every
 * member calls tick, but most group logic runs only on the first call per game time. That logic
 * cleans targets, checks travel progress, guards stolen eggs, and then runs either the nesting
 * branch or the nest search and area timers. Save and restore exchange a versioned snapshot, and a
 * restore older than the applied one is ignored. Random rolls and the level come from the first
 * loaded member.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.block.ModBlocks;
import com.quavizo.ravenstower.block.entity.RavenNestBlockEntity;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenBreeding;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class RavenGroup {
    public static final int MAX_ADULTS = 6;
    public static final int MAX_JUVENILES = 3;
    /**
     * Air-watch rotation lasts between 300 and 600 group ticks before new watchers are drawn.
     */
    private static final int MIN_AIR_WATCH_TICKS = 300;
    private static final int MAX_AIR_WATCH_TICKS = 600;
    /**
     * 60 * 20 = 1200 ticks, so a stay at one area lasts between 1200 and 3600 ticks.
     */
    private static final int MIN_STAY_TICKS = 60 * 20;
    private static final int MAX_STAY_TICKS = 3600;
    /**
     * A feeding period lasts 3600 to 6000 ticks and pauses the stay countdown while it runs.
     */
    private static final int MIN_FEEDING_AREA_TICKS = 3600;
    private static final int MAX_FEEDING_AREA_TICKS = 6000;
    /**
     * The laying raven must hold the nest for this many ticks before the egg is added.
     */
    private static final int EGG_LAYING_TICKS = 65;
    /**
     * 30 * 20 = 600 ticks for the chosen raven to reach the nest, counted from when the task was
     * assigned.
     */
    private static final long EGG_APPROACH_TIMEOUT_TICKS = 30 * 20;
    /**
     * 10 * 20 = 200 ticks after the egg is laid before the task is finished even if the raven has
     * not left.
     */
    private static final long EGG_DEPARTURE_TIMEOUT_TICKS = 10 * 20;
    private static final int EGG_DEPARTURE_ANIMATION_TICKS = 5;
    public static final double PREFERRED_AREA_RADIUS = 7.0;
    public static final double SOFT_AREA_RADIUS = 12.0;
    public static final double NEST_DEFENSE_RADIUS = 10.0;
    public static final double NEST_DEFENSE_HEIGHT = 4.0;
    /**
     * 5 * 60 * 20 = 6000 ticks that a lone adult may keep nesting without a clutch before it gives
     * up.
     */
    private static final long SINGLE_RAVEN_PARTNER_SEARCH_TICKS = 5 * 60 * 20;
    /**
     * Countdown of 600 group ticks for scanning one area for a nest site.
     */
    private static final int NEST_SEARCH_TICKS = 30 * 20;
    /**
     * Horizontal radius in blocks of the circular column scan around each adult.
     */
    private static final int NEST_SEARCH_RADIUS = 30;
    /**
     * After this many failed areas the search stops until the next scheduled nesting time.
     */
    private static final int MAX_NEST_SEARCH_AREAS = 3;

    // Feature: Nido destruido por jugador
    private final List<ItemEntity> stolenEggDrops = new ArrayList<>();
    /**
     * Written to the save only while guarding is active, and restored from it together with the
     * guarding flag.
     */
    private BlockPos destroyedNestPos = null;
    /**
     * Set by beginStolenEggGuarding and cleared in tickStolenEggGuarding once no tracked egg drops
     * and no revenge targets remain.
     */
    private boolean guardingStolenEggs = false;

    /** True when no nest dimension is bound or the raven is in the nest's dimension. */
    public boolean isInNestDimension(AbstractRavenEntity raven) {
        // Compares the dimension identifier as text, which is the same form that nestDimension
        // stores and saves.
        return nestDimension == null
                || nestDimension.equals(raven.level().dimension().identifier().toString());
    }
    /**
     * Stays fixed for the group's lifetime. It is matched against the group id carried by stolen
     * egg items and by the nest block entity, and it is saved as the cross-nesting link.
     */
    private final UUID groupId;
    /** Dimension where the permanently assigned nest exists. */
    private String nestDimension;
    /** Most recent persistent snapshot version applied to this runtime group. */
    private long persistentSnapshotTime = Long.MIN_VALUE;
    /**
     * Counts saves and nesting ends within the same snapshot time, so two snapshots from one tick
     * can still be ordered.
     */
    private int persistentSnapshotOrder;

    /** Adult identities, including members that are currently unloaded. */
    private final Set<UUID> knownAdults = new HashSet<>();
    /** Juvenile identities, including members that are currently unloaded. */
    private final Set<UUID> knownJuveniles = new HashSet<>();

    /** Última posición donde estaban los huevos después de un robo. */
    private Vec3 guardedEggSearchPosition;
    /** Carrier restored from save until the server can find their current player entity. */
    private UUID pendingStolenEggCarrierId;

    /**
     * Only the first binding takes effect, while setNestPos overwrites the dimension whenever it
     * is given a position and a level.
     */
    public void bindNestDimension(Level level) {
        if (nestDimension == null) {
            nestDimension = level.dimension().identifier().toString();
        }
    }

    /**
     * Malformed text yields null instead of throwing, so the callers can skip bad entries.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Replaces the whole set with the ids from a comma-separated list, and silently drops any
     * token that does not parse.
     */
    private static void restoreIds(Set<UUID> destination, String serialized) {
        destination.clear();
        for (String text : serialized.split(",")) {
            UUID id = parseUuid(text);
            if (id != null) destination.add(id);
        }
    }

    /**
     * Calls getMembers first so dead members are gone from the known sets before they are written.
     * The snapshot time is the first member's game time, or the previous time when no member is
     * loaded. The order is pre-incremented on each save. Example: two saves at game time 1000
     * write orders 1 and 2, so restoring the first copy after the second was applied is ignored.
     */
    public void savePersistentState(ValueOutput out) {
        getMembers();
        long now = members.isEmpty() ? persistentSnapshotTime : members.get(0).level().getGameTime();
        // A new game time restarts the order, so the first save in a tick writes order 1.
        if (now > persistentSnapshotTime) { persistentSnapshotTime = now; persistentSnapshotOrder = 0; }
        out.putLong("RavenSnapshotTime", persistentSnapshotTime);
        out.putInt("RavenSnapshotOrder", ++persistentSnapshotOrder);
        out.putString("RavenKnownAdults", String.join(",", knownAdults.stream().map(UUID::toString).toList()));
        out.putString("RavenKnownYoung", String.join(",", knownJuveniles.stream().map(UUID::toString).toList()));
        out.putBoolean("RavenPersistentNesting", nesting);
        out.putBoolean("RavenPersistentGuarding", guardingStolenEggs);

        // Each entry is "uuid:x,y,z". Entries are joined with ';' because the coordinates already
        // contain commas.
        List<String> unloadedChecks = new ArrayList<>();
        for (Map.Entry<UUID, Vec3> entry : unloadedTravelChecks.entrySet()) {
            Vec3 position = entry.getValue();
            unloadedChecks.add(entry.getKey() + ":" + position.x + "," + position.y + "," + position.z);
        }
        out.putString("RavenUnloadedTravelChecks", String.join(";", unloadedChecks));

        // The target and departure fields are written only when a trip is in progress, and the
        // flag tells restore whether to read them.
        out.putBoolean("RavenTravelActive", travelTarget != null);
        if (travelTarget != null) {
            out.putDouble("RavenTravelX", travelTarget.x);
            out.putDouble("RavenTravelY", travelTarget.y);
            out.putDouble("RavenTravelZ", travelTarget.z);
            out.putLong("RavenTravelStartedAt", travelStartedAt);
            out.putLong("RavenTravelLastProgressAt", travelLastProgressAt);
            // Departure entries are "uuid:tick" joined with commas. The tick value has no comma,
            // so this separator is unambiguous here.
            List<String> departures = new ArrayList<>();
            for (Map.Entry<UUID, Long> entry : travelDepartureTimes.entrySet()) {
                departures.add(entry.getKey() + ":" + entry.getValue());
            }
            out.putString("RavenTravelDepartures", String.join(",", departures));
        }

        // Nest data is stored only while nesting with a known position. Restore rebuilds the
        // position only if the X key is present.
        if (nesting && nestPos != null) {
            out.putInt("RavenNestX", nestPos.getX());
            out.putInt("RavenNestY", nestPos.getY());
            out.putInt("RavenNestZ", nestPos.getZ());
            if (nestDimension != null) out.putString("RavenNestDimension", nestDimension);
            out.putLong("RavenNestStart", nestingStartTime);
            out.putInt("RavenNestAttempts", eggAttemptsCompleted);
            out.putLong("RavenNextEggAttempt", nextEggAttemptTime);
            // This uses the live link if there is one, and otherwise an id restored earlier that
            // has not been resolved yet.
            UUID crossGroupId = getCrossNestingGroupIdForSave();
            if (crossGroupId != null) out.putString("RavenNestCrossGroup", crossGroupId.toString());
        }

        if (guardingStolenEggs) {
            Vec3 searchPosition = guardedEggSearchPosition;
            if (searchPosition != null) {
                out.putDouble("RavenGuardX", searchPosition.x);
                out.putDouble("RavenGuardY", searchPosition.y);
                out.putDouble("RavenGuardZ", searchPosition.z);
            }
            if (destroyedNestPos != null) {
                out.putInt("RavenDestroyedNestX", destroyedNestPos.getX());
                out.putInt("RavenDestroyedNestY", destroyedNestPos.getY());
                out.putInt("RavenDestroyedNestZ", destroyedNestPos.getZ());
            }
            // getStolenEggCarrier can clear a dead carrier and start the death-drop wait as a side
            // effect. The pending UUID covers a carrier who has not been found since loading.
            Player carrier = getStolenEggCarrier();
            UUID carrierId = carrier == null ? pendingStolenEggCarrierId : carrier.getUUID();
            if (carrierId != null) out.putString("RavenEggCarrier", carrierId.toString());
        }
    }

    /** Applies a saved snapshot unless a newer one was already applied to this group. */
    public void restorePersistentState(ValueInput in) {
        Optional<Long> savedTime = in.getLong("RavenSnapshotTime");
        // A save without snapshot data leaves the runtime group untouched.
        if (savedTime.isEmpty()) return;
        long time = savedTime.get();
        int order = in.getInt("RavenSnapshotOrder").orElse(0);
        // The restore is skipped only when it is strictly older. Example: with (500, 3) applied, a
        // save of (500, 2) or (499, 9) is ignored, while (500, 3) or (501, 1) is applied.
        if (time < persistentSnapshotTime || (time == persistentSnapshotTime && order < persistentSnapshotOrder)) return;

        persistentSnapshotTime = time;
        persistentSnapshotOrder = order;

        unloadedTravelChecks.clear();
        String savedChecks = in.getString("RavenUnloadedTravelChecks").orElse("");
        for (String entry : savedChecks.split(";")) {
            int separator = entry.indexOf(':');
            // Skips entries with no ':' and entries with an empty id, which includes the single
            // empty token produced when the string is empty.
            if (separator <= 0) continue;
            try {
                UUID id = UUID.fromString(entry.substring(0, separator));
                String[] coordinates = entry.substring(separator + 1).split(",");
                if (coordinates.length == 3) {
                    unloadedTravelChecks.put(id, new Vec3(Double.parseDouble(coordinates[0]),
                            Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[2])));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        restoreIds(knownAdults, in.getString("RavenKnownAdults").orElse(""));
        restoreIds(knownJuveniles, in.getString("RavenKnownYoung").orElse(""));

        if (in.getBooleanOr("RavenPersistentNesting", false)) {
            // If the nest coordinates are missing, the position is null and
            // restoreNestingAfterLoad returns at once, leaving the current nesting state as it
            // was.
            BlockPos savedNestPos = in.getInt("RavenNestX").isEmpty() ? null : new BlockPos(in.getInt("RavenNestX").orElse(0),
                    in.getInt("RavenNestY").orElse(0), in.getInt("RavenNestZ").orElse(0));
            // The saved dimension replaces the current one, even with null when the key is absent.
            nestDimension = in.getString("RavenNestDimension").orElse(null);
            restoreNestingAfterLoad(savedNestPos, in.getLong("RavenNestStart").orElse(0L),
                    in.getInt("RavenNestAttempts").orElse(0), in.getLong("RavenNextEggAttempt").orElse(0L));
            restoreCrossNestingGroupAfterLoad(parseUuid(in.getString("RavenNestCrossGroup").orElse("")));
        } else {
            // A snapshot that was not nesting cancels any runtime nesting and any egg task, but
            // does not remove a nest block.
            nesting = false;
            nestPos = null;
            clearEggLayingTask();
        }

        // Missing guard coordinates fall back to zero, including the destroyed nest position.
        guardingStolenEggs = in.getBooleanOr("RavenPersistentGuarding", false);
        if (guardingStolenEggs) {
            guardedEggSearchPosition = new Vec3(in.getDoubleOr("RavenGuardX", 0.0),
                    in.getDoubleOr("RavenGuardY", 0.0), in.getDoubleOr("RavenGuardZ", 0.0));
            destroyedNestPos = new BlockPos(in.getInt("RavenDestroyedNestX").orElse(0),
                    in.getInt("RavenDestroyedNestY").orElse(0), in.getInt("RavenDestroyedNestZ").orElse(0));
            pendingStolenEggCarrierId = parseUuid(in.getString("RavenEggCarrier").orElse(""));
            // Twenty group ticks to look for egg drops before guarding may decide that no eggs
            // remain.
            stolenEggDeathDropWaitTicks = 20;
            travelTarget = null;
        }

        travelDepartureTimes.clear();
        // A trip is restored only when the snapshot is neither nesting nor guarding, which matches
        // the rule that both states cancel travel.
        if (!nesting && !guardingStolenEggs && in.getBooleanOr("RavenTravelActive", false)) {
            travelTarget = new Vec3(in.getDoubleOr("RavenTravelX", 0.0), in.getDoubleOr("RavenTravelY", 0.0),
                    in.getDoubleOr("RavenTravelZ", 0.0));
            travelStartedAt = in.getLong("RavenTravelStartedAt").orElse(-1L);
            // If no progress time was saved, the trip start counts as the last progress, so the
            // 1200-tick timeout runs from the start.
            travelLastProgressAt = in.getLong("RavenTravelLastProgressAt").orElse(travelStartedAt);
            // Remaining distances are not saved, so progress is measured again from the positions
            // after loading.
            travelRemaining.clear();
            String savedDepartures = in.getString("RavenTravelDepartures").orElse("");
            for (String entry : savedDepartures.split(",")) {
                int separator = entry.indexOf(':');
                if (separator <= 0) continue;
                try {
                    UUID id = UUID.fromString(entry.substring(0, separator));
                    long departure = Long.parseLong(entry.substring(separator + 1));
                    travelDepartureTimes.put(id, departure);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } else {
            travelTarget = null;
            travelStartedAt = -1L;
        }
    }

    /**
     * Loaded entities only. Membership caps and counts use knownAdults and knownJuveniles, which
     * also hold unloaded members.
     */
    private final List<AbstractRavenEntity> members = new ArrayList<>();
    private final List<AbstractRavenEntity> airWatchMembers = new ArrayList<>();
    private final List<AbstractRavenEntity> previousAirWatchMembers = new ArrayList<>();
    /**
     * Keyed by entity instance, so a reloaded raven with the same UUID does not inherit its old
     * reservation.
     */
    private final Map<AbstractRavenEntity, BlockPos> restReservations = new HashMap<>();
    private Vec3 travelTarget;
    private long travelStartedAt = -1L;
    private long travelLastProgressAt = -1L;
    /**
     * Best horizontal distance to travelTarget seen so far for each adult UUID, used to detect
     * progress.
     */
    private final Map<UUID, Double> travelRemaining = new HashMap<>();
    /**
     * Destination of a timed-out trip for each adult that was unloaded at the time. The check runs
     * once when that adult loads again.
     */
    private final Map<UUID, Vec3> unloadedTravelChecks = new HashMap<>();
    private final Map<UUID, TravelStraggler> travelStragglers = new HashMap<>();
    /**
     * Progress record of one lagging adult toward areaCenter: the area it was measured against,
     * its best horizontal distance so far, and how many counted checks have passed without
     * improvement.
     */
    private static final class TravelStraggler {
        private Vec3 area;
        private double bestDistance;
        private int noProgressTicks;

        private TravelStraggler(Vec3 area, double bestDistance) {
            this.area = area;
            this.bestDistance = bestDistance;
        }
    }

    /**
     * Ignores height, so a raven directly above or below the point counts as distance zero.
     */
    private static double horizontalDistanceTo(AbstractRavenEntity raven, Vec3 area) {
        double dx = raven.getX() - area.x;
        double dz = raven.getZ() - area.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Removes lagging adults from the group once they have stopped getting closer
     * to the group's area center for 1200 ticks.
     */
    private void tickTravelStragglers() {
        if (travelStragglers.isEmpty() || areaCenter == null) {
            return;
        }

        List<AbstractRavenEntity> loadedAdults = getAdultMembers();
        for (UUID id : new ArrayList<>(travelStragglers.keySet())) {
            // Records for ravens that are no longer known adults are dropped without any other
            // action.
            if (!knownAdults.contains(id)) {
                travelStragglers.remove(id);
                continue;
            }

            AbstractRavenEntity found = null;
            for (AbstractRavenEntity raven : loadedAdults) {
                if (raven.getUUID().equals(id)) {
                    found = raven;
                    break;
                }
            }
            // An unloaded straggler keeps its record unchanged until it loads again.
            if (found == null) continue;

            // Nothing is counted while either the raven's chunk or the area centre's chunk is
            // unloaded, so unloaded time never adds to the 1200-check limit.
            if (!found.level().hasChunkAt(found.blockPosition()) || !found.level().hasChunkAt(BlockPos.containing(areaCenter))) {
                continue;
            }

            TravelStraggler straggler = travelStragglers.get(id);
            double distance = horizontalDistanceTo(found, areaCenter);
            // When the colony moves to a new area, the baseline starts again from the current
            // distance.
            if (!Objects.equals(straggler.area, areaCenter)) {
                straggler.area = areaCenter;
                straggler.bestDistance = distance;
                straggler.noProgressTicks = 0;
            }

            // Reaching the 7-block preferred radius ends the tracking for that raven.
            if (distance <= PREFERRED_AREA_RADIUS) {
                travelStragglers.remove(id);
                continue;
            }
            // Progress is only tracked while neither the group nor the raven has other duties.
            if (nesting || guardingStolenEggs || getJuvenileCount() > 0 || !revengeTargets.isEmpty() || found.isLeashed()
                    || found.isTakeoffBlocked() || found.isFalling() || found.isSwimmingState()
                    || found.isFleeing() || found.isInRevenge() || found.isPerformingBreedingTask()) {
                continue;
            }

            // A new best must be at least 0.0001 blocks closer. Example: best 20.0 and now
            // 19.99995 counts as no progress, while 19.9 resets the counter. The raven is dropped
            // from the group on the 1200th check without progress.
            if (distance < straggler.bestDistance - 1.0E-4) {
                straggler.bestDistance = distance;
                straggler.noProgressTicks = 0;
            } else if (++straggler.noProgressTicks >= 1200) {
                travelStragglers.remove(id);
                found.getNavigation().stop();
                found.setRavenGroup(null);
            }
        }
    }
    /**
     * Departure tick for each adult UUID, spread so that no two adults leave on the same tick.
     */
    private final Map<UUID, Long> travelDepartureTimes = new HashMap<>();
    private Vec3 areaCenter;
    /**
     * Up to three earlier area centres, oldest first. They block revisits and give the last travel
     * direction.
     */
    private final Deque<Vec3> recentTravelAreas = new ArrayDeque<>();
    /**
     * A candidate within 64 blocks horizontally of the current or a recent area is rejected.
     */
    private static final double RECENT_TRAVEL_AREA_RADIUS = 64.0;
    /** Last alarm location, if any. */
    private Vec3 alarmPosition;
    private int airWatchTicks;
    private int stayTicks;
    private int feedingAreaTicks;
    /**
     * The rest roll is cached for one game tick, so every member asking in that tick gets the same
     * answer.
     */
    private long lastRestDecisionTick = Long.MIN_VALUE;
    private boolean restDecision;
    /**
     * Every member calls tick. This guard lets the group logic after it run once per game time.
     */
    private long lastGroupTick = Long.MIN_VALUE;
    private boolean feedingAreaActive;
    /**
     * Allows only one feeding period per stay. It is reset in arriveAtArea.
     */
    private boolean feedingAreaUsedThisStay;
    /**
     * The player the colony focuses on for overlay messages, search boxes and the last known
     * position. It is reset when that player leaves revengeTargets.
     */
    private Player revengeTarget;
    /** Jugador que robó el huevo (para revenge y fase de búsqueda). */
    private Player stolenEggCarrier = null;
    /**
     * The shared pool that distributeRevengeTargets spreads over the adults. nestingDefenseTargets
     * is kept as a subset of it.
     */
    private final List<LivingEntity> revengeTargets = new ArrayList<>();
    private final List<LivingEntity> nestingDefenseTargets = new ArrayList<>();
    /**
     * Two-way link to another colony after a cross-group egg. Nest-defense attacks start in both
     * groups through this link.
     */
    private RavenGroup crossNestingGroup;
    /** Persisted cross-nesting group id until it is resolved. */
    private UUID pendingCrossNestingGroupId;
    private boolean nestingDefense;
    private boolean nestingDefenseAttack;
    private Vec3 lastKnownRevengePosition;
    private boolean alarmed;
    private boolean searchingForNest;
    /**
     * Group ticks left for scanning the current area. When it reaches zero the search moves to the
     * next area or stops.
     */
    private int nestSearchTicks;
    /**
     * Index into the loaded adults of the raven currently being scanned around. It wraps to zero
     * when the adult list shrinks.
     */
    private int nestSearchMemberIndex;
    /**
     * Next column of the scan square, kept across ticks so each tick resumes where the last one
     * stopped.
     */
    private int nestSearchColumnIndex;
    private BlockPos nestSearchCenter;
    /**
     * Detects when the scanning adult changes, so the scan restarts around the new raven's
     * position.
     */
    private UUID nestSearchMemberId;
    /**
     * Highest candidate found so far for each support type. The raven whose level it came from is
     * stored alongside it for the final check and placement.
     */
    private BlockPos nestSearchBestLeaves;
    private BlockPos nestSearchBestLogs;
    private BlockPos nestSearchBestPlanks;
    private AbstractRavenEntity nestSearchLeavesOwner;
    private AbstractRavenEntity nestSearchLogsOwner;
    private AbstractRavenEntity nestSearchPlanksOwner;
    /**
     * The owner of the chosen candidate, used to place the nest block in that raven's level.
     */
    private AbstractRavenEntity nestSearchResultOwner;
    private int nestSearchAreasAttempted;
    /**
     * Set when an area failed but more areas remain. The next arriveAtArea starts a new search.
     */
    private boolean waitingForNewNestSearchArea;
    private boolean nesting;
    public RavenGroup() {
        // Each new group gets a random id and registers itself through the other constructor.
        this(UUID.randomUUID());
    }
    public RavenGroup(UUID groupId) {
        this.groupId = groupId;
        RavenGroupRegistry.register(this);
    }

    public UUID getGroupId() {
        return groupId;
    }

    /**
     * The first pass reconciles the known sets with loaded entities. A destroyed raven (no health,
     * or a removal reason that destroys) is forgotten. Any other raven is filed as juvenile or
     * adult, which moves a grown juvenile across. The second pass drops every dead or removed
     * entity from the runtime lists. A raven removed without being destroyed, such as an unloaded
     * one, therefore stays in the known sets.
     */
    public List<AbstractRavenEntity> getMembers() {
        for (AbstractRavenEntity raven : members) {
            if (raven == null) continue;
            boolean destroyedEntity = raven.getHealth() <= 0.0F
                    || raven.getRemovalReason() != null && raven.getRemovalReason().shouldDestroy();
            if (destroyedEntity) {
                knownAdults.remove(raven.getUUID());
                knownJuveniles.remove(raven.getUUID());
                continue;
            }
            if (raven.isJuvenile()) {
                knownJuveniles.add(raven.getUUID());
                knownAdults.remove(raven.getUUID());
            } else {
                knownAdults.add(raven.getUUID());
                knownJuveniles.remove(raven.getUUID());
            }
        }
        // Runtime membership is separate from the permanent registry.  Unloaded members
        // must stay in knownAdults; only actually loaded dead/null entries are pruned.
        members.removeIf(raven -> raven == null || !raven.isAlive() || raven.isRemoved());
        airWatchMembers.removeIf(raven -> !members.contains(raven));
        previousAirWatchMembers.removeIf(raven -> !members.contains(raven));
        // Reservations of members that are gone are released here, so those spots become free
        // again.
        restReservations.keySet().removeIf(raven -> !members.contains(raven));
        return members;
    }


    public int getEggAttemptsCompletedForSave() {
        return eggAttemptsCompleted;
    }

    public long getNextEggAttemptTimeForSave() {
        return nextEggAttemptTime;
    }

    public int size() {
        return getMembers().size();
    }
    /**
     * Counts known adults, including unloaded ones, unlike getAdultMembers, which lists only
     * loaded entities.
     */
    public int getAdultCount() { getMembers(); return knownAdults.size(); }

    public List<AbstractRavenEntity> getAdultMembers() {
        List<AbstractRavenEntity> adults = new ArrayList<>();
        for (AbstractRavenEntity raven : getMembers()) {
            if (!raven.isJuvenile()) adults.add(raven);
        }
        return adults;
    }
    /** Selects two different adults for internal nest breeding. */
    public AbstractRavenEntity[] selectInternalParents() {
        // Ravens already busy with a breeding task are excluded, and fewer than two free adults
        // means no pair.
        List<AbstractRavenEntity> adults = getAdultMembers().stream()
                .filter(raven -> !raven.isPerformingBreedingTask()).toList();
        if (adults.size() < 2) {
            return null;
        }

        AbstractRavenEntity anyMember = adults.get(0);
        int firstIndex = anyMember.getRandom().nextInt(adults.size());
        int secondIndex;
        // Draws again until the second index differs. This always ends because at least two adults
        // remain. Example: with two adults and a first index of 1, the loop ends when it draws 0.
        do {
            secondIndex = anyMember.getRandom().nextInt(adults.size());
        } while (secondIndex == firstIndex);

        return new AbstractRavenEntity[]{adults.get(firstIndex), adults.get(secondIndex)};
    }

    public int getJuvenileCount() { getMembers(); return knownJuveniles.size(); }

    /**
     * Unloaded known adults count against the cap of six.
     */
    public boolean canAddAdult() {
        return getAdultCount() < MAX_ADULTS;
    }

    public boolean canAddJuvenile() {
        return getJuvenileCount() < MAX_JUVENILES;
    }

    public boolean canJoin() {
        return canAddAdult();
    }

    public void add(AbstractRavenEntity raven) {
        // Duplicates are detected by instance identity, so a reloaded raven with the same UUID
        // passes this check and replaces its old instance below.
        if (raven == null || members.contains(raven)) return;

        if (raven.isJuvenile()) {
            // A juvenile the group already knows may rejoin even at the cap. A new juvenile is
            // ignored when three are already known.
            if (knownJuveniles.contains(raven.getUUID()) || canAddJuvenile()) {
                // Runtime membership collection is a list, not a permanent set.
                // Replace a previously unloaded instance with the same UUID.
                members.removeIf(member -> member.getUUID().equals(raven.getUUID()));
                members.add(raven);
                // The first member to join schedules the first nesting between 24000 and 48000
                // ticks later. Later joins keep that schedule.
                if (nextNestingTime < 0L) {
                    nextNestingTime = raven.level().getGameTime()
                            + raven.getRandom().nextIntBetweenInclusive(24000, 48000);
                }
                knownJuveniles.add(raven.getUUID());
            } else {
                return;
            }
        } else if (knownAdults.contains(raven.getUUID()) || canAddAdult()) {
            // Runtime membership collection is a list, not a permanent set.
            // Replace a previously unloaded instance with the same UUID.
            members.removeIf(member -> member.getUUID().equals(raven.getUUID()));
            members.add(raven);
            if (nextNestingTime < 0L) {
                nextNestingTime = raven.level().getGameTime()
                        + raven.getRandom().nextIntBetweenInclusive(24000, 48000);
            }
            knownAdults.add(raven.getUUID());
        } else {
            return;
        }
        // The first member's position becomes the area centre when the group has none.
        if (areaCenter == null) areaCenter = raven.position();
    }

    /**
     * Unlike unloading, this forgets the raven's UUID, so it no longer counts toward the caps or
     * the saved known sets.
     */
    public void remove(AbstractRavenEntity raven) {
        members.remove(raven);
        travelStragglers.remove(raven.getUUID());
        knownAdults.remove(raven.getUUID());
        knownJuveniles.remove(raven.getUUID());
        airWatchMembers.remove(raven);
        previousAirWatchMembers.remove(raven);
        restReservations.remove(raven);
    }

    public void setAlarmPosition(Vec3 position) {
        this.alarmPosition = position;
    }

    public Vec3 getAlarmPosition() {
        return alarmPosition;
    }

    public void clearAlarmPosition() {
        this.alarmPosition = null;
    }

    /** Clears stale alarms once no member is alarmed, fleeing, or tracking a flee threat. */
    public void clearAlarmIfFinished() {
        for (AbstractRavenEntity raven : getMembers()) {
            // Any member still alarmed, fleeing or holding a flee threat keeps the alarm and its
            // position.
            if (raven.hasGroupAlarm() || raven.isFleeing() || raven.getFleeThreat() != null) return;
        }
        alarmed = false;
        alarmPosition = null;
    }

    public void tick(AbstractRavenEntity tickingRaven) {
        // While nesting, ticks from members outside the nest's dimension do nothing, so nesting is
        // driven from the nest's dimension.
        if (nesting && !isInNestDimension(tickingRaven)) {
            return;
        }
        long gameTime = tickingRaven.level().getGameTime();
        // Pulls a schedule lying more than 48000 ticks ahead back into range. Example: game time
        // 100000 with nextNestingTime 200000 is rescheduled to between 124000 and 148000.
        if (!nesting && nextNestingTime > gameTime + 48000L) {
            nextNestingTime = gameTime
                    + randomBetween(24000, 48000);
        }
        // Keeps the snapshot time current, so the next save starts a fresh order at this game
        // time.
        if (gameTime > persistentSnapshotTime) { persistentSnapshotTime = gameTime; persistentSnapshotOrder = 0; }
        // While nesting (and not guarding), the nest is the area centre and no trip may be active.
        // This runs on every member call, before the once-per-tick guard.
        if (nesting && nestPos != null && !guardingStolenEggs) { areaCenter = Vec3.atCenterOf(nestPos); travelTarget = null; }
        if (lastGroupTick == gameTime) return;
        lastGroupTick = gameTime;
        if (nestDimension != null) {
            // Members in the nest dimension move to the front. Many helpers take the level, game
            // time and random from members.get(0), so they then use the nest's dimension. The sort
            // keeps the order within each half.
            members.sort(Comparator.comparingInt(raven -> isInNestDimension(raven) ? 0 : 1));
        }
        cleanRevengeTargets();
        updateTravelProgress(gameTime);
        // A trip with no progress by any adult for 1200 ticks is forced to end through
        // tryArriveAtTravelTarget, but only while no nesting, guarding, juveniles or revenge block
        // travel.
        if (travelTarget != null && travelLastProgressAt >= 0L
                && gameTime - travelLastProgressAt >= 1200L
                && !nesting && !guardingStolenEggs && getJuvenileCount() == 0 && revengeTargets.isEmpty()) {
            tryArriveAtTravelTarget();
        }

        // ── Feature: Feedback nido atacando ──
        if (!revengeTargets.isEmpty()) {
            for (LivingEntity target : revengeTargets) {
                if (target instanceof Player player && player.isAlive()) {
                    if (nestingDefenseAttack) {
                        player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("message.ravens_tower.group_attacking")
                                .withStyle(net.minecraft.ChatFormatting.BLUE));
                    } else if (!nestingDefense) {
                        player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("message.ravens_tower.group_revenge")
                                .withStyle(net.minecraft.ChatFormatting.BLUE));
                    }
                }
            }
        } else if (revengeTarget != null && revengeTarget.isAlive()) {
            if (nestingDefenseAttack) {
                revengeTarget.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("message.ravens_tower.group_attacking")
                        .withStyle(net.minecraft.ChatFormatting.BLUE));
            } else if (!nestingDefense) {
                revengeTarget.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("message.ravens_tower.group_revenge")
                        .withStyle(net.minecraft.ChatFormatting.BLUE));
            }
        }

        // ── Feature: Nido destruido por jugador — guardia por colonia ──
        getMembers();
        if (this.members.isEmpty()) return;
        findReturnedStolenEggDrops();
        tickStolenEggGuarding();

        if (nesting) {
            // ── Feature: Nido defendido mientras anida ──
            if (!nestingDefenseAttack && nestPos != null) {
                // After the dimension sort, the first member is in the nest's dimension when any
                // member is.
                AbstractRavenEntity groupMember = this.members.isEmpty() ? null : this.members.get(0);
                if (groupMember != null) {
                    // The box spans 3 blocks each way horizontally from the nest's centre and runs
                    // from the world's minimum height up to 4 blocks above the nest.
                    net.minecraft.world.phys.AABB defenseBox = new net.minecraft.world.phys.AABB(
                            nestPos.getX() + 0.5 - 3.0, groupMember.level().getMinY(), nestPos.getZ() + 0.5 - 3.0,
                            nestPos.getX() + 0.5 + 3.0, nestPos.getY() + NEST_DEFENSE_HEIGHT, nestPos.getZ() + 0.5 + 3.0);
                    List<Player> nearbyPlayers = groupMember.level().getEntitiesOfClass(Player.class, defenseBox,
                            p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
                    // Only the first detected player matters. Entering the box starts the warning
                    // state and an empty box ends it. Neither change happens during an actual
                    // attack.
                    Player detected = nearbyPlayers.isEmpty() ? null : nearbyPlayers.get(0);
                    if (detected != null && !nestingDefense) {
                        startNestingDefense(detected);
                    } else if (detected == null && nestingDefense) {
                        stopNestingDefense();
                    }
                }
            }

            travelTarget = null;
            // While guarding stolen eggs, egg laying, partner timeout and cycle end are all
            // paused. Only the watch and feeding timers run.
            if (guardingStolenEggs) {
                tickAirWatch();
                tickFeedingArea();
                return;
            }
            // A lone adult gives up nesting once the partner search window has passed.
            if (getAdultCount() == 1 && getJuvenileCount() == 0 && nestingStartTime >= 0L
                    && gameTime - nestingStartTime >= SINGLE_RAVEN_PARTNER_SEARCH_TICKS) {
                endNesting(gameTime);
                return;
            }
            // Progress of a running task is processed before a new attempt is considered, so a
            // task that finishes this tick only sets the next attempt 600 ticks ahead.
            tickEggLayingTask(gameTime);
            if (!hasActiveEggLayingTask() && hasNest() && hasEggAttemptsRemaining() && gameTime >= nextEggAttemptTime) {
                tryStartNextEggAttempt(crossNestingGroup, gameTime);
            }
            if (isEmptyNestCycleComplete(tickingRaven)) {
                endNesting(gameTime);
                return;
            }
            tickAirWatch();
            tickFeedingArea();
            return;
        }

        // A new search is not started while a search is running or while the group waits to reach
        // a new area after a failed one.
        if (!searchingForNest && !waitingForNewNestSearchArea && canBeginNesting(gameTime)) {
            beginNestSearch();
        }

        if (searchingForNest) {
            List<AbstractRavenEntity> adults = getAdultMembers();
            if (nestSearchMemberIndex >= adults.size()) nestSearchMemberIndex = 0;
            // Each call scans up to 128 columns around this adult. findNestPosition moves to the
            // next adult once the scan around this one is complete.
            AbstractRavenEntity finder = adults.isEmpty() ? null : adults.get(nestSearchMemberIndex);
            if (finder != null) {
                BlockPos nestPosition = findNestPosition(finder);
                if (nestPosition != null) {
                    AbstractRavenEntity placer = nestSearchResultOwner;
                    // The candidate is checked again before placement, because blocks may have
                    // changed since the scan. The block must also read back as a nest before
                    // nesting starts.
                    boolean cachedCandidateStillValid = isValidNestPositionNow(placer, nestPosition);
                    if (cachedCandidateStillValid && placer.level().setBlock(nestPosition, ModBlocks.RAVEN_NEST.get().defaultBlockState(), Block.UPDATE_ALL)
                            && placer.level().getBlockState(nestPosition).is(ModBlocks.RAVEN_NEST.get())) {
                        setNestPos(nestPosition, placer.level());
                        searchingForNest = false;
                        nestSearchTicks = 0;
                        nestSearchAreasAttempted = 0;
                        waitingForNewNestSearchArea = false;
                        beginNesting();
                        return;
                    }
                }
            }
            // The 600-tick search budget runs down on every group tick, whether or not this tick
            // found a candidate.
            if (nestSearchTicks > 0) nestSearchTicks--;
            if (nestSearchTicks <= 0) {
                searchingForNest = false;
                nestSearchTicks = 0;
                // After the last search area, wait for the next nesting time; otherwise
                // search again once the group has arrived at a new area.
                if (nestSearchAreasAttempted >= MAX_NEST_SEARCH_AREAS) {
                    waitingForNewNestSearchArea = false;
                    nestSearchAreasAttempted = 0;
                    nextNestingTime = gameTime + randomBetween(24000, 48000);
                } else {
                    waitingForNewNestSearchArea = true;
                    // Zeroing the stay lets shouldTravelToNewArea return true, so the group moves
                    // on and arriveAtArea starts the next search.
                    stayTicks = 0;
                }
            }
        }

        tickAirWatch();
        tickFeedingArea();
        // The stay countdown is paused while scanning, so the group does not leave an area in
        // mid-search.
        if (!searchingForNest) tickStayArea();
    }

    private void tickAirWatch() {
        AbstractRavenEntity groupMember = members.isEmpty() ? null : members.get(0);
        if (groupMember == null) return;

        // Night is game day time 13000 to 22999 of the overworld clock. No raven watches then, and
        // a new selection is made as soon as day returns.
        long dayTime = groupMember.level().getOverworldClockTime() % 24000L;
        boolean night = dayTime >= 13000L && dayTime < 23000L;
        if (night) {
            airWatchMembers.clear();
            airWatchTicks = 0;
            return;
        }

        // The current watchers are kept until the countdown ends. Then a new set is drawn and held
        // for 300 to 600 group ticks.
        if (airWatchTicks > 0) {
            airWatchTicks--;
            return;
        }

        selectNewAirWatch();
        airWatchTicks = randomBetween(MIN_AIR_WATCH_TICKS, MAX_AIR_WATCH_TICKS);
    }

    private void selectNewAirWatch() {
        // Only adult, living raven entities are allowed to patrol the sky.  Dead
        // or unloaded-but-permanent members may remain in knownAdults and must not
        // be promoted into an active air-watch reservation.
        List<AbstractRavenEntity> currentMembers = new ArrayList<>(getAdultMembers());
        if (currentMembers.isEmpty()) {
            airWatchMembers.clear();
            previousAirWatchMembers.clear();
            return;
        }

        previousAirWatchMembers.clear();
        previousAirWatchMembers.addAll(airWatchMembers);
        airWatchMembers.clear();

        int patrolCount = chooseAirWatchCount(currentMembers.size());
        if (patrolCount <= 0) return;

        List<AbstractRavenEntity> preferredMembers = new ArrayList<>();
        List<AbstractRavenEntity> repeatedMembers = new ArrayList<>();
        for (AbstractRavenEntity raven : currentMembers) {
            // Ravens that were on the previous watch are used only when there are not enough
            // others. Example: 5 adults, previous watch {A}, count 2 gives two of B to E, and A is
            // never picked.
            if (previousAirWatchMembers.contains(raven)) {
                repeatedMembers.add(raven);
            } else {
                preferredMembers.add(raven);
            }
        }
        Collections.shuffle(preferredMembers);
        Collections.shuffle(repeatedMembers);

        for (AbstractRavenEntity raven : preferredMembers) {
            if (airWatchMembers.size() >= patrolCount) break;
            airWatchMembers.add(raven);
        }
        for (AbstractRavenEntity raven : repeatedMembers) {
            if (airWatchMembers.size() >= patrolCount) break;
            airWatchMembers.add(raven);
        }
    }

    private int chooseAirWatchCount(int memberCount) {
        // 1 to 2 adults give 0 or 1 watchers, 3 to 4 give 1 or 2, and 5 or more give 1 to 3, each
        // inclusive.
        if (memberCount <= 0) return 0;
        if (memberCount <= 2) return randomBetween(0, 1);
        if (memberCount <= 4) return randomBetween(1, 2);
        return randomBetween(1, 3);
    }

    public boolean isAirWatch(AbstractRavenEntity raven) {
        return airWatchMembers.contains(raven);
    }

    public boolean isNesting() {
        return nesting;
    }

    public void beginNesting() {
        // Repeated calls do nothing, so the start time and attempt count of the running cycle are
        // kept.
        if (nesting) return;
        nesting = true;
        // The start time feeds the lone-adult partner timeout. With no loaded member it is -1,
        // which turns that timeout off.
        nestingStartTime = members.isEmpty() ? -1L : members.get(0).level().getGameTime();
        eggAttemptsCompleted = 0;
        // Zero lets the first egg attempt start on the next nesting tick.
        nextEggAttemptTime = 0L;
        clearEggLayingTask();
        travelTarget = null;
    }

    public boolean canBeginNesting(long gameTime) {
        // nextNestingTime is negative until a member has joined. Known juveniles, loaded or not,
        // block a new cycle.
        return nextNestingTime >= 0L && !guardingStolenEggs
                && !nesting && getAdultCount() >= 1 && getJuvenileCount() == 0
                && gameTime >= nextNestingTime;
    }

    public void beginNestSearch() {
        if (searchingForNest || nesting || members.isEmpty()) return;
        searchingForNest = true;
        nestSearchMemberIndex = 0;
        clearNestPositionCandidates();
        resetNestPositionScan();
        nestSearchTicks = NEST_SEARCH_TICKS;
        // Every started search counts as one area toward the limit of three, even if the group
        // never moved.
        nestSearchAreasAttempted++;
    }

    public void onJuvenileBecameAdult(long gameTime) {
        if (!nesting) return;
        // Nesting ends only when the last juvenile has grown up, counting juveniles that are
        // unloaded.
        if (getJuvenileCount() > 0) return;

        endNesting(gameTime);
    }

    public void endNesting(long gameTime) {
        ServerLevel nestLevel = null;
        // Finds a server level from a member in the nest's dimension. If there is none, the nest
        // check below cannot run and nesting is kept.
        for (AbstractRavenEntity raven : getMembers()) {
            if (!isInNestDimension(raven)) continue;
            if (raven.level() instanceof ServerLevel serverLevel) {
                nestLevel = serverLevel;
                break;
            }
        }
        endNesting(gameTime, nestLevel);
    }

    private void endNesting(long gameTime, ServerLevel nestLevel) {
        // A cycle with juveniles, loaded or not, is never ended.
        if (!nesting || getJuvenileCount() > 0) return;
        if (nestPos != null) {
            // The nest must be in this level's dimension and in a loaded chunk. Otherwise the call
            // returns with nesting unchanged, to be tried again later.
            if (nestLevel == null
                    || !(nestDimension == null || nestDimension.equals(nestLevel.dimension().identifier().toString()))
                    || !nestLevel.hasChunkAt(nestPos)) {
                return;
            }
            BlockPos invalidNestPos = nestPos;
            BlockState nestState = nestLevel.getBlockState(invalidNestPos);
            if (nestState.is(ModBlocks.RAVEN_NEST.get())) {
                // The nest block is kept, and nesting with it, when its block entity is missing,
                // belongs to another group, or still holds eggs.
                if (!(nestLevel.getBlockEntity(invalidNestPos) instanceof RavenNestBlockEntity nest)) return;
                RavenGroup nestGroup = nest.getRavenGroup();
                if (nestGroup == null || !nestGroup.getGroupId().equals(groupId)) return;
                if (nest.hasEggs()) return;
                nestPos = null;
                // Plays the block-break effect for the nest state before removing the block
                // without dropping it.
                nestLevel.levelEvent(2001, invalidNestPos, Block.getId(nestState));
                nestLevel.removeBlock(invalidNestPos, false);
            } else {
                // The nest block is already gone, so the position is forgotten and the cycle ends.
                nestPos = null;
            }
        }
        clearEggLayingTask();
        unlinkCrossNestingGroup();
        nesting = false;
        nestingDefense = false;
        nestingDefenseAttack = false;
        nestingDefenseTargets.clear();
        nestingStartTime = -1L;
        eggAttemptsCompleted = 0;
        // The next cycle is scheduled 24000 to 48000 ticks later.
        nextNestingTime = gameTime + randomBetween(24000, 48000);
        if (gameTime > persistentSnapshotTime) {
            persistentSnapshotTime = gameTime;
            persistentSnapshotOrder = 0;
        }
        // Raising the order makes the state after nesting outrank any save taken earlier in this
        // tick. Example: a copy saved at (T, 2) is then older than the applied (T, 3), so
        // restoring it is skipped.
        persistentSnapshotOrder++;
    }

    /** Ends nesting once no juveniles remain and either no adults are left or the clutch is finished. */
    public void endEmptyNestingIfGroupGone(ServerLevel level) {
        if (!nesting || nestPos == null || getJuvenileCount() > 0 || !level.hasChunkAt(nestPos)) return;
        // With adults still known, nesting continues until all three attempts are done and no egg
        // task is running. With no known adults it ends as soon as no juveniles are known.
        if (getAdultCount() > 0 && (!hasCompletedAllEggAttempts() || hasActiveEggLayingTask())) return;

        endNesting(level.getGameTime(), level);
    }

    public boolean hasPersistentGroupState() {
        // True once a snapshot time has been recorded by a tick, a save or a restore.
        return persistentSnapshotTime != Long.MIN_VALUE;
    }

    /** Ends nesting after the nest block has been destroyed. */
    public void endNestingAfterNestDestruction(long gameTime) {
        // Forgetting the position first lets endNesting skip its nest block checks and clear the
        // rest of the cycle.
        nestPos = null;
        nestingDefense = false;
        nestingDefenseAttack = false;
        nestingDefenseTargets.clear();
        endNesting(gameTime);
    }

    /**
     * Starts colony-wide guarding mode after the player destroys a nest.
     * Guarding continues while stolen egg drops are being tracked.
     */
    public void beginStolenEggGuarding(BlockPos nestDestroyedPos) {
        if (nestDestroyedPos == null) return;
        // Guarding keeps nesting active. The nesting branch of tick then runs only timers until
        // guarding ends.
        this.destroyedNestPos = nestDestroyedPos.immutable();
        this.guardingStolenEggs = true;
        // An existing search position, such as one from a dropped egg, takes priority over the
        // destroyed nest's centre.
        if (guardedEggSearchPosition == null) guardedEggSearchPosition = Vec3.atCenterOf(nestDestroyedPos);
        travelTarget = null;
    }

    /** Tracks a dropped stolen egg and moves the search position to it. */
    public void addStolenEggDrop(ItemEntity eggItemEntity) {
        if (eggItemEntity == null) return;
        // The latest drop becomes the search position. Duplicates are not checked here, unlike in
        // findReturnedStolenEggDrops.
        guardedEggSearchPosition = eggItemEntity.position();
        stolenEggDrops.add(eggItemEntity);
    }

    public boolean isGuardingStolenEggs() {
        return guardingStolenEggs;
    }

    public boolean hasGuardedStolenEggDrops() {
        // Drops that were picked up or have despawned are pruned before the check, so the answer
        // reflects live items only.
        stolenEggDrops.removeIf(item -> item == null || item.isRemoved() || !item.isAlive());
        return guardingStolenEggs && !stolenEggDrops.isEmpty();
    }

    public List<ItemEntity> getGuardedStolenEggDrops() {
        stolenEggDrops.removeIf(item -> item == null || item.isRemoved() || !item.isAlive());
        return Collections.unmodifiableList(stolenEggDrops);
    }

    private void tickStolenEggGuarding() {
        // A carrier restored from a save is looked up by UUID among online players. Once that
        // player is found the pending id is cleared. The player becomes the carrier again only if
        // some inventory slot holds an item tagged with this group's id.
        if (guardingStolenEggs && pendingStolenEggCarrierId != null && !members.isEmpty()
                && members.get(0).level() instanceof ServerLevel serverLevel) {
            net.minecraft.server.level.ServerPlayer carrier = serverLevel.getServer().getPlayerList()
                    .getPlayer(pendingStolenEggCarrierId);
            if (carrier != null) {
                boolean stillCarrying = false;
                for (int slot = 0; slot < carrier.getInventory().getContainerSize(); slot++) {
                    if (groupId.equals(RavenStolenEggData.getGroupId(carrier.getInventory().getItem(slot)))) {
                        stillCarrying = true;
                        break;
                    }
                }
                if (stillCarrying) setStolenEggCarrier(carrier);
                pendingStolenEggCarrierId = null;
            }
        }
        if (!guardingStolenEggs) return;
        // For 20 group ticks after a load or a carrier's death, nearby drops are collected and
        // nothing else happens, so guarding is not ended before the dropped egg appears.
        if (stolenEggDeathDropWaitTicks > 0) {
            stolenEggDeathDropWaitTicks--;
            findReturnedStolenEggDrops();
            if (stolenEggDeathDropWaitTicks > 0) return;
        }

        // ── Clean up: drop references to eggs that were picked up or despawned ──
        stolenEggDrops.removeIf(item -> item == null || item.isRemoved() || !item.isAlive());

        // With no drops but active revenge targets, guarding continues and the colony keeps
        // chasing.
        if (!stolenEggDrops.isEmpty() || !hasRevengeTargets()) {
            if (!stolenEggDrops.isEmpty()) {
                ItemEntity firstEgg = stolenEggDrops.get(0);
                // The first live egg anchors the colony's area and search position, and any trip
                // is cancelled.
                areaCenter = firstEgg.position();
                guardedEggSearchPosition = firstEgg.position();
                travelTarget = null;
                for (ItemEntity egg : stolenEggDrops) {
                    net.minecraft.world.phys.AABB eggBox = egg.getBoundingBox().inflate(3.0);
                    List<Player> nearbyPlayers = egg.level().getEntitiesOfClass(Player.class, eggBox,
                            p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
                            && p.distanceToSqr(egg) <= 9.0);
                    if (!nearbyPlayers.isEmpty()) {
                        for (Player player : nearbyPlayers) startRevenge(player);
                        return;
                    }
                }
                return;
            }

            // While the search position's chunk is unloaded, keep the colony's area there.
            if (guardedEggSearchPosition != null && !members.isEmpty() && !members.get(0).level().hasChunkAt(BlockPos.containing(guardedEggSearchPosition))) {
                areaCenter = guardedEggSearchPosition;
                return;
            }

            // Guarding ends only when no drops are tracked, no revenge targets remain and the
            // search position's chunk is loaded. Nesting then ends too, if the nest checks in
            // endNesting allow it.
            guardingStolenEggs = false;
            guardedEggSearchPosition = null;
            pendingStolenEggCarrierId = null;
            destroyedNestPos = null;
            stolenEggDeathDropSearchPosition = null;
            stolenEggDeathDropWaitTicks = 0;

            if (!members.isEmpty()) {
                long gameTime = members.get(0).level().getGameTime();
                endNesting(gameTime);
            }
        }
    }

    private void findReturnedStolenEggDrops() {
        if (!guardingStolenEggs || members.isEmpty()) return;

        AbstractRavenEntity searchMember = members.get(0);
        // Dead or excluded targets are dropped first, so searches are not centred on players who
        // are gone.
        cleanRevengeTargets();

        // Players can die and drop the stolen egg while the colony is still attacking.
        // Collect every egg tagged for this group near each revenge target.
        if (!revengeTargets.isEmpty()) {
            for (LivingEntity target : revengeTargets) {
                // Each revenge target gets an 8-block box, so an egg a chasing target drops on
                // death is picked up.
                net.minecraft.world.phys.AABB returnedEggBox = target.getBoundingBox().inflate(8.0);
                List<ItemEntity> droppedEggs = searchMember.level().getEntitiesOfClass(ItemEntity.class, returnedEggBox,
                        item -> item.isAlive() && !item.isRemoved());
                for (ItemEntity egg : droppedEggs) {
                    UUID eggGroupId = RavenStolenEggData.getGroupId(egg.getItem());
                    if (!groupId.equals(eggGroupId)) continue;
                    if (stolenEggDrops.contains(egg)) continue;

                    stolenEggDrops.add(egg);
                }
            }
        }

        net.minecraft.world.phys.AABB searchBox;
        // A death-drop position comes first, then the focused revenge player, then the last
        // guarded position. With none of these, no extra box is searched.
        if (stolenEggDeathDropSearchPosition != null) {
            searchBox = new net.minecraft.world.phys.AABB(stolenEggDeathDropSearchPosition, stolenEggDeathDropSearchPosition).inflate(8.0);
        } else if (revengeTarget != null) {
            searchBox = revengeTarget.getBoundingBox().inflate(8.0);
        } else if (guardedEggSearchPosition != null) {
            searchBox = new net.minecraft.world.phys.AABB(guardedEggSearchPosition, guardedEggSearchPosition).inflate(8.0);
        } else {
            return;
        }

        List<ItemEntity> droppedEggs = searchMember.level().getEntitiesOfClass(ItemEntity.class, searchBox,
                item -> item.isAlive() && !item.isRemoved());
        for (ItemEntity egg : droppedEggs) {
            UUID eggGroupId = RavenStolenEggData.getGroupId(egg.getItem());
            // Only items tagged with this group's id are tracked, and each item entity is added
            // once.
            if (!groupId.equals(eggGroupId)) continue;
            if (stolenEggDrops.contains(egg)) continue;

            stolenEggDrops.add(egg);
        }
    }

    public void setStolenEggCarrier(Player player) {
        // A creative or spectator player is never recorded as the carrier, so such a player is not
        // attacked.
        if (isExcludedAttackTarget(player)) return;
        if (player == null) return;
        this.stolenEggCarrier = player;
        // The carrier becomes both a revenge target and the focus, and the targets are spread over
        // the adults again at once.
        addRevengeTarget(player);
        revengeTarget = player;
        lastKnownRevengePosition = player.position();
        distributeRevengeTargets();
    }

    public Player getStolenEggCarrier() {
        if (stolenEggCarrier == null) return null;
        // A dead or removed carrier starts the 20-tick death-drop wait at its position, is
        // forgotten, and null is returned.
        if (stolenEggCarrier.isAlive() && !stolenEggCarrier.isRemoved()) return stolenEggCarrier;

        beginStolenEggDeathDropWait(stolenEggCarrier);
        stolenEggCarrier = null;
        return null;
    }

    public long getNextNestingTime() {
        return nextNestingTime;
    }

    public long getNestingStartTime() {
        return nestingStartTime;
    }

    public BlockPos getNestPos() {
        return nestPos;
    }

    public void setNestPos(BlockPos nestPos) {
        // Uses the first loaded member's level to record the dimension and bind the block entity.
        // With no members only the position is stored.
        setNestPos(nestPos, members.isEmpty() ? null : members.get(0).level());
    }

    private void setNestPos(BlockPos nestPos, Level level) {
        if (nestPos != null && level != null) {
            // A new nest position overrides any earlier dimension binding.
            this.nestDimension = level.dimension().identifier().toString();
        }
        this.nestPos = nestPos == null ? null : nestPos.immutable();
        if (this.nestPos == null || level == null) return;
        // Binds the nest block entity to this group when it is already there. An unloaded or
        // missing block entity is skipped silently.
        if (level.getBlockEntity(this.nestPos) instanceof RavenNestBlockEntity nest) {
            nest.setRavenGroup(this);
        }
    }

    public boolean hasNest() {
        return nestPos != null;
    }

    public boolean hasActiveEggLayingTask() {
        // A task needs both a raven and a breeding result. clearEggLayingTask nulls both together.
        return eggLayingRaven != null && eggBreedingResult != null;
    }

    public AbstractRavenEntity getEggLayingRaven() {
        return eggLayingRaven;
    }

    public RavenBreeding.BreedingResult getEggBreedingResult() {
        return eggBreedingResult;
    }

    public long getNextEggAttemptTime() {
        return nextEggAttemptTime;
    }

    public boolean isEggLayingInProgress() {
        return eggLayingInProgress;
    }

    public long getEggLayingStartTime() {
        return eggLayingStartTime;
    }

    /** True once all egg attempts are done and the nest is empty with no juveniles left. */
    private boolean isEmptyNestCycleComplete(AbstractRavenEntity anyMember) {
        if (!hasCompletedAllEggAttempts() || hasActiveEggLayingTask()) return false;
        if (getJuvenileCount() != 0 || nestPos == null) return false;
        // A nest whose block entity cannot be read, including one in an unloaded chunk, never
        // counts as complete.
        return anyMember.level().getBlockEntity(nestPos) instanceof RavenNestBlockEntity nest
                && !nest.hasEggs();
    }

    private void tickEggLayingTask(long gameTime) {
        if (!hasActiveEggLayingTask()) return;
        AbstractRavenEntity layingRaven = eggLayingRaven;
        // The task is abandoned, with the next attempt 600 ticks later, if the raven is gone, now
        // belongs to another group's task, the nest block entity is missing, or the raven is
        // falling, fleeing, in revenge, swimming, unable to take off or asked to escape its
        // surroundings.
        if (layingRaven.getBreedingTaskGroup() != this
                || !layingRaven.isAlive()
                || layingRaven.isRemoved()
                || nestPos == null
                || !(layingRaven.level().getBlockEntity(nestPos) instanceof RavenNestBlockEntity)
                || layingRaven.isFalling()
                || layingRaven.isFleeing()
                || layingRaven.isInRevenge()
                || layingRaven.isSwimmingState()
                || layingRaven.isTakeoffBlocked()
                || layingRaven.hasEnvironmentalEscapeRequest()) {
            finishEggLayingTask(gameTime);
            return;
        }

        // After laying, the raven gets 5 ticks in place and then is told to leave each tick. The
        // task ends once it is away from the nest, or after 200 ticks at most.
        if (eggLaidAwaitingDeparture) {
            long elapsed = gameTime - eggDepartureStartTime;
            if (elapsed >= EGG_DEPARTURE_TIMEOUT_TICKS) {
                finishEggLayingTask(gameTime);
            } else if (elapsed >= EGG_DEPARTURE_ANIMATION_TICKS) {
                if (layingRaven.isAtBreedingNest(nestPos)) {
                    layingRaven.leaveBreedingNest(nestPos);
                } else {
                    finishEggLayingTask(gameTime);
                }
            }
            return;
        }

        if (!eggLayingInProgress) {
            // Guards against a task whose start time was never set, so the 600-tick approach
            // timeout still applies.
            if (eggTaskStartTime < 0L) eggTaskStartTime = gameTime;
            if (gameTime - eggTaskStartTime >= EGG_APPROACH_TIMEOUT_TICKS) {
                finishEggLayingTask(gameTime);
            } else if (layingRaven.isAtBreedingNest(nestPos)) {
                beginEggLaying(gameTime);
            } else {
                layingRaven.flyToBreedingNest(nestPos);
            }
        } else {
            // The raven is held in place every tick of laying. Leaving the nest before 65 ticks
            // loses the attempt.
            layingRaven.holdBreedingNestPosition(nestPos);
            if (!layingRaven.isAtBreedingNest(nestPos)) {
                finishEggLayingTask(gameTime);
            } else if (gameTime - eggLayingStartTime >= EGG_LAYING_TICKS) {
                finishBreedingAnimation(gameTime);
            }
        }
    }

    public void beginEggLaying(long gameTime) {
        if (!hasActiveEggLayingTask() || eggLayingInProgress) return;
        // The breeding pose may be refused. Then the task stays in its approach phase.
        if (!eggLayingRaven.enterBreedingPose()) return;
        eggLayingInProgress = true;
        eggLayingStartTime = gameTime;
    }

    public void setEggLayingTask(AbstractRavenEntity raven, RavenBreeding.BreedingResult result) {
        // A raven busy with another group's task is not taken over. A raven already tied to this
        // group is reassigned.
        if (raven.isPerformingBreedingTask() && raven.getBreedingTaskGroup() != this) return;
        eggLayingRaven = raven;
        eggBreedingResult = result;
        eggTaskStartTime = raven.level().getGameTime();
        raven.setBreedingTaskGroup(this);
    }

    public void finishEggLayingTask(long gameTime) {
        clearEggLayingTask();
        // Every ended task, laid or failed, delays the next attempt by 600 ticks.
        nextEggAttemptTime = gameTime + 600L;
    }

    public void clearEggLayingTask() {
        // The raven is only touched if it is still tied to this group's task, so another group's
        // task on it is left alone.
        if (eggLayingRaven != null && eggLayingRaven.getBreedingTaskGroup() == this) {
            if (eggLayingInProgress) eggLayingRaven.leaveBreedingPose();
            eggLayingRaven.setBreedingTaskGroup(null);
        }
        eggTaskStartTime = -1L;
        eggLayingRaven = null;
        eggBreedingResult = null;
        eggLayingInProgress = false;
        eggLayingStartTime = -1L;
        eggLaidAwaitingDeparture = false;
        eggDepartureStartTime = -1L;
    }

    public int getEggAttemptsCompleted() {
        return eggAttemptsCompleted;
    }

    public boolean hasEggAttemptsRemaining() {
        // Each nesting cycle allows three egg attempts.
        return eggAttemptsCompleted < 3;
    }

    public int getNextEggAttempt() {
        // The completed count doubles as the zero-based index of the next attempt.
        return eggAttemptsCompleted;
    }

    public void completeEggAttempt() {
        if (eggAttemptsCompleted < 3) {
            eggAttemptsCompleted++;
        }
    }

    public boolean hasCompletedAllEggAttempts() {
        return eggAttemptsCompleted >= 3;
    }

    public boolean tryStartNextEggAttempt(RavenGroup preferredOtherGroup, long gameTime) {
        // Besides the checks the caller makes, this also refuses when the group is not nesting or
        // has no nest.
        if (!nesting || !hasNest() || hasActiveEggLayingTask() || !hasEggAttemptsRemaining()
                || gameTime < nextEggAttemptTime) {
            return false;
        }
        List<AbstractRavenEntity> adults = getAdultMembers();
        if (adults.isEmpty()) return false;

        AbstractRavenEntity anyMember = adults.get(0);
        RavenBreeding.BreedingResult result = RavenBreeding.createBreedingResult(this, preferredOtherGroup, anyMember.getRandom());
        // No breeding pair could be formed. Nesting ends once the partner window since the cycle
        // start has passed and no juveniles remain.
        if (result == null) {
            if (getJuvenileCount() == 0 && nestingStartTime >= 0L
                    && gameTime - nestingStartTime >= SINGLE_RAVEN_PARTNER_SEARCH_TICKS) {
                endNesting(gameTime);
            }
            return false;
        }

        // The attempt is counted before the roll, so a failed roll still uses one of the three.
        // Example: with 0 completed, index 0 is rolled and the count becomes 1 either way.
        int attempt = getNextEggAttempt();
        completeEggAttempt();
        if (!RavenBreeding.rollEggAttempt(attempt, anyMember.getRandom())) {
            nextEggAttemptTime = gameTime + 600L;
            return false;
        }

        if (result.parentA().level() instanceof ServerLevel serverLevel) {
            AbstractRavenEntity heartParentA = result.parentA();
            AbstractRavenEntity heartParentB = result.parentB();
            // Seven heart particles appear above each parent, 0.25 blocks over its bounding box.
            serverLevel.sendParticles(ParticleTypes.HEART,
                    heartParentA.getX(), heartParentA.getY() + heartParentA.getBbHeight() + 0.25D, heartParentA.getZ(),
                    7, 0.25D, 0.20D, 0.25D, 0.02D);
            serverLevel.sendParticles(ParticleTypes.HEART,
                    heartParentB.getX(), heartParentB.getY() + heartParentB.getBbHeight() + 0.25D, heartParentB.getZ(),
                    7, 0.25D, 0.20D, 0.25D, 0.02D);
        }

        // One parent is chosen at random to lay, and its partner is used if the first is busy with
        // a breeding task.
        AbstractRavenEntity layingRaven = anyMember.getRandom().nextBoolean() ? result.parentA() : result.parentB();
        if (layingRaven.isPerformingBreedingTask()) {
            // The first parent may be occupied by another duty; try its partner instead.
            layingRaven = layingRaven == result.parentA() ? result.parentB() : result.parentA();
        }
        // With both parents busy, no task is created, but the attempt stays counted and the next
        // try is 600 ticks away.
        if (layingRaven.isPerformingBreedingTask()) {
            nextEggAttemptTime = gameTime + 600L;
            return false;
        }
        setEggLayingTask(layingRaven, result);
        return true;
    }

    private void clearNestPositionCandidates() {
        nestSearchBestLeaves = null; nestSearchBestLogs = null; nestSearchBestPlanks = null;
        nestSearchLeavesOwner = null; nestSearchLogsOwner = null; nestSearchPlanksOwner = null;
        nestSearchResultOwner = null;
    }

    private void resetNestPositionScan() {
        nestSearchColumnIndex = 0;
        nestSearchCenter = null;
        nestSearchMemberId = null;
    }

    private int nestGroundDistance(AbstractRavenEntity scanner, BlockPos supportPos) {
        // The two passes cover depths 1 to 12 and then 13 to 20, so together they walk straight
        // down 20 blocks from below the support.
        for (int maxDistance : new int[]{12, 20}) {
            for (int distance = maxDistance == 12 ? 1 : 13; distance <= maxDistance; distance++) {
                BlockState below = scanner.level().getBlockState(supportPos.below(distance));
                // Air, leaves, logs and planks are treated as part of the tree. The first other
                // block gives the height above ground. Example: support at Y 80 and grass at Y 70
                // returns 10.
                if (!below.isAir() && !below.is(BlockTags.LEAVES) && !below.is(BlockTags.LOGS) && !below.is(BlockTags.PLANKS)) return distance;
            }
        }
        // Zero means no ground within 20 blocks. Since callers require more than 3, such a spot is
        // rejected.
        return 0;
    }

    private boolean isValidNestPositionNow(AbstractRavenEntity placer, BlockPos nestPosition) {
        // The owner must still be alive and in a loaded chunk, because the owner's level is where
        // the candidate is checked and placed.
        if (placer == null || !placer.isAlive() || placer.isRemoved() || !placer.level().hasChunkAt(nestPosition)) return false;
        BlockState support = placer.level().getBlockState(nestPosition.below());
        BlockState current = placer.level().getBlockState(nestPosition);
        // These are the same rules as the scan: a leaf, log or plank support, an empty or
        // carpet-like block to replace, two free blocks above, and ground more than 3 blocks
        // below.
        return (support.is(BlockTags.LEAVES) || support.is(BlockTags.LOGS) || support.is(BlockTags.PLANKS))
                && (current.isAir() || isValidNestCover(current))
                && placer.level().getBlockState(nestPosition.above()).isAir()
                && placer.level().getBlockState(nestPosition.above(2)).isAir()
                && nestGroundDistance(placer, nestPosition.below()) > 3;
    }

    private BlockPos findNestPosition(AbstractRavenEntity scanner) {
        // The scan is anchored at the scanning adult's block position when it starts and restarts
        // whenever the scanning adult changes.
        if (nestSearchCenter == null || !scanner.getUUID().equals(nestSearchMemberId)) {
            resetNestPositionScan();
            nestSearchCenter = scanner.blockPosition().immutable();
            nestSearchMemberId = scanner.getUUID();
        }

        // Continue across ticks from the last scanned column instead of starting
        // again from the centre, scanning at most 128 columns per tick within the
        // full search radius.
        int diameter = NEST_SEARCH_RADIUS * 2 + 1;
        // 61 x 61 = 3721 columns. At 128 per tick a full scan around one adult takes 30 ticks, and
        // skipped columns still use up the budget.
        int totalColumns = diameter * diameter;
        int columnsThisTick = 128;
        for (; columnsThisTick-- > 0 && nestSearchColumnIndex < totalColumns; nestSearchColumnIndex++) {
            int columnIndex = nestSearchColumnIndex;
            // The column index runs row by row across the square. Example: index 1860 gives 1860 /
            // 61 = 30 and 1860 % 61 = 30, so dx = dz = 0, the centre column.
            int dx = columnIndex / diameter - NEST_SEARCH_RADIUS;
            int dz = columnIndex % diameter - NEST_SEARCH_RADIUS;
            // Only columns inside the 30-block circle are scanned. Corners such as index 0 (dx =
            // dz = -30) are skipped.
            if (dx * dx + dz * dz > NEST_SEARCH_RADIUS * NEST_SEARCH_RADIUS) continue;
            BlockPos columnPos = nestSearchCenter.offset(dx, 0, dz);
            if (!scanner.level().hasChunkAt(columnPos)) continue;

            // Each column is checked from 12 blocks below to 12 blocks above the anchor height,
            // and the nest would sit on top of the support block.
            for (int dy = -12; dy <= 12; dy++) {
                BlockPos pos = columnPos.offset(0, dy, 0);
                BlockState state = scanner.level().getBlockState(pos);
                boolean leaves = state.is(BlockTags.LEAVES);
                boolean logs = state.is(BlockTags.LOGS);
                boolean planks = state.is(BlockTags.PLANKS);
                if (!leaves && !logs && !planks) continue;

                BlockPos nestPos = pos.above();
                BlockState nestState = scanner.level().getBlockState(nestPos);
                if (!(nestState.isAir() || isValidNestCover(nestState))) continue;
                if (!scanner.level().getBlockState(nestPos.above()).isAir()
                        || !scanner.level().getBlockState(nestPos.above(2)).isAir()) continue;
                int groundDistance = nestGroundDistance(scanner, pos);
                if (groundDistance <= 3) continue;

                // For each support type only the highest candidate is kept, and the raven that
                // found it is stored with it.
                if (leaves && (nestSearchBestLeaves == null || nestPos.getY() > nestSearchBestLeaves.getY())) {
                    nestSearchBestLeaves = nestPos.immutable(); nestSearchLeavesOwner = scanner;
                } else if (logs && (nestSearchBestLogs == null || nestPos.getY() > nestSearchBestLogs.getY())) {
                    nestSearchBestLogs = nestPos.immutable(); nestSearchLogsOwner = scanner;
                } else if (planks && (nestSearchBestPlanks == null || nestPos.getY() > nestSearchBestPlanks.getY())) {
                    nestSearchBestPlanks = nestPos.immutable(); nestSearchPlanksOwner = scanner;
                }
            }
        }

        // The scan around this adult is unfinished, so the next tick resumes from the saved
        // column.
        if (nestSearchColumnIndex < totalColumns) return null;
        resetNestPositionScan();

        // Scan around every adult before choosing the best candidate.
        nestSearchMemberIndex++;
        // Results are chosen only after every loaded adult has been scanned around. Until then the
        // next adult is scanned.
        if (nestSearchMemberIndex < getAdultMembers().size()) return null;
        BlockPos result = null;
        // Leaves come before logs, and logs before planks. Each is checked again at this moment
        // and used only if still valid.
        if (nestSearchBestLeaves != null && isValidNestPositionNow(nestSearchLeavesOwner, nestSearchBestLeaves)) {
            result = nestSearchBestLeaves;
            nestSearchResultOwner = nestSearchLeavesOwner;
        } else if (nestSearchBestLogs != null && isValidNestPositionNow(nestSearchLogsOwner, nestSearchBestLogs)) {
            result = nestSearchBestLogs;
            nestSearchResultOwner = nestSearchLogsOwner;
        } else if (nestSearchBestPlanks != null && isValidNestPositionNow(nestSearchPlanksOwner, nestSearchBestPlanks)) {
            result = nestSearchBestPlanks;
            nestSearchResultOwner = nestSearchPlanksOwner;
        }

        nestSearchMemberIndex = 0;
        // When all candidates fail, they are cleared so the next round does not reuse them.
        if (result == null) clearNestPositionCandidates();
        return result;
    }

    private boolean isValidNestCover(BlockState state) {
        // Thin covering blocks that may be replaced by the nest: snow, leaf litter, moss carpets
        // and wool carpets.
        return state.is(Blocks.SNOW)
                || state.is(Blocks.LEAF_LITTER)
                || state.is(Blocks.MOSS_CARPET)
                || state.is(Blocks.PALE_MOSS_CARPET)
                || state.is(BlockTags.WOOL_CARPETS);
    }

    private void finishBreedingAnimation(long gameTime) {
        if (!eggLayingInProgress || eggLayingRaven == null || eggBreedingResult == null || nestPos == null) return;

        AbstractRavenEntity layingRaven = eggLayingRaven;
        // A nest block entity that has disappeared ends the task without an egg.
        if (!(layingRaven.level().getBlockEntity(nestPos) instanceof RavenNestBlockEntity nest)) {
            finishEggLayingTask(gameTime);
            return;
        }

        nest.setRavenGroup(this);
        // The egg carries the variant chosen by the breeding result. If the nest refuses it, the
        // task ends without linking or departure.
        boolean eggAdded = nest.addEgg(eggBreedingResult.variant());
        if (!eggAdded) {
            finishEggLayingTask(gameTime);
            return;
        }

        // An egg bred with a foreign adult links the two colonies, if canCrossBreedWith allows it.
        if (eggBreedingResult.isCrossGroup()) {
            linkCrossNestingGroup(eggBreedingResult.foreignGroup());
        }

        layingRaven.leaveBreedingPose();
        eggLayingInProgress = false;
        eggLayingStartTime = -1L;
        // The task is kept for the departure phase. tickEggLayingTask finishes it once the raven
        // has left.
        eggLaidAwaitingDeparture = true;
        eggDepartureStartTime = gameTime;
    }

    /**
     * -1 means not scheduled. add sets the first value when a member joins.
     */
    private long nextNestingTime = -1L;
    private long nestingStartTime = -1L;
    /**
     * Ranges from 0 to 3 within one nesting cycle. Restores clamp it to that range.
     */
    private int eggAttemptsCompleted;
    private BlockPos nestPos;
    private AbstractRavenEntity eggLayingRaven;
    private RavenBreeding.BreedingResult eggBreedingResult;
    private long nextEggAttemptTime;
    private boolean eggLayingInProgress;
    private long eggTaskStartTime = -1L;
    private long eggLayingStartTime = -1L;
    private boolean eggLaidAwaitingDeparture;
    private long eggDepartureStartTime = -1L;
    /**
     * Group ticks left for collecting dropped eggs before guarding may decide that none remain.
     */
    private int stolenEggDeathDropWaitTicks = 0;
    private Vec3 stolenEggDeathDropSearchPosition = null;
    /**
     * Guards cleanRevengeTargets against re-entry. distributeRevengeTargets calls it, and it can
     * call distributeRevengeTargets again.
     */
    private boolean cleaningRevengeTargets;

    public RavenGroup getCrossNestingGroup() {
        return crossNestingGroup;
    }

    public boolean hasCrossNestingGroup() {
        return crossNestingGroup != null;
    }

    /** Both colonies must be actively nesting with at least one adult on each side. */
    public boolean canCrossBreedWith(RavenGroup other) {
        // Adult counts include unloaded known members. Free loaded adults are checked in
        // selectCrossGroupParents.
        return other != null && other != this
                && isNesting() && other.isNesting()
                && getAdultCount() >= 1
                && other.getAdultCount() >= 1;
    }

    /**
     * The first parent always comes from this group and the second from the other. Ravens busy
     * with a breeding task are skipped on both sides.
     */
    public AbstractRavenEntity[] selectCrossGroupParents(RavenGroup other) {
        if (!canCrossBreedWith(other)) return null;
        List<AbstractRavenEntity> thisAdults = getAdultMembers().stream().filter(raven -> !raven.isPerformingBreedingTask()).toList();
        List<AbstractRavenEntity> otherAdults = other.getAdultMembers().stream().filter(raven -> !raven.isPerformingBreedingTask()).toList();
        if (thisAdults.isEmpty() || otherAdults.isEmpty()) return null;

        AbstractRavenEntity anyMember = thisAdults.get(0);
        AbstractRavenEntity first = thisAdults.get(anyMember.getRandom().nextInt(thisAdults.size()));
        AbstractRavenEntity second = otherAdults.get(anyMember.getRandom().nextInt(otherAdults.size()));
        return new AbstractRavenEntity[]{first, second};
    }

    public void linkCrossNestingGroup(RavenGroup other) {
        if (!canCrossBreedWith(other)) return;
        this.crossNestingGroup = other;
        // The link is set on both sides so either colony can reach the other's defense.
        other.crossNestingGroup = this;
    }

    public void unlinkCrossNestingGroup() {
        RavenGroup previous = this.crossNestingGroup;
        this.crossNestingGroup = null;
        this.pendingCrossNestingGroupId = null;
        // The other side is cleared only if it still points back here. A link it has to a third
        // group stays.
        if (previous != null && previous.crossNestingGroup == this) {
            previous.crossNestingGroup = null;
        }
    }

    public UUID getCrossNestingGroupIdForSave() {
        // An unresolved id from a save is written again, so the link is not lost across saves.
        return crossNestingGroup != null ? crossNestingGroup.getGroupId() : pendingCrossNestingGroupId;
    }

    public void restoreCrossNestingGroupAfterLoad(UUID linkedGroupId) {
        this.pendingCrossNestingGroupId = linkedGroupId;
        if (linkedGroupId == null) return;
        // The registry may return a group that has not been restored yet. The link is made to it
        // at once.
        RavenGroup linked = RavenGroupRegistry.getOrCreate(linkedGroupId);
        if (linked == this) {
            // A group must never keep a cross-nesting reference to itself.
            this.pendingCrossNestingGroupId = null;
            return;
        }
        this.crossNestingGroup = linked;
        linked.crossNestingGroup = this;
        this.pendingCrossNestingGroupId = null;
    }

    private void tickFeedingArea() {
        if (!feedingAreaActive) return;
        // Counts down the feeding period. At zero the stay countdown starts running again.
        if (feedingAreaTicks > 0) feedingAreaTicks--;
        if (feedingAreaTicks <= 0) {
            feedingAreaActive = false;
            feedingAreaTicks = 0;
        }
    }

    private void tickStayArea() {
        if (feedingAreaActive) return;
        // The stay counts down only while the group is not feeding. When it reaches zero,
        // shouldTravelToNewArea allows travel.
        if (stayTicks > 0) stayTicks--;
    }

    public boolean shouldTravelToNewArea() {
        // Travel is never chosen while nesting, guarding, with any known juvenile, or during a
        // feeding period.
        return !nesting
                && !guardingStolenEggs && getJuvenileCount() == 0 && !feedingAreaActive
                && stayTicks <= 0;
    }

    public void arriveAtArea(Vec3 newAreaCenter) {
        if (newAreaCenter == null) return;
        if (areaCenter != null) {
            // The area being left joins the history, which keeps at most three entries with the
            // oldest dropped.
            recentTravelAreas.addLast(areaCenter);
            while (recentTravelAreas.size() > 3) recentTravelAreas.removeFirst();
        }
        areaCenter = newAreaCenter;
        feedingAreaUsedThisStay = false;
        travelTarget = null;
        // Each new area starts a stay of 1200 to 3600 ticks and allows one new feeding period.
        stayTicks = randomBetween(MIN_STAY_TICKS, MAX_STAY_TICKS);
        // Arriving is what resumes a search that ran out in the previous area.
        if (waitingForNewNestSearchArea && !nesting) {
            waitingForNewNestSearchArea = false;
            if (!members.isEmpty()) {
                long gameTime = members.get(0).level().getGameTime();
                if (canBeginNesting(gameTime)) beginNestSearch();
            }
        }
    }

    public Vec3 getLastTravelDirection() {
        Vec3 previous = recentTravelAreas.peekLast();
        // Direction from the most recent previous area to the current one. None exists until the
        // group has moved once.
        if (previous == null || areaCenter == null) return null;

        double dx = areaCenter.x - previous.x;
        double dz = areaCenter.z - previous.z;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.001) return null;

        // Unit vector in the horizontal plane. Areas closer than 0.001 blocks give no direction.
        return new Vec3(dx / length, 0.0, dz / length);
    }

    public boolean isAllowedNewTravelArea(Vec3 candidate) {
        if (candidate == null) return false;

        // Rejects candidates within 64 blocks of the current area or any of the three remembered
        // areas.
        if (isWithinRecentTravelArea(candidate, areaCenter)) return false;

        for (Vec3 visitedArea : recentTravelAreas) {
            if (isWithinRecentTravelArea(candidate, visitedArea)) return false;
        }

        Vec3 direction = getLastTravelDirection();
        if (direction == null || areaCenter == null) return true;

        double candidateDx = candidate.x - areaCenter.x;
        double candidateDz = candidate.z - areaCenter.z;
        double candidateLength = Math.sqrt(candidateDx * candidateDx + candidateDz * candidateDz);
        if (candidateLength < 0.001) return false;

        // The cosine between the candidate offset and the last direction must be at least 0.5,
        // which means within about 60 degrees. Example: direction (1, 0) accepts offset (100, 100)
        // at 0.707 and rejects (0, 100) at 0.
        double dot = (candidateDx * direction.x + candidateDz * direction.z) / candidateLength;
        return dot >= 0.499999;
    }

    private static boolean isWithinRecentTravelArea(Vec3 candidate, Vec3 areaToAvoid) {
        if (areaToAvoid == null) return false;

        double dx = candidate.x - areaToAvoid.x;
        double dz = candidate.z - areaToAvoid.z;
        return dx * dx + dz * dz <= RECENT_TRAVEL_AREA_RADIUS * RECENT_TRAVEL_AREA_RADIUS;
    }

    public Vec3 getAreaCenter() {
        return areaCenter;
    }

    public double distanceToAreaCenterSqr(AbstractRavenEntity raven) {
        // Without an area centre every raven counts as being at the centre, so both outside checks
        // return false.
        if (areaCenter == null) return 0.0D;
        return raven.position().distanceToSqr(areaCenter);
    }

    public boolean isOutsidePreferredArea(AbstractRavenEntity raven) {
        return areaCenter != null && distanceToAreaCenterSqr(raven) > PREFERRED_AREA_RADIUS * PREFERRED_AREA_RADIUS;
    }

    public boolean isOutsideSoftArea(AbstractRavenEntity raven) {
        return areaCenter != null && distanceToAreaCenterSqr(raven) > SOFT_AREA_RADIUS * SOFT_AREA_RADIUS;
    }

    public void startFeedingArea() {
        // A feeding period can start once per stay, and a second call during one does not extend
        // it.
        if (feedingAreaActive || feedingAreaUsedThisStay) return;
        feedingAreaUsedThisStay = true;
        feedingAreaActive = true;
        feedingAreaTicks = randomBetween(MIN_FEEDING_AREA_TICKS, MAX_FEEDING_AREA_TICKS);
    }

    public void stopFeedingArea() {
        feedingAreaActive = false;
        feedingAreaTicks = 0;
    }

    public boolean isFeedingAreaActive() {
        return feedingAreaActive;
    }

    public Vec3 getTravelTarget() {
        return travelTarget;
    }

    public void setTravelTarget(Vec3 target) {
        // Setting the same target again keeps the departure schedule and the progress record.
        if (Objects.equals(this.travelTarget, target)) return;
        travelTarget = target;
        // The start and last-progress time come from the first member. They are -1 when the target
        // is cleared or no member is loaded, which disables the timeout.
        travelStartedAt = target == null || getMembers().isEmpty() ? -1L : members.get(0).level().getGameTime();
        travelLastProgressAt = travelStartedAt;
        travelRemaining.clear();
        travelDepartureTimes.clear();
        if (target == null) return;

        for (AbstractRavenEntity member : getMembers()) {
            // Only loaded adults are scheduled now. Others get a departure time when
            // isReadyToTravel first asks about them.
            if (member.isAlive() && !member.isJuvenile()) {
                assignDepartureTime(member);
            }
        }
    }

    private long assignDepartureTime(AbstractRavenEntity raven) {
        long now = raven.level().getGameTime();
        // Picks a free tick in [now + 20, now + 60], starting at a random slot and probing forward
        // with wrap-around. Example: with delta 39 and ticks now + 59 and now + 60 taken, the
        // result is now + 20.
        int delta = raven.getRandom().nextInt(41);
        for (int offset = 0; offset < 41; offset++) {
            long candidate = now + 20L + ((delta + offset) % 41);
            if (!travelDepartureTimes.containsValue(candidate)) {
                travelDepartureTimes.put(raven.getUUID(), candidate);
                return candidate;
            }
        }
        // Reached only if all 41 ticks in the window are already assigned.
        throw new IllegalStateException("Too many ravens for departure scheduling");
    }

    public boolean isReadyToTravel(AbstractRavenEntity raven) {
        // Any group or raven duty blocks departure, and juveniles never depart on their own.
        if (travelTarget == null || raven == null || !raven.isAlive() || raven.isJuvenile()
                || nesting || guardingStolenEggs || getJuvenileCount() > 0 || raven.isLeashed()
                || raven.isTakeoffBlocked() || raven.isFalling() || raven.isSwimmingState()
                || raven.isFleeing() || raven.isInRevenge() || raven.isPerformingBreedingTask()) {
            return false;
        }

        Long departureTime = travelDepartureTimes.get(raven.getUUID());
        if (departureTime == null) departureTime = assignDepartureTime(raven);
        return raven.level().getGameTime() >= departureTime;
    }

    private void updateTravelProgress(long now) {
        if (travelTarget == null) return;
        for (AbstractRavenEntity member : getAdultMembers()) {
            double dx = member.getX() - travelTarget.x;
            double dz = member.getZ() - travelTarget.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            Double previous = travelRemaining.get(member.getUUID());
            // Progress means an adult has got at least 0.5 blocks closer horizontally than its
            // best so far. One adult's progress resets the timeout for the whole group.
            if (previous == null || distance < previous - 0.5D) {
                travelRemaining.put(member.getUUID(), distance);
                travelLastProgressAt = now;
            }
        }
    }

    public boolean tryArriveAtTravelTarget() {
        if (travelTarget == null) return false;
        List<AbstractRavenEntity> adults = new ArrayList<>(getAdultMembers());
        if (adults.isEmpty()) return false;
        long now = adults.get(0).level().getGameTime();
        updateTravelProgress(now);
        boolean timedOut = travelLastProgressAt >= 0L
                && now - travelLastProgressAt >= 1200L;
        Vec3 target = travelTarget;
        double arrivalRadius = RavenGroup.PREFERRED_AREA_RADIUS;
        double arrivalRadiusSqr = arrivalRadius * arrivalRadius;
        List<AbstractRavenEntity> notArrived = new ArrayList<>();
        int arrivedCount = 0;
        for (AbstractRavenEntity adult : adults) {
            Long departureTime = travelDepartureTimes.get(adult.getUUID());
            double dx = adult.getX() - target.x;
            double dz = adult.getZ() - target.z;
            // An adult counts as arrived only after its departure tick and within 7 blocks
            // horizontally of the target. An adult without a departure time never counts.
            boolean arrived = departureTime != null && now >= departureTime
                    && dx * dx + dz * dz <= arrivalRadiusSqr;
            if (arrived) arrivedCount++; else notArrived.add(adult);
        }
        // While any loaded adult is still on the way, arrival waits until 1200 ticks pass without
        // progress.
        if (!notArrived.isEmpty() && !timedOut) return false;
        if (timedOut) {
            // Unloaded adults are checked against the destination when they load again.
            for (UUID id : new ArrayList<>(knownAdults)) {
                boolean loaded = false;
                for (AbstractRavenEntity member : adults) if (member.getUUID().equals(id)) { loaded = true; break; }
                if (!loaded) unloadedTravelChecks.put(id, target);
            }
            // Loaded adults that have not arrived are stopped and taken out of the group, which
            // then settles without them.
            for (AbstractRavenEntity lagging : notArrived) {
                lagging.getNavigation().stop();
                lagging.setRavenGroup(null);
            }
        }
        travelStragglers.clear();
        // If no adult arrived, the trip is dropped and the group stays where it was, without a new
        // area.
        if (arrivedCount == 0) {
            setTravelTarget(null);
            return false;
        }
        arriveAtArea(target);
        // These are cleared after arriveAtArea so the finished trip leaves no schedule behind.
        travelDepartureTimes.clear();
        travelStartedAt = -1L;
        return true;
    }

    public boolean shouldBeginResting(AbstractRavenEntity raven) {
        if (raven == null) return false;
        long gameTime = raven.level().getGameTime();
        if (lastRestDecisionTick == gameTime) return restDecision;

        lastRestDecisionTick = gameTime;
        long dayTime = raven.level().getOverworldClockTime() % 24000L;
        boolean night = dayTime >= 13000L && dayTime < 23000L;
        if (!night) {
            restDecision = false;
            return false;
        }

        // At night each game tick gives a 1-in-200 chance to rest, shared by all members through
        // the cached decision.
        restDecision = raven.getRandom().nextInt(200) == 0;
        return restDecision;
    }

    public boolean isRestPositionAvailable(AbstractRavenEntity raven, BlockPos pos) {
        return RavenGroupRegistry.isRestPositionAvailable(raven, pos);
    }

    boolean isLocalRestPositionAvailable(AbstractRavenEntity raven, BlockPos pos) {
        for (Map.Entry<AbstractRavenEntity, BlockPos> entry : restReservations.entrySet()) {
            // Reservations are compared by entity instance. The asking raven's own spot never
            // blocks it.
            if (entry.getKey() == raven) continue;
            if (entry.getValue().equals(pos)) {
                return false;
            }
        }

        return true;
    }

    public void reserveRestPosition(AbstractRavenEntity raven, BlockPos pos) {
        // A raven holds at most one reservation, and a new one replaces its previous spot.
        restReservations.put(raven, pos.immutable());
    }

    public void releaseRestPosition(AbstractRavenEntity raven) {
        restReservations.remove(raven);
    }

    public boolean isNearGroupRestPosition(AbstractRavenEntity raven, BlockPos pos, int minimumDistance) {
        int minimumDistanceSqr = minimumDistance * minimumDistance;
        for (Map.Entry<AbstractRavenEntity, BlockPos> entry : restReservations.entrySet()) {
            if (entry.getKey() == raven) continue;

            BlockPos reservedPos = entry.getValue();
            int dx = reservedPos.getX() - pos.getX();
            int dy = reservedPos.getY() - pos.getY();
            int dz = reservedPos.getZ() - pos.getZ();
            // Squared 3D distance, inclusive. Example: with minimum distance 2, an offset of (1,
            // 1, 1) gives 3 <= 4, so the spot is too close.
            if (dx * dx + dy * dy + dz * dz <= minimumDistanceSqr) {
                return true;
            }
        }

        return false;
    }

    public boolean isAlarmed() {
        return alarmed;
    }

    public void alarm() {
        alarmed = true;
        // Every loaded member is told about the alarm. The position is set separately through
        // setAlarmPosition.
        for (AbstractRavenEntity raven : getMembers()) {
            raven.receiveGroupAlarm();
        }
    }

    public void clearAlarm() {
        alarmed = false;
        alarmPosition = null;
    }

    // ── Feature: Animación de ataque conjunto con nido ──
    public boolean isNestingDefense() {
        return nestingDefense;
    }

    public boolean isNestingDefenseAttack() {
        return nestingDefenseAttack;
    }

    public void startNestingDefense(Player player) {
        // Only a nesting group with a nest can enter the warning state, and an attack in progress
        // is not downgraded.
        if (!nesting || nestPos == null || player == null) return;
        if (nestingDefenseAttack) return;
        this.nestingDefense = true;
    }

    public void stopNestingDefense() {
        if (!nestingDefense) return;
        this.nestingDefense = false;
    }

    public void startNestingDefenseAttack(Player player) {
        if (isExcludedAttackTarget(player)) return;
        if (!nesting || nestPos == null || player == null) return;
        // When already attacking this player, the call only forwards to the linked group, so a
        // partner that stopped can join again.
        if (nestingDefenseAttack && revengeTargets.contains(player) && nestingDefenseTargets.contains(player)) {
            if (crossNestingGroup != null && crossNestingGroup != this) {
                crossNestingGroup.startCrossNestingDefenseAttack(player);
            }
            return;
        }

        // The warning state is replaced by the attack, and the player is added to both target
        // lists and becomes the focus.
        nestingDefense = false;
        nestingDefenseAttack = true;
        addRevengeTarget(player);
        addNestingDefenseTarget(player);
        this.revengeTarget = player;
        this.lastKnownRevengePosition = player.position();

        distributeRevengeTargets();

        // The linked group joins through the private version, which does not forward the attack
        // back.
        if (crossNestingGroup != null && crossNestingGroup != this) {
            crossNestingGroup.startCrossNestingDefenseAttack(player);
        }
    }

    /**
     * Cross-nesting attack: joins the linked group's nest defense against the player
     * without propagating the attack any further.
     */
    private void startCrossNestingDefenseAttack(Player player) {
        if (isExcludedAttackTarget(player)) return;
        if (player == null || nestPos == null) return;
        // The join is skipped when this group already attacks the same player as a defense target.
        if (nestingDefenseAttack && revengeTargets.contains(player) && nestingDefenseTargets.contains(player)) return;

        nestingDefense = false;
        nestingDefenseAttack = true;
        addRevengeTarget(player);
        addNestingDefenseTarget(player);
        this.revengeTarget = player;
        this.lastKnownRevengePosition = player.position();

        distributeRevengeTargets();
    }

    public void stopNestingDefenseAttack() {
        // Clears all targets and the carrier, and ends revenge on every loaded adult. Juveniles
        // are left alone.
        if (!nestingDefenseAttack) return;
        nestingDefenseAttack = false;
        revengeTargets.clear();
        stolenEggCarrier = null;
        nestingDefenseTargets.clear();
        revengeTarget = null;
        lastKnownRevengePosition = null;

        for (AbstractRavenEntity raven : getMembers()) {
            if (!raven.isJuvenile()) {
                raven.endRevenge();
            }
        }

        // Cascade: also stop the linked nesting group's attack if it is still active
        RavenGroup linked = crossNestingGroup;
        // The linked group is stopped only if it is still attacking, through the version that does
        // not call back.
        if (linked != null && linked != this && linked.nestingDefenseAttack) {
            linked.stopCrossNestingDefenseAttack();
        }
    }

    /**
     * Cross-nesting stop: ends this group's attack without cascading
     * back to the linked group (avoids infinite recursion).
     */
    private void stopCrossNestingDefenseAttack() {
        nestingDefenseAttack = false;
        revengeTargets.clear();
        nestingDefenseTargets.clear();
        stolenEggCarrier = null;
        revengeTarget = null;
        lastKnownRevengePosition = null;

        for (AbstractRavenEntity raven : getMembers()) {
            if (!raven.isJuvenile()) {
                raven.endRevenge();
            }
        }
    }

    private static boolean isExcludedAttackTarget(LivingEntity target) {
        // Only players can be excluded, and only while in creative or spectator mode.
        return target instanceof Player player && (player.isCreative() || player.isSpectator());
    }

    private void addRevengeTarget(LivingEntity target) {
        if (isExcludedAttackTarget(target)) return;
        if (target == null || !target.isAlive()) return;
        if (revengeTargets.contains(target)) return;

        this.revengeTargets.add(target);
    }

    /**
     * Aplica agresividad natural sin reemplazar los objetivos existentes. La llegada de nuevos
     * atacantes únicamente extiende el pool distribuido entre todos los cuervos del grupo.
     */
    public void addAggressiveRevengeTarget(LivingEntity target) {
        if (isExcludedAttackTarget(target) || target == null || !target.isAlive() || target.isRemoved()) return;
        // Only extends a fight that is already going. With no attack and no targets nothing
        // happens.
        if (!nestingDefenseAttack && !hasRevengeTargets()) return;
        // A known target is added again only when an attack is running and it is not yet a defense
        // target.
        if (revengeTargets.contains(target) && (!nestingDefenseAttack || nestingDefenseTargets.contains(target))) return;

        addRevengeTarget(target);
        if (nestingDefenseAttack) addNestingDefenseTarget(target);
        // A player added this way becomes the focus. Other entities join the pool without changing
        // the focus.
        if (target instanceof Player player) {
            revengeTarget = player;
            lastKnownRevengePosition = player.position();
        }
        distributeRevengeTargets();
    }

    /** Removes a single target from the shared revenge list. */
    private void removeRevengeTarget(LivingEntity target) {
        if (target == null) return;
        revengeTargets.remove(target);
    }

    /**
     * Stops attacking one target while the remaining targets stay
     * distributed across the colony's members.
     */
    public void stopRevengeAgainst(LivingEntity target) {
        if (target == null) return;

        removeRevengeTarget(target);
        nestingDefenseTargets.remove(target);
        // Forgetting the carrier here means later distributions no longer give that player a
        // dedicated raven.
        if (target == stolenEggCarrier) stolenEggCarrier = null;

        // Only adults chasing this target stop. The rest keep their current targets.
        for (AbstractRavenEntity raven : getAdultMembers()) {
            if (raven.getRevengeTarget() == target) raven.endRevenge();
        }

        cleanRevengeTargets();
        if (!revengeTargets.isEmpty()) {
            distributeRevengeTargets();
            // The first remaining target becomes the focus if it is a player. Otherwise the
            // previous focus stays.
            LivingEntity nextTarget = revengeTargets.get(0);
            if (nextTarget instanceof Player player) {
                revengeTarget = player;
                lastKnownRevengePosition = player.position();
            }
            return;
        }

        revengeTarget = null;
        lastKnownRevengePosition = null;
    }

    private void cleanRevengeTargets() {
        // This runs even on re-entry, so a carrier found dead always starts the death-drop wait at
        // its position.
        if (guardingStolenEggs && stolenEggCarrier != null && (!stolenEggCarrier.isAlive() || stolenEggCarrier.isRemoved())) {
            beginStolenEggDeathDropWait(stolenEggCarrier);
        }
        if (cleaningRevengeTargets) {
            return;
        }

        cleaningRevengeTargets = true;
        try {
            boolean removedExcludedTarget = false;
            for (LivingEntity target : new ArrayList<>(revengeTargets)) {
                // removedExcludedTarget is set when any creative or spectator target is removed, so
                // the remaining targets get redistributed.
                if (isExcludedAttackTarget(target)) {
                    removedExcludedTarget = true;
                    revengeTargets.remove(target);
                    nestingDefenseTargets.remove(target);
                    for (AbstractRavenEntity raven : getAdultMembers()) {
                        if (raven.getRevengeTarget() == target) {
                            raven.getNavigation().stop();
                            raven.endRevenge();
                        }
                    }
                }
            }
            // When removing excluded targets leaves nothing, a nest-defense attack is stopped
            // completely.
            if (nestingDefenseAttack && revengeTargets.isEmpty()) {
                stopNestingDefenseAttack();
            }
            revengeTargets.removeIf(target -> target == null || !target.isAlive() || target.isRemoved());
            // Defense targets must stay a subset of live revenge targets.
            nestingDefenseTargets.removeIf(target -> target == null || !target.isAlive() || target.isRemoved() || !revengeTargets.contains(target));

            if (stolenEggCarrier != null && (!stolenEggCarrier.isAlive() || stolenEggCarrier.isRemoved() || !revengeTargets.contains(stolenEggCarrier))) {
                stolenEggCarrier = null;
            }

            // The focus is dropped with its last position once it is dead, removed or no longer a
            // target.
            if (revengeTarget != null && (!revengeTarget.isAlive() || revengeTarget.isRemoved() || !revengeTargets.contains(revengeTarget))) {
                revengeTarget = null;
                lastKnownRevengePosition = null;
            }
            // Only the removal of excluded targets forces a new distribution. Pruning dead targets
            // does not.
            if (removedExcludedTarget && !revengeTargets.isEmpty()) {
                distributeRevengeTargets();
            }
        } finally {
            cleaningRevengeTargets = false;
        }
    }

    public boolean hasRevengeTargets() {
        cleanRevengeTargets();
        return !revengeTargets.isEmpty();
    }

    public List<LivingEntity> getRevengeTargets() {
        cleanRevengeTargets();
        return Collections.unmodifiableList(revengeTargets);
    }

    private void assignRevengeTarget(AbstractRavenEntity raven, LivingEntity target) {
        // Calling beginRevenge only when the target changes avoids restarting a chase that is
        // already running.
        if (raven.getRevengeTarget() != target) {
            raven.beginRevenge(target);
        }
    }

    private void distributeRevengeTargets() {
        cleanRevengeTargets();
        cleanNestingDefenseTargets();

        if (revengeTargets.isEmpty()) return;

        List<AbstractRavenEntity> adults = getAdultMembers();
        if (adults.isEmpty()) return;

        // A single target is given to every loaded adult.
        if (revengeTargets.size() == 1) {
            LivingEntity onlyTarget = revengeTargets.get(0);
            for (AbstractRavenEntity raven : adults) assignRevengeTarget(raven, onlyTarget);
            return;
        }

        int index = 0;
        Player carrier = getStolenEggCarrier();

        // With several targets, the stolen-egg carrier gets the first adult to itself.
        if (carrier != null && revengeTargets.contains(carrier)) {
            assignRevengeTarget(adults.get(index), carrier);
            index++;
        }

        // During a nest-defense attack, each defense target gets the next adult in order. Leftover
        // adults then rotate over all revenge targets, and with more targets than adults the later
        // targets get none.
        if (nestingDefenseAttack && !nestingDefenseTargets.isEmpty()) {
            for (LivingEntity target : nestingDefenseTargets) {
                if (index >= adults.size()) return;
                if (target == carrier) continue;
                assignRevengeTarget(adults.get(index), target);
                index++;
            }
            int rotation = 0;
            while (index < adults.size()) {
                LivingEntity target = revengeTargets.get(rotation % revengeTargets.size());
                assignRevengeTarget(adults.get(index), target);
                index++;
                rotation++;
            }
            return;
        }

        // Rotate the remaining ravens over the targets, skipping the stolen-egg carrier,
        // which already received a dedicated raven above.
        int runIndex = 0;
        // Example: adults A to D with targets [P1, carrier, P2] outside an attack. A takes the
        // carrier, B takes P1, the carrier is skipped, C takes P2 and D takes P1.
        while (index < adults.size()) {
            LivingEntity target = revengeTargets.get(runIndex % revengeTargets.size());
            if (target == carrier && revengeTargets.size() > 1) {
                runIndex++;
                continue;
            }
            assignRevengeTarget(adults.get(index), target);
            index++;
            runIndex++;
        }
    }

    public Player getRevengeTarget() {
        return revengeTarget;
    }

    public Vec3 getLastKnownRevengePosition() {
        return lastKnownRevengePosition;
    }

    public void updateLastKnownPosition(Vec3 position) {
        this.lastKnownRevengePosition = position;
    }

    public void startRevenge(Player player) {
        if (isExcludedAttackTarget(player)) return;
        if (player == null) return;
        // ── Feature: Conflicto torre completa ──
        // Si la colonia está nidificando, redirigir a nesting defense en vez de revenge normal.
        if (nesting && nestPos != null) {
            startNestingDefenseAttack(player);
            return;
        }
        // A player who is already a target is not added or refocused again.
        if (revengeTargets.contains(player)) return;

        nestingDefense = false;

        addRevengeTarget(player);
        revengeTarget = player;
        lastKnownRevengePosition = player.position();

        distributeRevengeTargets();
    }

    public void stopRevenge() {
        this.revengeTargets.clear();
        this.nestingDefenseTargets.clear();
        nestingDefense = false;
        nestingDefenseAttack = false;
        stolenEggCarrier = null;
        this.revengeTarget = null;
        this.lastKnownRevengePosition = null;
        // Every loaded member ends revenge, juveniles included, unlike stopNestingDefenseAttack.
        for (AbstractRavenEntity raven : getMembers()) {
            raven.endRevenge();
        }
        // A finished clutch with no juveniles and no running task ends nesting here, unless the
        // colony is guarding stolen eggs.
        if (nesting && getJuvenileCount() == 0 && hasCompletedAllEggAttempts() && !hasActiveEggLayingTask()) {
            if (guardingStolenEggs) return;
            endNesting(members.get(0).level().getGameTime());
        }
    }

    /**
     * Robbed eggs immediately move this colony from aggressive revenge to search-and-recover duty.
     * The carrier is removed as a target so the guarding branch cannot immediately reclassify it as
     * hasRevengeTargets() and trap the colony behind the thief.
     */
    public void clearRevengeTargetForStolenEggGuarding() {
        // Nesting and guarding state are left as they are. Only the targets are cleared.
        revengeTargets.clear();
        nestingDefenseTargets.clear();
        stolenEggCarrier = null;
        revengeTarget = null;
        lastKnownRevengePosition = null;
        for (AbstractRavenEntity raven : getMembers()) {
            raven.endRevenge();
        }
    }

    /** After the carrier dies, wait briefly for the death drop near their last position. */
    public void beginStolenEggDeathDropWait(Player carrier) {
        // Does nothing unless guarding, so a carrier's death outside guarding starts no search.
        if (!guardingStolenEggs || carrier == null) return;
        stolenEggDeathDropSearchPosition = carrier.position();
        guardedEggSearchPosition = carrier.position();
        // The next 20 group ticks look for the drop around both positions before guarding may end.
        stolenEggDeathDropWaitTicks = 20;
    }

    private void addNestingDefenseTarget(LivingEntity target) {
        if (isExcludedAttackTarget(target)) return;
        if (target == null || !target.isAlive()) return;
        if (nestingDefenseTargets.contains(target)) return;

        // Duplicates and dead targets are ignored, so each defense target appears once.
        this.nestingDefenseTargets.add(target);
    }

    private void cleanNestingDefenseTargets() {
        // Keeps defense targets a subset of live revenge targets. distributeRevengeTargets calls
        // it before assigning.
        nestingDefenseTargets.removeIf(target -> target == null || !target.isAlive() || target.isRemoved() || !revengeTargets.contains(target));
    }

    /** A colony target is cleared only after every member has let its own search expire. */
    public void onRavenRevengeSearchExpired(AbstractRavenEntity expiredRaven, LivingEntity target) {
        if (expiredRaven == null || target == null) return;

        // The expired raven stops at once. The target stays shared while any other adult still
        // chases it.
        expiredRaven.endRevenge();
        for (AbstractRavenEntity raven : getAdultMembers()) {
            if (raven.getRevengeTarget() == target) return;
        }

        removeRevengeTarget(target);
        nestingDefenseTargets.remove(target);
        if (stolenEggCarrier == target) {
            stolenEggCarrier = null;
        }

        // When the focus is dropped, the first remaining player target becomes the new focus with
        // its current position.
        if (revengeTarget == target) {
            revengeTarget = null;
            lastKnownRevengePosition = null;
            cleanRevengeTargets();
            for (LivingEntity activeTarget : revengeTargets) {
                if (activeTarget instanceof Player activePlayer) {
                    revengeTarget = activePlayer;
                    lastKnownRevengePosition = activePlayer.position();
                    return;
                }
            }
        }
    }

    /**
     * Restores a save written while the colony was already nesting.
     * The original nestingStartTime is restored instead of starting a new one.
     */
    public void restoreNestingAfterLoad(BlockPos nestPos, long nestingStartTime,
                                        int completedEggAttempts, long nextEggTime) {
        if (nestPos == null) return;
        // An unscheduled next nesting time is seeded from the saved cycle start, and negative
        // values become zero.
        if (nextNestingTime < 0L) nextNestingTime = Math.max(0L, nestingStartTime);
        // A restore of the cycle already running merges instead of resetting. The attempt count
        // (clamped to 0 to 3) and the next egg time both keep the larger value.
        if (nesting && nestPos.equals(this.nestPos) && this.nestingStartTime == nestingStartTime) {
            eggAttemptsCompleted = Math.max(eggAttemptsCompleted, Math.max(0, Math.min(
                    3, completedEggAttempts)));
            nextEggAttemptTime = Math.max(nextEggAttemptTime, nextEggTime);
            return;
        }

        // Otherwise the saved cycle is adopted: the nest becomes the area centre, travel stops and
        // any running egg task is dropped.
        this.nestPos = nestPos.immutable();
        areaCenter = Vec3.atCenterOf(nestPos);
        nesting = true;
        this.nestingStartTime = nestingStartTime;
        eggAttemptsCompleted = Math.max(0, Math.min(3, completedEggAttempts));
        nextEggAttemptTime = Math.max(0L, nextEggTime);
        travelTarget = null;
        clearEggLayingTask();
    }

    /** Restores a saved next nesting time, never moving it earlier. */
    public void restoreNextNestingTime(long savedNextNestingTime) {
        // Zero or negative saved values are ignored.
        if (savedNextNestingTime > 0L) {
            nextNestingTime = Math.max(nextNestingTime, savedNextNestingTime);
        }
    }

    private int randomBetween(int min, int max) {
        // Both bounds are inclusive. Example: (300, 600) returns 300 + nextInt(301).
        if (max <= min) return min;
        AbstractRavenEntity groupMember = members.isEmpty() ? null : members.get(0);
        // With no loaded member the lower bound is returned, so durations then take their minimum.
        if (groupMember == null) return min;
        return min + groupMember.getRandom().nextInt(max - min + 1);
    }

    /** Checks whether an adult that was unloaded during a timed-out trip is still away from its destination. */
    public boolean shouldRemoveLoadedTravelMember(AbstractRavenEntity raven) {
        // The record is removed on first use, so each adult is checked once after it loads. A
        // juvenile is never removed this way.
        Vec3 target = unloadedTravelChecks.remove(raven.getUUID());
        if (target == null || raven.isJuvenile()) return false;
        double dx = raven.getX() - target.x;
        double dz = raven.getZ() - target.z;
        // True when the adult is still more than 7 blocks horizontally from the timed-out trip's
        // destination.
        return dx * dx + dz * dz > RavenGroup.PREFERRED_AREA_RADIUS * RavenGroup.PREFERRED_AREA_RADIUS;
    }
}
