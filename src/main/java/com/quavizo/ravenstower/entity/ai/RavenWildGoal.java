/*
 * Runs the free behaviour of an untamed, unleashed adult raven as a per-tick state machine that
 * moves between flight, hovering, landing approaches, and walking, hopping or pecking on the
 * ground. Each tick, tick handles the first case that applies, in this order: indoor escape, group
 * departure, air-watch switching, pending route planning, stall recovery, route following, landing
 * approach, and finally the activity countdown, which hands over to chooseNextActivity. A flight
 * never starts directly: beginPlannedFlight stores a pending target, and target is set only once
 * the route object reports MOVING. While the group wants a new area, a farmland scan shared per
 * level and group does a little work each tick and may offer a crop field as the travel
 * destination, with random distant points as the fallback. The fields target, landingTarget,
 * pendingFlightTarget and activityTicks are read and reset by nearly every step, so any new branch
 * must leave them consistent.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class RavenWildGoal extends Goal {
	/**
	 * Largest height difference, in blocks, covered on foot or by a hop. Higher ground targets are
	 * flown to, and a stalled flier no more than this far above a valid support is dropped onto
	 * it.
	 */
	private static final double MAX_HOP_RISE = 0.5;
	private static final double HOP_DISTANCE = 1.75;
	/**
	 * Ticks between hop animation triggers in tickHopping. The hop toward the target itself is
	 * renewed on every tick in between.
	 */
	private static final int HOP_INTERVAL_TICKS = 7;

	private final AbstractRavenEntity raven;
	/**
	 * Countdown for the current activity. When it runs out in tick, a new activity is chosen, and
	 * several paths set it to 0 or a few ticks to force an early re-choice.
	 */
	private int activityTicks;
	/**
	 * Destination of the current move: a flight point while flying, a block's bottom center while
	 * walking or hopping, or the landing column point during a landing. Null means no active move.
	 */
	private Vec3 target;
	/**
	 * Flight destination whose route is still being prepared. It moves into target only after the
	 * route reports MOVING.
	 */
	private Vec3 pendingFlightTarget;
	/**
	 * Ground stall tracking: the last position that counted as progress and the number of ticks
	 * spent near it.
	 */
	private Vec3 groundProgressPosition;
	private int groundStuckTicks;
	/**
	 * Flight stall tracking, used the same way by recoverStalledFlight with a much smaller
	 * movement threshold.
	 */
	private Vec3 flightProgressPosition;
	private int flightStalledTicks;
	private int hopCooldown;
	private final RavenWildFlightRoute wildRoute;
	/**
	 * Game time before which a grounded raven keeps choosing ground activities in
	 * chooseNextActivity instead of rolling for flight.
	 */
	private long groundActivityUntil;
	/**
	 * Preferred height above solid terrain for new flight points. It stays NaN until the first
	 * point is requested and then drifts within 1.5 to 7.5 blocks.
	 */
	private double cruiseClearance = Double.NaN;
	private long nextCruiseChange;
	private BlockPos landingTarget;
	private int landingApproachTicks;
	private boolean landingFromIdleFlying;
	/**
	 * Current hover height target. NaN makes tickHovering pick a fresh one at once.
	 */
	private double hoverTargetY = Double.NaN;
	private int hoverMoveCooldown;
	/**
	 * Air-watch status seen on the previous tick. tick compares it with the current status so the
	 * reset on each switch happens exactly once.
	 */
	private boolean airWatchActive;
	/**
	 * This raven's handle on its group's shared scan. It is null whenever the group is not looking
	 * for a new area.
	 */
	private FieldSearch fieldSearch;
	/**
	 * Scans shared by every raven of a group within a level, so one scan serves all members. Weak
	 * keys let levels and groups that are no longer referenced elsewhere drop their entries.
	 */
	private static final java.util.Map<net.minecraft.world.level.Level, java.util.Map<RavenGroup, FieldSearch>> GROUP_FIELD_SEARCHES = new java.util.WeakHashMap<>();
	/**
	 * Set once the goal has reacted to the group becoming ready to travel, so the reset and the
	 * flight choice in tick happen once per departure rather than every tick.
	 */
	private boolean followingGroupTravel;

	public RavenWildGoal(AbstractRavenEntity raven) {
		this.raven = raven;
		this.wildRoute = new RavenWildFlightRoute(raven);
		// MOVE and LOOK mark the movement and look controls as used by this goal, so the goal
		// selector won't run another goal claiming either flag alongside it.
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		// Per-tick updates keep the stall counters and countdowns measured in real ticks.
		return true;
	}

	@Override
	public boolean canUse() {
		if (this.raven.isTamed() || this.raven.isLeashed()) {
			return false;
		}
		if (this.raven.isNestMovementBlockedByLeash()) {
			return false;
		}
		if (this.raven.isJuvenile()) {
			return false;
		}
		// Each of these states belongs to another behaviour, so the goal yields while any one of
		// them is active.
		return !(this.raven.isFalling() || this.raven.isFleeing() || this.raven.isInRevenge() || this.raven.isPerformingBreedingTask() || this.raven.isResting() || this.raven.isFeeding() || this.raven.isSwimmingState());
	}

	@Override
	public boolean canContinueToUse() {
		return !(this.raven.isTamed() || this.raven.isLeashed()) && this.canUse();
	}

	@Override
	public void start() {
		// A standing raven hovering a hair above a surface is nudged down 0.04 blocks when that
		// lower box collides, so onGround reflects the nearby support before the ground timer and
		// the activity choice read it.
		if (!this.raven.onGround() && this.raven.getRavenState() == RavenState.STAND
			&& !this.raven.level().noCollision(this.raven, this.raven.getBoundingBox().move(0.0, -0.04, 0.0))) {
			this.raven.move(net.minecraft.world.entity.MoverType.SELF, new Vec3(0.0, -0.04, 0.0));
		}
		if (this.raven.onGround()) {
			// nextInt(161) yields 0..160, so a grounded start keeps choosing ground activity for
			// 160 to 320 ticks.
			this.groundActivityUntil = this.raven.level().getGameTime() + 160L + this.raven.getRandom().nextInt(161);
		}
		this.chooseNextActivity();
	}

	@Override
	public void tick() {
		// When the raven is leaving an indoor space, every planned move is dropped and nothing
		// else runs this tick.
		if (this.raven.tryLeaveIndoorSpace()) {
			this.resetFlightObstacleAvoidance();
			this.landingTarget = null;
			this.target = null;
			return;
		}
		RavenGroup group = this.raven.getRavenGroup();
		// The shared field scan advances before any flight choice, so a finished result is
		// available when findFlightTarget looks for a travel destination.
		this.advanceFieldSearch(group);
		boolean departureReady = group != null && group.isReadyToTravel(this.raven);
		if (!departureReady) {
			this.followingGroupTravel = false;
		}
		// On the first ready tick, landing, watch and movement state are cleared and a flight
		// toward the travel target is planned. The flag stops this from repeating on every later
		// tick of the same departure.
		if (departureReady && !this.followingGroupTravel) {
			this.resetFlightObstacleAvoidance();
			this.followingGroupTravel = true;
			this.raven.getNavigation().stop();
			this.raven.setLandingInProgress(false);
			this.landingTarget = null;
			this.landingApproachTicks = 0;
			this.landingFromIdleFlying = false;
			this.target = null;
			this.airWatchActive = false;
			this.chooseFlightActivity();
			return;
		}
		// Air watch is ignored while a departure is ready or takeoff is blocked.
		boolean watchNow = !departureReady && group != null && group.isAirWatch(this.raven) && !this.raven.isTakeoffBlocked();
		// On a watch switch, all movement is cleared. Entering watch picks a watch activity at
		// once; leaving it zeroes activityTicks so that, unless stall recovery takes the tick, the
		// countdown below picks a normal activity this tick.
		if (watchNow != this.airWatchActive) {
			this.resetFlightObstacleAvoidance();
			this.raven.getNavigation().stop();
			this.raven.setLandingInProgress(false);
			this.landingTarget = null;
			this.landingApproachTicks = 0;
			this.landingFromIdleFlying = false;
			this.target = null;
			this.airWatchActive = watchNow;
			if (watchNow) {
				this.chooseAirWatchActivity();
				return;
			}
			this.activityTicks = 0;
		}
		if (watchNow) {
			this.tickAirWatch();
			return;
		}
		// While a route is being searched, nothing else runs; tickPendingFlight keeps the ground
		// walking or hopping going by itself.
		if (this.pendingFlightTarget != null) {
			this.tickPendingFlight();
			return;
		}
		RavenState currentState = this.raven.getRavenState();
		if (this.recoverStalledFlight()) {
			return;
		}
		// Flying with no destination and time still left switches to idle flying. If the state is
		// still FLYING afterwards, speed is damped by 0.7 per tick and the tick ends.
		if (currentState == RavenState.FLYING
			&& this.target == null && this.landingTarget == null && this.activityTicks > 0) {
			this.raven.enterIdleFlying();
			if (this.raven.getRavenState() == RavenState.FLYING) {
				this.raven.setDeltaMovement(this.raven.getDeltaMovement().scale(0.7));
				return;
			}
		}
		// When the raven is flying toward a target with no landing in progress, route following
		// takes the tick, so the per-state handling below runs only for other cases.
		if (this.tickFlightObstacleAvoidance()) {
			return;
		}
		if (this.target != null && this.raven.onGround()
			&& (currentState == RavenState.WALK
			|| currentState == RavenState.HOP)) {
			// Moving less than 0.05 blocks (0.0025 squared) counts as stuck. After 20 stuck ticks
			// the target is abandoned and the raven flies off, or picks another ground activity
			// when it cannot take off or is leashed.
			if (this.groundProgressPosition == null || this.raven.position().distanceToSqr(this.groundProgressPosition) > 0.0025) {
				this.groundProgressPosition = this.raven.position();
				this.groundStuckTicks = 0;
			} else if (++this.groundStuckTicks >= 20) {
				this.raven.getNavigation().stop();
				this.target = null;
				this.raven.enterStand();
				this.groundStuckTicks = 0;
				if (this.raven.isTakeoffBlocked() || this.raven.isLeashed()) {
					this.chooseGroundActivity();
				} else {
					this.chooseFlightActivity();
				}
				return;
			}
		} else {
			this.groundProgressPosition = null;
			this.groundStuckTicks = 0;
		}
		// A landing approach takes the whole tick until it lands or cancels.
		if (this.landingTarget != null) {
			this.tickLandingApproach();
			return;
		}
		if (--this.activityTicks <= 0) {
			this.chooseNextActivity();
			return;
		}
		// STAND and any other state just wait out the countdown.
		switch (this.raven.getRavenState()) {
			case FLYING -> this.tickFlying();
			case IDLE_FLYING -> this.tickHovering();
			case WALK -> this.tickWalking();
			case HOP -> this.tickHopping();
			default -> {
			}
		}
	}

	@Override
	public void stop() {
		// Clears every target, landing, hover and hop state so a restarted goal begins with no
		// destination. groundActivityUntil and the cruise clearance are kept across restarts.
		if (this.raven instanceof RavenEntity wild) {
			wild.stopWildGroundPeck();
		}
		this.resetFlightObstacleAvoidance();
		this.followingGroupTravel = false;
		this.raven.getNavigation().stop();
		this.raven.setLandingInProgress(false);
		this.landingTarget = null;
		this.landingApproachTicks = 0;
		this.landingFromIdleFlying = false;
		this.target = null;
		this.airWatchActive = false;
		this.hoverTargetY = Double.NaN;
		this.hoverMoveCooldown = 0;
		this.hopCooldown = 0;
		this.activityTicks = 0;
	}

	/**
	 * Priority: group travel, then air watch, then ground. Because && binds tighter than ||, the
	 * ground branch is taken if takeoff is blocked, or if the raven is on the ground before
	 * groundActivityUntil. Otherwise a roll of 0..59 out of 100 flies and the rest stays on the
	 * ground.
	 */
	private void chooseNextActivity() {
		RavenGroup group = this.raven.getRavenGroup();
		if (group != null && group.isReadyToTravel(this.raven) && !this.raven.isTakeoffBlocked()) {
			this.chooseFlightActivity();
			return;
		}
		if (group != null && group.isAirWatch(this.raven) && !this.raven.isTakeoffBlocked()) {
			this.chooseAirWatchActivity();
			return;
		}
		if (this.raven.isTakeoffBlocked() || this.raven.onGround() && this.raven.level().getGameTime() < this.groundActivityUntil) {
			this.chooseGroundActivity();
		} else if (this.raven.getRandom().nextInt(100) < 60) {
			this.chooseFlightActivity();
		} else {
			this.chooseGroundActivity();
		}
	}

	/**
	 * A watch activity ends only when its own countdown runs out. The calls below may overwrite
	 * activityTicks, for example with 100..300 ticks when a route starts moving, so the saved
	 * value is restored afterwards.
	 */
	private void tickAirWatch() {
		if (--this.activityTicks <= 0) {
			this.chooseAirWatchActivity();
			return;
		}
		int remainingActivityTicks = this.activityTicks;
		if (this.recoverStalledFlight()) {
			return;
		}
		if (this.pendingFlightTarget != null) {
			this.tickPendingFlight();
			this.activityTicks = remainingActivityTicks;
			return;
		}
		RavenState state = this.raven.getRavenState();
		if (this.target != null && (state == RavenState.FLYING
			|| state == RavenState.IDLE_FLYING)) {
			// Within 2 blocks (4 squared) of the watch point, the next watch activity is picked.
			if (this.raven.distanceToSqr(this.target) < 4.0) {
				this.chooseAirWatchActivity();
				return;
			}
			// The return value is not needed here; this call may also replan the flight through
			// beginPlannedFlight.
			this.tickFlightObstacleAvoidance();
			this.activityTicks = remainingActivityTicks;
			return;
		}
		if (state == RavenState.IDLE_FLYING
			|| state == RavenState.FLYING) {
			this.tickHovering();
		} else {
			this.chooseAirWatchActivity();
		}
	}

	/**
	 * When airborne, half the time the raven hovers where it is for 30..70 ticks. Otherwise it
	 * flies to a point near the group center for 40..100 ticks, or stands or hovers for 40 ticks
	 * when no point is found.
	 */
	private void chooseAirWatchActivity() {
		this.resetFlightObstacleAvoidance();
		this.target = null;
		this.raven.setLandingInProgress(false);
		this.landingTarget = null;
		this.landingApproachTicks = 0;
		this.landingFromIdleFlying = false;
		if (!this.raven.onGround() && this.raven.getRandom().nextBoolean()) {
			this.raven.enterIdleFlying();
			this.raven.getNavigation().stop();
			this.target = null;
			this.hoverTargetY = Double.NaN;
			this.hoverMoveCooldown = 0;
			this.activityTicks = 30 + this.raven.getRandom().nextInt(41);
			return;
		}
		this.target = this.findAirWatchTarget();
		if (this.target == null) {
			if (this.raven.onGround()) {
				this.raven.enterStand();
			} else {
				this.raven.enterIdleFlying();
			}
			this.raven.getNavigation().stop();
			this.hoverTargetY = Double.NaN;
			this.hoverMoveCooldown = 0;
			this.activityTicks = 40;
			return;
		}
		this.beginPlannedFlight(this.target);
		// Set after beginPlannedFlight, so it replaces any duration the first route check
		// assigned.
		this.activityTicks = 40 + this.raven.getRandom().nextInt(61);
	}

	/**
	 * Makes 16 tries, each offset -7..7 blocks on both axes from the group's area center (or the
	 * raven itself), and returns the first point that passes createFlightPointAboveTerrain.
	 */
	private Vec3 findAirWatchTarget() {
		RavenGroup group = this.raven.getRavenGroup();
		Vec3 center = group == null ? null : group.getAreaCenter();
		if (center == null) {
			center = this.raven.position();
		}
		for (int i = 0; i < 16; i++) {
			double x = center.x + this.raven.getRandom().nextInt(15) - 7.0;
			double z = center.z + this.raven.getRandom().nextInt(15) - 7.0;
			Vec3 target = this.createFlightPointAboveTerrain(x, z);
			if (target != null) {
				return target;
			}
		}
		return null;
	}

	/**
	 * Result of one connected farmland patch: counts of ripe wheat and of other crops, and for
	 * each kind the plant closest to the scan center.
	 */
	private record FeedingField(int ripeWheatCount, int otherCropCount, BlockPos ripeTarget, BlockPos otherTarget) {
	}

	/**
	 * Null while the scan is still running and also when it finished without accepting a field.
	 */
	private Vec3 findAttractiveWheatTarget() {
		if (this.fieldSearch == null || !this.fieldSearch.finished) {
			return null;
		}
		return this.fieldSearch.result;
	}

	/**
	 * Incremental field finder shared by the group. Stage 0 scans columns within 280 blocks of the
	 * center for farmland. Stage 1 flood-fills those into connected fields and counts their crops.
	 * Stage 2 tries fields by ripe wheat count and stage 3 by other crop count. Stages 0 and 1
	 * share 512 steps per tick and selection makes at most 8 tries per tick.
	 */
	private void advanceFieldSearch(RavenGroup group) {
		// The scan is dropped when there is no group, the group does not want a new area, or it
		// already has a travel target. Removing the shared entry means the next search starts from
		// scratch at a new center.
		if (group == null || !group.shouldTravelToNewArea() || group.getTravelTarget() != null) {
			this.fieldSearch = null;
			java.util.Map<RavenGroup, FieldSearch> searches = GROUP_FIELD_SEARCHES.get(this.raven.level());
			if (searches != null && group != null) {
				searches.remove(group);
			}
			return;
		}
		java.util.Map<RavenGroup, FieldSearch> searches = GROUP_FIELD_SEARCHES.computeIfAbsent(
			this.raven.level(), level -> new java.util.WeakHashMap<>());
		// The first member to arrive here fixes the scan center at its own block position.
		this.fieldSearch = searches.computeIfAbsent(group, ignored -> new FieldSearch(this.raven.blockPosition()));
		FieldSearch search = this.fieldSearch;
		long now = this.raven.level().getGameTime();
		// Every member calls this each tick, but lastAdvancedTick lets only the first call in a
		// game tick do work.
		if (search.lastAdvancedTick == now) {
			return;
		}
		search.lastAdvancedTick = now;
		if (search.finished) {
			return;
		}
		// Every column checked and every queue entry popped costs one step. Stage 0 alone covers
		// 561 * 561 = 314721 columns, which takes about 615 ticks at 512 per tick.
		int budget = 512;
		int width = 561;
		while (budget > 0 && search.stage < 2) {
			budget--;
			if (search.stage == 0) {
				if (search.columnIndex >= width * width) {
					search.stage = 1;
					continue;
				}
				// The index is decoded row by row: index 0 gives dx = dz = -280, and index 561 *
				// 280 + 280 = 157360 gives the center column (0, 0).
				int dx = search.columnIndex / width - 280;
				int dz = search.columnIndex % width - 280;
				search.columnIndex++;
				// 78400 is 280 squared, so columns in the corners of the square, outside the
				// circle, are skipped.
				if (dx * dx + dz * dz > 78400) {
					continue;
				}
				BlockPos column = search.center.offset(dx, 0, dz);
				if (!this.raven.level().hasChunkAt(column)) {
					continue;
				}
				// Checks the heightmap position and the two blocks below it, and records the first
				// farmland found in the column.
				BlockPos surface = this.raven.level().getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
				for (int down = 0; down <= 2; down++) {
					BlockPos ground = surface.below(down);
					if (this.raven.level().getBlockState(ground).is(net.minecraft.world.level.block.Blocks.FARMLAND)) {
						search.remaining.add(ground.immutable());
						break;
					}
				}
				continue;
			}
			// An empty queue means the previous field is complete. It is recorded, and a new seed
			// from the remaining farmland starts the next field; once none is left, selection
			// begins.
			if (search.queue.isEmpty()) {
				this.finishCountedField(search);
				if (search.remaining.isEmpty()) {
					// Nomads start with the land rich in wheat; otherwise richest existing crop.
					search.fields.sort((a, b) -> Integer.compare(b.ripeWheatCount(), a.ripeWheatCount()));
					search.fieldIndex = 0;
					search.stage = 2;
					break;
				}
				BlockPos first = search.remaining.iterator().next();
				search.remaining.remove(first);
				search.queue.addLast(first);
			}
			BlockPos ground = search.queue.removeFirst();
			// A block whose chunk has unloaded or that is no longer farmland since the column scan
			// is skipped and does not spread the fill.
			if (!this.raven.level().hasChunkAt(ground) || !this.raven.level().getBlockState(ground).is(net.minecraft.world.level.block.Blocks.FARMLAND)) {
				continue;
			}
			BlockPos plant = ground.above();
			net.minecraft.world.level.block.state.BlockState state = this.raven.level().getBlockState(plant);
			// Only crop blocks count. Ripe means wheat at its maximum age; every other crop,
			// unripe wheat included, counts as other. Each kind keeps the plant nearest the scan
			// center.
			if (state.getBlock() instanceof net.minecraft.world.level.block.CropBlock crop) {
				if (state.is(net.minecraft.world.level.block.Blocks.WHEAT) && crop.isMaxAge(state)) {
					search.ripeCount++;
					if (search.ripeTarget == null || search.center.distSqr(plant) < search.center.distSqr(search.ripeTarget)) {
						search.ripeTarget = plant.immutable();
					}
				} else {
					search.otherCount++;
					if (search.otherTarget == null || search.center.distSqr(plant) < search.center.distSqr(search.otherTarget)) {
						search.otherTarget = plant.immutable();
					}
				}
			}
			// Covers the 8 horizontal directions at dy -1, 0 and 1, which gives 24 neighbours.
			// Removing a neighbour from remaining before queueing it puts each farmland block into
			// at most one field.
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					if (dx == 0 && dz == 0) continue;
					for (int dy = -1; dy <= 1; dy++) {
						BlockPos neighbour = ground.offset(dx, dy, dz);
						if (search.remaining.remove(neighbour)) {
							search.queue.addLast(neighbour);
						}
					}
				}
			}
		}
		// Each try is a random roll, so a field can be turned down. When stage 3 runs out of
		// fields, the scan finishes with a null result.
		int selectionBudget = 8;
		while (!search.finished && search.stage >= 2 && selectionBudget > 0) {
			if (search.fieldIndex >= search.fields.size()) {
				if (search.stage == 2) {
					search.fields.sort((a, b) -> Integer.compare(b.otherCropCount(), a.otherCropCount()));
					search.fieldIndex = 0;
					search.stage = 3;
					continue;
				}
				search.finished = true;
				return;
			}
			selectionBudget--;
			FeedingField field = search.fields.get(search.fieldIndex++);
			// Stage 2 passes a field's ripe data and stage 3 its other-crop data. A field with
			// none of that kind has a null plant and a zero count, so tryChooseFeedingField
			// rejects it.
			boolean ripeWheat = search.stage == 2;
			Vec3 target = this.tryChooseFeedingField(ripeWheat ? field.ripeTarget() : field.otherTarget(),
				ripeWheat ? field.ripeWheatCount() : field.otherCropCount(), ripeWheat);
			if (target != null) {
				search.result = target;
				search.finished = true;
			}
		}
	}

	/**
	 * Stores the field only when it held at least one crop, then resets the counters for the next
	 * field.
	 */
	private void finishCountedField(FieldSearch search) {
		if (search.ripeCount > 0 || search.otherCount > 0) {
			search.fields.add(new FeedingField(search.ripeCount, search.otherCount, search.ripeTarget, search.otherTarget));
		}
		search.ripeCount = 0;
		search.otherCount = 0;
		search.ripeTarget = null;
		search.otherTarget = null;
	}

	/**
	 * Rejects a field that is outside the group's allowed travel area, unloaded, across too much
	 * water or without a clear flight point above it. Only then does it roll the attraction
	 * chance.
	 */
	private Vec3 tryChooseFeedingField(BlockPos plant, int plantCount, boolean ripeWheat) {
		if (plant == null || plantCount <= 0) {
			return null;
		}
		RavenGroup group = this.raven.getRavenGroup();
		if (group != null && !group.isAllowedNewTravelArea(Vec3.atCenterOf(plant))) {
			return null;
		}
		if (!this.raven.level().hasChunkAt(plant)) {
			return null;
		}
		BlockPos surface = this.raven.level().getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, plant);
		if (!this.canCrossWaterTo(surface)) {
			return null;
		}
		Vec3 target = this.createFlightPointAboveTerrain(plant.getX() + 0.5, plant.getZ() + 0.5);
		if (target == null) {
			return null;
		}
		int chance = this.getFieldAttractionChance(plantCount, ripeWheat);
		return this.raven.getRandom().nextInt(100) < chance ? target : null;
	}

	/**
	 * Examples with integer division: 1 plant gives 50, 4 gives 50 + 60/7 = 58, 8 gives 70. Then
	 * 9..24 give 75, 25..48 give 80 and larger fields 85. Other crops get 20 less, so 30 unripe
	 * plants give 60.
	 */
	private int getFieldAttractionChance(int plantCount, boolean ripeWheat) {
		if (plantCount <= 0) return 0;
		int chance;
		if (plantCount <= 8) {
			chance = 50 + (plantCount - 1) * 20 / 7;
		} else if (plantCount <= 24) {
			chance = 75;
		} else if (plantCount <= 48) {
			chance = 80;
		} else {
			chance = 85;
		}
		return ripeWheat ? chance : chance - 20;
	}

	/**
	 * Tries five distance bands from far to near, 24 tries each (120 in all). Each band is a base
	 * plus a random spread, so the first band covers 200..280 blocks and the last 80..96. The
	 * first loaded, allowed, solid, reachable point with a clear flight point wins.
	 */
	private Vec3 findNewTravelTarget() {
		for (double[] band : new double[][] {{200.0, 80.0}, {160.0, 40.0}, {128.0, 32.0}, {96.0, 32.0}, {80.0, 16.0}}) {
			for (int i = 0; i < 24; i++) {
				double distance = band[0] + this.raven.getRandom().nextDouble() * band[1];
				RavenGroup directionGroup = this.raven.getRavenGroup();
				Vec3 travelDirection = directionGroup == null ? null : directionGroup.getLastTravelDirection();
				double angle;
				if (travelDirection == null) {
					angle = this.raven.getRandom().nextDouble() * Math.PI * 2.0;
				} else {
					// atan2(z, x) matches the cos-for-x and sin-for-z use below, so the sampled
					// angle stays within 60 degrees either side of the group's last travel
					// direction.
					double forwardAngle = Math.atan2(travelDirection.z, travelDirection.x);
					angle = forwardAngle + (this.raven.getRandom().nextDouble() * 2.0 - 1.0) * Math.toRadians(60.0);
				}
				double x = this.raven.getX() + Math.cos(angle) * distance;
				double z = this.raven.getZ() + Math.sin(angle) * distance;
				RavenGroup group = this.raven.getRavenGroup();
				if (group != null && !group.isAllowedNewTravelArea(new Vec3(x, this.raven.getY(), z))) {
					continue;
				}
				BlockPos horizontalTarget = BlockPos.containing(x, this.raven.getY(), z);
				if (!this.raven.level().hasChunkAt(horizontalTarget)) {
					continue;
				}
				BlockPos ground = this.raven.level().getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, horizontalTarget);
				// The heightmap returns the position above the top blocking block, so below() is
				// the block that must be solid ground.
				BlockPos surface = ground.below();
				if (this.isSuitableNomadGround(surface) && this.canCrossWaterTo(ground)) {
					Vec3 point = this.createFlightPointAboveTerrain(ground.getX() + 0.5, ground.getZ() + 0.5);
					if (point != null) {
						return point;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Rejects fluid, air and hot blocks. It accepts soil, farmland, logs and leaves by name, and
	 * any other block only if its collision shape is a full cube.
	 */
	private boolean isSuitableNomadGround(BlockPos pos) {
		net.minecraft.world.level.block.state.BlockState state = this.raven.level().getBlockState(pos);
		if (!state.getFluidState().isEmpty()) {
			return false;
		}
		if (state.isAir()) {
			return false;
		}
		if (state.is(net.minecraft.world.level.block.Blocks.LAVA) || state.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
			|| state.is(net.minecraft.world.level.block.Blocks.FIRE) || state.is(net.minecraft.world.level.block.Blocks.SOUL_FIRE)) {
			return false;
		}
		if (state.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
			|| state.is(net.minecraft.world.level.block.Blocks.DIRT)
			|| state.is(net.minecraft.world.level.block.Blocks.COARSE_DIRT)
			|| state.is(net.minecraft.world.level.block.Blocks.PODZOL)
			|| state.is(net.minecraft.world.level.block.Blocks.FARMLAND)
			|| state.is(net.minecraft.tags.BlockTags.LOGS) || state.is(net.minecraft.tags.BlockTags.LEAVES)) {
			return true;
		}
		return state.isCollisionShapeFullBlock(this.raven.level(), pos);
	}

	/**
	 * Samples the straight line to the destination about once per block at the raven's height. It
	 * fails if any sample is unloaded or if more than 80 samples in a row have a water or fluid
	 * surface. A destination straight below or above passes at once.
	 */
	private boolean canCrossWaterTo(BlockPos destination) {
		Vec3 start = this.raven.position();
		Vec3 end = Vec3.atCenterOf(destination);
		double dx = end.x - start.x;
		double dz = end.z - start.z;
		double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
		if (horizontalDistance <= 0.0) {
			return true;
		}
		// Using ceil keeps samples at most one block apart: a 10.3-block line gives 11 samples.
		int steps = Math.max(1, (int) Math.ceil(horizontalDistance));
		int consecutiveWaterBlocks = 0;
		for (int i = 1; i <= steps; i++) {
			double progress = (double) i / (double) steps;
			double x = start.x + dx * progress;
			double z = start.z + dz * progress;
			BlockPos sample = BlockPos.containing(x, this.raven.getY(), z);
			if (!this.raven.level().hasChunkAt(sample)) {
				return false;
			}
			BlockPos surface = this.raven.level().getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample).below();
			net.minecraft.world.level.block.state.BlockState state = this.raven.level().getBlockState(surface);
			boolean water = state.is(net.minecraft.world.level.block.Blocks.WATER) || !state.getFluidState().isEmpty();
			if (water) {
				if (++consecutiveWaterBlocks > 80) {
					return false;
				}
			} else {
				consecutiveWaterBlocks = 0;
			}
		}
		return true;
	}

	/**
	 * When not travelling and airborne, 30% of the time the raven hovers for 80..200 ticks.
	 * Otherwise it plans a flight lasting 100..300 ticks, or stands or hovers for 40 ticks when no
	 * target is found.
	 */
	private void chooseFlightActivity() {
		RavenGroup group = this.raven.getRavenGroup();
		boolean groupTravelActive = group != null && group.isReadyToTravel(this.raven);
		if (!groupTravelActive && !this.raven.onGround() && this.raven.getRandom().nextInt(100) < 30) {
			this.target = null;
			this.raven.enterIdleFlying();
			this.raven.getNavigation().stop();
			this.hoverTargetY = Double.NaN;
			this.hoverMoveCooldown = 0;
			this.activityTicks = 80 + this.raven.getRandom().nextInt(121);
			return;
		}
		this.target = this.findFlightTarget();
		if (this.target == null) {
			if (this.raven.onGround()) {
				this.raven.enterStand();
			} else {
				this.raven.enterIdleFlying();
				this.hoverTargetY = Double.NaN;
				this.hoverMoveCooldown = 0;
			}
			this.activityTicks = 40;
			return;
		}
		this.beginPlannedFlight(this.target);
		this.activityTicks = 100 + this.raven.getRandom().nextInt(201);
	}

	private void tickFlying() {
		if (this.landingTarget != null) {
			this.tickLandingApproach();
			return;
		}
		if (this.target == null) {
			this.chooseFlightActivity();
			return;
		}
		// Arrival means within 2 blocks (4 squared) of the flight point.
		if (this.raven.distanceToSqr(this.target) < 4.0) {
			RavenGroup group = this.raven.getRavenGroup();
			if (group != null && group.isReadyToTravel(this.raven)) {
				double travelDx = this.raven.getX() - group.getTravelTarget().x;
				double travelDz = this.raven.getZ() - group.getTravelTarget().z;
				// Within 7 blocks horizontally (49 squared) of the group's travel target, arrival
				// is attempted, and on success a fresh activity is chosen.
				boolean insideTravelArea = travelDx * travelDx + travelDz * travelDz <= 49.0;
				if (insideTravelArea && group.tryArriveAtTravelTarget()) {
					this.chooseNextActivity();
					return;
				}
			}
			// A group still travelling takes the next leg, which findFlightTarget caps at 16
			// blocks.
			if (group != null && group.isReadyToTravel(this.raven)) {
				this.target = this.findFlightTarget();
				if (this.target != null) {
					this.beginPlannedFlight(this.target);
				}
				return;
			}
			if (group != null && group.isAirWatch(this.raven)) {
				this.chooseAirWatchActivity();
				return;
			}
			// Roll 0..29 tries to land, and falls through to a new flight target when no landing
			// spot is found. Roll 30..64 switches to hovering for 80..200 ticks, and 65..99 picks
			// a new flight target.
			int nextAirAction = this.raven.getRandom().nextInt(100);
			if (nextAirAction < 30) {
				BlockPos landing = this.findLandingPosition();
				if (landing != null) {
					this.beginLandingApproach(landing);
					return;
				}
			}
			if (nextAirAction >= 30 && nextAirAction < 65) {
				this.target = null;
				this.raven.enterIdleFlying();
				this.raven.getNavigation().stop();
				this.hoverTargetY = Double.NaN;
				this.hoverMoveCooldown = 0;
				this.activityTicks = 80 + this.raven.getRandom().nextInt(121);
				return;
			}
			this.target = this.findFlightTarget();
			if (this.target != null) {
				this.beginPlannedFlight(this.target);
			}
		}
	}

	/**
	 * Only applies in flight states; a pending route or landing search counts as progress. Moving
	 * less than 0.005 blocks (2.5e-5 squared) per tick counts as stalled. After 20 stalled ticks a
	 * nearby support gets priority; otherwise a raven with a destination gives up after 40 ticks
	 * and hovers at its current height.
	 */
	private boolean recoverStalledFlight() {
		RavenState state = this.raven.getRavenState();
		if (state != RavenState.FLYING
			&& state != RavenState.IDLE_FLYING) {
			this.flightProgressPosition = null;
			this.flightStalledTicks = 0;
			return false;
		}
		if (this.wildRoute.isSearchPending()
			|| this.raven instanceof RavenEntity wild && wild.isWildLandingSearchPending()) {
			this.flightProgressPosition = this.raven.position();
			this.flightStalledTicks = 0;
			return false;
		}
		if (this.flightProgressPosition == null
			|| this.raven.position().distanceToSqr(this.flightProgressPosition) > 2.5e-5) {
			this.flightProgressPosition = this.raven.position();
			this.flightStalledTicks = 0;
			return false;
		}
		this.flightStalledTicks++;
		if (this.flightStalledTicks < 20) {
			return false;
		}
		// Raises the sample by 0.001 so a height a tiny float error below a block boundary still
		// maps to the block above it.
		BlockPos landing = BlockPos.containing(
			this.raven.getX(), this.raven.getY() + 0.001, this.raven.getZ());
		double surfaceY = this.raven.getLandingSurfaceY(landing);
		double gap = this.raven.getY() - surfaceY;
		// For example, Y = 65.3 above a surface at 65.0 gives a gap of 0.3, within MAX_HOP_RISE,
		// so the raven drops once the vertical segment is clear.
		if (this.raven.isValidGroundSupport(landing.below())
			&& gap >= -0.001 && gap <= MAX_HOP_RISE
			&& RavenFlightClearance.isClearSegment(this.raven, this.raven.position(),
				new Vec3(this.raven.getX(), surfaceY, this.raven.getZ()))) {
			this.raven.enterIdleFlying();
			this.raven.getNavigation().stop();
			// Stalled just above a valid support: drop straight onto it.
			this.raven.getMoveControl().setWantedPosition(
				this.raven.getX(), this.raven.getY(), this.raven.getZ(), 0.0);
			this.raven.setDeltaMovement(Vec3.ZERO);
			// The drop is at most 0.06 blocks per tick, and slightly more than the gap when the
			// gap is small: a gap of 0.01 moves 0.012.
			this.raven.move(net.minecraft.world.entity.MoverType.SELF,
				new Vec3(0.0, -Math.min(0.06, gap + 0.002), 0.0));
			if (this.raven.onGround()) {
				this.clearStalledFlight();
				this.raven.enterStand();
				this.raven.triggerAnim("action_controller", "idle_flying_into_stand_idle");
				// After touching down, the raven stays on the ground for at least 160 ticks and
				// waits 18 ticks before its next choice.
				this.groundActivityUntil = this.raven.level().getGameTime() + 160L;
				this.activityTicks = 18;
			} else {
				// Not down yet; keep the stall count so the descent continues next tick.
				this.flightProgressPosition = this.raven.position();
				this.flightStalledTicks = 20;
			}
			return true;
		}
		// A hover with no destination may sit still, so the count simply restarts.
		if (this.target == null && this.landingTarget == null) {
			this.flightStalledTicks = 0;
			return false;
		}
		// Between 20 and 39 stalled ticks the normal handling keeps trying. At 40 everything is
		// halted and the raven hovers at its current height for 20 ticks.
		if (this.flightStalledTicks >= 40) {
			this.clearStalledFlight();
			this.raven.enterIdleFlying();
			this.hoverTargetY = this.raven.getY();
			this.hoverMoveCooldown = 20;
			this.activityTicks = 20;
			return true;
		}
		return false;
	}

	/**
	 * Halts all motion and drops the route, landing and target, leaving the raven in place with no
	 * destination.
	 */
	private void clearStalledFlight() {
		this.wildRoute.clear();
		this.raven.getNavigation().stop();
		this.raven.getMoveControl().setWantedPosition(
			this.raven.getX(), this.raven.getY(), this.raven.getZ(), 0.0);
		this.raven.setDeltaMovement(Vec3.ZERO);
		this.raven.setLandingInProgress(false);
		this.landingTarget = null;
		this.landingApproachTicks = 0;
		this.landingFromIdleFlying = false;
		this.target = null;
		this.flightProgressPosition = null;
		this.flightStalledTicks = 0;
	}

	/**
	 * Drops the pending route and the stall tracking but leaves target and landingTarget as they
	 * are.
	 */
	private void resetFlightObstacleAvoidance() {
		this.pendingFlightTarget = null;
		this.wildRoute.clear();
		this.flightProgressPosition = null;
		this.flightStalledTicks = 0;
	}

	/**
	 * target stays null until the route is confirmed, and the route check runs at once in the same
	 * tick. Callers set their own activity duration afterwards.
	 */
	private void beginPlannedFlight(Vec3 destination) {
		this.activityTicks = 0;
		this.pendingFlightTarget = destination;
		this.target = null;
		this.tickPendingFlight();
	}

	private boolean isWaitingOnGround() {
		RavenState state = this.raven.getRavenState();
		return state == RavenState.STAND || state == RavenState.WALK
			|| state == RavenState.HOP;
	}

	private void tickPendingFlight() {
		Vec3 destination = this.pendingFlightTarget;
		if (destination == null) {
			return;
		}
		RavenWildFlightRoute.Result status = this.wildRoute.prepare(destination, 1.0);
		WildRavenTrace.event(this.raven, "flight-route-" + status,
			"target=" + destination + ", searching=" + this.wildRoute.isSearchPending()
				+ ", watch=" + this.airWatchActive
				+ ", activityTicks=" + this.activityTicks);
		// A confirmed route with takeoff allowed lifts off, makes the destination the active
		// target and follows the route for 100..300 ticks.
		if (status == RavenWildFlightRoute.Result.MOVING && !this.raven.isTakeoffBlocked()) {
			if (this.raven instanceof RavenEntity wild) {
				wild.beginConfirmedWildFlight();
			} else {
				this.raven.enterFlying(false);
			}
			this.target = destination;
			this.pendingFlightTarget = null;
			this.wildRoute.follow(destination, 1.0);
			this.flightProgressPosition = this.raven.position();
			this.flightStalledTicks = 0;
			this.activityTicks = 100 + this.raven.getRandom().nextInt(201);
			return;
		}
		// A failed, already-arrived or blocked route is dropped. A grounded raven stands and
		// re-chooses after 8 ticks; an airborne one waits 30.
		if (status == RavenWildFlightRoute.Result.FAILED
			|| status == RavenWildFlightRoute.Result.ARRIVED
			|| this.raven.isTakeoffBlocked()) {
			this.pendingFlightTarget = null;
			this.target = null;
			this.wildRoute.clear();
			if (this.isWaitingOnGround()) {
				this.raven.enterStand();
				this.activityTicks = 8;
			} else {
				if (this.raven instanceof RavenEntity wild) {
					wild.waitForWildFlightRoute();
				} else {
					this.raven.enterIdleFlying();
				}
				this.activityTicks = 30;
			}
			return;
		}
		// The route is still being searched: keep the ground walking or waiting
		// cadence alive until the flight can start.
		if (this.isWaitingOnGround()) {
			// If the countdown ends while the route is still pending, chooseGroundActivity runs
			// with pendingFlightTarget still set, which stops it from planning a second flight.
			if (--this.activityTicks <= 0) {
				if (this.raven.onGround()) {
					this.chooseGroundActivity();
				}
			} else if (this.raven.getRavenState() == RavenState.WALK) {
				this.tickWalking();
			} else if (this.raven.getRavenState() == RavenState.HOP) {
				this.tickHopping();
			}
		} else if (this.raven instanceof RavenEntity wild) {
			wild.waitForWildFlightRoute();
		}
	}

	/**
	 * Active only while flying toward a target with no landing, leash or breeding task. ARRIVED
	 * hands over to tickFlying's arrival handling, MOVING keeps following, and any other result
	 * replans. It returns true whenever it is active, so tick stops there.
	 */
	private boolean tickFlightObstacleAvoidance() {
		RavenState state = this.raven.getRavenState();
		if ((state != RavenState.FLYING
			&& state != RavenState.IDLE_FLYING)
			|| this.landingTarget != null || this.raven.isLandingInProgress()
			|| this.raven.isPerformingBreedingTask() || this.raven.isLeashed()
			|| this.target == null) {
			this.wildRoute.clear();
			return false;
		}
		RavenWildFlightRoute.Result status = this.wildRoute.prepare(this.target, 1.0);
		WildRavenTrace.event(this.raven, "follow-route-" + status,
			"target=" + this.target + ", watch=" + this.airWatchActive
				+ ", stalledTicks=" + this.flightStalledTicks);
		if (status == RavenWildFlightRoute.Result.ARRIVED) {
			this.wildRoute.clear();
			this.tickFlying();
			return true;
		}
		if (status == RavenWildFlightRoute.Result.MOVING) {
			if (this.raven instanceof RavenEntity wild) {
				wild.beginConfirmedWildFlight();
			} else {
				this.raven.enterFlying(false);
			}
			this.wildRoute.follow(this.target, 1.0);
			return true;
		}
		// The current route can't be followed; plan the flight again.
		this.beginPlannedFlight(this.target);
		return true;
	}

	/**
	 * Outside air watch, groundClearance reduces to Y minus the minimum flight height plus 2. A
	 * value below 2 means the raven is under the flight band, for example Y 69.5 with a minimum of
	 * 70, and it lands on its own column when the support is safe.
	 */
	private void tickHovering() {
		BlockPos column = BlockPos.containing(
			this.raven.getX(), this.raven.getY(), this.raven.getZ());
		BlockPos surfaceAir = this.raven.level().getHeightmapPos(
			net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, column);
		RavenGroup group = this.raven.getRavenGroup();
		if (group == null || !group.isAirWatch(this.raven)) {
			double groundClearance = this.raven.getY()
				- (this.raven.getMinimumFlightY(this.raven.getX(), this.raven.getZ()) - 2.0);
			if (groundClearance < 2.0) {
				BlockPos landing = new BlockPos(column.getX(), surfaceAir.getY(), column.getZ());
				if (this.isSafeLandingBlock(landing.below())) {
					this.beginLandingApproach(landing);
					return;
				}
			}
		}
		double minY = this.raven.getMinimumFlightY(this.raven.getX(), this.raven.getZ());
		double maxY = this.raven.getMaximumFlightY(this.raven.getX(), this.raven.getZ());
		if (this.hoverMoveCooldown > 0) {
			this.hoverMoveCooldown--;
		}
		// Keep the hover height inside the flight band and pick a new one when the cooldown runs out.
		if (this.raven.getY() < minY) {
			this.hoverTargetY = minY;
			this.hoverMoveCooldown = 40;
		} else if (this.raven.getY() > maxY) {
			this.hoverTargetY = maxY;
			this.hoverMoveCooldown = 40;
		} else if (Double.isNaN(this.hoverTargetY) || this.hoverTargetY < minY
			|| this.hoverTargetY > maxY || this.hoverMoveCooldown <= 0) {
			this.hoverTargetY = minY + this.raven.getRandom().nextInt(7);
			this.hoverMoveCooldown = 80 + this.raven.getRandom().nextInt(81);
		}
		// The clamp also covers a band that has moved since the target was chosen.
		this.hoverTargetY = Math.max(minY, Math.min(maxY, this.hoverTargetY));
		if (this.raven instanceof RavenEntity wild) {
			RavenWildFlightMotion.hover(wild, this.hoverTargetY);
		} else {
			this.raven.moveVerticallyInIdleFlight(this.hoverTargetY, 0.1);
		}
	}

	/**
	 * An airborne raven lands nearby or, when no spot is found, flies. On the ground the order is:
	 * air watch, a 25% chance to peck, then a walk or hop target, where higher targets are flown
	 * to instead.
	 */
	private void chooseGroundActivity() {
		// The same 0.04-block nudge as in start, so a raven resting just above a surface counts as
		// grounded.
		if (!this.raven.onGround() && !this.raven.level().noCollision(this.raven, this.raven.getBoundingBox().move(0.0, -0.04, 0.0))) {
			this.raven.move(net.minecraft.world.entity.MoverType.SELF, new Vec3(0.0, -0.04, 0.0));
		}
		if (!this.raven.onGround()) {
			BlockPos landing = this.findLandingPosition();
			if (landing != null) {
				this.beginLandingApproach(landing);
			} else {
				this.chooseFlightActivity();
			}
			return;
		}

		this.raven.getNavigation().stop();
		this.raven.enterStand();

		RavenGroup group = this.raven.getRavenGroup();
		if (this.pendingFlightTarget == null
			&& group != null && group.isAirWatch(this.raven) && !this.raven.isTakeoffBlocked()) {
			this.chooseAirWatchActivity();
			return;
		}

		if (this.raven.getRandom().nextInt(100) < 25 && this.raven instanceof RavenEntity wild) {
			int duration = wild.playWildGroundPeck();
			// A duration of 0 means no peck was played and a ground target is chosen instead;
			// otherwise the peck time plus 8..20 ticks is waited out.
			if (duration > 0) {
				this.target = null;
				this.activityTicks = duration + 8 + this.raven.getRandom().nextInt(13);
				return;
			}
		}

		BlockPos targetPos = this.findGroundTarget();
		if (targetPos == null) {
			this.raven.enterStand();
			this.target = null;
			this.activityTicks = 20;
			return;
		}
		double rise = targetPos.getY() - this.raven.getY();
		// Targets higher than a hop are reached by flying.
		if (this.pendingFlightTarget == null && rise > MAX_HOP_RISE && !this.raven.isTakeoffBlocked()) {
			Vec3 flightTarget = this.createFlightPointAboveTerrain(
				targetPos.getX() + 0.5, targetPos.getZ() + 0.5);
			if (flightTarget != null) {
				this.target = flightTarget;
				this.beginPlannedFlight(flightTarget);
				this.activityTicks = 80 + this.raven.getRandom().nextInt(121);
				return;
			}
		}
		// With a flight already pending, a high target is skipped and the choice is retried in 8
		// ticks.
		if (this.pendingFlightTarget != null && rise > MAX_HOP_RISE) {
			this.target = null;
			this.activityTicks = 8;
			return;
		}
		this.target = Vec3.atBottomCenterOf(targetPos);

		int groupSize = this.raven.getGroupSize();
		// For example, a group of 4 hops 40% of the time. Sizes not listed, such as 0 or more than
		// 6, use 50%.
		int hopChance = switch (groupSize) {
			case 1, 2 -> 70;
			case 3 -> 60;
			case 4 -> 40;
			case 5, 6 -> 30;
			default -> 50;
		};
		boolean wantsHop = this.raven.getRandom().nextInt(100) < hopChance;
		// A hop requires the target to be within MAX_HOP_RISE; otherwise, or on a failed roll, the
		// raven walks there by navigation at speed 0.8. Both last 40..120 ticks.
		if (wantsHop && rise <= MAX_HOP_RISE) {
			this.raven.enterHop();
			this.raven.hopToward(targetPos);
			this.hopCooldown = HOP_INTERVAL_TICKS;
			this.activityTicks = 40 + this.raven.getRandom().nextInt(81);
		} else {
			this.raven.enterWalk();
			this.raven.getNavigation().moveTo(this.target.x, this.target.y, this.target.z, 0.8D);
			this.activityTicks = 40 + this.raven.getRandom().nextInt(81);
		}
	}

	private void tickWalking() {
		// Once navigation finishes or gives up, the raven stands and picks its next activity.
		if (this.target == null || this.raven.getNavigation().isDone()) {
			this.raven.getNavigation().stop();
			this.target = null;
			this.raven.enterStand();
			this.chooseNextActivity();
		}
	}

	private void tickHopping() {
		if (this.target == null) {
			this.raven.enterStand();
			this.chooseNextActivity();
			return;
		}

		double dx = this.target.x - this.raven.getX();
		double dz = this.target.z - this.raven.getZ();
		double horizontalDistanceSqr = dx * dx + dz * dz;
		// Arrival is within 0.5 blocks horizontally (0.25 squared).
		if (horizontalDistanceSqr <= 0.25) {
			this.target = null;
			this.hopCooldown = 0;
			this.raven.enterStand();
			this.chooseNextActivity();
			return;
		}

		// The hop block keeps the raven's own height, so only horizontal direction is taken from
		// the target.
		BlockPos hopTarget = BlockPos.containing(this.target.x, this.raven.getY(), this.target.z);
		this.raven.hopToward(hopTarget);

		// The cooldown counts down on each tick and the animation fires on the tick it reaches
		// zero: with 7 set, it fires on the seventh call.
		if (this.hopCooldown > 0) {
			this.hopCooldown--;
			if (this.hopCooldown > 0) {
				return;
			}
		}

		this.raven.triggerHopAnimation();
		this.hopCooldown = HOP_INTERVAL_TICKS;
	}

	/**
	 * A travelling group flies in legs of at most 16 blocks, for example a waypoint 16 blocks east
	 * for a destination 40 blocks east. Within 16 blocks it aims for a spot within 6 blocks of the
	 * destination, then the destination itself. Otherwise it picks a local point.
	 */
	private Vec3 findFlightTarget() {
		RavenGroup group = this.raven.getRavenGroup();
		if (group != null && group.isReadyToTravel(this.raven)) {
			Vec3 destination = group.getTravelTarget();
			double dx = destination.x - this.raven.getX();
			double dz = destination.z - this.raven.getZ();
			double distance = Math.sqrt(dx * dx + dz * dz);
			if (distance > 16.0) {
				double stepX = this.raven.getX() + dx / distance * 16.0;
				double stepZ = this.raven.getZ() + dz / distance * 16.0;
				return this.createFlightPointAboveTerrain(stepX, stepZ);
			}
			double spreadX = this.raven.getRandom().nextInt(13) - 6.0;
			double spreadZ = this.raven.getRandom().nextInt(13) - 6.0;
			Vec3 target = this.createFlightPointAboveTerrain(destination.x + spreadX, destination.z + spreadZ);
			return target != null ? target : this.createFlightPointAboveTerrain(destination.x, destination.z);
		}
		// When the group wants a new area and the scan is done, the scan's field or a random
		// distant point becomes the travel target, and the flight target is worked out again with
		// it.
		if (group != null && group.getTravelTarget() == null && group.shouldTravelToNewArea()) {
			if (this.fieldSearch != null && this.fieldSearch.finished) {
				Vec3 travel = this.findAttractiveWheatTarget();
				if (travel == null) {
					travel = this.findNewTravelTarget();
				}
				// Only the local handle is cleared here. The shared entry is removed by
				// advanceFieldSearch once the group has a travel target.
				this.fieldSearch = null;
				if (travel != null) {
					group.setTravelTarget(travel);
					return this.findFlightTarget();
				}
			}
		}

		Vec3 center = group == null ? null : group.getAreaCenter();
		if (center == null) {
			center = this.raven.position();
		}
		// Outside the soft area and not feeding, the raven picks within 4 blocks of the center,
		// which pulls it back; otherwise within 7.
		if (group != null && group.isOutsideSoftArea(this.raven) && !group.isFeedingAreaActive()) {
			return this.findLocalFlightTarget(center, 4);
		}
		return this.findLocalFlightTarget(center, 7);
	}

	/**
	 * Makes 24 tries within ±radius blocks on each axis and returns the first point
	 * createFlightPointAboveTerrain accepts.
	 */
	private Vec3 findLocalFlightTarget(Vec3 center, int radius) {
		for (int i = 0; i < 24; i++) {
			double x = center.x + this.raven.getRandom().nextInt(radius * 2 + 1) - radius;
			double z = center.z + this.raven.getRandom().nextInt(radius * 2 + 1) - radius;
			Vec3 flightPoint = this.createFlightPointAboveTerrain(x, z);
			if (flightPoint != null) {
				return flightPoint;
			}
		}
		return null;
	}

	private Vec3 createFlightPointAboveTerrain(double x, double z) {
		if (!this.raven.level().hasChunkAt(BlockPos.containing(x, this.raven.getY(), z))) {
			return null;
		}
		long now = this.raven.level().getGameTime();
		// The first clearance is 2.5..6.5 blocks and holds for 120 ticks. After that it shifts by
		// up to ±1 every 100..240 ticks, clamped to 1.5..7.5.
		if (Double.isNaN(this.cruiseClearance)) {
			this.cruiseClearance = 2.5
				+ this.raven.getRandom().nextDouble() * 4.0;
			this.nextCruiseChange = now + 120L;
		}
		if (now >= this.nextCruiseChange) {
			this.cruiseClearance = Math.max(1.5,
				Math.min(7.5, this.cruiseClearance + (this.raven.getRandom().nextDouble() - 0.5) * 2.0));
			this.nextCruiseChange = now + 100L + this.raven.getRandom().nextInt(141);
		}
		double min = this.raven.getMinimumFlightY(x, z);
		double max = this.raven.getMaximumFlightY(x, z);
		double preferred = this.raven.getSolidTerrainY(x, z) + this.cruiseClearance;
		// While airborne, only move part of the way toward the preferred cruising height.
		double y = this.raven.onGround()
			? preferred
			: this.raven.getY() + Math.max(-1.75, Math.min(1.75, (preferred - this.raven.getY()) * 0.45));
		// For example, at Y 70 with a preferred height of 66, (66 - 70) * 0.45 = -1.8 is capped at
		// -1.75, giving 68.25 before the band clamp.
		y = Math.max(min, Math.min(max, y));
		// The point is snapped to the block center, and vertical offsets around the chosen height
		// are tried in turn until one is clear and navigable.
		for (double offset : new double[] {0.0, -0.75, 0.75, -1.5, 1.5, 2.5}) {
			Vec3 point = new Vec3(Math.floor(x) + 0.5,
				Math.max(min, Math.min(max, y + offset)), Math.floor(z) + 0.5);
			// Points within 2 blocks horizontally but more than 1.5 blocks up or down are skipped,
			// which avoids near-vertical flights.
			if (this.raven.position().subtract(point).horizontalDistanceSqr() < 4.0
				&& Math.abs(point.y - this.raven.getY()) > 1.5) {
				continue;
			}
			if (RavenFlightClearance.isClearAt(this.raven, point)
				&& RavenWildHabitat.canNavigate(
					this.raven, net.minecraft.core.BlockPos.containing(point))) {
				return point;
			}
		}
		return null;
	}

	/**
	 * Scan state. stage is 0 for the column scan, 1 for the flood fill, 2 for ripe-wheat selection
	 * and 3 for other-crop selection. finished with a null result means no field was accepted.
	 */
	private static class FieldSearch {
		final BlockPos center;
		/**
		 * Starting at Long.MIN_VALUE lets the first call always advance.
		 */
		long lastAdvancedTick = Long.MIN_VALUE;
		/**
		 * Farmland positions found but not yet assigned to a field, and the flood-fill queue for
		 * the field currently being counted.
		 */
		final java.util.Set<BlockPos> remaining = new java.util.HashSet<>();
		final java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
		final java.util.List<FeedingField> fields = new java.util.ArrayList<>();
		int columnIndex;
		int stage;
		int fieldIndex;
		int ripeCount, otherCount;
		BlockPos ripeTarget, otherTarget;
		boolean finished;
		Vec3 result;

		FieldSearch(BlockPos center) {
			this.center = center.immutable();
		}
	}

	private BlockPos findGroundTarget() {
		RavenGroup group = this.raven.getRavenGroup();
		Vec3 center = group == null ? null : group.getAreaCenter();
		// Outside the soft area and not feeding, one try aims within ±4 blocks of the group
		// center. After that, 12 tries within ±4 blocks of the raven accept only ground within
		// MAX_HOP_RISE of its height that has a safe support and clear space.
		if (group != null && center != null && group.isOutsideSoftArea(this.raven)
			&& !group.isFeedingAreaActive()) {
			BlockPos candidate = BlockPos.containing(
				center.x + this.raven.getRandom().nextInt(9) - 4.0,
				center.y,
				center.z + this.raven.getRandom().nextInt(9) - 4.0);
			BlockPos ground = BlockPos.containing(candidate.getX(),
				this.raven.getSolidTerrainY(candidate.getX() + 0.5, candidate.getZ() + 0.5),
				candidate.getZ());
			if (Math.abs(ground.getY() - this.raven.getY()) <= MAX_HOP_RISE
				&& this.isSafeLandingBlock(ground.below())
				&& RavenFlightClearance.isClearAt(
					this.raven, net.minecraft.world.phys.Vec3.atBottomCenterOf(ground))) {
				return ground;
			}
		}
		for (int i = 0; i < 12; i++) {
			BlockPos candidate = this.raven.blockPosition().offset(
				this.raven.getRandom().nextInt(9) - 4, 2, this.raven.getRandom().nextInt(9) - 4);
			BlockPos ground = BlockPos.containing(candidate.getX(),
				this.raven.getSolidTerrainY(candidate.getX() + 0.5, candidate.getZ() + 0.5),
				candidate.getZ());
			if (Math.abs(ground.getY() - this.raven.getY()) <= MAX_HOP_RISE
				&& this.isSafeLandingBlock(ground.below())
				&& RavenFlightClearance.isClearAt(
					this.raven, net.minecraft.world.phys.Vec3.atBottomCenterOf(ground))) {
				return ground;
			}
		}
		return null;
	}

	/**
	 * The landing position is the block above the support, and the aim point sits one block higher
	 * in that column. The raven only flies to the column when it is more than about 0.45 blocks
	 * away (0.2 squared). The approach gives up after 120 ticks.
	 */
	private void beginLandingApproach(BlockPos landing) {
		this.raven.setLandingInProgress(true);
		this.landingTarget = landing;
		this.landingFromIdleFlying = this.raven.getRavenState() == RavenState.IDLE_FLYING;
		this.hoverTargetY = Double.NaN;
		this.hoverMoveCooldown = 0;
		this.target = new Vec3(landing.getX() + 0.5, landing.getY() + 1.0, landing.getZ() + 0.5);
		double initialDx = this.raven.getX() - this.target.x;
		double initialDz = this.raven.getZ() - this.target.z;
		if (initialDx * initialDx + initialDz * initialDz > 0.2) {
			this.raven.flyToLandingColumn(this.target.x, this.target.y, this.target.z, 0.75);
		}
		this.activityTicks = 100;
		this.landingApproachTicks = 120;
	}

	/**
	 * Each tick it checks the timeout and that the support is still safe. It then lines up over
	 * the column at one block above the surface, descends until within 0.35 blocks, and lands. If
	 * landAt refuses, it keeps sinking at a slower 0.08.
	 */
	private void tickLandingApproach() {
		BlockPos landing = this.landingTarget;
		if (landing == null) {
			return;
		}

		if (--this.landingApproachTicks <= 0) {
			this.cancelLandingApproach();
			return;
		}

		BlockPos support = landing.below();
		if (!this.isSafeLandingBlock(support)) {
			this.cancelLandingApproach();
			return;
		}

		double centerX = landing.getX() + 0.5;
		double centerZ = landing.getZ() + 0.5;
		double dx = this.raven.getX() - centerX;
		double dz = this.raven.getZ() - centerZ;
		double horizontalDistanceSqr = dx * dx + dz * dz;

		if (horizontalDistanceSqr > 0.2) {
			this.target = new Vec3(centerX, this.raven.getLandingSurfaceY(landing) + 1.0, centerZ);
			this.raven.flyToLandingColumn(centerX, this.raven.getLandingSurfaceY(landing) + 1.0, centerZ, 0.8D);
			return;
		}

		this.target = new Vec3(centerX, this.raven.getLandingSurfaceY(landing), centerZ);
		double verticalDistance = Math.abs(this.raven.getY() - this.raven.getLandingSurfaceY(landing));
		if (verticalDistance > 0.35) {
			this.raven.moveVerticallyInIdleFlight(this.raven.getLandingSurfaceY(landing), 0.1);
			this.landingFromIdleFlying = true;
			return;
		}

		this.raven.getNavigation().stop();
		if (!this.raven.landAt(landing)) {
			this.raven.moveVerticallyInIdleFlight(this.raven.getLandingSurfaceY(landing), 0.08);
			this.landingFromIdleFlying = true;
			return;
		}

		this.raven.setLandingInProgress(false);
		this.landingTarget = null;
		this.landingApproachTicks = 0;
		this.landingFromIdleFlying = false;
		this.target = null;
		// After touching down, the raven keeps to the ground for 160..320 ticks and waits 18 ticks
		// before its next choice.
		this.groundActivityUntil = this.raven.level().getGameTime() + 160L + this.raven.getRandom().nextInt(161);
		this.activityTicks = 18;
	}

	/**
	 * An aborted landing always leads back into a flight choice.
	 */
	private void cancelLandingApproach() {
		this.raven.setLandingInProgress(false);
		this.landingTarget = null;
		this.landingApproachTicks = 0;
		this.landingFromIdleFlying = false;
		this.target = null;
		this.chooseFlightActivity();
	}

	/**
	 * Searches radii 0 to 7, with 12 random columns at each radius (96 tries at most); radius 0 is
	 * the raven's own column. Each column is judged by the block under its heightmap position.
	 */
	private BlockPos findLandingPosition() {
		// Air-watch ravens stay airborne and never pick a landing spot.
		RavenGroup group = this.raven.getRavenGroup();
		if (group != null && group.isAirWatch(this.raven)) {
			return null;
		}
		BlockPos origin = this.raven.blockPosition();
		for (int radius = 0; radius <= 7; radius++) {
			for (int i = 0; i < 12; i++) {
				BlockPos candidate = origin.offset(
					this.raven.getRandom().nextInt(radius * 2 + 1) - radius,
					0,
					this.raven.getRandom().nextInt(radius * 2 + 1) - radius);
				BlockPos ground = this.raven.level().getHeightmapPos(
					net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, candidate);
				if (this.isSafeLandingBlock(ground.below())) {
					return ground;
				}
			}
		}
		return null;
	}

	/**
	 * Rejects air and hot blocks. For untamed ravens, the column is also scanned from its top down
	 * to just above the support: leaves always pass, logs pass only once leaves were seen above
	 * them, and any other block with collision rejects the spot. A tree trunk under a canopy
	 * passes, but a roof does not.
	 */
	private boolean isSafeLandingBlock(BlockPos pos) {
		net.minecraft.world.level.Level level = this.raven.level();
		net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
		if (state.isAir() || state.is(net.minecraft.world.level.block.Blocks.LAVA) || state.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
			|| state.is(net.minecraft.world.level.block.Blocks.FIRE) || state.is(net.minecraft.world.level.block.Blocks.SOUL_FIRE)) {
			return false;
		}
		if (!this.raven.isTamed()) {
			int top = level.getHeight(
				net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
				pos.getX(), pos.getZ()) - 1;
			boolean treeCanopy = false;
			net.minecraft.core.BlockPos.MutableBlockPos cursor =
				new net.minecraft.core.BlockPos.MutableBlockPos();
			for (int y = top; y > pos.getY(); y--) {
				cursor.set(pos.getX(), y, pos.getZ());
				net.minecraft.world.level.block.state.BlockState above = level.getBlockState(cursor);
				if (above.is(net.minecraft.tags.BlockTags.LEAVES)) {
					treeCanopy = true;
				} else if (!(treeCanopy && above.is(net.minecraft.tags.BlockTags.LOGS))
					&& !above.getCollisionShape(level, cursor).isEmpty()) {
					return false;
				}
			}
		}
		return this.raven.isValidGroundSupport(pos);
	}
}
