/*
 * Steers a tower-resident raven whenever it has a profession, a pending cage call or an unexpired
 * own-cage rest, and its home tower is active in the current dimension. Each tick, tick works
 * through a fixed priority: face a nearby player, drop calls while leashed, answer a cage or perch
 * call, leave a perch, finish a cage exit, handle life inside a cage, and otherwise fall through
 * to the base goal. The overridden hooks tickProfessionMovement and tickIdleInteraction add
 * picking, own-cage rest, voluntary cage visits, roaming flights between random landings, and the
 * flight back when the raven has left the tower area. Each activity keeps its own fields, and
 * helpers such as finishTowerRoaming, finishVoluntaryCageVisit, resetCageRestApproach and
 * cancelWorkplaceCall clear them, often restarting the base goal through super.stop and
 * super.start. Waits are game-time tick deadlines, with Long.MIN_VALUE marking a clock that has
 * not been set.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.RavensTower;
import com.quavizo.ravenstower.block.RavenCageBlock;
import com.quavizo.ravenstower.block.RavenCageCollision;
import com.quavizo.ravenstower.block.RavenHatchBlock;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenHatchBlockEntity;
import com.quavizo.ravenstower.cargo.RavenExpeditionAssignments;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.menu.RavenExpeditionMenu;
import com.quavizo.ravenstower.menu.RavenPerchMenu;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenPerchSavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps tower residents roaming, resting and answering workplace calls
 * inside their home tower.
 */
public class RavenTowerIdleGoal extends RavenTamedGoal {
	/**
	 * The raven this goal drives; it is cast to TamedRavenEntity wherever tamed-only calls such as
	 * cage lookups or flight searches are needed.
	 */
	private final AbstractRavenEntity messenger;
	/**
	 * Cached home tower, refreshed at most once every 20 ticks by getHomeTower and revalidated on
	 * each read.
	 */
	private RavenTowerRecord homeTower;

	/** Uses descent steering for legs that end more than three blocks below the raven. */
	private void flyTowerLeg(double x, double y, double z, double speed) {
		// A leg ending 4 blocks below the raven (raven at y 70, target at y 66) takes descent
		// steering; a leg 3 blocks down or any upward leg uses landing-column flight. Untamed
		// ravens use landing-column flight at any drop.
		if (this.messenger.getY() - y > 3.0 && this.messenger instanceof TamedRavenEntity tamed) {
			tamed.flyTowerRoamingDescent(x, y, z, speed);
		} else {
			this.messenger.flyToLandingColumn(x, y, z, speed);
		}
	}

	/**
	 * Flies a checked cage-exit step when the destination is close and clear,
	 * otherwise a regular tower leg.
	 */
	private void flyWorkplaceApproach(Vec3 destination) {
		// A squared distance of 9.0 means within 3 blocks. The direct cage-exit steering is used
		// only when the tower's step rules allow the move and the straight segment is clear; every
		// other case takes a regular tower leg at speed 1.0.
		if (this.messenger.position().distanceToSqr(destination) <= 9.0
				&& RavenTowerFlightRoute.isAllowedStep(this.messenger, this.messenger.position(), destination)
				&& RavenFlightClearance.isClearSegment(this.messenger, this.messenger.position(), destination)) {
			this.flyCheckedCageExit(destination);
		} else {
			this.flyTowerLeg(destination.x, destination.y, destination.z, 1.0);
		}
	}
	/**
	 * Long.MIN_VALUE means the tower has never been looked up, which forces a lookup on the first
	 * getHomeTower call.
	 */
	private long lastTowerCheck = Long.MIN_VALUE;
	/**
	 * Return-to-tower state: set once the raven is found outside the tower area, with the chosen
	 * landing, a search cooldown and an approach-tick budget.
	 */
	private boolean returningToTower;
	private BlockPos returnLanding;
	private int returnSearchCooldown;
	private int returnApproachTicks;
	/**
	 * Cage whose confined state was last initialised; tick compares it with the cage the raven is
	 * in to detect entering a different cage.
	 */
	private BlockPos confinedCagePos;
	/**
	 * Landing point picked for an airborne raven entering an open cage, valid until the game time
	 * in cageEntryUntil.
	 */
	private Vec3 cageEntryLanding;
	private long cageEntryUntil;
	private int confinedIdleTicks;
	/**
	 * Current in-cage action chosen by chooseConfinedIdle: 0 stands still, 1 walks there through
	 * navigation, 2 hops there.
	 */
	private int confinedAction;
	private BlockPos confinedMoveTarget;
	private int confinedHopCooldown;
	/**
	 * Long.MIN_VALUE means no pick has been scheduled yet; the first check only schedules one.
	 */
	private long nextVisualPickTick = Long.MIN_VALUE;
	private long visualPickUntil;
	private boolean groundInteractionActive;
	private long nextGroundInteractionTick;
	/**
	 * One-entry cache of the last elevation check for a tree rest landing, reused for 40 ticks.
	 */
	private BlockPos checkedRestHeightPosition;
	private long checkedRestHeightTick = Long.MIN_VALUE;
	private boolean checkedRestHeightResult;
	/**
	 * State of the active cage or perch call: its target, whether it is a cage, its deadline, and
	 * the door and exit points for leaving a cage first.
	 */
	private BlockPos activeRecallTarget;
	private boolean activeRecallIsCage;
	private long recallDeadline;
	private Vec3 recallDoorTarget;
	private Vec3 recallExitTarget;
	/**
	 * Perch the current perch call is flying to, its approach-tick count, and whether the raven
	 * has landed on its seat.
	 */
	private BlockPos calledPerchPos;
	private int perchCallApproachTicks;
	private boolean landedAtCalledPerch;
	/**
	 * Two-point cage exit used by roaming: the door point is flown first, then the point outside,
	 * before the deadline.
	 */
	private Vec3 cageExitTarget;
	private Vec3 cageExitDoorTarget;
	private long cageExitDeadline;
	private int cageExitApproachTicks;
	/**
	 * Roaming flight state: target landing block, when the next roam may start, and the
	 * perch-departure window opened after a perch call.
	 */
	private BlockPos roamingLanding;
	private long nextRoamingTick = Long.MIN_VALUE;
	private long perchDepartureUntil;
	private long nextPerchDepartureAttempt;
	private Vec3 perchDepartureTarget;
	/**
	 * Roaming progress tracking; every 40 ticks the position is compared with
	 * roamingProgressPosition to count stuck checks.
	 */
	private int roamingApproachTicks;
	private int roamingProgressTicks;
	private int roamingStuckChecks;
	private Vec3 roamingProgressPosition;
	/**
	 * Where and since when the raven has hovered without moving, and whether a flight search was
	 * pending during that hover.
	 */
	private Vec3 stationaryAirPosition;
	private long stationaryAirSince = Long.MIN_VALUE;
	private boolean stationaryAirWaitedForSearch;
	/**
	 * Landing that recently failed, avoided by roaming searches until blockedRoamingUntil.
	 */
	private BlockPos blockedRoamingLanding;
	private long blockedRoamingUntil;
	/**
	 * Until this time roaming does not roll for a voluntary cage visit, giving the raven room
	 * after a stationary-air reset.
	 */
	private long airRecoveryUntil;
	/**
	 * Game time before which a raven outside any cage does not start an own-cage rest or a
	 * voluntary visit; set after each roaming cage exit.
	 */
	private long cageReturnAllowedAt;
	private BlockPos cageRestApproachPos;
	private int cageRestApproachTicks;
	private long nextCageRestAttempt;
	private BlockPos voluntaryCagePos;
	private boolean voluntaryCageArrived;
	private int voluntaryCageApproachTicks;
	/**
	 * End of the current ground-idle window; Long.MIN_VALUE means no window has been opened since
	 * the goal was built.
	 */
	private long groundActivityUntil = Long.MIN_VALUE;
	private boolean roamingDescending;
	private boolean roamingWideDescent;
	private long groundLandingUntil;
	/**
	 * Octant (0..7, each 45 degrees) where the next roaming search starts; advanced after each
	 * successful pick.
	 */
	private int roamingSector;
	/**
	 * Fraction of the free height above a landing used for the cruise height; drawn anew by each
	 * roaming search.
	 */
	private double roamingCruiseFraction = 0.5;
	private Vec3 roamingFlightTarget;
	/**
	 * Cruise ticks left before the raven descends instead of chaining another roaming leg; -1
	 * means no cruise has started.
	 */
	private long roamingCruiseTicksRemaining = -1;
	private long lastRoamingCruiseTick = Long.MIN_VALUE;
	/**
	 * Cage whose ceiling the raven is being settled down from, or null when no ceiling recovery
	 * runs.
	 */
	private BlockPos cageCeilingSettling;

	/**
	 * Static, so the limit of 64 logged call aborts is shared by every instance of this goal.
	 */
	private static int recallDiagnosticCount;
	/**
	 * Two-point hatch crossing used when a call's flight search fails; attempted at most once per
	 * call target.
	 */
	private List<Vec3> recallEntryRoute;
	private boolean recallEntryAttempted;
	private int recallEntryIndex;

	public RavenTowerIdleGoal(AbstractRavenEntity raven) {
		super(raven);
		this.messenger = raven;

		// The first roaming search starts in a random octant rather than the same one for every
		// raven.
		this.roamingSector = raven.getRandom().nextInt(8);
	}

	/**
	 * Returns null on the client, when no tower is registered, or when the cached tower is
	 * inactive or in another dimension.
	 */
	private RavenTowerRecord getHomeTower() {
		if (this.messenger.level() instanceof ServerLevel serverLevel) {
			long now = serverLevel.getGameTime();
			// With a check at tick 100, the registry is queried again from tick 120; between
			// queries only the cached record is revalidated.
			if (this.lastTowerCheck == Long.MIN_VALUE || now - this.lastTowerCheck >= 20) {
				this.lastTowerCheck = now;
				this.homeTower = RavenTowerSavedData.get(serverLevel.getServer())
					.getActiveTowerForRaven(this.messenger);
			}
			if (this.homeTower != null && this.homeTower.isActive()
					&& this.homeTower.getDimension().equals(serverLevel.dimension()))
				return this.homeTower;
		}
		return null;
	}

	@Override
	public boolean canUse() {
		// A raven with no profession runs this goal only while a cage call is pending or its
		// own-cage rest is still running; every raven also needs a valid home tower.
		return super.canUse()
			&& (this.messenger.getProfession() != RavenProfession.NONE
				|| this.messenger.getRequestedCageCall() != null
				|| this.messenger.getOwnCageRestUntil() > this.messenger.level().getGameTime())
			&& this.getHomeTower() != null;
	}

	@Override
	public boolean canContinueToUse() {
		// Rechecking the full start condition stops the goal as soon as the tower becomes invalid
		// or the call or rest lapses.
		return this.canUse();
	}
	@Override
	protected int groundStandPauseTicks() {
		// Pauses of 3 to 8 ticks between ground steps.
		return 3 + this.messenger.getRandom().nextInt(6);
	}
	@Override
	protected boolean allowGroundHopFallback() {
		return true;
	}
	@Override
	protected boolean moveWhenIdlePickingIsUnavailable() {
		return true;
	}
	@Override
	protected Player getFollowingOwner() {
		// Tower residents follow no owner while this goal runs.
		return null;
	}

	@Override
	protected boolean isWithinWaitingArea(Vec3 position) {
		// The waiting area is the home tower's area; without a valid tower nothing counts as
		// inside.
		RavenTowerRecord tower = getHomeTower();
		return tower != null
			&& RavenTowerSavedData.isWithinTowerArea(tower, position.x, position.y, position.z);
	}

	@Override
	public void start() {
		// Clears return and confinement state; the visual pick is scheduled only if none exists,
		// so restarts do not push back a pick already planned.
		super.start();
		this.messenger.setTowerMovementActive(true);
		this.returningToTower = false;
		this.returnLanding = null;
		this.returnSearchCooldown = 0;
		this.returnApproachTicks = 0;
		this.confinedCagePos = null;
		this.confinedMoveTarget = null;
		this.confinedIdleTicks = 0;
		this.confinedAction = 0;
		if (this.nextVisualPickTick == Long.MIN_VALUE)
			this.scheduleNextVisualPick();
	}

	@Override
	public void stop() {
		// Besides clearing local state, stopping removes the entity's requested perch and cage
		// calls, so a call does not survive the goal stopping.
		super.stop();
		this.messenger.setTowerMovementActive(false);
		this.messenger.setLandingInProgress(false);
		this.returningToTower = false;
		this.returnLanding = null;
		this.returnSearchCooldown = 0;
		this.returnApproachTicks = 0;
		this.confinedCagePos = null;
		this.confinedMoveTarget = null;
		this.confinedIdleTicks = 0;
		this.confinedAction = 0;

		this.messenger.clearRequestedPerchCall();
		this.messenger.clearRequestedCageCall();
		this.perchDepartureTarget = null;
		this.perchDepartureUntil = 0;
		this.activeRecallTarget = null;
		this.recallEntryRoute = null;this.recallEntryAttempted=false;this.recallEntryIndex=0;
		this.recallDoorTarget = null;
		this.recallExitTarget = null;
		this.calledPerchPos = null;this.perchCallApproachTicks=0;this.landedAtCalledPerch=false;this.cageExitTarget = null;
		this.cageExitApproachTicks = 0;
		this.roamingLanding = null;
		this.roamingFlightTarget = null;
		this.roamingCruiseTicksRemaining = -1;
		this.lastRoamingCruiseTick = Long.MIN_VALUE;
		this.roamingApproachTicks = 0;
		this.roamingDescending = false;
		this.roamingProgressTicks = 0;
		this.roamingStuckChecks = 0;this.roamingProgressPosition=null;
		this.cageRestApproachPos = null;
		this.cageRestApproachTicks = 0;
		this.voluntaryCagePos = null;
		this.voluntaryCageArrived = false;
		this.voluntaryCageApproachTicks = 0;
	}

