/*
 * Runs a wild raven's feeding and resting as one AI goal. canUse picks a mode and target: a rest
 * spot when the group asks for rest, otherwise food on random chances. start picks a landing spot.
 * tick then flies and lands in the APPROACH phase and counts down feeding or resting in the ACTIVE
 * phase. Food claims live in a static map per level, keyed by support block and shared by every
 * instance, so other ravens skip a claimed block. Claims are renewed each tick, expire 200 game
 * ticks after the last renewal and are pruned whenever the map is read. stop resets all fields and
 * releases both food and group rest claims.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RavenFoodAndRestGoal extends Goal {

    private final AbstractRavenEntity raven;
    /**
     * The weak owner reference lets a claim whose goal has been garbage-collected be pruned;
     * expiresAt is an absolute game time in ticks.
     */
    private record FoodReservation(WeakReference<RavenFoodAndRestGoal> owner, long expiresAt) {}
    /**
     * Outer map is weakly keyed by Level; each inner map holds claims keyed by support positions,
     * such as the block under a crop or the block under a landing spot.
     */
    private static final Map<Level, Map<BlockPos, FoodReservation>> FOOD_RESERVATIONS = new WeakHashMap<>();
    /**
     * True while this goal holds claims; foodReservations prunes any entry whose owner has this
     * flag cleared.
     */
    private boolean foodReserved;
    private BlockPos target;
    /**
     * Block type at the food when it was chosen; hasSelectedFood compares against it, so food that
     * is eaten, broken or replaced ends the goal.
     */
    private Block selectedFoodBlock;
    /**
     * Countdown shared by the feeding and resting actions, set when the action begins.
     */
    private int actionTicks;
    private BlockPos landingTarget;
    /**
     * Approach timeout in ticks, set to 160 whenever a landing target is chosen; rest approaches
     * also reset it on progress.
     */
    private int landingApproachTicks;
    /**
     * Intermediate flight point for rest approaches; null means a new leg must be computed.
     */
    private Vec3 restApproachWaypoint;

    /**
     * Returns this level's claim map after dropping stale entries: the owner is collected, no
     * longer flagged, dead, removed, in another level, or expiresAt is before now. An entry
     * expiring exactly at the current tick still counts, so every caller sees only live claims.
     */
    private Map<BlockPos, FoodReservation> foodReservations() {
        var reservations = FOOD_RESERVATIONS.computeIfAbsent(raven.level(), level -> new HashMap<>());
        long now = raven.level().getGameTime();
        reservations.entrySet().removeIf(entry -> {
            var reservation = entry.getValue();
            var owner = reservation.owner().get();
            return owner == null || !owner.foodReserved || !owner.raven.isAlive() || owner.raven.isRemoved()
                    || owner.raven.level() != raven.level() || reservation.expiresAt() < now;
        });
        return reservations;
    }

    /**
     * A grass block is both the food and its own slot; a plant's slot is the block below, so wheat
     * at (5,64,5) claims (5,63,5).
     */
    private BlockPos foodSupport(BlockPos food) {
        return raven.level().getBlockState(food).is(Blocks.GRASS_BLOCK)
                ? food.immutable() : food.below().immutable();
    }

    /**
     * A slot is free when unclaimed or claimed by this same goal instance (identity comparison).
     */
    private boolean isFoodSlotAvailable(BlockPos support) {
        var reservation = foodReservations().get(support);
        return reservation == null || reservation.owner().get() == this;
    }

    /**
     * Checks both slots before writing anything, so a refusal leaves no partial claim. Both
     * entries share one record; at game time 1000 it expires at 1200. For a crop the landing is
     * the crop itself, so both slots are the same farmland block and only one entry exists.
     */
    private boolean reserveFood(BlockPos food, BlockPos landing) {
        var foodSlot = foodSupport(food);
        var landingSlot = landing.below().immutable();
        if (!isFoodSlotAvailable(foodSlot) || !isFoodSlotAvailable(landingSlot)) {
            return false;
        }
        foodReserved = true;
        var reservation = new FoodReservation(new WeakReference<>(this),
                raven.level().getGameTime() + 200L);
        var reservations = foodReservations();
        reservations.put(foodSlot, reservation);
        reservations.put(landingSlot, reservation);
        return true;
    }

    /**
     * Called every tick, it pushes all of this goal's entries to now plus 200. A claim lapses by
     * expiry only after 200 ticks without a refresh.
     */
    private void refreshFoodReservation() {
        if (!foodReserved) {
            return;
        }
        var expiry = raven.level().getGameTime() + 200L;
        foodReservations().replaceAll((pos, reservation) -> reservation.owner().get() == this
                ? new FoodReservation(reservation.owner(), expiry) : reservation);
    }

    /**
     * Clearing the flag first also makes any entry the removal misses get pruned on the next read.
     */
    private void releaseFoodReservation() {
        foodReserved = false;
        foodReservations().entrySet().removeIf(entry -> entry.getValue().owner().get() == this);
    }
    /**
     * Closest distance reached so far to the rest landing; infinity means no progress recorded
     * yet.
     */
    private double restApproachBestDistance = Double.POSITIVE_INFINITY;
    private Mode mode = Mode.NONE;
    private Phase phase = Phase.APPROACH;

    /**
     * APPROACH flies to and lands on landingTarget; ACTIVE runs the feeding or resting countdown.
     */
    private enum Phase { APPROACH, ACTIVE }

    /**
     * NONE makes canContinueToUse fail, which ends the goal and triggers stop.
     */
    private enum Mode { NONE, FOOD, REST }

    public RavenFoodAndRestGoal(AbstractRavenEntity raven) {
        this.raven = raven;
        // Holding MOVE and LOOK keeps other goals that need these flags from running alongside
        // this one.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every game tick keeps the 160-tick approach timeout and the action countdowns in
        // real game ticks.
        return true;
    }

    /**
     * Besides answering, this sets target and mode, reserves a group rest spot or food slots, and
     * may start a group feeding area. The start and tick steps rely on those fields.
     */
    @Override
    public boolean canUse() {
        if (raven.isLeashed()) {
            return false;
        }
        if (!RavenWildHabitat.canUse(raven, raven.blockPosition())) {
            return false;
        }
        if (raven.isTamed()) {
            return false;
        }
        if (raven.isNestMovementBlockedByLeash()) {
            return false;
        }
        if (raven.isJuvenile()) {
            return false;
        }
        if (raven.isPerformingBreedingTask()) {
            return false;
        }
        if (raven.isFalling() || raven.isFleeing() || raven.isInRevenge()
                || raven.isSwimmingState()) {
            return false;
        }

        RavenGroup group = raven.getRavenGroup();
        if (group != null && group.isReadyToTravel(raven)) {
            return false;
        }

        // Resting takes precedence over feeding.
        if (group != null && group.shouldBeginResting(raven)) {
            WildRavenTrace.event(raven, "rest-place-search-start", "group=" + group);
            // Elapsed time is traced in milliseconds: nanoseconds divided by 1,000,000.
            long traceSearchStarted = System.nanoTime();
            BlockPos restPosition = findTreeRestPosition();
            WildRavenTrace.event(raven, "rest-place-search-result",
                    "target=" + restPosition + ", elapsedMs="
                            + ((System.nanoTime() - traceSearchStarted) / 1_000_000.0));
            if (restPosition != null) {
                target = restPosition;
                // The group is fetched again before reserving, and the reservation is skipped when
                // the raven has no group by then.
                RavenGroup currentGroup = raven.getRavenGroup();
                if (currentGroup != null) {
                    currentGroup.reserveRestPosition(raven, restPosition);
                }
                mode = Mode.REST;
                return true;
            }
        }

        // Air-watch ravens are not sent to feed, but this check comes after the rest search so
        // they can still rest.
        if (group != null && group.isAirWatch(raven)) {
            return false;
        }

        // While the group's feeding area is active, each call has a 1-in-30 chance to search; if
        // that search finds nothing, the 1-in-100 attempt below still runs.
        if (group != null && group.isFeedingAreaActive()
                && raven.getRandom().nextInt(30) == 0) {
            BlockPos food = findFood();
            if (food != null) {
                target = food;
                mode = Mode.FOOD;
                return true;
            }
        }

        // Outside a group feeding area, only about one call in a hundred scans for food.
        if (raven.getRandom().nextInt(100) == 0) {
            BlockPos food = findFood();
            if (food != null) {
                target = food;
                mode = Mode.FOOD;
                // Let the group start a shared feeding area.
                if (group != null) {
                    group.startFeedingArea();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Habitat is not rechecked here because tick handles leaving the habitat. Air watch ends only
     * feeding, not resting, and a vanished food block ends feeding with navigation stopped.
     */
    @Override
    public boolean canContinueToUse() {
        if (raven.isLeashed()) {
            return false;
        }
        if (raven.isTamed()) {
            return false;
        }
        if (raven.isNestMovementBlockedByLeash()) {
            return false;
        }
        if (mode == Mode.FOOD && !hasSelectedFood()) {
            abortMissingFood();
            return false;
        }
        RavenGroup travelGroup = raven.getRavenGroup();
        if (mode == Mode.FOOD && travelGroup != null && travelGroup.isAirWatch(raven)) {
            return false;
        }
        if (travelGroup != null && travelGroup.isReadyToTravel(raven)) {
            return false;
        }
        return !raven.isJuvenile()
                && !raven.isPerformingBreedingTask()
                && mode != Mode.NONE
                && !raven.isFalling()
                && !raven.isFleeing()
                && !raven.isInRevenge()
                && !raven.isSwimmingState();
    }

    @Override
    public void start() {
        // A null target leaves the goal idle until canContinueToUse ends it.
        if (target == null) {
            return;
        }
        phase = Phase.APPROACH;
        restApproachWaypoint = null;
        restApproachBestDistance = Double.POSITIVE_INFINITY;
        // Reads mode and target, so canUse must have set both first.
        landingTarget = findActionLandingPosition();
        landingApproachTicks = 160;
        if (landingTarget != null) {
            raven.setLandingInProgress(true);
            if (mode != Mode.REST && !raven.onGround()) {
                raven.enterFlying(false);
            }
        } else {
            // With no usable landing spot, the food claim is dropped and mode NONE ends the goal
            // on its next check.
            releaseFoodReservation();
            mode = Mode.NONE;
        }
    }

    @Override
    public void tick() {
        // Leaving the habitat calls stop directly, clearing every claim, before the raven tries to
        // leave the indoor space.
        if (!RavenWildHabitat.canUse(raven, raven.blockPosition())) {
            stop();
            raven.tryLeaveIndoorSpace();
            return;
        }
        if (mode == Mode.FOOD && !hasSelectedFood()) {
            abortMissingFood();
            return;
        }
        // Renewed before any early return below, so claims stay live through the whole approach.
        refreshFoodReservation();
        if (target == null) {
            return;
        }

        if (phase == Phase.APPROACH) {
            // The landing is searched again when none is held; failing that, mode NONE ends the
            // goal.
            if (landingTarget == null) {
                landingTarget = findActionLandingPosition();
                if (landingTarget == null) {
                    mode = Mode.NONE;
                    return;
                }
                landingApproachTicks = 160;
                raven.setLandingInProgress(true);
            }
            // Returns true only on the tick the raven is down; until then tick goes no further.
            if (!tickLandingApproach()) {
                return;
            }
            if (mode == Mode.REST) {
                WildRavenTrace.event(raven, "rest-landed", "target=" + target);
            }
            phase = Phase.ACTIVE;
        }

        RavenState state = raven.getRavenState();
        // Work proceeds only when the raven is standing or already in the action state that
        // matches the mode; other states wait without consuming actionTicks.
        boolean ready = state == RavenState.STAND;
        boolean feeding = mode == Mode.FOOD && state == RavenState.FEEDING;
        boolean resting = mode == Mode.REST && state == RavenState.RESTING;
        if (!ready && !feeding && !resting) {
            return;
        }
        if (mode == Mode.FOOD) {
            tickFood();
        }
        if (mode == Mode.REST) {
            tickRest();
        }
    }

    private boolean hasSelectedFood() {
        // An unloaded chunk at the target counts as missing food, so its block is never read.
        return target != null && selectedFoodBlock != null
                && raven.level().hasChunkAt(target)
                && raven.level().getBlockState(target).is(selectedFoodBlock);
    }

    private void abortMissingFood() {
        // Navigation is halted first because stop itself does not touch the navigator.
        raven.getNavigation().stop();
        stop();
    }

    /**
     * A crop must be eaten while standing on it, so losing that footing sends the raven back to
     * APPROACH with a new landing. The first accepted tick starts feeding for 80 + nextInt(41),
     * that is 80 to 120 ticks. When the count runs out, crops are destroyed and grass is left in
     * place.
     */
    private void tickFood() {
        BlockState foodState = raven.level().getBlockState(target);
        if (foodState.getBlock() instanceof CropBlock
                && (!isSafeCropLandingPosition(target)
                || !raven.onGround()
                || !raven.canLandAt(target))) {
            if (raven.isFeeding()) {
                raven.leaveFeeding();
            }
            phase = Phase.APPROACH;
            landingTarget = findActionLandingPosition();
            landingApproachTicks = 160;
            raven.setLandingInProgress(landingTarget != null);
            if (landingTarget == null) {
                mode = Mode.NONE;
                target = null;
            }
            return;
        }

        if (!raven.isFeeding()) {
            raven.enterFeeding();
            // enterFeeding may refuse; in that case the same branch retries on the next tick.
            if (!raven.isFeeding()) {
                return;
            }
            actionTicks = 80 + raven.getRandom().nextInt(41);
            return;
        }

        if (--actionTicks > 0) {
            return;
        }

        BlockState state = raven.level().getBlockState(target);
        if (state.getBlock() instanceof CropBlock) {
            // Eating a crop consumes it.
            raven.level().destroyBlock(target, false, raven);
        }
        raven.leaveFeeding();
        // The claim is released here because canContinueToUse only ends the goal once mode is
        // NONE.
        releaseFoodReservation();
        mode = Mode.NONE;
        phase = Phase.APPROACH;
        target = null;
    }

    /**
     * The first accepted tick sets 2400 + nextInt(1201), that is 2400 to 3600 ticks. Rest ends
     * when that runs out or when it is no longer night, releasing the group rest spot.
     */
    private void tickRest() {
        WildRavenTrace.event(raven, "rest-active", "remainingTicks=" + actionTicks);
        if (!raven.isResting()) {
            raven.enterResting();
            if (!raven.isResting()) {
                mode = Mode.NONE;
                target = null;
                return;
            }
            actionTicks = 2400 + raven.getRandom().nextInt(1201);
            return;
        }

        // Night is clock time mod 24000 in [13000, 23000); for example 37000 gives 13000, which is
        // night.
        long dayTime = raven.level().getOverworldClockTime() % 24000L;
        boolean isNight = dayTime >= 13000 && dayTime < 23000;

        // The decrement is evaluated first, so the countdown advances even on the tick daytime
        // ends rest.
        if (--actionTicks <= 0 || !isNight) {
            RavenGroup group = raven.getRavenGroup();
            if (group != null) {
                group.releaseRestPosition(raven);
            }
            raven.leaveResting();
            mode = Mode.NONE;
        }
    }

    @Override
    public void stop() {
        if (mode == Mode.REST) {
            WildRavenTrace.event(raven, "rest-stop", "phase=" + phase + ", target=" + target
                    + ", remainingApproachTicks=" + landingApproachTicks
                    + ", remainingRestTicks=" + actionTicks);
        }
        // Clears the feeding claim, the group rest spot, action states and landing progress, then
        // returns to NONE and APPROACH, so a later canUse starts fresh.
        restApproachWaypoint = null;
        restApproachBestDistance = Double.POSITIVE_INFINITY;
        selectedFoodBlock = null;
        releaseFoodReservation();
        RavenGroup group = raven.getRavenGroup();
        if (group != null) {
            group.releaseRestPosition(raven);
        }
        if (raven.isFeeding()) {
            raven.leaveFeeding();
        }
        if (raven.isResting()) {
            raven.leaveResting();
        }
        raven.setLandingInProgress(false);
        target = null;
        landingTarget = null;
        landingApproachTicks = 0;
        mode = Mode.NONE;
        phase = Phase.APPROACH;
    }

    /**
     * For rest, target is the support block: the raven lands just above it, or one higher if a
     * cover block sits there. A crop is landed on directly. Other food tries squares of radius 1
     * to 3 around the target, taking the heightmap top of each column.
     */
    private BlockPos findActionLandingPosition() {
        if (mode == Mode.REST) {
            BlockPos aboveSupport = target.above();
            BlockState coverState = raven.level().getBlockState(aboveSupport);
            BlockPos landing = isValidRestCover(coverState)
                    ? aboveSupport.above() : aboveSupport;
            return isSafeLandingPosition(landing) ? landing : null;
        }
        if (mode == Mode.FOOD && raven.level().getBlockState(target).getBlock() instanceof CropBlock) {
            return isSafeCropLandingPosition(target) ? target.immutable() : null;
        }

        // Each pass scans the whole square in x then z order, so the corner (-1,-1) is tried
        // before the target column; the first safe column wins.
        for (int radius = 1; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos column = target.offset(dx, 0, dz);
                    BlockPos landing = raven.level().getHeightmapPos(
                            Heightmap.Types.MOTION_BLOCKING, column);
                    if (isSafeLandingPosition(landing)) {
                        return landing;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns true only once the raven has landed. Failure, a timeout or an unsafe landing
     * releases the food claim and sets mode NONE. It first moves horizontally to the column
     * centre, then adjusts height, then lands.
     */
    private boolean tickLandingApproach() {
        BlockPos landing = landingTarget;
        if (mode == Mode.REST) {
            WildRavenTrace.event(raven, "rest-approach",
                    "landing=" + landing
                            + ", remainingApproachTicks=" + landingApproachTicks
                            + ", searching=" + (raven instanceof RavenEntity wild
                            && wild.isWildLandingSearchPending()));
        }
        if (landing == null) {
            return false;
        }
        if (mode == Mode.REST) {
            Vec3 destination = new Vec3(
                    landing.getX() + 0.5, raven.getLandingSurfaceY(landing), landing.getZ() + 0.5);
            double distance = raven.position().distanceTo(destination);
            // Reset the approach timeout whenever the raven gets noticeably
            // closer to the rest column.
            if (distance < restApproachBestDistance - 0.5) {
                restApproachBestDistance = distance;
                landingApproachTicks = 160;
            }
        }
        boolean waitingForRestRoute = mode == Mode.REST && raven instanceof RavenEntity wild
                && wild.isWildLandingSearchPending();
        // While a wild raven's rest landing search is pending, the timeout is not decremented, but
        // an unsafe landing still aborts.
        if ((!waitingForRestRoute && --landingApproachTicks <= 0) || !isSafeLandingPosition(landing)) {
            raven.setLandingInProgress(false);
            landingTarget = null;
            releaseFoodReservation();
            mode = Mode.NONE;
            return false;
        }

        double centerX = landing.getX() + 0.5;
        double centerZ = landing.getZ() + 0.5;
        double dx = raven.getX() - centerX;
        double dz = raven.getZ() - centerZ;
        // 0.20 squared is about 0.45 blocks horizontally from the column centre; the raven flies
        // to one block above the landing surface.
        if (dx * dx + dz * dz > 0.20) {
            Vec3 destination = new Vec3(centerX, raven.getLandingSurfaceY(landing) + 1.0, centerZ);
            if (mode == Mode.REST) {
                // Rest approaches fly in legs of at most 8 blocks. A waypoint is
                // kept until the bird reaches it, and is nudged to a clear spot
                // when its space is blocked. Food arrivals fly straight.
                if (restApproachWaypoint == null
                        || raven.position().distanceToSqr(restApproachWaypoint) < 1.0) {
                    Vec3 delta = destination.subtract(raven.position());
                    // Scaling by 8 over the largest axis caps every axis of a leg at 8 blocks. For
                    // delta (20, 4, -10) the scale is 0.4, giving the leg (8, 1.6, -4). The 0.001
                    // floor avoids dividing by zero.
                    double extent = Math.max(Math.abs(delta.y),
                            Math.max(Math.abs(delta.x), Math.abs(delta.z)));
                    restApproachWaypoint = raven.position()
                            .add(delta.scale(Math.min(1.0, 8.0 / Math.max(0.001, extent))));
                    // Only intermediate waypoints (extent over 8) are nudged. Offsets are tried in
                    // order: up 2, up 4, then 3 blocks along each horizontal axis. If none fits,
                    // the blocked waypoint is kept.
                    if (extent > 8.0 && !RavenFlightClearance.isClearAt(raven, restApproachWaypoint)) {
                        Vec3 stage = restApproachWaypoint;
                        Vec3[] nudges = {new Vec3(0, 2, 0), new Vec3(0, 4, 0),
                                new Vec3(3, 0, 0), new Vec3(-3, 0, 0),
                                new Vec3(0, 0, 3), new Vec3(0, 0, -3)};
                        for (Vec3 offset : nudges) {
                            Vec3 candidate = stage.add(offset);
                            if (RavenWildHabitat.canNavigate(raven, BlockPos.containing(candidate))
                                    && RavenFlightClearance.isClearAt(raven, candidate)) {
                                restApproachWaypoint = candidate;
                                break;
                            }
                        }
                    }
                }
                destination = restApproachWaypoint;
                WildRavenTrace.event(raven, "rest-local-leg",
                        "waypoint=" + destination + ", final=" + landing);
            }
            raven.flyToLandingColumn(destination.x, destination.y, destination.z, 0.9);
            return false;
        }

        // Height is corrected in idle flight until the raven is within 0.35 blocks of the landing
        // surface.
        if (Math.abs(raven.getY() - raven.getLandingSurfaceY(landing)) > 0.35) {
            raven.moveVerticallyInIdleFlight(raven.getLandingSurfaceY(landing), 0.10);
            return false;
        }

        // A raven already standing on a landable spot skips landAt, which would otherwise have to
        // succeed first.
        boolean alreadyStanding = raven.getRavenState() == RavenState.STAND
                && raven.onGround()
                && raven.canLandAt(landing);
        if (!alreadyStanding && !raven.landAt(landing)) {
            return false;
        }
        raven.setLandingInProgress(false);
        landingTarget = null;
        landingApproachTicks = 0;
        return true;
    }

    /**
     * The landing block must be air above a dry full-block support. For food, that support must be
     * unclaimed and its four horizontal neighbours must also be dry full blocks. A crop is instead
     * checked by the crop rule.
     */
    private boolean isSafeLandingPosition(BlockPos landing) {
        if (!RavenWildHabitat.canUse(raven, landing)) {
            return false;
        }
        if (mode == Mode.FOOD && raven.level().getBlockState(landing).getBlock() instanceof CropBlock) {
            return isSafeCropLandingPosition(landing);
        }
        BlockPos support = landing.below();
        if (mode == Mode.FOOD && !isFoodSlotAvailable(support)) {
            return false;
        }
        BlockState state = raven.level().getBlockState(support);
        // On a cover block the real base is one lower and must be leaves, logs or a dry full
        // block, with air at the landing spot.
        if (mode == Mode.REST && isValidRestCover(state)) {
            // Here support is the cover block and baseSupport is the rest target found by
            // findTreeRestPosition.
            BlockPos baseSupport = support.below();
            BlockState baseState = raven.level().getBlockState(baseSupport);
            return raven.level().getBlockState(landing).isAir()
                    && (baseState.is(BlockTags.LEAVES) || baseState.is(BlockTags.LOGS)
                    || (baseState.getFluidState().isEmpty()
                    && baseState.isCollisionShapeFullBlock(raven.level(), baseSupport)));
        }
        if (!raven.level().getBlockState(landing).isAir()
                || !state.getFluidState().isEmpty()
                || !state.isCollisionShapeFullBlock(raven.level(), support)) {
            return false;
        }
        // Resting needs only the support block; feeding also requires solid,
        // dry neighbours around it.
        if (mode == Mode.REST) {
            return true;
        }
        BlockPos[] neighbours = {support.north(), support.south(), support.east(), support.west()};
        for (BlockPos neighbour : neighbours) {
            BlockState neighbourState = raven.level().getBlockState(neighbour);
            if (!neighbourState.getFluidState().isEmpty()
                    || !neighbourState.isCollisionShapeFullBlock(raven.level(), neighbour)) {
                return false;
            }
        }
        return true;
    }

    /**
     * First drops this goal's own claims, then scans a 25 by 9 by 25 box around the raven. Tiers
     * in order: ripe wheat, unripe wheat, other crops, then grass in open meadows. Inside a tier
     * it tries random picks until one has a landing and a claim. target and mode are set during
     * the attempts because findActionLandingPosition reads them, and reset to null and NONE on
     * failure.
     */
    private BlockPos findFood() {
        releaseFoodReservation();
        BlockPos center = raven.blockPosition();
        List<BlockPos> ripeWheat = new ArrayList<>();
        List<BlockPos> wheatSeeds = new ArrayList<>();
        List<BlockPos> otherFood = new ArrayList<>();
        List<BlockPos> fieldFood = new ArrayList<>();
        var reservations = foodReservations();

        // Single-pass scan: collect only valid food targets.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-12, -4, -12),
                                                    center.offset(12, 4, 12))) {
            BlockState state = raven.level().getBlockState(pos);
            // Short grass sits on its support one block down, while a grass block is its own
            // support, matching foodSupport.
            if (!(state.getBlock() instanceof CropBlock)
                    && !state.is(Blocks.GRASS_BLOCK)
                    && !state.is(Blocks.SHORT_GRASS)) {
                continue;
            }
            BlockPos support = state.is(Blocks.GRASS_BLOCK) ? pos : pos.below();
            var reserved = reservations.get(support);
            if (reserved != null && reserved.owner().get() != this) {
                continue;
            }

            if (state.getBlock() instanceof CropBlock crop) {
                if (!isSafeCropLandingPosition(pos)) {
                    continue;
                }
                if (state.is(Blocks.WHEAT)) {
                    (crop.isMaxAge(state) ? ripeWheat : wheatSeeds).add(pos.immutable());
                } else {
                    fieldFood.add(pos.immutable());
                }
                continue;
            }

            if ((state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.SHORT_GRASS))
                    && isOpenMeadowPosition(pos)) {
                otherFood.add(pos.immutable());
            }
        }

        for (List<BlockPos> candidates : List.of(ripeWheat, wheatSeeds, fieldFood, otherFood)) {
            while (!candidates.isEmpty()) {
                BlockPos food = candidates.remove(raven.getRandom().nextInt(candidates.size()));
                target = food;
                mode = Mode.FOOD;
                BlockPos landing = findActionLandingPosition();
                if (landing != null && reserveFood(food, landing)) {
                    selectedFoodBlock = raven.level().getBlockState(food).getBlock();
                    return food;
                }
            }
        }
        target = null;
        mode = Mode.NONE;
        return null;
    }

    /**
     * Rejects food if any of the four blocks above it are leaves or logs.
     */
    private boolean isOpenMeadowPosition(BlockPos pos) {
        BlockPos aboveFood = pos.above();
        for (int y = 0; y <= 3; y++) {
            BlockState state = raven.level().getBlockState(aboveFood.above(y));
            if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
                return false;
            }
        }
        return true;
    }

    private boolean isMatureWheat(BlockPos pos) {
        BlockState state = raven.level().getBlockState(pos);
        return state.is(Blocks.WHEAT)
                && state.getBlock() instanceof CropBlock crop
                && crop.isMaxAge(state);
    }

    /**
     * Thin blocks that may fill the standing spot of a rest site; the raven then lands one block
     * higher.
     */
    private boolean isValidRestCover(BlockState state) {
        return state.is(Blocks.SNOW) || state.is(Blocks.LEAF_LITTER)
                || state.is(Blocks.MOSS_CARPET) || state.is(Blocks.PALE_MOSS_CARPET)
                || state.is(BlockTags.WOOL_CARPETS);
    }

    /**
     * Scans a cylinder of radius 40 and heights -6 to +8 around the nest, when the group's nest is
     * in this dimension, or else around the raven. It keeps leaves, logs and dry full blocks with
     * a usable standing spot above. Returns a tree spot near the group's rest, then any tree spot,
     * then the highest elevated surface, then a ground surface, or null.
     */
    private BlockPos findTreeRestPosition() {
        // Search around the nest (or the raven itself) for elevated tree rest
        // spots, preferring ones near the group; fall back to solid surfaces.
        RavenGroup group = raven.getRavenGroup();
        BlockPos nest = (group != null && group.isInNestDimension(raven))
                ? group.getNestPos() : null;
        BlockPos center = nest == null ? raven.blockPosition() : nest;

        List<BlockPos> treeRestCandidates = new ArrayList<>();
        List<BlockPos> nearbyGroupRestCandidates = new ArrayList<>();
        BlockPos bestElevatedSurface = null;
        BlockPos bestGroundSurface = null;

        int r = 40;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -6, -r), center.offset(r, 8, r))) {
            int dx = pos.getX() - center.getX();
            int dz = pos.getZ() - center.getZ();
            if (dx * dx + dz * dz > r * r) {
                continue;
            }

            BlockState state = raven.level().getBlockState(pos);
            boolean leaves = state.is(BlockTags.LEAVES);
            boolean logs = state.is(BlockTags.LOGS);
            boolean solidSurface = state.getFluidState().isEmpty()
                    && state.isCollisionShapeFullBlock(raven.level(), pos);
            if (!leaves && !logs && !solidSurface) {
                continue;
            }

            BlockPos standing = pos.above();
            if (!RavenWildHabitat.canUse(raven, standing)
                    || !RavenGroundSeparation.canRestAt(raven, Vec3.atBottomCenterOf(standing))) {
                continue;
            }
            BlockState standingState = raven.level().getBlockState(standing);
            if ((!standingState.isAir() && !isValidRestCover(standingState))
                    || (group != null && !group.isRestPositionAvailable(raven, pos))) {
                continue;
            }

            int heightAboveGround = 0;
            // Height is the distance to the first block below that is not air, leaves or logs,
            // within 12. Leaves at y=70 over grass at y=65 give 5. If nothing is found, height
            // stays 0 and the spot counts as ground.
            for (int y = 1; y <= 12; y++) {
                BlockPos below = pos.below(y);
                BlockState belowState = raven.level().getBlockState(below);
                if (!belowState.isAir()
                        && !belowState.is(BlockTags.LEAVES)
                        && !belowState.is(BlockTags.LOGS)) {
                    heightAboveGround = y;
                    break;
                }
            }

            if (solidSurface && !leaves && !logs) {
                boolean elevatedSurface = heightAboveGround > 3;
                if (elevatedSurface) {
                    // A higher surface always wins; at equal height the one nearer the nest wins.
                    if (bestElevatedSurface == null
                            || pos.getY() > bestElevatedSurface.getY()
                            || (nest != null
                            && pos.getY() == bestElevatedSurface.getY()
                            && pos.distSqr(nest) < bestElevatedSurface.distSqr(nest))) {
                        bestElevatedSurface = pos.immutable();
                    }
                } else if (bestGroundSurface == null
                        || (nest != null && pos.distSqr(nest) < bestGroundSurface.distSqr(nest))) {
                    bestGroundSurface = pos.immutable();
                }
                continue;
            }

            if ((leaves || logs) && heightAboveGround > 3) {
                BlockPos candidate = pos.immutable();
                treeRestCandidates.add(candidate);
                if (group != null && group.isNearGroupRestPosition(raven, candidate, 8)) {
                    nearbyGroupRestCandidates.add(candidate);
                }
            }
        }

        if (!nearbyGroupRestCandidates.isEmpty()) {
            if (nest != null) {
                return nearestRestToNest(nearbyGroupRestCandidates, nest);
            }
            return nearbyGroupRestCandidates.get(
                    raven.getRandom().nextInt(nearbyGroupRestCandidates.size()));
        }

        if (!treeRestCandidates.isEmpty()) {
            if (nest != null) {
                return nearestRestToNest(treeRestCandidates, nest);
            }
            return treeRestCandidates.get(raven.getRandom().nextInt(treeRestCandidates.size()));
        }

        if (bestElevatedSurface != null) {
            return bestElevatedSurface;
        }
        return bestGroundSurface;
    }

    /**
     * Callers pass only non-empty lists; strict comparison keeps the earlier candidate on ties.
     */
    private BlockPos nearestRestToNest(List<BlockPos> candidates, BlockPos nest) {
        BlockPos nearest = candidates.get(0);
        for (BlockPos candidate : candidates) {
            if (candidate.distSqr(nest) < nearest.distSqr(nest)) {
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * The crop must grow on unclaimed farmland whose four horizontal neighbours are dry and either
     * farmland or full blocks. The raven's bounding box, moved to the crop's centre at the landing
     * surface height, must also hit nothing.
     */
    private boolean isSafeCropLandingPosition(BlockPos plant) {
        if (!RavenWildHabitat.canUse(raven, plant)) {
            return false;
        }
        BlockPos support = plant.below();
        if (!isFoodSlotAvailable(support)) {
            return false;
        }
        if (!raven.level().getBlockState(support).is(Blocks.FARMLAND)) {
            return false;
        }
        BlockPos[] neighbours = {support.north(), support.south(), support.east(), support.west()};
        for (BlockPos neighbour : neighbours) {
            BlockState state = raven.level().getBlockState(neighbour);
            if (!state.getFluidState().isEmpty()
                    || (!state.is(Blocks.FARMLAND)
                    && !state.isCollisionShapeFullBlock(raven.level(), neighbour))) {
                return false;
            }
        }
        double surfaceY = raven.getLandingSurfaceY(plant);
        AABB atLanding = raven.getBoundingBox().move(
                plant.getX() + 0.5 - raven.getX(),
                surfaceY - raven.getY(),
                plant.getZ() + 0.5 - raven.getZ());
        return raven.level().noCollision(raven, atLanding);
    }

}