	/**
	 * Runs the resident's tower interactions. Ground interactions outside a
	 * cage wait a short cooldown after one has ended.
	 */
	@Override
	protected boolean tickIdleInteraction() {
		// A raven that needs cage recovery gets no tower interactions.
		if (this.messenger instanceof TamedRavenEntity recovering
				&& recovering.needsCageRecovery()) {
			return false;
		}
		// No interactions during the short pause after a roaming landing.
		if (this.messenger.level().getGameTime() < this.groundLandingUntil)
			return false;
		// When no roam or cage visit is active and picking may start here, returning false lets
		// the picking logic take the tick instead.
		if (this.roamingLanding == null
				&& this.voluntaryCagePos == null
				&& this.hasWorkplaceSupport()
				&& this.canPickOnCurrentGround())
			return false;
		// Outside-ground means supported, not resting, not in controlled air, and not inside any
		// cage; only there does the cooldown apply.
		boolean outsideGround = !this.messenger.isResting()
			&& !this.messenger.isControlledAirState()
			&& this.hasWorkplaceSupport()
			&& this.messenger instanceof TamedRavenEntity tamed
			&& tamed.getCageContaining() == null;
		long now = this.messenger.level().getGameTime();
		// With an interaction ending at tick 1000, the next one outside a cage may not start
		// before tick 1100.
		if (outsideGround && !this.groundInteractionActive
				&& now < this.nextGroundInteractionTick)
			return false;
		boolean interacting = this.messenger.tickTowerInteractions();
		if (outsideGround && this.groundInteractionActive && !interacting)
			this.nextGroundInteractionTick = now + 100;
		// Recorded only for outside ground, so interactions inside a cage never arm the 100-tick
		// cooldown.
		this.groundInteractionActive = outsideGround && interacting;
		return interacting;
	}
	/**
	 * Returns true when it claimed the raven's movement this tick; false lets the base goal move
	 * it.
	 */
	@Override
	protected boolean tickProfessionMovement() {
		RavenTowerRecord tower = this.getHomeTower();
		if (tower == null || this.messenger.isLeashed())
			return false;

		boolean inside = RavenTowerSavedData.isWithinTowerArea(tower,
			this.messenger.getX(), this.messenger.getY(), this.messenger.getZ());
		// Inside the tower and not returning: work through recovery, picking, cage rest, visits,
		// roaming and ground idle in that order.
		if (!this.returningToTower && inside) {
			long now = this.messenger.level().getGameTime();
			// A raven supported but not flagged on the ground is pushed 0.04 down so it makes
			// ground contact.
			if (!this.messenger.isControlledAirState() && this.hasWorkplaceSupport()
					&& !this.messenger.onGround()) {
				this.messenger.move(MoverType.SELF, new Vec3(0, -0.04, 0));
			}
			if (this.tickCageCeilingRecovery())
				return true;
			// After a stationary-air reset, roaming is tried in the same tick to find a new
			// target.
			if (this.recoverStationaryAir(now))
				return this.tickTowerRoaming(tower);
			// A raven needing recovery goes to its own cage before any picking or ground activity.
			if (this.messenger instanceof TamedRavenEntity recovering
					&& recovering.needsCageRecovery() && this.tickOwnCageRest())
				return true;
			// During the post-landing pause the raven stays put while grounded.
			if (now < this.groundLandingUntil && this.hasWorkplaceSupport()
					&& !this.messenger.isControlledAirState()) {
				this.messenger.getNavigation().stop();
				return true;
			}
			// A running pick lasts until its end time or until picking stops being suitable; then
			// the feeding pose is left.
			if (this.visualPickUntil > 0) {
				if (now < this.visualPickUntil && this.canContinuePicking())
					return true;
				this.visualPickUntil = 0;
				if (this.messenger.isFeeding())
					this.messenger.leaveFeeding();
			}
			// Starting a pick takes two ticks: the first switches to STAND, the next enters
			// feeding. Only when feeding actually began is the next pick scheduled and this one
			// held for 40 to 60 ticks.
			if (this.roamingLanding == null && this.voluntaryCagePos == null
					&& this.messenger.onGround() && this.canPickOnCurrentGround()) {
				this.messenger.getNavigation().stop();
				this.messenger.setDeltaMovement(Vec3.ZERO);
				if (this.messenger.getRavenState() != RavenState.STAND) {
					this.messenger.enterStand();
					return true;
				}
				this.messenger.enterFeeding();
				if (this.messenger.isFeeding()) {
					this.scheduleNextVisualPick();
					this.visualPickUntil = now + 40 + this.messenger.getRandom().nextInt(21);
					return true;
				}
			}
			// Opens the first ground-idle window, 100 to 140 ticks, once the raven has support.
			if (this.groundActivityUntil == Long.MIN_VALUE && this.hasWorkplaceSupport()) {
				this.groundActivityUntil = now + 100 + this.messenger.getRandom().nextInt(41);
			}
			// While resting in its own cage the raven still gets interactions, unless it is in
			// cage recovery.
			if (this.tickOwnCageRest()) {
				if (!(this.messenger instanceof TamedRavenEntity recovering)
						|| !recovering.needsCageRecovery()) {
					this.tickIdleInteraction();
				}
				return true;
			}
			if (this.voluntaryCagePos != null && this.tickVoluntaryCageVisit(false))
				return true;
			if (this.tickTowerRoaming(tower))
				return true;
			// Ground idle runs only in its window and only when no roam, visit, landing, rest,
			// feeding, controlled flight or call is in progress.
			if (now < this.groundActivityUntil
					&& this.roamingLanding == null
					&& this.voluntaryCagePos == null
					&& this.messenger.onGround()
					&& !this.messenger.isControlledAirState()
					&& !this.messenger.isLandingInProgress()
					&& !this.messenger.isResting()
					&& !this.messenger.isFeeding()
					&& this.messenger.getRequestedPerchCall() == null
					&& this.messenger.getRequestedCageCall() == null) {
				this.tickGroundIdle();
				return true;
			}
			return false;
		}
		// First tick outside the tower area: reset the base goal and every activity and switch to
		// return mode.
		if (!this.returningToTower) {
			super.stop();
			super.start();
			this.messenger.stopTowerMovementCommand();
			this.roamingLanding = null;
			this.roamingFlightTarget = null;
			this.voluntaryCagePos = null;
			this.voluntaryCageArrived = false;
			this.voluntaryCageApproachTicks = 0;
			this.cageRestApproachPos = null;
			this.cageRestApproachTicks = 0;
			this.returningToTower = true;
			this.returnLanding = null;
			this.returnSearchCooldown = 0;
			this.returnApproachTicks = 0;
		}
		// A chosen return landing is dropped when it becomes unsafe, leaves the area, or has taken
		// more than 300 approach ticks; a new search then waits 40 ticks.
		if (this.returnLanding != null) {
			Vec3 feet = new Vec3(this.returnLanding.getX() + 0.5,
				this.messenger.getLandingSurfaceY(this.returnLanding),
				this.returnLanding.getZ() + 0.5);
			if (!this.isSafeIdleLanding(this.returnLanding)
				|| !this.isWithinWaitingArea(feet)
				|| ++this.returnApproachTicks > 300) {
				this.returnLanding = null;
				this.returnSearchCooldown = 40;
				this.returnApproachTicks = 0;
				this.messenger.stopTowerMovementCommand();
			}
		}
		// Searches run at most every 40 ticks; between searches, or after a search finds nothing,
		// the raven is held with movement stopped.
		if (this.returnLanding == null) {
			if (this.returnSearchCooldown > 0) {
				this.returnSearchCooldown--;
				this.messenger.stopTowerMovementCommand();
				return true;
			}
			this.returnLanding = this.findReturnLanding(tower);
			this.returnSearchCooldown = 40;
			this.returnApproachTicks = 0;
			if (this.returnLanding == null) {
				this.messenger.stopTowerMovementCommand();
				return true;
			}
		}

		// Feet point at the block's centre on its landing surface.
		Vec3 feet = new Vec3(this.returnLanding.getX() + 0.5,
			this.messenger.getLandingSurfaceY(this.returnLanding), this.returnLanding.getZ() + 0.5);
		this.messenger.getLookControl().setLookAt(feet.x, feet.y, feet.z, 20, 20);
		double dx = feet.x - this.messenger.getX();
		double dz = feet.z - this.messenger.getZ();
		// A squared distance of 0.09 means within 0.3 blocks horizontally, and the raven must not
		// be below the surface.
		boolean aboveLandingColumn = dx * dx + dz * dz <= 0.09 && this.messenger.getY() >= feet.y;
		this.messenger.setLandingInProgress(aboveLandingColumn);
		if (aboveLandingColumn) {
			// A successful landing ends return mode, schedules the next roam and restarts the base
			// goal.
			if (this.messenger.landAt(this.returnLanding)) {
				this.returningToTower = false;
				this.returnLanding = null;
				this.returnSearchCooldown = 0;
				this.returnApproachTicks = 0;
				this.messenger.stopTowerMovementCommand();
				this.scheduleNextRoaming();
				super.stop();
				super.start();
				return true;
			}
			// Airborne above the column, the raven sinks straight down at 0.12 toward the surface.
			if (this.messenger.isControlledAirState()) {
				this.messenger.moveVerticallyInIdleFlight(feet.y, 0.12);
				return true;
			}
		}
		// Otherwise it flies to a point 0.4 above the feet.
		this.flyTowerLeg(feet.x, feet.y + 0.4, feet.z, 1.0);
		return true;
	}

	/**
	 * Samples 48 random columns within 14 blocks of the seal horizontally, scanning each from 29
	 * above to 29 below, which is up to 2832 checks. Positions in unloaded chunks or outside build
	 * height are skipped; of the safe landings whose feet lie in the tower area, the one closest
	 * to the raven wins, or null if none exists.
	 */
	private BlockPos findReturnLanding(RavenTowerRecord tower) {
		BlockPos seal = tower.getSealPos();
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int attempt = 0; attempt < 48; attempt++) {
			int dx = this.messenger.getRandom().nextInt(29) - 14;
			int dz = this.messenger.getRandom().nextInt(29) - 14;
			for (int dy = 29; dy >= -29; dy--) {
				BlockPos candidate = seal.offset(dx, dy, dz);
				if (!this.messenger.level().hasChunkAt(candidate)
					|| this.messenger.level().isOutsideBuildHeight(candidate)
					|| !this.isSafeIdleLanding(candidate)) continue;

				Vec3 feet = new Vec3(candidate.getX() + 0.5,
					this.messenger.getLandingSurfaceY(candidate), candidate.getZ() + 0.5);
				if (!this.isWithinWaitingArea(feet)) continue;

				double distance = this.messenger.position().distanceToSqr(feet);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = candidate.immutable();
				}
			}
		}
		return best;
	}

	private RavenCageBlockEntity getClosedCageContainingMessenger() {
		return this.messenger instanceof TamedRavenEntity tamed
			? tamed.getClosedCageContaining() : null;
	}

	/**
	 * The interior box depends on the cage position, its facing and the ordinal of its variant.
	 */
	private AABB getCageInterior(RavenCageBlockEntity cage) {
		Direction facing = cage.getBlockState().getValue(RavenCageBlock.FACING);
		return RavenCageCollision.getInteriorBounds(cage.getBlockPos(), facing, cage.getVariant().ordinal());
	}

	/**
	 * Leashed ravens, calls, perch departures and cage handling each end the tick early; only a
	 * raven outside any cage reaches the base tick.
	 */
	@Override
	public void tick() {
		// A standing, idle resident turns toward a nearby visible player.
		if (!this.messenger.isLeashed()
				&& this.messenger.getRequestedPerchCall() == null
				&& this.messenger.getRequestedCageCall() == null
				&& !this.messenger.isControlledAirState()
				&& this.messenger.getRavenState() == RavenState.STAND
				&& this.messenger.getDeltaMovement().lengthSqr() < 0.0001) {
			// Only a non-spectator player within 4 blocks and in line of sight is faced.
			Player player = this.messenger.level().getNearestPlayer(this.messenger, 4.0);
			if (player != null && !player.isSpectator() && this.messenger.hasLineOfSight(player)) {
				this.messenger.getLookControl().setLookAt(player, 20, 20);
				// atan2 gives the angle from +X; subtracting 90 converts it to Minecraft yaw, and
				// the body turns at most 10 degrees per tick.
				float yaw = (float) (Math.toDegrees(
					Math.atan2(player.getZ() - this.messenger.getZ(), player.getX() - this.messenger.getX())) - 90.0);
				this.messenger.setYRot(Mth.approachDegrees(this.messenger.getYRot(), yaw, 10));
				this.messenger.yBodyRot = this.messenger.getYRot();
			}
		}

		// A leash cancels any call and confinement and leaves movement to the base goal.
		if (this.messenger.isLeashed()) {
			if (this.activeRecallTarget != null || this.messenger.getRequestedCageCall() != null
					|| this.messenger.getRequestedPerchCall() != null) this.cancelWorkplaceCall();
			this.confinedCagePos = null;
			super.tick();
			return;
		}

		TamedRavenEntity tamed = this.messenger instanceof TamedRavenEntity tame ? tame : null;
		RavenCageBlockEntity cage = tamed == null ? null : tamed.getCageContaining();
		// An active cage or perch call takes the whole tick when it returns true.
		if (tamed != null && this.tickWorkplaceCall(cage)) return;
		long departureNow = this.messenger.level().getGameTime();
		// Departure window opened by finishPerchCall after the raven had landed at the called
		// perch.
		if (tamed != null && this.perchDepartureUntil > departureNow
				&& !this.messenger.isTakeoffBlocked()) {
			if (this.perchDepartureTarget != null) {
				// A squared distance of 0.04 means within 0.2 blocks of the departure point.
				if (this.messenger.position().distanceToSqr(this.perchDepartureTarget) > 0.04) {
					tamed.flyCageExit(this.perchDepartureTarget, 1.0);
					return;
				}
				this.perchDepartureTarget = null;
				this.perchDepartureUntil = 0;
			}
			// Departure attempts are retried at most every 20 ticks.
			if (departureNow < this.nextPerchDepartureAttempt) return;
			this.nextPerchDepartureAttempt = departureNow + 20;
			// Expiring the roaming wait and ground window lets roaming take over if no departure
			// point is found.
			this.nextRoamingTick = departureNow;this.groundActivityUntil=departureNow;
			// Tries eight directions 45 degrees apart, starting from an angle derived from the
			// current yaw, each 1 block out and 0.8 up; the first one in the area, allowed and
			// clear is flown.
			for (int i = 0; i < 8; i++) {
				double angle = Math.toRadians(this.messenger.getYRot()) + i * Math.PI / 4.0;
				Vec3 candidate = this.messenger.position().add(
					Math.cos(angle), 0.8, Math.sin(angle));
				if (this.isWithinWaitingArea(candidate)
						&& RavenTowerFlightRoute.isAllowedStep(
							this.messenger, this.messenger.position(), candidate)
						&& RavenFlightClearance.isClearSegment(
							this.messenger, this.messenger.position(), candidate)) {
					this.perchDepartureTarget = candidate;
					tamed.flyCageExit(candidate, 1.0);
					return;
				}
			}
			// With no departure point, a successful roaming start closes the departure window.
			RavenTowerRecord departureTower = this.getHomeTower();
			if (departureTower != null && this.tickTowerRoaming(departureTower))
				this.perchDepartureUntil = 0;
			return;
		}
		// An exit in progress keeps flying through roaming while the door is open or the raven is
		// no longer in a cage.
		if (this.cageExitTarget != null && (cage == null || cage.isDoorFullyOpen())) {
			RavenTowerRecord tower = this.getHomeTower();
			if (tower != null) {
				this.tickTowerRoaming(tower);
				return;
			}
		}
		if (cage != null) {
			boolean open = cage.isDoorFullyOpen();
			// An airborne raven in an open cage it has not settled in first flies to an entry
			// landing.
			if (open && !cage.getBlockPos().equals(this.confinedCagePos)
					&& this.messenger.isControlledAirState()
					&& this.tickCageEntry(cage))
				return;
			// A door that is not fully open aborts any exit in progress.
			if (!open && this.cageExitTarget != null) {
				this.cageExitTarget = null;
				this.cageExitDoorTarget = null;
				this.cageExitApproachTicks = 0;
				this.messenger.stopTowerMovementCommand();
			}
			// First tick in this cage: reset all outside activities and schedule the next roam.
			if (!cage.getBlockPos().equals(this.confinedCagePos)) {
				super.stop();
				super.start();
				this.returningToTower = false;
				this.returnLanding = null;
				this.roamingLanding = null;
				this.roamingFlightTarget = null;
				this.voluntaryCagePos = null;
				this.voluntaryCageArrived = false;
				this.cageRestApproachPos = null;
				this.cageRestApproachTicks = 0;
				this.cageEntryLanding = null;
				this.confinedCagePos = cage.getBlockPos().immutable();
				this.confinedIdleTicks = 0;
				this.confinedAction = 0;
				this.confinedMoveTarget = null;
				this.scheduleNextRoaming();
			}
			// On the ground, hopping or resting: own-cage rest first, then roaming out through an
			// open door once due, otherwise confined idling.
			if (!this.messenger.isControlledAirState() && (this.messenger.onGround()
					|| this.messenger.getRavenState() == RavenState.HOP
					|| this.messenger.isResting())) {
				if (this.tickOwnCageRest()) {
					if (!(this.messenger instanceof TamedRavenEntity recovering)
							|| !recovering.needsCageRecovery()) {
						this.tickIdleInteraction();
					}
					return;
				}
				if (open && !this.messenger.isResting() && !this.messenger.isFeeding()
						&& this.messenger.level().getGameTime() >= this.nextRoamingTick) {
					RavenTowerRecord tower = this.getHomeTower();
					if (tower != null) {
						this.tickTowerRoaming(tower);
						return;
					}
				}
				this.tickConfinedIdle(cage);
				return;
			}
			// Airborne in the cage with no entry landing under way, the raven is settled down.
			this.messenger.stopTowerMovementCommand();
			tamed.settleInClosedCage();
			return;
		}

		// Leaving a cage ends confinement and restarts the base goal once.
		this.cageEntryLanding = null;
		if (this.confinedCagePos != null) {
			this.confinedCagePos = null;
			this.confinedMoveTarget = null;
			super.stop();
			super.start();
		}

		super.tick();
	}

	private AABB getCageActivityArea(RavenCageBlockEntity cage) {
		AABB bounds = this.getCageInterior(cage);
		double margin = this.messenger.getBbWidth() * 0.5 + 0.04;
		double minX = bounds.minX + margin;
		double maxX = bounds.maxX - margin;
		double minZ = bounds.minZ + margin;
		double maxZ = bounds.maxZ - margin;
		Direction facing = cage.getBlockState().getValue(RavenCageBlock.FACING);
		switch (facing) {
			case NORTH -> minZ += 0.6;
			case SOUTH -> maxZ -= 0.6;
			case EAST -> maxX -= 0.6;
			case WEST -> minX += 0.6;
			default -> {}
		}
		return new AABB(minX, bounds.minY, minZ, maxX, bounds.maxY, maxZ);
	}

	private Vec3 findCageLandingAwayFromDoor(RavenCageBlockEntity cage) {
		AABB area = this.getCageActivityArea(cage);
		for (int attempt = 0; attempt < 16; attempt++) {
			Vec3 landing = new Vec3(
				area.minX + this.messenger.getRandom().nextDouble() * (area.maxX - area.minX),
				area.minY,
				area.minZ + this.messenger.getRandom().nextDouble() * (area.maxZ - area.minZ));
			var body = this.messenger.getBoundingBox().move(landing.subtract(this.messenger.position()));
			if (this.messenger.level().noCollision(this.messenger, body)
					&& !this.messenger.level().noCollision(this.messenger, body.move(0, -0.04, 0))
					&& RavenGroundSeparation.canRestAt(this.messenger, landing))
				return landing;
		}
		return null;
	}

	/**
	 * The body must fit inside the interior horizontally with its top at least 0.03 under the
	 * ceiling, be free of collision, have something solid within 0.04 below, pass the
	 * rest-separation check and be clear 0.1 higher.
	 */
	private boolean isUsableCageLanding(RavenCageBlockEntity cage, Vec3 landing) {
		AABB bounds = this.getCageInterior(cage);
		var body = this.messenger.getBoundingBox().move(landing.subtract(this.messenger.position()));
		return body.minX >= bounds.minX && body.maxX <= bounds.maxX
			&& body.minZ >= bounds.minZ && body.maxZ <= bounds.maxZ
			&& body.maxY + 0.03 <= bounds.maxY
			&& this.messenger.level().noCollision(this.messenger, body)
			&& !this.messenger.level().noCollision(this.messenger, body.move(0, -0.04, 0))
			&& RavenGroundSeparation.canRestAt(this.messenger, landing)
			&& RavenFlightClearance.isClearAt(this.messenger, landing.add(0, 0.1, 0));
	}

	/**
	 * The registered rest position wins when usable. Otherwise 16 random samples are taken in the
	 * back part of the cage (0.45 to 1 of the depth from the door side), then 16 near the door (0
	 * to 0.45); a non-horizontal facing or no usable sample gives null.
	 */
	private Vec3 chooseCageLanding(RavenCageBlockEntity cage) {
		Vec3 restPosition = RavenWorkplacePlacement.getCageRestPosition(
			this.messenger.level(), cage.getBlockPos()).orElse(null);
		if (restPosition != null && this.isUsableCageLanding(cage, restPosition))
			return restPosition;
		AABB bounds = this.getCageInterior(cage);
		double margin = this.messenger.getBbWidth() * 0.5 + 0.04;
		double minX = bounds.minX + margin;
		double maxX = bounds.maxX - margin;
		double minZ = bounds.minZ + margin;
		double maxZ = bounds.maxZ - margin;
		Direction facing = cage.getBlockState().getValue(RavenCageBlock.FACING);
		for (int tier = 0; tier < 2; tier++) {
			for (int attempt = 0; attempt < 16; attempt++) {
				double depth = tier == 0
					? 0.45 + this.messenger.getRandom().nextDouble() * 0.55
					: this.messenger.getRandom().nextDouble() * 0.45;
				double side = this.messenger.getRandom().nextDouble();
				double x;
				double z;
				switch (facing) {
					case NORTH -> { x = minX + side * (maxX - minX); z = minZ + depth * (maxZ - minZ); }
					case SOUTH -> { x = minX + side * (maxX - minX); z = maxZ - depth * (maxZ - minZ); }
					case EAST -> { x = maxX - depth * (maxX - minX); z = minZ + side * (maxZ - minZ); }
					case WEST -> { x = minX + depth * (maxX - minX); z = minZ + side * (maxZ - minZ); }
					default -> { return null; }
				}
				Vec3 candidate = new Vec3(x, bounds.minY, z);
				if (this.isUsableCageLanding(cage, candidate)) return candidate;
			}
		}
		return null;
	}

	/**
	 * Returns true while it steers; false when no landing exists, after landing, or when the
	 * 200-tick entry deadline passes, so the caller continues with confinement.
	 */
	private boolean tickCageEntry(RavenCageBlockEntity cage) {
		if (this.cageEntryLanding == null) {
			Vec3 landing = this.chooseCageLanding(cage);
			if (landing == null) return false;
			this.cageEntryLanding = landing;
			this.cageEntryUntil = this.messenger.level().getGameTime() + 200;
		}
		Vec3 landing = this.cageEntryLanding;
		if (this.messenger.landAtWorkplace(landing)) {
			this.messenger.stopTowerMovementCommand();
			this.cageEntryLanding = null;
			return false;
		}
		if (this.messenger.level().getGameTime() >= this.cageEntryUntil) {
			this.cageEntryLanding = null;
			return false;
		}
		double dx = landing.x - this.messenger.getX();
		double dz = landing.z - this.messenger.getZ();
		// A squared distance of 0.01 means within 0.1 blocks; there the raven sinks vertically
		// onto the landing.
		boolean aboveLanding = dx * dx + dz * dz <= 0.01;
		this.messenger.setLandingInProgress(aboveLanding);
		if (aboveLanding) {
			this.messenger.moveVerticallyInIdleFlight(landing.y, 0.12);
		} else {
			Vec3 finalApproach = landing.add(0, 0.1, 0);
			// Cargo ravens within 2 blocks of the point 0.1 above the landing use direct cage-exit
			// steering for the last stretch.
			if (this.messenger instanceof TamedRavenEntity tamed
					&& tamed.getProfession() == RavenProfession.CARGO
					&& tamed.position().distanceToSqr(finalApproach) <= 4.0) {
				tamed.flyCageExit(finalApproach, 1.0);
			} else {
				this.flyTowerLeg(landing.x, landing.y + 0.1, landing.z, 1.0);
			}
		}
		return true;
	}

	/**
	 * Order matters: recovery rest, then interactions, then resting, then unsupported settling,
	 * then the walk or hop action.
	 */
	private void tickConfinedIdle(RavenCageBlockEntity cage) {
		if (this.messenger instanceof TamedRavenEntity t
				&& t.needsCageRecovery() && this.tickOwnCageRest()) return;
		if (this.tickIdleInteraction()) return;
		if (this.messenger.isResting()) return;
		if (!this.hasWorkplaceSupport()) {
			if (this.messenger instanceof TamedRavenEntity tamed)
				tamed.settleInClosedCage();
			return;
		}
		// Pushes a supported raven 0.04 down so it keeps ground contact.
		if (!this.messenger.onGround()) {
			this.messenger.move(MoverType.SELF, new Vec3(0, -0.04, 0));
		}
		// When the countdown runs out a new action is chosen.
		if (--this.confinedIdleTicks <= 0) this.chooseConfinedIdle(cage);
		if (this.confinedAction == 0 || this.confinedMoveTarget == null) return;

		double x = this.confinedMoveTarget.getX() + 0.5;
		double z = this.confinedMoveTarget.getZ() + 0.5;
		double dx = x - this.messenger.getX();
		double dz = z - this.messenger.getZ();
		// Within 0.4 blocks of the target, the action ends and a new one is chosen next tick.
		if (dx * dx + dz * dz < 0.16) {
			this.confinedIdleTicks = 0;
		} else if (this.confinedAction == 1) {
			if (this.messenger.getNavigation().isDone()) this.confinedIdleTicks = 0;
		} else if (--this.confinedHopCooldown <= 0) {
			this.messenger.triggerHopAnimation();
			this.messenger.hopToward(this.confinedMoveTarget);
			this.confinedHopCooldown = 7;
		}
	}

	/**
	 * Resets to standing for 15 to 40 ticks. A roll of 0 to 14 keeps standing, 15 to 69 walks and
	 * 70 to 99 hops. Up to 12 target points are sampled; each must be walkable, keep the body
	 * inside the interior, be free of collision and be at least 0.4 blocks away, and a chosen move
	 * gets 60 ticks. If no sample works the raven keeps standing.
	 */
	private void chooseConfinedIdle(RavenCageBlockEntity cage) {
		this.messenger.getNavigation().stop();
		if (this.messenger.isFeeding()) this.messenger.leaveFeeding();
		this.messenger.enterStand();
		this.confinedAction = 0;
		this.confinedMoveTarget = null;
		this.confinedIdleTicks = 15 + this.messenger.getRandom().nextInt(26);

		int choice = this.messenger.getRandom().nextInt(100);
		if (choice < 15) return;

		AABB bounds = this.getCageInterior(cage);
		for (int attempt = 0; attempt < 12; attempt++) {
			double x = bounds.minX + this.messenger.getRandom().nextDouble()
				* (bounds.maxX - bounds.minX);
			double z = bounds.minZ + this.messenger.getRandom().nextDouble()
				* (bounds.maxZ - bounds.minZ);
			BlockPos target = BlockPos.containing(x, this.messenger.getY(), z);
			Vec3 feet = new Vec3(target.getX() + 0.5, this.messenger.getY(), target.getZ() + 0.5);
			if (!RavenMovementAvoidance.canWalkThrough(this.messenger, feet)) continue;
			AABB targetBox = this.messenger.getBoundingBox()
				.move(feet.subtract(this.messenger.position()));
			if (targetBox.minX < bounds.minX || targetBox.maxX > bounds.maxX
					|| targetBox.minZ < bounds.minZ || targetBox.maxZ > bounds.maxZ
					|| !this.messenger.level().noCollision(this.messenger, targetBox)
					|| this.messenger.position().distanceToSqr(feet) < 0.16) continue;
			if (choice < 70) {
				this.messenger.enterWalk();
				// If navigation cannot start, the raven returns to standing and the next sample is
				// tried.
				if (!this.messenger.getNavigation().moveTo(feet.x, feet.y, feet.z, 1.0)) {
					this.messenger.enterStand();
					continue;
				}
				this.confinedAction = 1;
			} else {
				this.messenger.enterHop();
				this.confinedAction = 2;
				this.confinedHopCooldown = 0;
			}
			this.confinedMoveTarget = target;
			this.confinedIdleTicks = 60;
			return;
		}
	}
	/**
	 * The next pick comes 10 to 20 seconds later, that is 200 to 400 ticks.
	 */
	private void scheduleNextVisualPick() {
		int seconds = 10 + this.messenger.getRandom().nextInt(11);
		this.nextVisualPickTick = this.messenger.level().getGameTime() + seconds * 20L;
	}
	@Override
	protected boolean canPickOnCurrentGround() {
		// The first check only schedules a pick, so picking never starts on that tick.
		if (this.nextVisualPickTick == Long.MIN_VALUE) {
			this.scheduleNextVisualPick();
			return false;
		}
		return !this.messenger.isFeeding()
			&& this.messenger.level().getGameTime() >= this.nextVisualPickTick
			&& this.isSuitableForTowerPicking();
	}
	@Override
	protected boolean canContinuePicking() {
		if (!this.messenger.isFeeding() || !this.isSuitableForTowerPicking()) return false;
		// A pick that outlasts the scheduled time pushes the next one 200 to 400 ticks past now.
		if (this.messenger.level().getGameTime() >= this.nextVisualPickTick)
			this.scheduleNextVisualPick();
		return true;
	}
	/**
	 * Needs a server, no leash, support, no rest, no tower alarm, a position in the tower area and
	 * the base goal's approval. If the home cage is missing, in another dimension, unloaded or not
	 * a cage, picking is allowed; otherwise it is refused inside that cage's interior.
	 */
	private boolean isSuitableForTowerPicking() {
		if (!(this.messenger.level() instanceof ServerLevel level)
				|| this.messenger.isLeashed() || !this.hasWorkplaceSupport()
				|| this.messenger.isResting() || this.messenger.hasTowerAlarm()
				|| !this.isWithinWaitingArea(this.messenger.position())
				|| !super.canPickOnCurrentGround()) return false;
		var home = RavenCageSavedData.get(level.getServer())
			.getHomeCage(this.messenger.getUUID());
		if (home == null || !home.dimension().equals(level.dimension().identifier().toString())
				|| !level.hasChunkAt(home.pos())
				|| !(level.getBlockEntity(home.pos()) instanceof RavenCageBlockEntity cage))
			return true;
		return !this.getCageInterior(cage).inflate(0.01).contains(this.messenger.position().add(0, 0.02, 0));
	}
	/**
	 * Samples 32 points 3 to 8 blocks away and 1 below to 2 above. Score is squared distance from
	 * the predator minus 0.15 times squared distance travelled, and must beat the raven's current
	 * squared distance; e.g. from 4 blocks away (16), a point 9 from the predator and 6 from the
	 * raven scores 81 − 5.4 = 75.6. Null means no better point was found.
	 */
	@Override
	protected Vec3 findDefensiveFlightTarget(LivingEntity predator) {
		Vec3 origin = this.messenger.position();
		Vec3 best = null;
		double currentDistance = origin.distanceToSqr(predator.position());
		double bestScore = currentDistance;
		for (int attempt = 0; attempt < 32; attempt++) {
			double angle = this.messenger.getRandom().nextDouble() * Math.PI * 2.0;
			double distance = 3.0 + this.messenger.getRandom().nextDouble() * 5.0;
			Vec3 candidate = origin.add(
				Math.cos(angle) * distance,
				this.messenger.getRandom().nextInt(4) - 1,
				Math.sin(angle) * distance);
			if (!RavenTowerFlightRoute.isAllowedStep(this.messenger, origin, candidate)
				|| !RavenFlightClearance.isClearAt(this.messenger, candidate)) continue;
			double score = candidate.distanceToSqr(predator.position()) - candidate.distanceToSqr(origin) * 0.15;
			if (score > bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return best;
	}

	@Override
	protected Vec3 getTreeRestApproachPosition(BlockPos landing) {
		// Tries points 0.4, 0.2 and 0.05 above the feet and returns the first inside the area with
		// clearance.
		Vec3 feet = new Vec3(landing.getX() + 0.5,
			this.messenger.getLandingSurfaceY(landing), landing.getZ() + 0.5);
		double[] offsets = {0.4, 0.2, 0.05};
		for (double offset : offsets) {
			Vec3 approach = feet.add(0, offset, 0);
			if (this.isWithinWaitingArea(approach)
					&& RavenFlightClearance.isClearAt(this.messenger, approach)) return approach;
		}
		return null;
	}

	@Override
	protected boolean shouldStartTreeRest(BlockPos landing) {
		// Day-clock ticks 13000 to 22999 count as night; by day a rest starts with a 30 percent
		// chance.
		long dayTime = this.messenger.level().getOverworldClockTime() % 24000;
		boolean night = dayTime >= 13000 && dayTime < 23000;
		return night || this.messenger.getRandom().nextInt(100) < 30;
	}

	@Override
	protected boolean isSafeTreeRestPosition(BlockPos landing) {
		if (!this.isSafeIdleLanding(landing)) return false;
		Vec3 feet = new Vec3(landing.getX() + 0.5,
			this.messenger.getLandingSurfaceY(landing), landing.getZ() + 0.5);
		// A tree rest spot must also be at least 2 blocks above the real ground below it.
		return this.isWithinWaitingArea(feet) && isElevatedRestPosition(landing, feet.y);
	}

	/**
	 * Results are cached per landing for 40 ticks. The scan starts 2 blocks below the landing,
	 * skips leaves, logs and blocks with no collision, and measures against the top of the first
	 * other block; feet at 80.0 over a full block at y 77 (top 78.0) give exactly 2.0, which
	 * counts as elevated. No ground within 64 blocks or reaching the build limit gives false.
	 */
	private boolean isElevatedRestPosition(BlockPos landing, double feetY) {
		long now = this.messenger.level().getGameTime();
		if (landing.equals(this.checkedRestHeightPosition)
				&& this.checkedRestHeightTick != Long.MIN_VALUE
				&& now - this.checkedRestHeightTick < 40) return this.checkedRestHeightResult;

		boolean elevated = false;
		for (int depth = 2; depth <= 64; depth++) {
			BlockPos below = landing.below(depth);
			if (this.messenger.level().isOutsideBuildHeight(below)) break;
			BlockState state = this.messenger.level().getBlockState(below);
			if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) continue;
			VoxelShape shape = state.getCollisionShape(this.messenger.level(), below);
			if (shape.isEmpty()) continue;
			double groundY = below.getY() + shape.max(Direction.Axis.Y);
			elevated = feetY - groundY >= 2.0;
			break;
		}

		this.checkedRestHeightPosition = landing.immutable();
		this.checkedRestHeightTick = now;
		this.checkedRestHeightResult = elevated;
		return elevated;
	}
	/**
	 * Aborts without a specific reason label.
	 */
	private void cancelWorkplaceCall() { this.cancelWorkplaceCall("unspecified"); }
	private void cancelWorkplaceCall(String reason) {
		// Only the first 64 aborts are logged, counted across every instance.
		if (recallDiagnosticCount++ < 64) {
			RavensTower.LOGGER.info(
				"RAVEN_CALL_ABORT name={} id={} reason={} pos={} state={} cage={} perch={} active={} remainingTicks={} cageApproachTicks={} entryIndex={} entryAttempted={} searchPending={} searchFailed={}",
				this.messenger.getName().getString(), this.messenger.getUUID(), reason,
				this.messenger.position(), this.messenger.getRavenState(),
				this.messenger.getRequestedCageCall(), this.messenger.getRequestedPerchCall(),
				this.activeRecallTarget, this.recallDeadline - this.messenger.level().getGameTime(),
				this.voluntaryCageApproachTicks, this.recallEntryIndex, this.recallEntryAttempted,
				this.messenger instanceof TamedRavenEntity r && r.isTowerFlightSearchPending(),
				this.messenger instanceof TamedRavenEntity r && r.hasFailedTowerFlightSearch());
		}
		// Clears both requested calls and all recall state, ends any voluntary cage visit without
		// delaying the next roam, and stops tower movement.
		this.messenger.clearRequestedPerchCall(); this.messenger.clearRequestedCageCall();
		this.activeRecallTarget = null; this.recallEntryRoute = null;this.recallEntryAttempted=false;this.recallEntryIndex=0;
		this.recallDoorTarget = null; this.recallExitTarget = null;
		this.calledPerchPos = null;this.landedAtCalledPerch=false;
		this.finishVoluntaryCageVisit(false); this.messenger.stopTowerMovementCommand();
	}

	/**
	 * Looks only at chunks already loaded within 32 blocks of the seal; a seal at x 100 covers
	 * chunk columns 4 to 8. Each auto-openable hatch in the area is tried at rises 0.15, 0.35 and
	 * 0.6, using the first rise that is clear. Score is the raven's distance to the outer point
	 * plus the inner point's distance to the target; the lowest wins, and an empty list means no
	 * crossing.
	 */
	private List<Vec3> findRecallEntry(BlockPos target) {
		ServerLevel level = (ServerLevel) this.messenger.level();
		RavenTowerRecord tower = this.getHomeTower();
		if (tower == null) return List.of();
		BlockPos origin = tower.getSealPos();
		double best = Double.POSITIVE_INFINITY;
		List<Vec3> route = List.of();
		for (int cx = origin.getX() - 32 >> 4; cx <= origin.getX() + 32 >> 4; cx++)
		for (int cz = origin.getZ() - 32 >> 4; cz <= origin.getZ() + 32 >> 4; cz++) {
			LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
			if (chunk == null) continue;
			for (BlockEntity be : chunk.getBlockEntities().values()) {
				if (!(be instanceof RavenHatchBlockEntity hatch)
						|| !hatch.canAutomaticallyOpen(this.messenger)) continue;
				BlockPos pos = hatch.getBlockPos(); BlockState state = hatch.getBlockState();
				if (!this.isWithinWaitingArea(Vec3.atCenterOf(pos))) continue;
				Direction facing = state.getValue(DoorBlock.FACING);
				Vec3 normal = new Vec3(facing.getStepX(), 0, facing.getStepZ());
				for (double rise : new double[]{0.15, 0.35, 0.6}) {
					Vec3 center = Vec3.atBottomCenterOf(pos).add(0, rise, 0);
					Vec3 a = center.add(normal.scale(0.9));
					Vec3 b = center.subtract(normal.scale(0.9));
					Vec3 towerCenter = Vec3.atCenterOf(origin);
					// The point farther from the tower centre counts as outside; the other, 1.8
					// blocks across, is inside.
					Vec3 outside = a.distanceToSqr(towerCenter) > b.distanceToSqr(towerCenter) ? a : b;
					Vec3 inside = outside == a ? b : a;
					// Both crossing points and the segment between them are checked
					// through the hatch's passage planning.
					boolean clear = RavenHatchBlock.planPassage(this.messenger, () ->
						RavenFlightClearance.isClearAt(this.messenger, outside)
						&& RavenFlightClearance.isClearAt(this.messenger, inside)
						&& RavenFlightClearance.isClearSegment(this.messenger, outside, inside));
					if (!clear) continue;
					if (!this.isWithinWaitingArea(outside) || !this.isWithinWaitingArea(inside)) continue;
					double score = this.messenger.position().distanceTo(outside)
						+ inside.distanceTo(Vec3.atCenterOf(target));
					if (score < best) { best = score; route = List.of(outside, inside); }
					break;
				}
			}
		}
		return route;
	}

	/**
	 * The hatch route is computed once per call and only after the tower flight search has failed.
	 * Returns true while flying the two points; false when there is no route or after the last
	 * point, so the normal approach resumes.
	 */
	private boolean tickRecallEntry(BlockPos target) {
		if (this.recallEntryRoute == null && !this.recallEntryAttempted
				&& ((TamedRavenEntity) this.messenger).hasFailedTowerFlightSearch()) {
			this.recallEntryAttempted = true;
			this.recallEntryRoute = this.findRecallEntry(target);
			this.recallEntryIndex = 0;
			if (!this.recallEntryRoute.isEmpty()) this.messenger.stopTowerMovementCommand();
		}
		if (this.recallEntryRoute == null || this.recallEntryRoute.isEmpty()) return false;
		Vec3 point = this.recallEntryRoute.get(this.recallEntryIndex);
		// Within 0.2 blocks of a point the index advances; reaching the end clears the route.
		if (this.messenger.position().distanceToSqr(point) < 0.04
				&& ++this.recallEntryIndex == this.recallEntryRoute.size()) {
			this.recallEntryRoute = null; this.messenger.stopTowerMovementCommand();
			return false;
		}
		point = this.recallEntryRoute.get(this.recallEntryIndex);
		this.flyTowerLeg(point.x, point.y, point.z, 1.0);
		return true;
	}

	/**
	 * A cage call takes priority over a perch call. Returns true when the call used this tick;
	 * false hands the tick on, including after any cancellation.
	 */
	private boolean tickWorkplaceCall(RavenCageBlockEntity containing) {
		BlockPos cageTarget = this.messenger.getRequestedCageCall();
		BlockPos target = cageTarget != null ? cageTarget : this.messenger.getRequestedPerchCall();
		if (target == null) { if (this.activeRecallTarget != null) this.cancelWorkplaceCall("request_cleared"); return false; }
		if (!(this.messenger.level() instanceof ServerLevel level)) return false;
		TamedRavenEntity tamed = (TamedRavenEntity) this.messenger;
		if (tamed.isLeashed() || tamed.isInRevenge() || tamed.hasTowerAlarm()) { this.cancelWorkplaceCall("leash_or_defence"); return false; }

		boolean isCage = cageTarget != null;
		// A new target or call kind abandons rest, feeding, roaming, return, exits and departures,
		// and gives the call a 600-tick deadline.
		if (!target.equals(this.activeRecallTarget) || isCage != this.activeRecallIsCage) {
			this.finishVoluntaryCageVisit(false); this.messenger.stopTowerMovementCommand();
			this.messenger.finishOwnCageRest();
			if (this.messenger.isResting()) this.messenger.leaveResting();
			if (this.messenger.isFeeding()) this.messenger.leaveFeeding();
			this.roamingLanding = null; this.roamingFlightTarget = null;
			this.returnLanding = null; this.returningToTower = false; this.cageExitTarget = null;
			this.cageExitDoorTarget = null; this.calledPerchPos = null; this.landedAtCalledPerch=false;
			this.recallEntryRoute=null;this.recallEntryAttempted=false; this.recallEntryIndex=0;
			this.perchDepartureTarget=null; this.perchDepartureUntil=0;
			this.activeRecallTarget = target.immutable(); this.activeRecallIsCage = isCage;
			this.recallDeadline = level.getGameTime() + 600; this.recallDoorTarget = null; this.recallExitTarget = null;
		}
		// The deadline stops applying once the raven has landed at the called perch, where it may
		// wait while a menu stays open.
		if ((level.getGameTime() >= this.recallDeadline && !this.landedAtCalledPerch)
				|| !level.hasChunkAt(target)) { this.cancelWorkplaceCall("deadline_or_target_unloaded"); return false; }

		// When the raven sits in a cage other than the called one, it first leaves through the
		// door: inner point, then outer point. A set exit target keeps this running after the
		// raven is out of the cage.
		if (this.recallExitTarget != null
				|| containing != null && (!isCage || !containing.getBlockPos().equals(target))) {
			if (containing != null && !containing.isDoorFullyOpen()) { this.cancelWorkplaceCall("exit_door_closed"); return false; }
			if (this.recallExitTarget == null) {
				Vec3[] passage = this.findCageDoorPassage(containing);
				if (passage == null) { this.cancelWorkplaceCall("no_checked_exit_passage"); return false; }
				this.recallDoorTarget = passage[0];
				this.recallExitTarget = passage[1];
			}
			if (this.recallDoorTarget != null
					&& this.messenger.position().distanceToSqr(this.recallDoorTarget) > 0.01) {
				this.flyCheckedCageExit(this.recallDoorTarget); return true;
			}
			this.recallDoorTarget = null;
			if (this.messenger.position().distanceToSqr(this.recallExitTarget) > 0.04) {
				this.flyCheckedCageExit(this.recallExitTarget); return true;
			}
			this.recallExitTarget = null;
		}

		if (!isCage) return this.tickPerchCall();

		// A cage call is followed only to the raven's own registered cage while the registry still
		// assigns that cage to it; otherwise it is cancelled.
		RavenCageSavedData.Entry home = RavenCageSavedData.get(level.getServer())
			.getHomeCage(this.messenger.getUUID());
		if (home == null || !target.equals(home.pos())
				|| !(level.getBlockEntity(target) instanceof RavenCageBlockEntity cage)
				|| !this.messenger.getUUID().equals(RavenCageSavedData.get(level.getServer())
					.getAssignedRaven(level, target))) {
			this.cancelWorkplaceCall(); return false;
		}
		boolean inside = this.getCageInterior(cage).inflate(0.01)
			.contains(this.messenger.position().add(0, 0.02, 0));
		// Arrived and supported inside: stop, sink onto the floor and rest. The call is cleared
		// only once resting began; otherwise this repeats next tick.
		if (inside && this.hasWorkplaceSupport() && !this.messenger.isControlledAirState()) {
			if (this.voluntaryCagePos != null) this.finishVoluntaryCageVisit(false);
			this.messenger.getNavigation().stop();
			this.messenger.setDeltaMovement(Vec3.ZERO);
			if (!this.messenger.onGround()) this.messenger.move(MoverType.SELF, new Vec3(0, -0.04, 0));
			if (this.messenger.isFeeding()) this.messenger.leaveFeeding();
			if (!this.messenger.isResting()) { this.messenger.enterStand(); this.messenger.enterResting(); }
			if (this.messenger.isResting()) {
				this.messenger.beginOwnCageRest(); this.messenger.clearRequestedCageCall(); this.activeRecallTarget = null;
			}
			return true;
		}
		if (!cage.isDoorFullyOpen()) { this.cancelWorkplaceCall("destination_door_closed"); return false; }
		if (this.tickRecallEntry(target)) return true;
		// Resetting the return barrier lets the voluntary-visit flight start for the call
		// immediately.
		this.cageReturnAllowedAt = level.getGameTime();
		boolean running = this.tickVoluntaryCageVisit(true);
		if (!running) this.cancelWorkplaceCall("cage_visit_stopped");
		return running;
	}

	/**
	 * If the raven had landed, a 200-tick departure window opens; the next own-cage rest attempt
	 * waits 100 ticks, while roaming and ground idle may resume at once.
	 */
	private void finishPerchCall() {
		boolean releaseSeat = this.landedAtCalledPerch;
		this.activeRecallTarget = null;
		this.recallEntryRoute = null;this.recallEntryAttempted=false;this.recallEntryIndex=0;
		this.recallDoorTarget = null;
		this.recallExitTarget = null;
		this.messenger.clearRequestedPerchCall();
		this.calledPerchPos = null;this.perchCallApproachTicks=0;this.landedAtCalledPerch=false;super.stop();super.start();
		long now = this.messenger.level().getGameTime();
		this.groundActivityUntil = now;
		this.nextRoamingTick = now;
		this.nextCageRestAttempt = now + 100;
		if (releaseSeat) {
			this.perchDepartureUntil = now + 200;
			this.nextPerchDepartureAttempt = now;
		}
	}

	/**
	 * Returns true while it steers toward, or holds the raven on, the called seat.
	 */
	private boolean tickPerchCall() {
		BlockPos requested = this.messenger.getRequestedPerchCall();
		if (requested == null) {
			if (this.calledPerchPos != null) this.finishPerchCall();
			return false;
		}
		if (!(this.messenger.level() instanceof ServerLevel level)) return false;
		RavenPerchSavedData registry = RavenPerchSavedData.get(level.getServer());
		// The raven may answer either as the perch's expedition assignee or as the perch
		// registry's assigned raven.
		boolean expedition = this.messenger.getUUID().equals(
			RavenExpeditionAssignments.get(level).assigned(level, requested));
		if (!level.hasChunkAt(requested)
				|| (!expedition && !this.messenger.getUUID()
					.equals(registry.getAssignedRaven(level, requested)))) {
			this.finishPerchCall(); return false;
		}
		// The call stays alive after landing only while some player has this perch's renamable
		// perch menu or a still-valid expedition menu open.
		boolean menuOpen = level.players().stream().anyMatch(player -> {
			if (player.containerMenu instanceof RavenPerchMenu menu
				&& menu.canRename() && requested.equals(menu.getPerchPos())) return true;
			return player.containerMenu instanceof RavenExpeditionMenu menu
				&& menu.stillValid(player) && requested.equals(menu.getPerchPos());
		});
		if (!menuOpen && this.landedAtCalledPerch) { this.finishPerchCall(); return false; }
		// Expedition and cargo ravens use the cargo seat; others use the messenger seat.
		Vec3 seat = (expedition || this.messenger.getProfession() == RavenProfession.CARGO
			? RavenWorkplacePlacement.getCargoSeat(level, requested)
			: RavenWorkplacePlacement.getMessengerSeat(level, requested))
			.orElse(null);
		if (seat == null || !this.isWithinWaitingArea(seat)
				|| !RavenGroundSeparation.canRestAt(this.messenger, seat)) {
			this.finishPerchCall(); return false;
		}
		if (!requested.equals(this.calledPerchPos)) {
			super.stop();
			super.start();
			this.returningToTower = false;
			this.returnLanding = null;
			this.calledPerchPos = requested.immutable();
			this.perchCallApproachTicks = 0;
			this.landedAtCalledPerch = false;
			if (this.messenger.isResting()) this.messenger.leaveResting();
			if (this.messenger.isFeeding()) this.messenger.leaveFeeding();
		}
		// The raven counts as still seated within 0.05 blocks horizontally (squared 0.0025) and
		// vertically of the seat.
		if (this.landedAtCalledPerch) {
			double dx = seat.x - this.messenger.getX();
			double dz = seat.z - this.messenger.getZ();
			// Stay put while still supported on the called seat.
			if (this.hasWorkplaceSupport() && !this.messenger.isControlledAirState()
					&& dx * dx + dz * dz <= 0.0025
					&& Math.abs(seat.y - this.messenger.getY()) <= 0.05) {
				this.messenger.getNavigation().stop();
				this.messenger.setDeltaMovement(Vec3.ZERO);
				return true;
			}
			this.landedAtCalledPerch = false;
			this.perchCallApproachTicks = 0;
		}
		if (this.tickRecallEntry(requested)) return true;
		// Approach budget is 400 ticks, not counting ticks spent on a hatch route.
		if (++this.perchCallApproachTicks > 400) {
			this.finishPerchCall();
			return false;
		}
		// The seat must be free of collision and have support within 0.04 below, or the call ends.
		var destinationBox = this.messenger.getBoundingBox()
			.move(seat.x - this.messenger.getX(), seat.y - this.messenger.getY(),
				seat.z - this.messenger.getZ());
		if (!level.noCollision(this.messenger, destinationBox)
				|| level.noCollision(this.messenger, destinationBox.move(0, -0.04, 0))) {
			this.finishPerchCall();
			return false;
		}
		if (this.messenger.landAtWorkplace(seat)) {
			this.landedAtCalledPerch = true;
			this.perchCallApproachTicks = 0;
			return true;
		}
		this.messenger.getLookControl().setLookAt(seat.x, seat.y, seat.z, 20, 20);
		double dx = seat.x - this.messenger.getX();
		double dz = seat.z - this.messenger.getZ();
		// Airborne directly above the seat (within 0.05 blocks), the raven sinks vertically onto
		// it.
		if (dx * dx + dz * dz <= 0.0025 && this.messenger.getY() >= seat.y
				&& this.messenger.isControlledAirState()) {
			this.messenger.setLandingInProgress(true);
			this.messenger.moveVerticallyInIdleFlight(seat.y, 0.12);
			return true;
		}
		// Otherwise it flies to a point 0.25 above the seat.
		this.flyWorkplaceApproach(seat.add(0, 0.25, 0));
		return true;
	}

	/**
	 * Waits 20 ticks plus a per-raven 0..99 offset from the UUID plus 0..100 random ticks, 20 to
	 * 219 in total; floorMod keeps the offset non-negative for negative UUID bits.
	 */
	private void scheduleNextRoaming() {
		this.nextRoamingTick = this.messenger.level().getGameTime() + 20
			+ (Math.floorMod(this.messenger.getUUID().getLeastSignificantBits(), 100L))
			+ this.messenger.getRandom().nextInt(101);
	}

	/**
	 * The ceiling is 30 blocks above the seal minus body height and 0.1. Preferred height is 0.4
	 * plus the cruise fraction of the rest; with 23.3 blocks free and fraction 0.5 it is 11.85,
	 * giving a run of 10.665 blocks out along eight headings that start on the side facing the
	 * raven. Heights of 3 or less use a single point straight above, and 4, 2, 1, 0.4 and 0.15 are
	 * fallbacks.
	 */
	private Vec3 getRoamingFlightPosition(Vec3 feet) {
		RavenTowerRecord tower = this.getHomeTower();
		if (tower == null) return null;
		double highestY = tower.getSealPos().getY() + 30.0 - this.messenger.getBbHeight() - 0.1;
		double availableHeight = highestY - feet.y;
		var bodyAtFeet = this.messenger.getBoundingBox().move(feet.subtract(this.messenger.position()));
		double preferredHeight = Math.min(availableHeight,
			0.4 + this.roamingCruiseFraction * Math.max(0.0, availableHeight - 0.4));
		for (double height : new double[] {preferredHeight, 4.0, 2.0, 1.0, 0.4, 0.15}) {
			if (height < 0.15 || height > availableHeight) continue;
			Vec3 back = this.messenger.position().subtract(feet).multiply(1, 0, 1);
			double angle = back.horizontalDistanceSqr() > 0.01
				? Math.atan2(back.z, back.x)
				: Math.toRadians(this.messenger.getYRot() + 90.0);
			double run = height > 3.0 ? Math.min(18.0, Math.max(6.0, height * 0.9)) : 0.0;
			int turns = run > 0.0 ? 8 : 1;
			for (int turn = 0; turn < turns; turn++) {
				double heading = angle + turn * Math.PI / 4.0;
				Vec3 candidate = feet.add(Math.cos(heading) * run, height, Math.sin(heading) * run);
				// The column above the feet must also be free up to the chosen height, at most
				// 1.25 blocks.
				if (!this.isWithinWaitingArea(candidate)
						|| !RavenTowerFlightRoute.isAllowedStep(this.messenger, this.messenger.position(), candidate)
						|| !RavenFlightClearance.isClearAt(this.messenger, candidate)
						|| !this.messenger.level().noCollision(this.messenger,
							bodyAtFeet.expandTowards(0.0, Math.min(height, 1.25), 0.0))) continue;
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Returns true while settling an airborne raven down from a cage ceiling; does not run while
	 * the door is open with an exit in progress.
	 */
	private boolean tickCageCeilingRecovery() {
		if (!(this.messenger instanceof TamedRavenEntity tamed)) return false;
		RavenCageBlockEntity cage = tamed.getCageContaining();
		if (cage == null || (cage.isDoorFullyOpen() && this.cageExitTarget != null)) {
			this.cageCeilingSettling = null;
			return false;
		}
		AABB bounds = this.getCageInterior(cage);
		var body = this.messenger.getBoundingBox();
		boolean horizontallyInside = body.minX >= bounds.minX - 0.01
			&& body.maxX <= bounds.maxX + 0.01
			&& body.minZ >= bounds.minZ - 0.01
			&& body.maxZ <= bounds.maxZ + 0.01;
		// Settling starts only when the body is horizontally inside the interior (within 0.01) and
		// its top is within 0.03 of the ceiling.
		if (this.cageCeilingSettling == null) {
			if (!horizontallyInside || !this.messenger.isControlledAirState()
					|| body.maxY < bounds.maxY - 0.03) return false;
			this.cageCeilingSettling = cage.getBlockPos().immutable();
		}
		if (!this.cageCeilingSettling.equals(cage.getBlockPos())) {
			this.cageCeilingSettling = null;
			return false;
		}
		// Support within 0.1 of the interior floor ends settling and puts the raven back to
		// standing.
		boolean onFloor = this.hasWorkplaceSupport()
			&& this.messenger.getY() <= bounds.minY + 0.1;
		if (onFloor) {
			this.cageCeilingSettling = null;
			this.messenger.enterStand();
			return false;
		}
		tamed.stopTowerMovementCommand();
		tamed.settleInClosedCage();
		return true;
	}

	/**
	 * Returns true when a long hover was reset. Moving 0.2 blocks or more restarts the timer. The
	 * limit is 60 ticks, or 240 if a flight search was pending at any point during the hover. A
	 * reset blocks the roaming target, ends exits and visits, retries roaming within 1 to 20 ticks
	 * and delays voluntary visits for 100 ticks.
	 */
	private boolean recoverStationaryAir(long now) {
		if (!this.messenger.isControlledAirState() || this.messenger.isTakeoffBlocked()
			|| this.messenger.isResting() || this.messenger.isFeeding()
			|| this.messenger.hasTowerAlarm()) {
			this.stationaryAirPosition = null;
			this.stationaryAirSince = Long.MIN_VALUE;
			this.stationaryAirWaitedForSearch = false;
			return false;
		}
		boolean searching = this.messenger instanceof TamedRavenEntity tamed
			&& tamed.isTowerFlightSearchPending();
		Vec3 current = this.messenger.position();
		if (this.stationaryAirPosition == null
				|| current.distanceToSqr(this.stationaryAirPosition) >= 0.04) {
			this.stationaryAirPosition = current;
			this.stationaryAirSince = now;
			this.stationaryAirWaitedForSearch = searching;
			return false;
		}
		this.stationaryAirWaitedForSearch |= searching;
		long stationaryLimit = this.stationaryAirWaitedForSearch ? 240 : 60;
		if (now - this.stationaryAirSince < stationaryLimit) return false;
		this.rememberBlockedRoamingTarget(now);
		this.messenger.stopTowerMovementCommand();
		this.resetCageRestApproach(true);
		this.finishVoluntaryCageVisit(false);
		this.cageExitTarget = null;
		this.cageExitApproachTicks = 0;
		this.finishTowerRoaming();
		this.nextRoamingTick = now + 1 + Math.floorMod(
			this.messenger.getUUID().getLeastSignificantBits(), 20L);
		this.airRecoveryUntil = now + 100;
		this.stationaryAirPosition = current;
		this.stationaryAirSince = now;
		this.stationaryAirWaitedForSearch = false;
		return true;
	}

	/**
	 * Keeps a failed landing off the candidate list for 300 ticks.
	 */
	private void rememberBlockedRoamingTarget(long now) {
		if (this.roamingLanding != null) {
			this.blockedRoamingLanding = this.roamingLanding.immutable();
			this.blockedRoamingUntil = now + 300;
		}
	}

	/**
	 * Candidates within 2 blocks (squared distance 4) of the blocked landing are refused while the
	 * block lasts.
	 */
	private boolean isBlockedRoamingTarget(BlockPos candidate) {
		return this.blockedRoamingLanding != null
			&& this.messenger.level().getGameTime() < this.blockedRoamingUntil
			&& candidate.distSqr(this.blockedRoamingLanding) <= 4.0;
	}

	/**
	 * Ends a roam, schedules the next one, opens a new 100 to 140 tick ground window when
	 * supported, and restarts the base goal.
	 */
	private void finishTowerRoaming() {
		this.roamingLanding = null;
		this.roamingFlightTarget = null;
		this.roamingCruiseTicksRemaining = -1;
		this.lastRoamingCruiseTick = Long.MIN_VALUE;
		this.roamingApproachTicks = 0;
		this.roamingDescending = false;
		this.roamingProgressTicks = 0;
		this.roamingStuckChecks = 0;
		this.roamingProgressPosition = null;
		this.messenger.setLandingInProgress(false);
		this.messenger.getNavigation().stop();
		this.scheduleNextRoaming();
		if (this.hasWorkplaceSupport()) {
			this.groundActivityUntil = this.messenger.level().getGameTime()
				+ 100 + this.messenger.getRandom().nextInt(41);
		}
		super.stop();
		super.start();
	}

	/**
	 * Untamed ravens fall back to a regular tower leg.
	 */
	private void flyCheckedCageExit(Vec3 destination) {
		this.messenger.setLandingInProgress(false);
		if (this.messenger instanceof TamedRavenEntity tamed) {
			tamed.flyCageExit(destination, 1.0);
		} else {
			this.flyTowerLeg(destination.x, destination.y, destination.z, 1.0);
		}
	}

	/**
	 * Phases run in order: finish a cage exit, pick a landing when none is set, cruise toward the
	 * flight point, then descend and land. Returns true while it steers the raven.
	 */
	private boolean tickTowerRoaming(RavenTowerRecord tower) {
		long now = this.messenger.level().getGameTime();
		if (this.cageExitTarget != null) {
			boolean searching = this.messenger instanceof TamedRavenEntity tamed
				&& tamed.isTowerFlightSearchPending();
			boolean failed = this.messenger instanceof TamedRavenEntity tamed
				&& tamed.hasFailedTowerFlightSearch();
			// An exit is abandoned after a failed flight search, after its 600-tick deadline, or
			// after 120 approach ticks counted only while no search is pending.
			if (failed || now >= this.cageExitDeadline
					|| (!searching && ++this.cageExitApproachTicks > 120)) {
				this.cageExitTarget = null;
				this.cageExitDoorTarget = null;
				this.cageExitApproachTicks = 0;
				this.messenger.stopTowerMovementCommand();
				this.scheduleNextRoaming();
				return false;
			}
			if (this.cageExitDoorTarget != null) {
				if (this.messenger.position().distanceToSqr(this.cageExitDoorTarget) > 0.01) {
					this.flyCheckedCageExit(this.cageExitDoorTarget);
					return true;
				}
				this.cageExitDoorTarget = null;
				this.cageExitApproachTicks = 0;
			}
			if (this.messenger.position().distanceToSqr(this.cageExitTarget) > 0.04) {
				this.flyCheckedCageExit(this.cageExitTarget);
				return true;
			}
			this.cageExitTarget = null;
			this.cageExitDoorTarget = null;
			this.cageExitApproachTicks = 0;
			// Once outside, returning to a cage is barred for 400 to 800 ticks.
			this.cageReturnAllowedAt = now + 400 + this.messenger.getRandom().nextInt(401);
			this.confinedCagePos = null;
			this.confinedMoveTarget = null;
		}
		if (this.roamingLanding == null) {
			if (this.nextRoamingTick == Long.MIN_VALUE)
				this.scheduleNextRoaming();
			// A new roam waits for its scheduled time and a ground window to end; it is also
			// refused while resting, feeding or takeoff-blocked, or when neither supported nor in
			// controlled air.
			if (now < this.nextRoamingTick
					|| this.hasWorkplaceSupport() && !this.messenger.isControlledAirState()
						&& now < this.groundActivityUntil
					|| this.messenger.isResting() || this.messenger.isFeeding()
					|| this.messenger.isTakeoffBlocked()
					|| (!this.hasWorkplaceSupport() && !this.messenger.isControlledAirState()))
				return false;
			RavenCageBlockEntity containingCage = this.messenger instanceof TamedRavenEntity cageRaven
				? cageRaven.getCageContaining() : null;
			// Prefer the cage the raven is currently inside; otherwise use its
			// known own cage.
			BlockPos cagePos = containingCage != null ? containingCage.getBlockPos()
				: this.messenger.getKnownOwnCagePos();
			// A raven standing in an open cage starts its roam with a door exit instead of a
			// landing search.
			if (cagePos != null && this.messenger.level().getBlockEntity(cagePos)
					instanceof RavenCageBlockEntity cage && cage.isDoorFullyOpen()) {
				AABB bounds = this.getCageInterior(cage);
				if (bounds.contains(this.messenger.position().add(0, 0.02, 0))) {
					Vec3[] passage = this.findCageDoorPassage(cage);
					if (passage == null) {
						this.scheduleNextRoaming();
						return false;
					}
					this.cageExitDoorTarget = passage[0];
					this.cageExitTarget = passage[1];
					this.cageExitDeadline = now + 600;
					this.cageExitApproachTicks = 0;
					this.flyCheckedCageExit(this.cageExitDoorTarget);
					return true;
				}
			}
			// Outside the recovery window each attempt has a 1 in 4 chance to visit the raven's
			// own cage instead.
			if (now >= this.airRecoveryUntil && this.messenger.getRandom().nextInt(4) == 0
					&& this.tickVoluntaryCageVisit(true))
				return true;
			BlockPos candidate = this.findTowerRoamingLanding(tower);
			if (candidate == null) {
				this.scheduleNextRoaming();
				return false;
			}
			// Rebuild the base goal's ground-path state before this first leg.
			super.stop(); super.start();
			this.roamingLanding = candidate;
			this.roamingFlightTarget = null;
			// Cruise budget of 400 to 560 ticks before the raven has to descend.
			this.roamingCruiseTicksRemaining = 400 + this.messenger.getRandom().nextInt(161);
			this.lastRoamingCruiseTick = now;
			this.roamingApproachTicks = 0;
			this.roamingDescending = false;
			this.roamingProgressTicks = 0;
			this.roamingStuckChecks = 0;
			this.roamingProgressPosition = this.messenger.position();
		}
		// Approach limit is 1200 ticks, reset whenever a progress check sees movement.
		if (!this.isSafeIdleLanding(this.roamingLanding)
				|| ++this.roamingApproachTicks > 1200) {
			this.finishTowerRoaming();
			return false;
		}
		Vec3 feet = new Vec3(this.roamingLanding.getX() + 0.5,
			this.messenger.getLandingSurfaceY(this.roamingLanding),
			this.roamingLanding.getZ() + 0.5);
		if (!this.isWithinWaitingArea(feet)
				|| !RavenMovementAvoidance.canWalkThrough(this.messenger, feet)) {
			this.finishTowerRoaming();
			return false;
		}
		if (!this.roamingDescending && this.roamingCruiseTicksRemaining > 0) {
			// The budget drops by at most one per tick and only while flying, unsupported and
			// moving.
			if (this.lastRoamingCruiseTick != Long.MIN_VALUE
					&& this.messenger.isControlledAirState() && !this.hasWorkplaceSupport()
					&& this.messenger.getDeltaMovement().lengthSqr() > 0.0001) {
				long elapsed = Math.max(0, Math.min(1, now - this.lastRoamingCruiseTick));
				this.roamingCruiseTicksRemaining = Math.max(0, this.roamingCruiseTicksRemaining - elapsed);
			}
			this.lastRoamingCruiseTick = now;
		}
		// Every 40 ticks, paused while a flight search is pending, moving less than 0.2 blocks
		// counts as stuck and recomputes the path; three stuck checks in a row block the landing
		// and end the roam.
		if (++this.roamingProgressTicks >= 40 && (!(this.messenger instanceof TamedRavenEntity tamed)
				|| !tamed.isTowerFlightSearchPending())) {
			this.roamingProgressTicks = 0;
			double progress = this.messenger.position().distanceToSqr(this.roamingProgressPosition);
			this.roamingProgressPosition = this.messenger.position();
			if (progress < 0.04) {
				this.roamingStuckChecks++;
				this.messenger.getNavigation().recomputePath();
			} else {
				this.roamingStuckChecks = 0;
				this.roamingApproachTicks = 0;
			}
			if (this.roamingStuckChecks >= 3) {
				this.rememberBlockedRoamingTarget(now);
				this.messenger.stopTowerMovementCommand();
				this.finishTowerRoaming();
				return false;
			}
		}
		double dx = feet.x - this.messenger.getX();
		double dz = feet.z - this.messenger.getZ();
		RavenState arrivalState = this.messenger.getRavenState();
		// A descending raven that touches support while not rising lands where it is.
		if (this.roamingDescending && this.messenger.isControlledAirState()
				&& this.messenger.getDeltaMovement().y <= 0.0
				&& this.hasWorkplaceSupport() && this.messenger.landAtWorkplace(this.messenger.position())) {
			this.messenger.stopTowerMovementCommand();
			this.completeRoamingLanding(arrivalState);
			return true;
		}
		boolean aboveLandingColumn = dx * dx + dz * dz <= 0.09 && this.messenger.getY() >= feet.y;
		if (this.roamingFlightTarget == null) {
			this.roamingFlightTarget = this.getRoamingFlightPosition(feet);
			if (this.roamingFlightTarget == null) {
				this.finishTowerRoaming();
				return false;
			}
		}
		// Once the cruise target is reached and no further cruise leg is taken,
		// switch to descending toward the landing spot.
		if (!this.roamingDescending
				&& this.messenger.position().distanceToSqr(this.roamingFlightTarget) <= 0.16) {
			// While cruise budget remains, reaching the flight point chains to a new landing
			// instead of descending.
			if (this.roamingCruiseTicksRemaining > 0 && this.continueRoamingCruise(tower)) return true;
			this.roamingDescending = true;
			// A drop of more than 3 blocks uses wide descent steering for the whole descent.
			this.roamingWideDescent = this.messenger.getY() - feet.y > 3.0;
			this.roamingFlightTarget = feet.add(0, 0.1, 0);
		}
		// The final vertical descent needs the raven above the landing column and no more than 3
		// blocks above the feet.
		boolean finalDescent = this.roamingDescending && aboveLandingColumn
			&& this.messenger.getY() - feet.y <= 3.0;
		this.messenger.setLandingInProgress(finalDescent);
		if (finalDescent) {
			// The landing is attempted within 0.1 blocks above the feet.
			if (this.messenger.getY() - feet.y <= 0.1
					&& this.messenger.landAt(this.roamingLanding)) {
				this.completeRoamingLanding(arrivalState);
				return true;
			}
			this.messenger.moveVerticallyInIdleFlight(feet.y, 0.12);
			return true;
		}
		if (this.messenger instanceof TamedRavenEntity tamed && tamed.hasFailedTowerFlightSearch()) {
			this.rememberBlockedRoamingTarget(now);
			this.messenger.stopTowerMovementCommand();
			this.finishTowerRoaming();
			return false;
		}
		Vec3 flightPosition = this.roamingFlightTarget;
		if (this.roamingDescending && this.roamingWideDescent
				&& this.messenger instanceof TamedRavenEntity tamed) {
			tamed.flyTowerRoamingDescent(flightPosition.x, flightPosition.y, flightPosition.z, 1.0);
			return true;
		}
		if (this.messenger.getY() - flightPosition.y > 3.0
				&& this.messenger instanceof TamedRavenEntity descending) {
			descending.flyTowerRoamingDescent(flightPosition.x, flightPosition.y, flightPosition.z, 1.0);
		} else {
			this.flyTowerLeg(flightPosition.x, flightPosition.y, flightPosition.z, 1.0);
		}
		return true;
	}

	/**
	 * Picks the next roaming landing and flies toward its flight position
	 * without landing first.
	 */
	private boolean continueRoamingCruise(RavenTowerRecord tower) {
		// Keeps the cruise budget and the non-descending state; returns false when no landing or
		// flight point is found, so the caller starts descending.
		BlockPos candidate = this.findTowerRoamingLanding(tower);
		if (candidate == null) return false;
		Vec3 feet = new Vec3(candidate.getX() + 0.5,
			this.messenger.getLandingSurfaceY(candidate), candidate.getZ() + 0.5);
		Vec3 flight = this.getRoamingFlightPosition(feet);
		if (flight == null) return false;
		this.roamingLanding = candidate;
		this.roamingFlightTarget = flight;
		this.roamingApproachTicks = 0;
		this.roamingProgressTicks = 0;
		this.roamingStuckChecks = 0;
		this.roamingProgressPosition = this.messenger.position();
		this.messenger.setLandingInProgress(false);
		this.flyTowerLeg(flight.x, flight.y, flight.z, 1.0);
		return true;
	}

	/**
	 * The next roam is aligned with the end of the new ground window; after landing, a pause of 25
	 * ticks applies to cargo ravens, 18 after idle flying and 28 otherwise.
	 */
	private void completeRoamingLanding(RavenState arrivalState) {
		this.finishTowerRoaming();
		this.nextRoamingTick = this.groundActivityUntil;
		this.groundLandingUntil = this.messenger.level().getGameTime()
			+ (this.messenger.getProfession() == RavenProfession.CARGO ? 25
				: arrivalState == RavenState.IDLE_FLYING ? 18 : 28);
	}

	/**
	 * Draws a new cruise fraction, then makes 48 attempts, 6 per octant, walking round from
	 * roamingSector. The square root of the random value spreads distances evenly over the
	 * 20-block disc. Heights cover −30..30 starting at a random one and wrapping: a start of 50
	 * tries dy 20 first, and the 11th step wraps to −30.
	 */
	private BlockPos findTowerRoamingLanding(RavenTowerRecord tower) {
		BlockPos center = tower.getSealPos();
		Vec3 current = this.messenger.position();
		int radius = 20;
		int vertical = 30;
		this.roamingCruiseFraction = this.messenger.getRandom().nextDouble();
		for (int attempt = 0; attempt < 48; attempt++) {
			int sector = (this.roamingSector + attempt / 6) & 7;
			double angle = (sector + this.messenger.getRandom().nextDouble()) * Math.PI / 4.0;
			double distance = Math.sqrt(this.messenger.getRandom().nextDouble()) * radius;
			int dx = (int) Math.round(Math.cos(angle) * distance);
			int dz = (int) Math.round(Math.sin(angle) * distance);
			// Rounding can push the offset past the radius, so such points are rejected.
			if (dx * dx + dz * dz > radius * radius) continue;

			int firstHeight = this.messenger.getRandom().nextInt(vertical * 2 + 1);
			for (int n = 0; n <= vertical * 2; n++) {
				int dy = ((firstHeight + n) % (vertical * 2 + 1)) - vertical;
				BlockPos candidate = center.offset(dx, dy, dz);
				if (this.messenger.level().isOutsideBuildHeight(candidate)
						|| !this.messenger.level().hasChunkAt(candidate)
						|| !this.isSafeIdleLanding(candidate)) continue;
				if (this.isBlockedRoamingTarget(candidate)) continue;
				Vec3 feet = new Vec3(candidate.getX() + 0.5,
					this.messenger.getLandingSurfaceY(candidate), candidate.getZ() + 0.5);
				double drop = current.y - feet.y;
				// Minimum horizontal run is 3 blocks, or 0.75 times a drop larger than 3 clamped
				// to 6..18; a 12-block drop needs 9 blocks.
				double minimumRun = drop > 3.0 ? Math.min(18.0, Math.max(6.0, drop * 0.75)) : 3.0;
				if (current.subtract(feet).horizontalDistanceSqr() < minimumRun * minimumRun) continue;
				if (!this.isWithinWaitingArea(feet)
						|| !RavenMovementAvoidance.canWalkThrough(this.messenger, feet)) continue;
				Vec3 flight = this.getRoamingFlightPosition(feet);
				// The raven's tower flight preparation must accept the flight point.
				if (flight == null || !(this.messenger instanceof TamedRavenEntity tamed)
						|| !tamed.prepareTowerFlight(flight)) continue;
				this.roamingSector = (sector + 1) & 7;
				return candidate.immutable();
			}
		}
		return null;
	}

	/**
	 * With a retry delay, the next approach waits 400 ticks and tower movement stops.
	 */
	private void resetCageRestApproach(boolean delayRetry) {
		this.cageRestApproachPos = null;
		this.cageRestApproachTicks = 0;
		this.messenger.setLandingInProgress(false);
		if (delayRetry) {
			this.nextCageRestAttempt = this.messenger.level().getGameTime() + 400;
			this.messenger.stopTowerMovementCommand();
		}
	}

	/**
	 * Support means on the ground or something solid within 0.04 below.
	 */
	private boolean hasWorkplaceSupport() {
		return this.messenger.onGround() || !this.messenger.level().noCollision(
			this.messenger, this.messenger.getBoundingBox().move(0, -0.04, 0));
	}

	/**
	 * Returns true while resting in or flying to the raven's own cage.
	 */
	private boolean tickOwnCageRest() {
		if (!(this.messenger.level() instanceof ServerLevel level)) return false;
		long now = level.getGameTime();
		// Outside any cage during the post-exit barrier, no rest starts unless the raven needs
		// recovery.
		if (now < this.cageReturnAllowedAt
				&& (!(this.messenger instanceof TamedRavenEntity recovering)
					|| !recovering.needsCageRecovery())
				&& this.messenger instanceof TamedRavenEntity tamed
				&& tamed.getCageContaining() == null) {
			return false;
		}
		// An expired rest ends here unless the raven needs recovery.
		if (this.messenger.getOwnCageRestUntil() > 0 && now >= this.messenger.getOwnCageRestUntil()
				&& (!(this.messenger instanceof TamedRavenEntity recovering)
					|| !recovering.needsCageRecovery())) {
			this.messenger.finishOwnCageRest();
			this.resetCageRestApproach(false);
			return false;
		}
		if (!this.messenger.wantsOwnCageRest()) {
			this.resetCageRestApproach(false);
			return false;
		}

		RavenCageSavedData registry = RavenCageSavedData.get(level.getServer());
		RavenCageSavedData.Entry home = registry.getHomeCage(this.messenger.getUUID());
		RavenTowerRecord tower = this.getHomeTower();
		// The home cage must belong to this tower and dimension, be loaded, be a cage and still be
		// assigned to this raven; otherwise any rest ends and retries wait 400 ticks.
		if (home == null || tower == null
				|| !home.towerId().equals(tower.getTowerId().toString())
				|| !home.dimension().equals(level.dimension().identifier().toString())
				|| !level.hasChunkAt(home.pos())
				|| !(level.getBlockEntity(home.pos()) instanceof RavenCageBlockEntity cage)
				|| !this.messenger.getUUID().equals(registry.getAssignedRaven(level, home.pos()))) {
			if (this.messenger.getOwnCageRestUntil() > 0) this.messenger.finishOwnCageRest();
			this.resetCageRestApproach(true);
			return false;
		}

		AABB interior = this.getCageInterior(cage);
		boolean inside = interior.inflate(0.01).contains(this.messenger.position().add(0, 0.02, 0));
		// Resting counts as ongoing while the rest time runs, or while a recovering raven rests.
		boolean alreadyResting = this.messenger.getOwnCageRestUntil() > now
			|| (this.messenger.isResting() && this.messenger instanceof TamedRavenEntity recovering
				&& recovering.needsCageRecovery());
		if (alreadyResting) {
			// A resting raven out of the interior or without support ends its rest.
			if (!inside || !this.hasWorkplaceSupport()) {
				this.messenger.finishOwnCageRest();
				this.resetCageRestApproach(true);
				return false;
			}
			this.messenger.getNavigation().stop();
			if (!this.messenger.isResting()) {
				this.messenger.enterStand();
				this.messenger.enterResting();
			}
			return this.messenger.isResting();
		}

		// A closed door keeps a raven outside the cage from approaching.
		if (!cage.isDoorFullyOpen() && (!inside || !this.hasWorkplaceSupport())) {
			this.resetCageRestApproach(false);
			return false;
		}

		// Already inside and supported: rest in place. If the spot fails the separation check,
		// this returns false with no retry delay.
		if (inside && this.hasWorkplaceSupport()) {
			if (!RavenGroundSeparation.canRestAt(this.messenger, this.messenger.position()))
				return false;
			this.messenger.getNavigation().stop();
			if (this.messenger.isFeeding()) this.messenger.leaveFeeding();
			this.messenger.enterStand();
			this.messenger.enterResting();
			if (!this.messenger.isResting()) return false;
			this.messenger.beginOwnCageRest();
			return true;
		}

		// Approaches wait for the retry time and for takeoff to be possible.
		if (now < this.nextCageRestAttempt || this.messenger.isTakeoffBlocked()) return false;

		Vec3 seat = RavenWorkplacePlacement.getCageRestPosition(level, home.pos()).orElse(null);
		if (seat == null || !this.isWithinWaitingArea(seat)
				|| !RavenGroundSeparation.canRestAt(this.messenger, seat)) {
			this.resetCageRestApproach(true);
			return false;
		}
		var destinationBox = this.messenger.getBoundingBox()
			.move(seat.subtract(this.messenger.position()));
		if (!level.noCollision(this.messenger, destinationBox)
				|| level.noCollision(this.messenger, destinationBox.move(0, -0.04, 0))) {
			this.resetCageRestApproach(true);
			return false;
		}

		// A new approach drops visits, roaming and return state and restarts the base goal.
		if (!home.pos().equals(this.cageRestApproachPos)) {
			this.voluntaryCagePos = null;
			this.voluntaryCageArrived = false;
			this.voluntaryCageApproachTicks = 0;
			super.stop();
			super.start();
			this.roamingLanding = null;
			this.roamingFlightTarget = null;
			this.returningToTower = false;
			this.returnLanding = null;
			this.cageRestApproachPos = home.pos().immutable();
			this.cageRestApproachTicks = 0;
		}
		// Approach budget is 400 ticks, after which retries wait 400 ticks.
		if (++this.cageRestApproachTicks > 400) {
			this.resetCageRestApproach(true);
			return false;
		}
		RavenState arrivalState = this.messenger.getRavenState();
		// The state before landing is passed on so tamed ravens enter rest from it.
		if (this.messenger.landAtWorkplace(seat)) {
			if (this.messenger instanceof TamedRavenEntity tame) {
				tame.enterRestingFromWorkplace(arrivalState);
			} else this.messenger.enterResting();
			if (this.messenger.isResting()) {
				this.messenger.beginOwnCageRest();
				this.resetCageRestApproach(false);
				return true;
			}
			this.resetCageRestApproach(true);
			return false;
		}
		double dx = seat.x - this.messenger.getX();
		double dz = seat.z - this.messenger.getZ();
		// The raven sinks vertically only when inside the interior, within 0.3 blocks of the seat
		// horizontally, not below it, and with a clear straight path down.
		boolean aboveSeat = interior.inflate(0.01).contains(this.messenger.position().add(0, 0.02, 0))
			&& dx * dx + dz * dz <= 0.09 && this.messenger.getY() >= seat.y
			&& RavenFlightClearance.isClearSegment(this.messenger, this.messenger.position(), seat);
		this.messenger.setLandingInProgress(aboveSeat);
		if (aboveSeat && this.messenger.isControlledAirState()) {
			this.messenger.moveVerticallyInIdleFlight(seat.y, 0.12);
		} else {
			Vec3 approach = this.getCageFlightPosition(cage, seat);
			if (approach == null) return false;
			this.flyWorkplaceApproach(approach);
		}
		return true;
	}

	/**
	 * The opening lies on the interior face toward the cage's facing. Four rises times five
	 * sideways shifts give 20 tries; the inner point sits half the body width plus 0.12 inside,
	 * the outer one plus 0.30 outside (0.37 and 0.55 for a width of 0.5). Returns {inside,
	 * outside}, or null when the door is not fully open or nothing is clear.
	 */
	private Vec3[] findCageDoorPassage(RavenCageBlockEntity cage) {
		if (!cage.isDoorFullyOpen()) return null;
		AABB bounds = this.getCageInterior(cage);
		Direction facing = cage.getBlockState().getValue(RavenCageBlock.FACING);
		Vec3 outward = new Vec3(facing.getStepX(), 0, facing.getStepZ());
		Vec3 sideways = new Vec3(-outward.z, 0, outward.x);
		double x = (bounds.minX + bounds.maxX) * 0.5;
		double z = (bounds.minZ + bounds.maxZ) * 0.5;
		switch (facing) {
			case NORTH -> z = bounds.minZ;
			case SOUTH -> z = bounds.maxZ;
			case EAST -> x = bounds.maxX;
			case WEST -> x = bounds.minX;
			default -> { return null; }
		}

		double halfWidth = this.messenger.getBbWidth() * 0.5;
		for (double rise : new double[]{0.08, 0.2, 0.35, 0.5}) {
			for (double shift : new double[]{0.0, 0.2, -0.2, 0.4, -0.4}) {
				Vec3 opening = new Vec3(x, bounds.minY + rise, z).add(sideways.scale(shift));
				Vec3 inside = opening.subtract(outward.scale(halfWidth + 0.12));
				Vec3 outside = opening.add(outward.scale(halfWidth + 0.30));
				if (!this.isWithinWaitingArea(inside) || !this.isWithinWaitingArea(outside)
						|| !RavenFlightClearance.isClearAt(this.messenger, inside)
						|| !RavenFlightClearance.isClearAt(this.messenger, outside)
						|| !RavenFlightClearance.isClearSegment(this.messenger, inside, outside)) continue;
				return new Vec3[] {inside, outside};
			}
		}
		return null;
	}

	/**
	 * Inside the cage, returns the seat lifted by 0.4, 0.2, 0.05 or 0 while keeping 0.03 under the
	 * ceiling. Outside, the inner door point is returned if the raven can fly straight to it;
	 * otherwise the outer door point comes first.
	 */
	private Vec3 getCageFlightPosition(RavenCageBlockEntity cage, Vec3 seat) {
		AABB interior = this.getCageInterior(cage);
		Vec3 current = this.messenger.position();
		boolean inside = interior.contains(current.add(0, 0.02, 0));
		if (inside) {
			for (double offset : new double[]{0.4, 0.2, 0.05, 0.0}) {
				Vec3 candidate = seat.add(0, offset, 0);
				var body = this.messenger.getBoundingBox()
					.move(candidate.subtract(current));
				if (body.maxY + 0.03 <= interior.maxY
						&& RavenFlightClearance.isClearAt(this.messenger, candidate))
					return candidate;
			}
			return null;
		}
		Vec3[] passage = this.findCageDoorPassage(cage);
		if (passage == null) return null;
		return RavenFlightClearance.isClearSegment(this.messenger, current, passage[0])
			? passage[0] : passage[1];
	}

	/**
	 * With delayNextDecision the next roam is scheduled; the base goal is restarted in both cases.
	 */
	private void finishVoluntaryCageVisit(boolean delayNextDecision) {
		this.voluntaryCagePos = null;
		this.voluntaryCageArrived = false;
		this.voluntaryCageApproachTicks = 0;
		this.messenger.setLandingInProgress(false);
		this.messenger.getNavigation().stop();
		if (delayNextDecision) this.scheduleNextRoaming();
		super.stop();
		super.start();
	}

	/**
	 * With chooseNow false this only continues a visit already started. Returns true while flying
	 * to or idling in the own cage.
	 */
	private boolean tickVoluntaryCageVisit(boolean chooseNow) {
		if (!(this.messenger.level() instanceof ServerLevel level))
			return false;
		if (this.voluntaryCagePos == null && !chooseNow)
			return false;

		long now = level.getGameTime();
		if (now < this.cageReturnAllowedAt) return false;
		RavenCageSavedData registry = RavenCageSavedData.get(level.getServer());
		RavenCageSavedData.Entry home = registry.getHomeCage(this.messenger.getUUID());
		RavenTowerRecord tower = this.getHomeTower();
		if (home == null || tower == null
				|| !home.towerId().equals(tower.getTowerId().toString())
				|| !home.dimension().equals(level.dimension().identifier().toString())
				|| !level.hasChunkAt(home.pos())
				|| !(level.getBlockEntity(home.pos()) instanceof RavenCageBlockEntity cage)
				|| !this.messenger.getUUID().equals(registry.getAssignedRaven(level, home.pos()))) {
			if (this.voluntaryCagePos != null) this.finishVoluntaryCageVisit(true);
			return false;
		}
		// A cage with door collision enabled cannot be visited.
		if (cage.isDoorCollisionEnabled()) {
			if (this.voluntaryCagePos != null) this.finishVoluntaryCageVisit(true);
			return false;
		}
		Vec3 seat = RavenWorkplacePlacement.getCageRestPosition(level, home.pos()).orElse(null);
		if (seat == null || !this.isWithinWaitingArea(seat)
				|| !RavenGroundSeparation.canRestAt(this.messenger, seat)) {
			if (this.voluntaryCagePos != null) this.finishVoluntaryCageVisit(true);
			return false;
		}

		if (this.voluntaryCagePos != null && !this.voluntaryCagePos.equals(home.pos())) {
			this.finishVoluntaryCageVisit(true);
			return false;
		}
		if (this.voluntaryCagePos == null) {
			super.stop();
			super.start();
			this.voluntaryCagePos = home.pos().immutable();
			this.voluntaryCageArrived = false;
			this.voluntaryCageApproachTicks = 0;
			this.confinedIdleTicks = 0;
			this.confinedAction = 0;
			this.confinedMoveTarget = null;
		}

		AABB interior = this.getCageInterior(cage);
		boolean inside = interior.inflate(0.01).contains(this.messenger.position().add(0, 0.02, 0));
		// After arrival the raven idles in the cage until the next roaming time, and leaves the
		// visit if it ends up outside or unsupported.
		if (this.voluntaryCageArrived) {
			if (!inside || !this.hasWorkplaceSupport()) {
				this.finishVoluntaryCageVisit(true); return false;
			}
			if (now >= this.nextRoamingTick) {
				this.finishVoluntaryCageVisit(false);
				return false;
			}
			this.tickConfinedIdle(cage);
			return true;
		}
		if (inside && this.messenger.onGround() && !this.messenger.isControlledAirState()) {
			this.voluntaryCageArrived = true;
			this.confinedIdleTicks = 0;
			this.messenger.setLandingInProgress(false);
			this.scheduleNextRoaming();
			this.tickConfinedIdle(cage);
			return true;
		}
		// Approach budget is 400 ticks, but it does not end the visit while a cage call is
		// pending.
		if (++this.voluntaryCageApproachTicks > 400
				&& this.messenger.getRequestedCageCall() == null) {
			this.finishVoluntaryCageVisit(true);
			return false;
		}
		var destinationBox = this.messenger.getBoundingBox()
			.move(seat.subtract(this.messenger.position()));
		if (!level.noCollision(this.messenger, destinationBox)
				|| level.noCollision(this.messenger, destinationBox.move(0, -0.04, 0))) {
			this.finishVoluntaryCageVisit(true);
			return false;
		}
		// A landing marks arrival and schedules when the visit ends.
		if (this.messenger.landAtWorkplace(seat)) {
			this.voluntaryCageArrived = true;
			this.confinedIdleTicks = 0;
			this.messenger.setLandingInProgress(false);
			this.scheduleNextRoaming();
			return true;
		}
		double dx = seat.x - this.messenger.getX();
		double dz = seat.z - this.messenger.getZ();
		boolean aboveSeat = interior.inflate(0.01).contains(this.messenger.position().add(0, 0.02, 0))
			&& dx * dx + dz * dz <= 0.09 && this.messenger.getY() >= seat.y
			&& RavenFlightClearance.isClearSegment(this.messenger, this.messenger.position(), seat);
		this.messenger.setLandingInProgress(aboveSeat);
		if (aboveSeat && this.messenger.isControlledAirState()) {
			this.messenger.moveVerticallyInIdleFlight(seat.y, 0.12);
		} else {
			Vec3 approach = this.getCageFlightPosition(cage, seat);
			if (approach == null) return false;
			this.flyWorkplaceApproach(approach);
		}
		return true;
	}

	@Override
	protected boolean isSafeIdleLanding(BlockPos landing) {
		// Adds a clearance check at the feet to the base goal's landing test.
		if (!super.isSafeIdleLanding(landing)) return false; Vec3 feet = new Vec3(landing.getX() + 0.5, this.messenger.getLandingSurfaceY(landing), landing.getZ() + 0.5); return RavenFlightClearance.isClearAt(this.messenger, feet);
	}
}
