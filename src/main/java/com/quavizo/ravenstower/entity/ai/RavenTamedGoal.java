/*
 * Drives a tamed adult raven every tick through a fixed priority chain, and the first behaviour
 * that claims the tick ends it. The order is environmental escape, leashed idling, predator
 * avoidance, the subclass idle-interaction and profession hooks, and finally following or waiting
 * near the owner. Waiting goes through waitHere, which either steers the raven down onto a nearby
 * safe surface or runs grounded idle actions (stand, walk, hop, feed) and brief eye contact with
 * the owner. Each behaviour keeps its own fields, and the cancel helpers reset them whenever
 * another behaviour takes over. Candidate spots pass shared safety tests: isSafeIdleLanding, the
 * waiting area, leash range and owner range. Protected hooks let subclasses change picking, stand
 * pauses, hop fallback, tree rest and defensive target choice.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.block.RavenCageBlock;
import com.quavizo.ravenstower.block.RavenCageCollision;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.feline.Ocelot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Movement for a tamed adult raven: following the owner, waiting and idling nearby, resting in trees,
 * avoiding predators and escaping environmental damage. Subclasses may take over ticks through hooks.
 */
public class RavenTamedGoal extends Goal {
    /**
     * The raven this goal moves; every query and movement call goes through it.
     */
    private final AbstractRavenEntity raven;
    /**
     * Hysteresis flag for following: it is set when the owner is beyond 6 blocks or needs a route,
     * and cleared only within 3 blocks with the owner still and visible.
     */
    private boolean followingOwner;
    /**
     * Owner position seen on the previous tick, compared each tick to detect owner movement.
     */
    private net.minecraft.world.phys.Vec3 previousOwnerPosition;
    /**
     * Game time until which the owner counts as moving; each detected step pushes it 20 ticks
     * ahead.
     */
    private long ownerMovingUntil;
    /**
     * Ticks left before tickFollowing may issue a new ground path; set to 10, so a walking
     * follower re-paths at most every 11 ticks.
     */
    private int navigationCooldown;
    /**
     * Destination of the last started path, used to skip re-pathing while the target has moved no
     * more than 1 block.
     */
    private net.minecraft.world.phys.Vec3 lastNavigationTarget;
    /**
     * Column the raven is descending to while waiting; null when no landing is in progress.
     */
    private net.minecraft.core.BlockPos idleLandingTarget;
    /**
     * Consecutive ticks the raven has not moved during a landing; any move of 0.01 blocks or more
     * resets it, and exceeding 100 aborts the landing.
     */
    private int idleLandingTicks;
    /**
     * Ticks the raven hovers in idle flight before it searches again after a failed or aborted
     * landing; set to 40.
     */
    private int idleLandingRetryTicks;
    /**
     * Values of groundIdleAction; NONE means the next tickGroundIdle picks a new action.
     */
    private static final int IDLE_GROUND_NONE = -1;
    private static final int IDLE_STAND = 0;
    private static final int IDLE_WALK = 1;
    private static final int IDLE_HOP = 2;
    private static final int IDLE_FEED = 3;
    /**
     * Current grounded idle action, one of the IDLE_ constants.
     */
    private int groundIdleAction = IDLE_GROUND_NONE;
    /**
     * Remaining ticks of the current ground action; reaching zero cancels it.
     */
    private int groundIdleTicks;
    /**
     * True while the raven is turned within 15 degrees of an owner holding eye contact.
     */
    private boolean ownerLookUpActive;
    /**
     * Short hold, in ticks, that keeps the raven still after eye contact ends.
     */
    private int lookUpReturnTicks;
    /**
     * Ticks until the next hop animation trigger; reset to 7 after each trigger.
     */
    private int idleHopCooldown;
    /**
     * Column targeted by a walk or hop action.
     */
    private net.minecraft.core.BlockPos groundIdleTarget;
    /**
     * Horizontal radius, in blocks, of the waiting area around groundIdleAnchor and of the
     * tree-rest and escape search areas.
     */
    private static final double WAITING_RADIUS = 9.0;
    /**
     * Centre of the waiting area, recorded when waiting begins; while it is null
     * isWithinWaitingArea accepts any position.
     */
    private net.minecraft.world.phys.Vec3 groundIdleAnchor;
    /**
     * Point that defensive flight targets circle; it tracks the owner when one is recognised,
     * otherwise it stays where the raven was when the predator appeared.
     */
    private net.minecraft.world.phys.Vec3 defensiveAnchor;
    /**
     * Chosen escape point from a predator, kept between searches so the raven keeps flying to it.
     */
    private net.minecraft.world.phys.Vec3 defensiveFlightTarget;
    /**
     * Ticks until the next defensive target search; set to 10, so a search runs every 11 ticks.
     */
    private int defensiveMoveCooldown;
    /**
     * Position sampled every 10 ticks during walk or hop to detect a stuck raven.
     */
    private net.minecraft.world.phys.Vec3 groundProgressPosition;
    private int groundProgressTicks;
    /**
     * Target abandoned as stuck, skipped by findGroundIdleTarget until tickCount reaches
     * blockedGroundIdleUntil (100 ticks later).
     */
    private net.minecraft.core.BlockPos blockedGroundIdleTarget;
    private int blockedGroundIdleUntil;
    /**
     * True while the previous ticks ran leashed idling, so the first unleashed tick can clear the
     * leftover state.
     */
    private boolean leashIdleActive;
    private int leashPickingTicks;
    /**
     * Set while waiting with no owner, so the first tick with an owner discards the ownerless
     * waiting state.
     */
    private boolean waitingWithoutOwner;
    /**
     * Tree perch the raven is approaching or resting on.
     */
    private net.minecraft.core.BlockPos treeRestTarget;
    /**
     * Ticks until the next tree-perch search; set to 200 after each search or finished rest.
     */
    private int treeRestSearchCooldown;
    /**
     * Ticks spent approaching the perch; exceeding 160 abandons it.
     */
    private int treeRestApproachTicks;
    /**
     * Remaining resting ticks on the perch.
     */
    private int treeRestTicks;
    /**
     * True while an environmental escape is in progress; its first tick clears the other
     * behaviours.
     */
    private boolean environmentalEscapeActive;
    /**
     * Movement mode used on the previous escape tick; a change discards the target because a
     * walking target and a flying target differ.
     */
    private boolean environmentalEscapeAir;
    /**
     * Centre of the 9-block escape area used when no owner bounds it.
     */
    private net.minecraft.world.phys.Vec3 environmentalEscapeAnchor;
    /**
     * Current escape destination; null forces a new search once the retry counter reaches zero.
     */
    private net.minecraft.world.phys.Vec3 environmentalEscapeTarget;
    /**
     * Ticks until the escape target search or re-path may run again; set to 10.
     */
    private int environmentalEscapeRetryTicks;

    // End of the current eye-contact window and the pause that follows a completed one.
    private long ownerLookUntil = Long.MIN_VALUE;
    private long ownerLookPauseUntil;
    /**
     * Raven position on the previous landing tick, compared to detect stalls.
     */
    private net.minecraft.world.phys.Vec3 idleLandingProgressPosition;
    /**
     * Stalled ticks allowed before a landing attempt is abandoned.
     */
    private static final int MAX_IDLE_LANDING_TICKS = 100;
    /**
     * Count of consecutive failed ground idle attempts; the third failure resets it and calls
     * onRepeatedGroundTargetSearchFailure.
     */
    private int failedGroundTargetSearches;
    /**
     * Position where the current walk or hop began, used to decide whether the attempt moved at
     * all.
     */
    private net.minecraft.world.phys.Vec3 groundAttemptStart;
    /**
     * True once the current walk or hop has moved at least 0.1 blocks horizontally; such an
     * attempt is never counted as a failure.
     */
    private boolean groundAttemptMadeProgress;

    /**
     * Counts a failed walk or hop only if it never made progress. For example, three consecutive
     * attempts that each stay within 0.1 blocks of their start reach 3, reset the counter and fire
     * the hook once.
     */
    private void recordGroundMovementFailure() {
        if (this.groundAttemptMadeProgress) {
            return;
        }
        if (++this.failedGroundTargetSearches >= 3) {
            this.failedGroundTargetSearches = 0;
            this.onRepeatedGroundTargetSearchFailure();
        }
    }

    /**
     * Hook called after every third consecutive ground idle failure; does nothing by default.
     */
    protected void onRepeatedGroundTargetSearchFailure() {
    }

    /**
     * MOVE and LOOK flags make the goal selector keep other goals that claim movement or look
     * control from running at the same time.
     */
    public RavenTamedGoal(AbstractRavenEntity raven) {
        this.raven = raven;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Returning true makes tick run every game tick, which every tick-based counter and timeout in
     * this class assumes.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * Runs only for tamed adults that are neither falling nor swimming; those states leave
     * movement to other code.
     */
    @Override
    public boolean canUse() {
        return raven.isTamed() && !raven.isJuvenile() && !raven.isFalling() && !raven.isSwimmingState();
    }

    /**
     * Rechecks the same conditions each tick, so falling, swimming or losing the tame state stops
     * the goal at once and runs stop().
     */
    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    /**
     * Resets follow, landing, ground idle, defence, leash and tree-rest state; the escape fields
     * and the owner-motion fields are left for stop() and tick to manage.
     */
    @Override
    public void start() {
        this.followingOwner = false;
        this.navigationCooldown = 0;
        this.lastNavigationTarget = null;
        this.idleLandingTarget = null;
        this.idleLandingProgressPosition = null;
        this.idleLandingTicks = 0;
        this.idleLandingTicks = 0;
        this.idleLandingRetryTicks = 0;
        this.groundIdleAction = IDLE_GROUND_NONE;
        this.groundIdleTicks = 0;
        this.idleHopCooldown = 0;
        this.groundIdleTarget = null;
        this.groundIdleAnchor = null;
        this.defensiveAnchor = null;
        this.defensiveFlightTarget = null;
        this.defensiveMoveCooldown = 0;
        this.leashIdleActive = false;
        this.leashPickingTicks = 0;
        this.waitingWithoutOwner = false;
        this.treeRestTarget = null;
        this.treeRestSearchCooldown = 0;
        this.treeRestApproachTicks = 0;
        this.treeRestTicks = 0;
    }

    /**
     * Releases every behaviour, leaves fleeing unless leashed, clears the owner-route flag and
     * halts all motion, so no half-finished landing or rest survives the goal.
     */
    @Override
    public void stop() {
        this.environmentalEscapeActive = false;
        this.environmentalEscapeAnchor = null;
        this.environmentalEscapeTarget = null;
        this.environmentalEscapeRetryTicks = 0;
        if (!raven.isLeashed()) {
            raven.endFleeing();
        }
        raven.setFollowingTamedOwnerRoute(false);
        this.followingOwner = false;
        this.navigationCooldown = 0;
        this.lastNavigationTarget = null;
        this.cancelIdleLanding();
        this.cancelGroundIdle();
        this.groundIdleAnchor = null;
        this.defensiveAnchor = null;
        this.defensiveFlightTarget = null;
        this.defensiveMoveCooldown = 0;
        this.leashIdleActive = false;
        this.leashPickingTicks = 0;
        this.cancelTreeRest();
        this.waitingWithoutOwner = false;
        this.stopMovement();
    }

    @Override
    public void tick() {
        // The route flag is cleared at the start of each tick and set again only when following
        // runs to completion below.
        raven.setFollowingTamedOwnerRoute(false);
        if (this.tickEnvironmentalEscape()) {
            return;
        }
        // A leashed raven only idles within leash range; owner following and defence are skipped.
        if (raven.isLeashed()) {
            this.tickLeashedIdle();
            return;
        }

        // First unleashed tick after leashed idling: drop feeding and the leash-centred anchor so
        // waiting starts fresh where the raven now is.
        if (this.leashIdleActive) {
            this.leashIdleActive = false;
            this.leashPickingTicks = 0;
            if (raven.isFeeding()) {
                raven.leaveFeeding();
            }
            this.groundIdleAnchor = null;
            this.lastNavigationTarget = null;
            this.navigationCooldown = 0;
        }
        if (this.tickDefensiveAvoidance()) {
            return;
        }
        if (this.tickIdleInteraction()) {
            return;
        }

        if (this.tickProfessionMovement()) {
            return;
        }

        // Subclasses may supply a different owner through getFollowingOwner; null means the raven
        // waits and may rest in trees.
        Player owner = this.getFollowingOwner();
        if (owner == null) {
            this.followingOwner = false;
            this.waitingWithoutOwner = true;
            // The anchor is recorded only once, so the waiting area stays fixed for the whole
            // ownerless wait.
            if (this.groundIdleAnchor == null) {
                this.groundIdleAnchor = raven.position();
            }
            if (this.tickTreeRest()) {
                return;
            }
            this.waitHere();
            return;
        }

        // The owner is back: drop ownerless rest, idle and landing, and follow at once only if
        // more than 3 blocks away.
        if (this.waitingWithoutOwner) {
            this.waitingWithoutOwner = false;
            this.cancelTreeRest();
            this.cancelGroundIdle();
            this.cancelIdleLanding();
            this.groundIdleAnchor = null;
            this.lastNavigationTarget = null;
            this.navigationCooldown = 0;
            double stopRange = 3.0D;
            this.followingOwner = raven.distanceToSqr(owner) > stopRange * stopRange;
        }

        long now = raven.level().getGameTime();
        // A step larger than 0.02 blocks (0.0004 squared) counts as movement. For example, an
        // owner moving 0.05 blocks gives 0.0025 and keeps ownerMoving true for the next 20 ticks.
        if (this.previousOwnerPosition != null
                && this.previousOwnerPosition.distanceToSqr(owner.position()) > 0.0004D) {
            this.ownerMovingUntil = now + 20L;
        }
        this.previousOwnerPosition = owner.position();
        boolean ownerMoving = now < this.ownerMovingUntil;

        double distanceSquared = raven.distanceToSqr(owner);
        double heightDifference = raven.getY() - owner.getY();
        double startDistance = 6.0D;
        double stopDistance = 3.0D;
        boolean ownerVisible = raven.hasLineOfSight(owner);
        // The raven needs a route when it cannot see the owner or when it is more than 2.75 blocks
        // above or 1.5 blocks below the owner's feet.
        boolean needsOwnerRoute = !ownerVisible || heightDifference > 2.75D || heightDifference < -1.5D;

        // Following starts beyond 6 blocks (36 squared) or when a route is needed; the zero
        // cooldown lets a ground path start on this very tick.
        if (!this.followingOwner
                && (distanceSquared > startDistance * startDistance || needsOwnerRoute)) {
            this.followingOwner = true;
            this.navigationCooldown = 0;
        }
        // Following stops only inside 3 blocks with the owner still and visible and within a
        // tighter vertical band (-1.0 to 2.25) than the one that starts it. The gap between the
        // two bands keeps the flag from flickering at the edges.
        if (this.followingOwner
                && !ownerMoving
                && distanceSquared <= stopDistance * stopDistance
                && ownerVisible
                && heightDifference <= 2.25D
                && heightDifference >= -1.0D) {
            this.followingOwner = false;
            this.lastNavigationTarget = null;
        }

        if (!this.followingOwner) {
            // With the owner airborne, a flying raven hovers instead of trying to land beneath
            // them.
            if (!owner.onGround() && raven.isControlledAirState()) {
                this.cancelIdleLanding();
                this.stopMovement();
                raven.enterIdleFlying();
                return;
            }
            this.waitHere();
            return;
        }

        raven.setFollowingTamedOwnerRoute(true);
        raven.getLookControl().setLookAt(owner, 20.0F, 20.0F);
        // A grounded idle action or an eye-contact turn would fight the follow movement, so it is
        // cancelled first.
        if (this.groundIdleAction != IDLE_GROUND_NONE
                || this.ownerLookUpActive
                || this.lookUpReturnTicks > 0) {
            this.cancelGroundIdle();
        }
        this.groundIdleAnchor = null;
        this.cancelIdleLanding();
        this.tickFollowing(owner);
    }

    /**
     * When the raven can take off it flies every tick to findTamedOwnerFlightPosition, at speed
     * 1.3 beyond 5 blocks (25 squared) and 1.0 nearer. Otherwise it uses ground navigation, which
     * is throttled by navigationCooldown and re-issued only when the destination moves or the path
     * ends.
     */
    private void tickFollowing(Player owner) {
        if (!raven.isTakeoffBlocked()) {
            net.minecraft.world.phys.Vec3 destination =
                    raven.findTamedOwnerFlightPosition(owner);
            if (destination != null) {
                double speed = raven.distanceToSqr(owner) > 25.0D ? 1.30D : 1.00D;
                raven.flyToLandingColumn(destination.x, destination.y, destination.z, speed);
            } else {
                waitHere();
            }
            return;
        }
        if (this.navigationCooldown > 0) {
            this.navigationCooldown--;
            return;
        }
        this.navigationCooldown = 10;

        net.minecraft.world.phys.Vec3 destination;
        if (raven.onGround() && raven.isTakeoffBlocked()) {
            // Flight is unavailable, so walk toward the owner instead.
            raven.enterWalk();
            destination = owner.position();
        } else if (raven.isTakeoffBlocked()) {
            waitHere();
            return;
        } else {
            raven.enterFlying(false);
            destination = raven.findTamedOwnerFlightPosition(owner);
            if (destination == null) {
                waitHere();
                return;
            }
        }

        // Re-path only when the destination shifted more than 1 block or the previous path
        // finished; re-issuing every cycle would restart the path needlessly.
        boolean targetMoved = this.lastNavigationTarget == null
                || this.lastNavigationTarget.distanceToSqr(destination) > 1.0D;
        if (!targetMoved && !raven.getNavigation().isDone()) {
            return;
        }

        boolean started = raven.getNavigation().moveTo(
                destination.x, destination.y, destination.z, 1.0D);
        // A refused path clears the remembered target, so the next cycle tries again instead of
        // treating the old target as in progress.
        if (started) {
            this.lastNavigationTarget = destination;
        } else {
            this.lastNavigationTarget = null;
            this.waitHere();
        }
    }

    /**
     * True when the raven's feet are within 0.05 blocks of a safe landing surface. It tries the
     * raven's own column, the column above, every column under the body box, and the floor of the
     * raven's own cage. The 0.001 lift places feet resting exactly on a block top in the cell
     * above that block.
     */
    private boolean isPermittedIdleGround() {
        BlockPos landing = BlockPos.containing(raven.position().add(0.0D, 0.001D, 0.0D));
        if (this.isSafeIdleLanding(landing)
                && Math.abs(raven.getY() - raven.getLandingSurfaceY(landing)) <= 0.05D) {
            return true;
        }

        // The surface may belong to the landing column one block above.
        BlockPos aboveCover = landing.above();
        if (this.isSafeIdleLanding(aboveCover)
                && Math.abs(raven.getY() - raven.getLandingSurfaceY(aboveCover)) <= 0.05D) {
            return true;
        }

        // On the ground the body box may overlap a neighbouring column whose surface the raven
        // actually stands on.
        if (raven.onGround()) {
            net.minecraft.world.phys.AABB body = raven.getBoundingBox();
            // The epsilon keeps a box edge lying exactly on a block boundary from adding the
            // neighbour column: minX 3.0 floors to 3 and maxX 4.0 floors from 3.999999 to 3.
            int minX = (int) Math.floor(body.minX + 1.0E-6D);
            int maxX = (int) Math.floor(body.maxX - 1.0E-6D);
            int minZ = (int) Math.floor(body.minZ + 1.0E-6D);
            int maxZ = (int) Math.floor(body.maxZ - 1.0E-6D);
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int dy : new int[]{0, 1}) {
                        BlockPos edgeLanding = new BlockPos(x, landing.getY() + dy, z);
                        if (this.isSafeIdleLanding(edgeLanding)
                                && Math.abs(raven.getY() - raven.getLandingSurfaceY(edgeLanding)) <= 0.05D) {
                            return true;
                        }
                    }
                }
            }
        }

        // Standing on the interior floor of the raven's own cage also counts.
        BlockPos cagePos = raven.getKnownOwnCagePos();
        if (cagePos != null
                && raven.level().getBlockEntity(cagePos)
                instanceof RavenCageBlockEntity cage) {
            AABB bounds = RavenCageCollision.getInteriorBounds(
                    cagePos,
                    cage.getBlockState().getValue(RavenCageBlock.FACING),
                    cage.getVariant().ordinal());
            // The 0.01 inflation and the 0.02 lift keep feet resting exactly on the cage floor
            // inside the bounds test.
            if (bounds.inflate(0.01D).contains(raven.position().add(0.0D, 0.02D, 0.0D))
                    && Math.abs(raven.getY() - bounds.minY) <= 0.05D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waiting step shared by every branch without a target. In the air it searches for, approaches
     * and lands on a safe nearby surface; on permitted ground it runs grounded idle actions.
     */
    private void waitHere() {
        if (raven.isLeashed()) {
            this.cancelIdleLanding();
            this.stopMovement();
            return;
        }
        boolean permittedGround = this.isPermittedIdleGround();
        // Standing on ground that is not a permitted idle surface, such as farmland or near a
        // predator, sends the raven back into idle flight to find a better spot.
        if (raven.onGround() && !permittedGround) {
            raven.enterIdleFlying();
        }
        if (!raven.onGround() || !permittedGround) {
            // Only controlled air states are steered here; any other airborne state is left alone
            // this tick.
            if (!raven.isControlledAirState()) {
                return;
            }
            // While airborne no grounded idle action may run alongside the landing.
            if (this.groundIdleAction != IDLE_GROUND_NONE) {
                this.cancelGroundIdle();
            }
            // After a failure the raven hovers for the 40 retry ticks instead of searching every
            // tick.
            if (this.idleLandingRetryTicks > 0) {
                this.idleLandingRetryTicks--;
                this.stopMovement();
                raven.enterIdleFlying();
                return;
            }
            if (this.idleLandingTarget == null) {
                this.idleLandingTarget = this.findIdleLandingPosition();
                this.idleLandingTicks = 0;
                if (this.idleLandingTarget == null) {
                    this.idleLandingRetryTicks = 40;
                    this.stopMovement();
                    raven.enterIdleFlying();
                    return;
                }
            }
            net.minecraft.world.phys.Vec3 currentPosition = raven.position();
            // Any move of at least 0.01 blocks (0.0001 squared) restarts the stall count, so only
            // a raven that is truly stuck times out.
            if (this.idleLandingProgressPosition != null
                    && currentPosition.distanceToSqr(this.idleLandingProgressPosition) >= 0.0001D) {
                this.idleLandingTicks = 0;
            }
            this.idleLandingProgressPosition = currentPosition;
            // The target is rechecked every tick because a predator may arrive or blocks may
            // change during the descent.
            if (!this.isSafeIdleLanding(this.idleLandingTarget)
                || ++this.idleLandingTicks > MAX_IDLE_LANDING_TICKS) {
                this.cancelIdleLanding();
                this.idleLandingRetryTicks = 40;
                this.stopMovement();
                raven.enterIdleFlying();
                return;
            }
            BlockPos landing = this.idleLandingTarget;
            double targetX = landing.getX() + 0.5D;
            double targetZ = landing.getZ() + 0.5D;
            double surfaceY = raven.getLandingSurfaceY(landing);
            double dx = targetX - raven.getX();
            double dz = targetZ - raven.getZ();
            // A raven more than about 0.45 blocks off the column centre (0.2 squared), more than
            // 1.25 above the surface or below it flies to the approach point first. For example,
            // 0.3 blocks off centre gives 0.09, which is close enough to descend.
            if (dx * dx + dz * dz > 0.04D * 5.0D || raven.getY() - surfaceY > 1.25D
                    || raven.getY() < surfaceY - 0.05D) {
                raven.setLandingInProgress(false);
                // Uses the protected approach hook; a subclass returning null makes this landing
                // abort.
                net.minecraft.world.phys.Vec3 approach = this.getTreeRestApproachPosition(landing);
                if (approach == null) {
                    this.cancelIdleLanding();
                    this.idleLandingRetryTicks = 40;
                    this.stopMovement();
                    raven.enterIdleFlying();
                    return;
                }
                raven.setLandingInProgress(true);
                raven.flyToLandingColumn(approach.x, approach.y, approach.z, 1.0D);
                return;
            }
            raven.setLandingInProgress(true);
            // The target is cleared only when landAt reports success; otherwise the raven keeps
            // sinking toward the surface at 0.12.
            if (raven.landAt(landing)) {
                this.idleLandingTarget = null;
                this.idleLandingProgressPosition = null;
                this.idleLandingTicks = 0;
                this.idleLandingTicks = 0;
            } else {
                // Not settled yet; keep descending toward the surface.
                raven.moveVerticallyInIdleFlight(surfaceY, 0.12D);
            }
            return;
        }

        // On permitted ground: finish a pending landing, otherwise idle on the ground.
        if (raven.isControlledAirState() && this.idleLandingTarget != null
                && raven.landAt(this.idleLandingTarget)) {
            this.idleLandingTarget = null;
            this.idleLandingProgressPosition = null;
            this.idleLandingTicks = 0;
            this.idleLandingTicks = 0;
            return;
        }
        this.cancelIdleLanding();
        this.tickGroundIdle();
    }

    private void cancelIdleLanding() {
        this.idleLandingTarget = null;
        this.idleLandingProgressPosition = null;
        this.idleLandingTicks = 0;
        this.idleLandingTicks = 0;
        raven.setLandingInProgress(false);
    }

    /**
     * Scans a disc of radius 3 (29 columns) from the raven's level down 8 blocks, skipping
     * surfaces more than 0.05 above the raven so landing only descends. The safe spot inside the
     * waiting area nearest by squared distance to its surface centre wins; null when there is
     * none.
     */
    private BlockPos findIdleLandingPosition() {
        BlockPos origin = raven.blockPosition();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (dx * dx + dz * dz > 9) {
                    continue;
                }
                for (int dy = 0; dy >= -8; dy--) {
                    BlockPos candidate = origin.offset(dx, dy, dz);
                    if (!this.isSafeIdleLanding(candidate)) {
                        continue;
                    }
                    double surfaceY = raven.getLandingSurfaceY(candidate);
                    if (surfaceY > raven.getY() + 0.05D) {
                        continue;
                    }
                    net.minecraft.world.phys.Vec3 feet = new net.minecraft.world.phys.Vec3(
                            candidate.getX() + 0.5D, surfaceY, candidate.getZ() + 0.5D);
                    if (!this.isWithinWaitingArea(feet)) {
                        continue;
                    }
                    double distance = raven.position().distanceToSqr(feet);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate.immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Body clearance check used by landing and ground-idle target resolution.
     */
    private boolean isClearIdleLandingBody(BlockPos landing) {
        // Tamed ravens check their own body against the landing; otherwise the block must be air.
        if (raven instanceof TamedRavenEntity tamed) {
            return tamed.hasClearLandingBody(landing);
        }
        return raven.level().getBlockState(landing).isAir();
    }

    /**
     * A landing needs loaded chunks for the cell and its support, a clear body, support that is
     * valid and not farmland, no cat, wolf or ocelot within 3 blocks of the landing feet, and a
     * collision-free bounding box moved to the surface centre.
     */
    protected boolean isSafeIdleLanding(BlockPos landing) {
        if (!raven.level().hasChunkAt(landing) || !raven.level().hasChunkAt(landing.below())) {
            return false;
        }
        if (!this.isClearIdleLandingBody(landing)
            || raven.level().getBlockState(landing.below()).is(Blocks.FARMLAND)
            || !raven.isValidGroundSupport(landing.below())) {
            return false;
        }
        double surfaceY = raven.getLandingSurfaceY(landing);
        Vec3 landingFeet = new Vec3(landing.getX() + 0.5D, surfaceY, landing.getZ() + 0.5D);
        if (this.findNearbyPredator(landingFeet) != null) return false;
        return raven.level().noCollision(raven, raven.getBoundingBox().move(
        landing.getX() + 0.5D - raven.getX(), surfaceY - raven.getY(),
        landing.getZ() + 0.5D - raven.getZ()));
    }

    /**
     * True only when the owner is alive, not spectating, within 2 blocks (4 squared) and in sight,
     * the raven faces the owner within 30 degrees horizontally, and the owner's 3-block look ray
     * hits the raven's box inflated by 0.15.
     */
    private boolean isOwnerLookingAtRaven(Player owner) {
        if (owner == null
                || !owner.isAlive()
                || owner.isSpectator()
                || owner.distanceToSqr(raven) > 4.0D) {
            return false;
        }
        if (!owner.hasLineOfSight(raven)) {
            return false;
        }

        net.minecraft.world.phys.Vec3 towardOwner = new net.minecraft.world.phys.Vec3(
            owner.getX() - raven.getX(), 0.0D, owner.getZ() - raven.getZ());
        // An owner almost directly above (under 0.1 blocks horizontally) gives no usable
        // direction, so that case counts as no contact.
        if (towardOwner.lengthSqr() < 0.01D) {
            return false;
        }
        // Minecraft yaw maps to the horizontal forward vector (-sin, 0, cos): yaw 0 faces +z. The
        // facing test compares the dot product with cos 30, about 0.866.
        double yaw = Math.toRadians(raven.getYRot());
        net.minecraft.world.phys.Vec3 forward = new net.minecraft.world.phys.Vec3(
            -Math.sin(yaw), 0.0D, Math.cos(yaw));
        if (forward.dot(towardOwner.normalize()) < Math.cos(Math.toRadians(30.0D))) return false;

        net.minecraft.world.phys.Vec3 eyes = owner.getEyePosition();
        net.minecraft.world.phys.Vec3 end = eyes.add(owner.getLookAngle().scale(3.0D));
        return raven.getBoundingBox().inflate(0.15D).clip(eyes, end).isPresent();
    }

    /**
     * Eye-contact behaviour for a standing raven: it turns toward an owner who looks at it for up
     * to 40 ticks, then ignores further looks for 100 ticks. Returns true when it takes the tick,
     * which suspends the other ground idle actions.
     */
    private boolean tickOwnerLookUp() {
        if (!raven.onGround()
            || raven.getRavenState() != RavenState.STAND
            || (this.groundIdleAction != IDLE_GROUND_NONE
            && this.groundIdleAction != IDLE_STAND)) {
            this.ownerLookUpActive = false;
            this.lookUpReturnTicks = 0;
            raven.setLookingUp(false);
            return false;
        }

        Player owner = this.getFollowingOwner();
        // Once contact breaks, an active turn becomes a 5-tick still hold before idling resumes.
        if (!isOwnerLookingAtRaven(owner)) {
            // Eye contact dropped before the window elapsed: no pause, no cooldown. A
            // glancing look must be free to recur.
            this.ownerLookUntil = Long.MIN_VALUE;
            raven.setLookingUp(false);
            if (this.ownerLookUpActive) {
                this.ownerLookUpActive = false;
                this.lookUpReturnTicks = 5;
            }
            if (this.lookUpReturnTicks > 0) {
                this.lookUpReturnTicks--;
                this.stopMovement();
                return true;
            }
            return false;
        }

        long now = raven.level().getGameTime();
        if (now < this.ownerLookPauseUntil) {
            return false;
        }
        // The window starts on the first tick of contact and is not extended while contact lasts.
        if (this.ownerLookUntil == Long.MIN_VALUE) {
            this.ownerLookUntil = now + 40L;
        }
        if (now >= this.ownerLookUntil) {
            // Only a completed gaze earns the refractory period; interruptions above
            // return before this line ever runs.
            this.ownerLookUntil = Long.MIN_VALUE;
            this.ownerLookPauseUntil = now + 100L;
            this.ownerLookUpActive = false;
            this.lookUpReturnTicks = 0;
            raven.setLookingUp(false);
            return false;
        }

        this.stopMovement();
        double dx = owner.getX() - raven.getX();
        double dz = owner.getZ() - raven.getZ();
        // atan2 gives the angle from +x, and subtracting 90 converts it to Minecraft yaw. For an
        // owner due +z (dx 0, dz 1), atan2 gives 90 and the target yaw is 0, which faces +z.
        float targetYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float difference = Mth.wrapDegrees(targetYaw - raven.getYRot());
        // The turn is clamped to 10 degrees per tick, so a full 180-degree turn takes 18 ticks,
        // inside the 40-tick window.
        float turn = Math.max(-10.0F, Math.min(10.0F, difference));
        float newYaw = raven.getYRot() + turn;
        raven.setYRot(newYaw);
        raven.yBodyRot = newYaw;
        raven.setYHeadRot(newYaw);
        this.lookUpReturnTicks = 0;
        // The raven looks up only once it is within 15 degrees of the owner; until then it is
        // still turning.
        boolean facingOwner = Math.abs(Mth.wrapDegrees(targetYaw - newYaw)) <= 15.0F;
        this.ownerLookUpActive = facingOwner;
        raven.setLookingUp(facingOwner);
        return true;
    }

    /**
     * Every 10 ticks of a walk or hop it compares horizontal position with the last sample. Less
     * than 0.05 blocks (0.0025 squared) counts as stuck: the target is blocked for 100 ticks, a
     * failure is recorded and a new action is chosen. Returns true so the caller skips the rest of
     * the tick.
     */
    private boolean abortStuckGroundIdle() {
        if (this.groundIdleAction != IDLE_WALK && this.groundIdleAction != IDLE_HOP) {
            this.groundProgressPosition = null;
            this.groundProgressTicks = 0;
            return false;
        }
        if (this.groundProgressPosition == null) {
            this.groundProgressPosition = raven.position();
            this.groundProgressTicks = 0;
            return false;
        }
        if (++this.groundProgressTicks < 10) return false;
        Vec3 current = raven.position();
        double dx = current.x - this.groundProgressPosition.x;
        double dz = current.z - this.groundProgressPosition.z;
        this.groundProgressPosition = current;
        this.groundProgressTicks = 0;
        if (dx * dx + dz * dz >= 0.0025D) return false;
        // The centre did not meaningfully advance. Block this target for a while so the
        // replacement choice picks a different one.
        this.blockedGroundIdleTarget = this.groundIdleTarget;
        this.blockedGroundIdleUntil = raven.tickCount + 100;
        this.recordGroundMovementFailure();
        this.cancelGroundIdle();
        this.chooseGroundIdle();
        return true;
    }

    /** Grounded idle behaviour: standing, walking, hopping and picking. */
    protected final void tickGroundIdle() {
        if (this.tickOwnerLookUp()) {
            return;
        }
        if (this.groundIdleAnchor == null) {
            this.groundIdleAnchor = raven.position();
        }
        if (this.groundIdleAction == IDLE_GROUND_NONE) {
            this.chooseGroundIdle();
        }
        boolean movementAction = this.groundIdleAction == IDLE_WALK || this.groundIdleAction == IDLE_HOP;
        // Moving 0.1 blocks (0.01 squared) from the attempt start marks progress and clears
        // earlier failures, so slow but real movement is not penalised.
        if (movementAction && this.groundAttemptStart != null) {
            net.minecraft.world.phys.Vec3 displacement = raven.position().subtract(this.groundAttemptStart);
            if (displacement.horizontalDistanceSqr() >= 0.01D) {
                this.groundAttemptMadeProgress = true;
                this.failedGroundTargetSearches = 0;
            }
        }
        // A walk or hop that runs out its 60 ticks without progress counts as a failure.
        if (--this.groundIdleTicks <= 0) {
            if (movementAction) {
                this.recordGroundMovementFailure();
            }
            this.cancelGroundIdle();
            return;
        }
        if (this.groundIdleAction == IDLE_FEED) {
            if (!this.canContinuePicking()) {
                this.cancelGroundIdle();
            }
            return;
        }
        if (this.groundIdleAction == IDLE_STAND) {
            return;
        }
        if (this.abortStuckGroundIdle()) return;
        BlockPos target = this.groundIdleTarget;
        if (target == null || !this.isSafeIdleGroundRoute(target)) {
            this.recordGroundMovementFailure();
            this.cancelGroundIdle();
            return;
        }
        // The target is rechecked against the leash each tick because the leash holder may move.
        Vec3 leashTargetFeet = new Vec3(target.getX() + 0.5D, raven.getLandingSurfaceY(target),
            target.getZ() + 0.5D);
        if (!this.isSafeLeashedGroundTarget(leashTargetFeet)) {
            this.cancelGroundIdle();
            return;
        }
        Player owner = this.getFollowingOwner();
        if (owner != null && !raven.isLeashed()) {
            Vec3 targetFeet = new Vec3(target.getX() + 0.5D,
                raven.getLandingSurfaceY(target), target.getZ() + 0.5D);
            double range = 6.0D;
            if (owner.position().distanceToSqr(targetFeet) > range * range) {
                this.cancelGroundIdle();
                return;
            }
        }
        double dx = target.getX() + 0.5D - raven.getX();
        double dz = target.getZ() + 0.5D - raven.getZ();
        // Within 0.4 blocks (0.16 squared) of the target centre the action is complete.
        if (dx * dx + dz * dz <= 0.16D) {
            this.cancelGroundIdle();
            return;
        }
        if (this.groundIdleAction == IDLE_WALK) {
            // Walking relies on navigation; a path that ends before the arrival check succeeds
            // counts as a failure.
            if (raven.getNavigation().isDone()) {
                this.recordGroundMovementFailure();
                this.cancelGroundIdle();
            }
            return;
        }
        // The hop animation plays every 7 ticks, while hopToward pushes toward the target every
        // tick.
        if (--this.idleHopCooldown <= 0) {
            raven.triggerHopAnimation();
            this.idleHopCooldown = 7;
        }
        raven.hopToward(target);
    }

    /** Whether to move instead when picking was chosen but is not possible here. */
    protected boolean moveWhenIdlePickingIsUnavailable() { return false; }

    /** Length of a standing pause in ticks. */
    protected int groundStandPauseTicks() {
        // Gives a pause of 10 to 25 ticks.
        return 10 + raven.getRandom().nextInt(16);
    }

    /**
     * When this is true, a walk whose path is refused becomes a hop instead of a short pause.
     */
    protected boolean allowGroundHopFallback() { return false; }

    /**
     * Rolls 0 to 99. Rolls 0 to 9 stand, 90 to 99 pick for 20 to 40 ticks on suitable ground, 10
     * to 54 walk and 55 to 89 hop, each move getting 60 ticks. A roll of 90 or more that cannot
     * pick moves only if the hook allows it, and then it hops. The stand pause set first stays in
     * place whenever no move target is found.
     */
    private void chooseGroundIdle() {
        this.stopMovement();
        if (raven.isFeeding()) {
            raven.leaveFeeding();
        }
        raven.enterStand();
        int choice = raven.getRandom().nextInt(100);
        this.groundIdleAction = IDLE_STAND;
        this.groundIdleTarget = null;
        this.groundIdleTicks = this.groundStandPauseTicks();
        // Ten percent of initial choices remain an uninterrupted pause.
        if (choice < 10) {
            return;
        }
        if (choice >= 90) {
            if (this.canPickOnCurrentGround()) {
                this.groundIdleAction = IDLE_FEED;
                this.groundIdleTicks = 20 + raven.getRandom().nextInt(21);
                raven.enterFeeding();
                return;
            }
            if (!this.moveWhenIdlePickingIsUnavailable()) return;
        }
        BlockPos target = this.findGroundIdleTarget();
        if (target == null) {
            // A failed search is counted directly, whatever the progress of earlier attempts, so a
            // raven with no reachable targets still triggers the hook every third search.
            if (++this.failedGroundTargetSearches >= 3) {
                this.failedGroundTargetSearches = 0;
                this.onRepeatedGroundTargetSearchFailure();
            }
            return;
        }
        this.groundAttemptStart = raven.position();
        this.groundAttemptMadeProgress = false;
        this.groundIdleTarget = target;
        this.groundIdleTicks = 60;
        if (choice < 55) {
            raven.enterWalk();
            boolean started = raven.getNavigation().moveTo(
                target.getX() + 0.5D, raven.getLandingSurfaceY(target),
                target.getZ() + 0.5D, 1.0D);
            if (started) {
                this.groundIdleAction = IDLE_WALK;
            } else if (this.allowGroundHopFallback()) {
                this.groundIdleAction = IDLE_HOP;
                this.idleHopCooldown = 0;
                raven.enterHop();
            } else {
                // Navigation refused the target; pause briefly before choosing again.
                this.groundIdleTarget = null;
                // A 4 to 8 tick pause makes chooseGroundIdle run again soon.
                this.groundIdleTicks = 4 + raven.getRandom().nextInt(5);
                raven.enterStand();
            }
        } else {
            this.groundIdleAction = IDLE_HOP;
            this.idleHopCooldown = 0;
            raven.enterHop();
        }
    }

    /**
     * Makes up to 16 random tries in the 5 by 5 area around the raven, excluding its own column. A
     * try survives only if its height resolves and it passes the blocked-target, leash,
     * waiting-area, owner-range and route checks; null after 16 misses.
     */
    private BlockPos findGroundIdleTarget() {
        BlockPos origin = raven.blockPosition();
        for (int attempt = 0; attempt < 16; attempt++) {
            int dx = raven.getRandom().nextInt(5) - 2;
            int dz = raven.getRandom().nextInt(5) - 2;
            if (dx == 0 && dz == 0) continue;
            BlockPos candidate = this.resolveGroundIdleTarget(
                origin.offset(dx, 0, dz), raven.getY());
            if (candidate == null) continue;
            if (candidate.equals(this.blockedGroundIdleTarget)
                    && raven.tickCount < this.blockedGroundIdleUntil) {
                continue;
            }
            Vec3 feet = new Vec3(candidate.getX() + 0.5D, raven.getY(), candidate.getZ() + 0.5D);
            if (!this.isSafeLeashedGroundTarget(feet)) continue;
            if (!this.isWithinWaitingArea(feet)) continue;
            Player owner = this.getFollowingOwner();
            if (owner != null && !raven.isLeashed()) {
                double range = 6.0D;
                if (feet.distanceToSqr(owner.position()) > range * range) continue;
            }
            if (!this.isSafeIdleGroundRoute(candidate)) continue;
            return candidate.immutable();
        }
        return null;
    }

    /**
     * Tries the same level, then one up, then one down, and returns the first clear, supported,
     * non-farmland cell whose surface lies within 0.5 of referenceY. For example, with referenceY
     * 64.0 a slab top at 64.5 is accepted and a full block top at 65.0 is not.
     */
    private BlockPos resolveGroundIdleTarget(BlockPos column, double referenceY) {
        for (int offset : new int[]{0, 1, -1}) {
            BlockPos feet = column.offset(0, offset, 0);
            if (!raven.level().hasChunkAt(feet) || !raven.level().hasChunkAt(feet.below())) continue;
            if (!this.isClearIdleLandingBody(feet)
                || raven.level().getBlockState(feet.below()).is(Blocks.FARMLAND)
                || !raven.isValidGroundSupport(feet.below())) continue;
            double surfaceY = raven.getLandingSurfaceY(feet);
            if (Math.abs(surfaceY - referenceY) <= 0.5D) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Walks a straight line to the target in 0.25-block steps, so 2 blocks gives 8 samples. The
     * target surface must lie within 0.5 of the anchor height. Each sample must resolve to a safe
     * cell, and the body moved there, raised to the highest surface under its footprint, must pass
     * canWalkThrough and have no collisions.
     */
    private boolean isSafeIdleGroundRoute(BlockPos target) {
        if (!this.isSafeIdleLanding(target)) return false;
        Vec3 start = raven.position();
        double referenceY = this.groundIdleAnchor == null ? start.y : this.groundIdleAnchor.y;
        Vec3 end = new Vec3(target.getX() + 0.5D, raven.getLandingSurfaceY(target),
            target.getZ() + 0.5D);
        if (Math.abs(end.y - referenceY) > 0.5D) return false;
        int steps = Math.max(1, (int) Math.ceil(end.subtract(start).horizontalDistance() / 0.25D));
        for (int i = 1; i <= steps; i++) {
            double fraction = (double) i / steps;
            double x = start.x + (end.x - start.x) * fraction;
            double z = start.z + (end.z - start.z) * fraction;
            BlockPos column = BlockPos.containing(x, referenceY + 0.01D, z);
            BlockPos feet = this.resolveGroundIdleTarget(column, referenceY);
            if (feet == null || !this.isSafeIdleLanding(feet)) return false;
            double y = raven.getLandingSurfaceY(feet);

            // Evaluate the same body footprint used by the real movement, including edge/corner
            // overlaps, rather than only the potentially clear adjacent column centre.
            AABB footprint = raven.getBoundingBox().move(x - start.x, 0.0D, z - start.z);
            int minX = (int) Math.floor(footprint.minX + 1.0E-6D);
            int maxX = (int) Math.floor(footprint.maxX - 1.0E-6D);
            int minZ = (int) Math.floor(footprint.minZ + 1.0E-6D);
            int maxZ = (int) Math.floor(footprint.maxZ - 1.0E-6D);
            for (int bx = minX; bx <= maxX; bx++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    BlockPos edgePos = this.resolveGroundIdleTarget(
                        new BlockPos(bx, column.getY(), bz), referenceY);
                    if (edgePos != null) {
                        y = Math.max(y, raven.getLandingSurfaceY(edgePos));
                    }
                }
            }
            Vec3 sample = new Vec3(x, y, z);
            if (!RavenMovementAvoidance.canWalkThrough(raven, sample)
                || !raven.level().noCollision(raven, raven.getBoundingBox().move(
                    sample.subtract(start)))) return false;
        }
        return true;
    }

    /**
     * Clears every ground idle and eye-contact field; the raven returns to standing only on the
     * ground and not while resting, so a tree rest is left undisturbed.
     */
    private void cancelGroundIdle() {
        this.groundProgressPosition = null;
        this.groundProgressTicks = 0;
        this.ownerLookUpActive = false;
        this.lookUpReturnTicks = 0;
        raven.setLookingUp(false);
        this.groundIdleAction = IDLE_GROUND_NONE;
        this.groundIdleTicks = 0;
        this.idleHopCooldown = 0;
        this.groundIdleTarget = null;
        if (raven.isFeeding()) {
            raven.leaveFeeding();
        }
        this.stopMovement();
        if (raven.onGround() && !raven.isResting()) {
            raven.enterStand();
        }
    }

    /**
     * Looks for living cats, wolves and ocelots in a box the raven's size, moved to position and
     * grown by 3, and returns the closest within 3 blocks (9 squared, inclusive) of position.
     * Returns null when none qualify.
     */
    private LivingEntity findNearbyPredator(net.minecraft.world.phys.Vec3 position) {
        LivingEntity closest = null;
        double closestDistance = 9.0D;
        var box = raven.getBoundingBox()
            .move(position.subtract(raven.position()))
            .inflate(3.0D);
        for (LivingEntity entity : raven.level().getEntitiesOfClass(LivingEntity.class, box,
            predator -> predator.isAlive() && !predator.isRemoved() && (predator instanceof Cat
                || predator instanceof Wolf
                || predator instanceof Ocelot))) {
            double distance = entity.position().distanceToSqr(position);
            if (distance <= closestDistance) {
                closestDistance = distance;
                closest = entity;
            }
        }
        return closest;
    }

    /**
     * An escape spot must satisfy the leash and lie within 6 blocks of an unleashed owner.
     * Otherwise it must lie within the 9-block waiting radius of the escape anchor, and with no
     * anchor nothing qualifies.
     */
    private boolean isWithinEnvironmentalEscapeArea(Vec3 position, Player owner) {
        if (!this.isSafeLeashedGroundTarget(position)) return false;
        if (owner != null && !raven.isLeashed()) {
            double radius = 6.0D;
            return position.distanceToSqr(owner.position()) <= radius * radius;
        }
        if (this.environmentalEscapeAnchor == null) return false;
        double dx = position.x - this.environmentalEscapeAnchor.x;
        double dz = position.z - this.environmentalEscapeAnchor.z;
        return dx * dx + dz * dz <= WAITING_RADIUS * WAITING_RADIUS;
    }

    /**
     * Makes 48 random tries over a 13 by 13 area, scanning each from 6 above to 4 below, and skips
     * magma support. In the air a leashed raven aims 1 block above the surface and an unleashed
     * one aims at a collision-free flight point near 2 above. Candidates must be inside the escape
     * area, at least 1 block from the damage position and collision-free; the nearest wins.
     */
    private Vec3 findEnvironmentalEscapeTarget(Player owner, boolean airMovement) {
        Vec3 damagePosition = raven.getEnvironmentalDamagePosition();
        if (damagePosition == null) return null;
        BlockPos origin = raven.blockPosition();
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int attempt = 0; attempt < 48; attempt++) {
            int dx = raven.getRandom().nextInt(13) - 6;
            int dz = raven.getRandom().nextInt(13) - 6;
            for (int dy = 6; dy >= -4; dy--) {
                BlockPos landing = origin.offset(dx, dy, dz);
                if (!this.isSafeIdleLanding(landing)) continue;
                BlockState support = raven.level().getBlockState(landing.below());
                if (support.is(Blocks.MAGMA_BLOCK)) continue;
                Vec3 feet = new Vec3(landing.getX() + 0.5D,
                    raven.getLandingSurfaceY(landing), landing.getZ() + 0.5D);
                Vec3 candidate = feet;
                if (airMovement) {
                    if (raven.isLeashed()) {
                        candidate = feet.add(0.0D, 1.0D, 0.0D);
                    } else {
                        candidate = raven.findCollisionFreeFlightPosition(
                            feet.add(0.0D, 2.0D, 0.0D));
                        if (candidate == null) continue;
                    }
                }
                if (!this.isWithinEnvironmentalEscapeArea(candidate, owner)
                    || candidate.distanceToSqr(damagePosition) < 1.0D
                    || !raven.level().noCollision(raven, raven.getBoundingBox().move(
                        candidate.subtract(raven.position())))) continue;
                double distance = candidate.distanceToSqr(raven.position());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Returns true while an escape request is active, so every lower-priority behaviour waits.
     * With no request it ends any escape in progress and returns false.
     */
    private boolean tickEnvironmentalEscape() {
        if (!raven.hasEnvironmentalEscapeRequest()) {
            if (this.environmentalEscapeActive) {
                this.stopMovement();
                if (!raven.isLeashed()) {
                    raven.endFleeing();
                }
            }
            this.environmentalEscapeActive = false;
            this.environmentalEscapeAnchor = null;
            this.environmentalEscapeTarget = null;
            this.environmentalEscapeRetryTicks = 0;
            return false;
        }

        // First escape tick: the escape area is centred on the current waiting anchor when there
        // is one, and every other behaviour is cancelled.
        if (!this.environmentalEscapeActive) {
            this.environmentalEscapeAnchor = this.groundIdleAnchor != null
                ? this.groundIdleAnchor : raven.position();
            this.cancelTreeRest();
            this.cancelGroundIdle();
            this.cancelIdleLanding();
            this.followingOwner = false;
            this.lastNavigationTarget = null;
            this.navigationCooldown = 0;
            this.environmentalEscapeActive = true;
            this.environmentalEscapeTarget = null;
            this.environmentalEscapeRetryTicks = 0;
        }

        Player owner = raven.getRecognizedRavenOwner();
        // The raven escapes through the air when it already flies, or when it is unleashed and
        // free to take off; otherwise it walks.
        boolean airMovement = raven.isControlledAirState()
            || (!raven.isLeashed() && !raven.isTakeoffBlocked());
        if (airMovement != this.environmentalEscapeAir) {
            this.environmentalEscapeAir = airMovement;
            this.environmentalEscapeTarget = null;
            this.environmentalEscapeRetryTicks = 0;
        }

        // In lava, step straight up while the rise stays inside the allowed area.
        if (raven.isInLava() && airMovement && !raven.isLeashed()) {
            Vec3 rise = new Vec3(0.0D, 0.3D, 0.0D);
            Vec3 nextPosition = raven.position().add(rise);
            boolean allowedRise = this.isWithinEnvironmentalEscapeArea(nextPosition, owner)
                && raven.level().noCollision(raven,
                raven.getBoundingBox().expandTowards(rise));
            if (allowedRise) {
                raven.beginFleeing();
                if (raven.isControlledAirState()) {
                    raven.getNavigation().stop();
                    raven.getMoveControl().setWantedPosition(
                        nextPosition.x, nextPosition.y, nextPosition.z, 1.0D);
                    raven.setDeltaMovement(rise);
                }
                return true;
            }
        }

        if (this.environmentalEscapeRetryTicks > 0) {
            this.environmentalEscapeRetryTicks--;
        }
        Vec3 target = this.environmentalEscapeTarget;
        // An owner who walked away can put the target outside the area; it is dropped and searched
        // again at once.
        if (target != null && !this.isWithinEnvironmentalEscapeArea(target, owner)) {
            raven.getNavigation().stop();
            this.environmentalEscapeTarget = null;
            target = null;
            this.environmentalEscapeRetryTicks = 0;
        }
        // A search runs only when the retry counter is zero, so a failed search repeats at most
        // every 10 ticks.
        if (target == null && this.environmentalEscapeRetryTicks == 0) {
            this.environmentalEscapeTarget = this.findEnvironmentalEscapeTarget(
                owner, airMovement);
            target = this.environmentalEscapeTarget;
            this.environmentalEscapeRetryTicks = 10;
        }
        if (target == null) {
            this.stopMovement();
            return true;
        }
        // Within 0.5 blocks (0.25 squared) of the target the request counts as fulfilled and is
        // cleared.
        if (raven.distanceToSqr(target) <= 0.25D) {
            raven.clearEnvironmentalEscapeRequest();
            this.stopMovement();
            if (!raven.isLeashed()) {
                raven.endFleeing();
            }
            this.environmentalEscapeActive = false;
            this.environmentalEscapeTarget = null;
            this.environmentalEscapeAnchor = null;
            return true;
        }

        if (airMovement) {
            if (raven.isLeashed()) {
                raven.enterIdleFlying();
            } else {
                raven.beginFleeing();
                // The beginFleeing call may not put the raven into controlled flight at once;
                // navigation waits until it does.
                if (!raven.isControlledAirState()) {
                    // Wait until fleeing has put the raven into controlled flight.
                    return true;
                }
            }
        } else {
            // A walking escape cannot start in mid-air, so it waits for the raven to reach the
            // ground.
            if (!raven.onGround()) return true;
            raven.enterWalk();
        }

        // Re-paths when the old path ends or every 10 ticks, and rejects any path whose nodes
        // leave the escape area.
        if (raven.getNavigation().isDone() || this.environmentalEscapeRetryTicks == 0) {
            Path path = raven.getNavigation().createPath(BlockPos.containing(target), 0);
            boolean validPath = path != null && path.canReach();
            if (validPath) {
                for (int i = 0; i < path.getNodeCount(); i++) {
                    Vec3 nodePosition = Vec3.atBottomCenterOf(path.getNodePos(i));
                    if (!this.isWithinEnvironmentalEscapeArea(nodePosition, owner)) {
                        validPath = false;
                        break;
                    }
                }
            }
            if (!validPath || !raven.getNavigation().moveTo(path, 1.0D)) {
                this.environmentalEscapeTarget = null;
            }
            this.environmentalEscapeRetryTicks = 10;
        }
        return true;
    }

    /**
     * Returns true while a predator is within 3 blocks. It cancels idle and tree rest and flies to
     * a point away from the predator around the owner, re-choosing every 11 ticks. With the
     * predator gone it halts once and clears defence state.
     */
    private boolean tickDefensiveAvoidance() {
        LivingEntity predator = this.findNearbyPredator(raven.position());
        if (predator == null) {
            if (this.defensiveAnchor != null) {
                this.stopMovement();
                this.lastNavigationTarget = null;
                this.navigationCooldown = 0;
            }
            this.defensiveAnchor = null;
            this.defensiveFlightTarget = null;
            this.defensiveMoveCooldown = 0;
            return false;
        }
        this.cancelTreeRest();

        Player owner = raven.getRecognizedRavenOwner();
        // The anchor follows the owner while one is recognised; without one it stays where the
        // predator was first seen.
        if (this.defensiveAnchor == null) {
            this.defensiveAnchor = owner == null ? raven.position() : owner.position();
        } else if (owner != null) {
            this.defensiveAnchor = owner.position();
        }
        if (this.groundIdleAction != IDLE_GROUND_NONE
            || this.ownerLookUpActive
            || this.lookUpReturnTicks > 0) {
            this.cancelGroundIdle();
        }
        this.cancelIdleLanding();
        // A leashed or grounded-bound raven cannot flee, so it only stands still, but the tick is
        // still claimed.
        if (raven.isLeashed() || raven.isTakeoffBlocked()) {
            this.stopMovement();
            return true;
        }
        // Between searches the raven keeps flying directly to the target only when a tower flight
        // boundary exists; otherwise the navigation path already running carries it.
        if (this.defensiveMoveCooldown > 0) {
            this.defensiveMoveCooldown--;
            if (this.defensiveFlightTarget != null) {
                if (raven.position().distanceToSqr(this.defensiveFlightTarget) <= 1.0D) {
                    this.stopMovement();
                    raven.enterIdleFlying();
                } else if (raven.getTowerFlightBoundary() != null) {
                    raven.flyToLandingColumn(this.defensiveFlightTarget.x,
                        this.defensiveFlightTarget.y, this.defensiveFlightTarget.z, 1.0D);
                }
            }
            return true;
        }

        this.defensiveMoveCooldown = 10;
        Vec3 target = this.findDefensiveFlightTarget(predator);
        if (target == null) {
            this.stopMovement();
            if (!raven.onGround()) {
                raven.enterIdleFlying();
            }
            return true;
        }
        raven.enterFlying(false);
        if (raven.getTowerFlightBoundary() != null) {
            this.defensiveFlightTarget = target;
            raven.flyToLandingColumn(target.x, target.y, target.z, 1.0D);
            return true;
        }
        boolean started = raven.getNavigation().moveTo(target.x, target.y, target.z, 1.0D);
        if (started) {
            this.defensiveFlightTarget = target;
        } else {
            this.defensiveFlightTarget = null;
            this.stopMovement();
            if (!raven.onGround()) {
                raven.enterIdleFlying();
            }
        }
        return true;
    }

    /**
     * Samples 12 random points on a ring 2 to 5 blocks around defensiveAnchor, 2 blocks up, and
     * adjusts each to a collision-free flight position. A point must stay within 6 blocks of the
     * anchor, be at least 0.5 from the raven and more than 3 from the predator. Score is predator
     * distance squared minus a quarter of travel distance squared: 16 and 4 score 15. Requires
     * defensiveAnchor to be set, as tickDefensiveAvoidance does first.
     */
    protected net.minecraft.world.phys.Vec3 findDefensiveFlightTarget(
            net.minecraft.world.entity.LivingEntity predator) {
        net.minecraft.world.phys.Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = raven.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = 2.0D + raven.getRandom().nextDouble() * 3.0D;
            double x = this.defensiveAnchor.x + Math.cos(angle) * radius;
            double z = this.defensiveAnchor.z + Math.sin(angle) * radius;
            if (!raven.level().hasChunkAt(BlockPos.containing(x, this.defensiveAnchor.y, z)))
                continue;
            net.minecraft.world.phys.Vec3 candidate = raven.findCollisionFreeFlightPosition(
                    new net.minecraft.world.phys.Vec3(x, this.defensiveAnchor.y + 2.0D, z));
            if (candidate == null
                    || candidate.distanceToSqr(this.defensiveAnchor) > 36.0D
                    || candidate.distanceToSqr(raven.position()) < 0.25D) continue;
            double predatorDistance = candidate.distanceToSqr(predator.position());
            if (predatorDistance <= 9.0D) continue;
            double score = predatorDistance - candidate.distanceToSqr(raven.position()) * 0.25D;
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    // ---- Leashed idling ----

    private void tickLeashedIdle() {
        this.followingOwner = false;
        if (!this.leashIdleActive) {
            this.cancelTreeRest();
            this.waitingWithoutOwner = false;
            this.leashIdleActive = true;
            this.leashPickingTicks = 0;
            this.cancelGroundIdle();
            this.cancelIdleLanding();
            this.groundIdleAnchor = null;
            this.lastNavigationTarget = null;
            this.navigationCooldown = 0;
            this.defensiveAnchor = null;
            this.defensiveFlightTarget = null;
            this.defensiveMoveCooldown = 0;
            this.stopMovement();
        }
        if (raven.onGround()) {
            // A raven already too far from the holder stops idling instead of moving further away.
            if (!this.isSafeLeashedGroundTarget(raven.position())) {
                this.cancelGroundIdle();
                return;
            }
            this.groundIdleAnchor = raven.position();
            this.tickGroundIdle();
        } else {
            this.leashPickingTicks = 0;
        }
    }

    /**
     * Always true when unleashed. Safe distance is the elastic distance minus both widths and 1:
     * elastic 6 with widths 0.6 and 0.5 gives 3.9. The raven must be within that now, and its body
     * centre moved to the target must lie within it of the holder's centre.
     */
    private boolean isSafeLeashedGroundTarget(Vec3 targetFeet) {
        if (!raven.isLeashed()) return true;
        Entity leashHolder = raven.getLeashHolder();
        if (leashHolder == null || leashHolder.level() != raven.level()) return false;
        double safeDistance = raven.leashElasticDistance()
            - leashHolder.getBbWidth() - raven.getBbWidth() - 1.0D;
        if (safeDistance <= 0.0D || raven.leashDistanceTo(leashHolder) > safeDistance) {
            return false;
        }
        Vec3 currentCenter = raven.getBoundingBox().getCenter();
        Vec3 targetCenter = currentCenter.add(targetFeet.subtract(raven.position()));
        return targetCenter.distanceToSqr(leashHolder.getBoundingBox().getCenter())
            <= safeDistance * safeDistance;
    }

    /**
     * Horizontal distance only; height is ignored.
     */
    protected boolean isWithinWaitingArea(Vec3 position) {
        if (this.groundIdleAnchor == null) return true;
        double dx = position.x - this.groundIdleAnchor.x;
        double dz = position.z - this.groundIdleAnchor.z;
        return dx * dx + dz * dz <= WAITING_RADIUS * WAITING_RADIUS;
    }

    /** A safe landing whose support is leaves or logs. */
    protected boolean isSafeTreeRestPosition(BlockPos landing) {
        if (!this.isSafeIdleLanding(landing)) return false;
        BlockState support = raven.level().getBlockState(landing.below());
        return support.is(BlockTags.LEAVES) || support.is(BlockTags.LOGS);
    }

    /**
     * Makes 48 random tries in the 19 by 19 area around groundIdleAnchor, within a radius of 9,
     * scanning from 12 above to 8 below. The break takes only the highest perch in each column,
     * and the nearest of those wins. The caller sets groundIdleAnchor before this runs.
     */
    private BlockPos findTreeRestPosition() {
        BlockPos center = BlockPos.containing(this.groundIdleAnchor);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int attempt = 0; attempt < 48; attempt++) {
            int dx = raven.getRandom().nextInt(19) - 9;
            int dz = raven.getRandom().nextInt(19) - 9;
            if (dx * dx + dz * dz > WAITING_RADIUS * WAITING_RADIUS) continue;
            for (int dy = 12; dy >= -8; dy--) {
                BlockPos candidate = center.offset(dx, dy, dz);
                if (!this.isSafeTreeRestPosition(candidate)) continue;
                net.minecraft.world.phys.Vec3 feet = new net.minecraft.world.phys.Vec3(
                    candidate.getX() + 0.5D, raven.getLandingSurfaceY(candidate),
                    candidate.getZ() + 0.5D);
                if (!this.isWithinWaitingArea(feet)) continue;
                double distance = raven.position().distanceToSqr(feet);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate.immutable();
                }
                break;
            }
        }
        return best;
    }

    /**
     * Aims 0.1 above the surface centre; subclasses may return null to refuse an approach.
     */
    protected net.minecraft.world.phys.Vec3 getTreeRestApproachPosition(BlockPos landing) {
        double x = landing.getX() + 0.5D;
        double z = landing.getZ() + 0.5D;
        double surfaceY = raven.getLandingSurfaceY(landing);
        return new net.minecraft.world.phys.Vec3(x, surfaceY + 0.10D, z);
    }

    /**
     * Three phases: resting counts down 200 to 400 ticks, approach flies to the perch and lands
     * within 160 ticks, and search runs at most every 200 ticks. Returns true when it takes the
     * tick.
     */
    private boolean tickTreeRest() {
        if (raven.isResting()) {
            // Resting continues only while the perch stays safe and the raven stays on the ground;
            // otherwise the rest ends and the search cooldown restarts.
            if (this.treeRestTarget != null
                    && this.isSafeTreeRestPosition(this.treeRestTarget)
                    && raven.onGround()) {
                if (--this.treeRestTicks > 0) {
                    this.stopMovement();
                    return true;
                }
            }
            this.cancelTreeRest();
            this.treeRestSearchCooldown = 200;
            return false;
        }

        if (this.treeRestTarget == null) {
            if (this.treeRestSearchCooldown > 0) {
                this.treeRestSearchCooldown--;
                return false;
            }
            this.treeRestSearchCooldown = 200;
            if (raven.isTakeoffBlocked()) return false;
            this.treeRestTarget = this.findTreeRestPosition();
            if (this.treeRestTarget == null) return false;
            // The subclass may veto a found perch; the search cooldown still applies.
            if (!this.shouldStartTreeRest(this.treeRestTarget)) {
                this.treeRestTarget = null;
                return false;
            }
            this.cancelGroundIdle();
            this.cancelIdleLanding();
            this.treeRestApproachTicks = 0;
        }

        if (raven.isTakeoffBlocked()
                || !this.isSafeTreeRestPosition(this.treeRestTarget)
                || ++this.treeRestApproachTicks > 160) {
            this.cancelTreeRest();
            return false;
        }
        BlockPos landing = this.treeRestTarget;
        double x = landing.getX() + 0.5D;
        double z = landing.getZ() + 0.5D;
        double surfaceY = raven.getLandingSurfaceY(landing);
        double dx = x - raven.getX();
        double dz = z - raven.getZ();
        // Already standing at the perch centre on the ground: rest directly without a landing.
        if (raven.onGround() && !raven.isControlledAirState()
            && dx * dx + dz * dz <= 0.04D * 5.0D
            && Math.abs(raven.getY() - surfaceY) <= 0.05D) {
            this.stopMovement();
            raven.setLandingInProgress(false);
            raven.enterStand();
            raven.enterResting();
            // Rest may fail to begin; the perch is then dropped so the raven does not retry it
            // every tick.
            if (raven.isResting()) {
                this.treeRestTicks = 200 + raven.getRandom().nextInt(201);
            } else {
                this.cancelTreeRest();
                this.treeRestSearchCooldown = 200;
            }
            return true;
        }
        // Uses the same 0.2 squared horizontal and height bounds as the waiting landing for flying
        // the approach.
        if (dx * dx + dz * dz > 0.04D * 5.0D
                || raven.getY() < surfaceY - 0.05D
                || raven.getY() - surfaceY > 1.25D) {
            raven.setLandingInProgress(false);
            net.minecraft.world.phys.Vec3 approach =
                    this.getTreeRestApproachPosition(landing);
            if (approach == null) {
                this.cancelTreeRest();
                this.treeRestSearchCooldown = 200;
                return false;
            }
            raven.flyToLandingColumn(approach.x, approach.y, approach.z, 1.0D);
            return true;
        }
        raven.setLandingInProgress(true);
        if (raven.landAt(landing)) {
            raven.enterResting();
            if (raven.isResting()) {
                this.treeRestTicks = 200 + raven.getRandom().nextInt(201);
            } else {
                this.cancelTreeRest();
            }
        } else {
            raven.moveVerticallyInIdleFlight(surfaceY, 0.12D);
        }
        return true;
    }

    /**
     * Changes raven state only when a perch was targeted or being rested on, so calling it while
     * idle leaves the current motion alone.
     */
    private void cancelTreeRest() {
        boolean hadTreeRest = this.treeRestTarget != null || this.treeRestTicks > 0;
        if (hadTreeRest && raven.isResting()) {
            raven.leaveResting();
        }
        this.treeRestTarget = null;
        this.treeRestApproachTicks = 0;
        this.treeRestTicks = 0;
        if (hadTreeRest) {
            raven.setLandingInProgress(false);
            this.stopMovement();
        }
    }

    /**
     * Clears navigation, the wanted position and movement inputs. While leashed the velocity is
     * untouched; in controlled air all velocity is zeroed, and on the ground only horizontal
     * velocity, so gravity keeps acting.
     */
    private void stopMovement() {
        raven.getNavigation().stop();
        raven.getMoveControl().setWantedPosition(raven.getX(), raven.getY(), raven.getZ(), 0.0D);
        raven.setSpeed(0.0F);
        raven.setXxa(0.0F);
        raven.setYya(0.0F);
        raven.setZza(0.0F);
        if (!raven.isLeashed()) {
            if (raven.isControlledAirState()) {
                raven.setDeltaMovement(Vec3.ZERO);
            } else {
                raven.setDeltaMovement(0.0D, raven.getDeltaMovement().y, 0.0D);
            }
        }
    }

    /** By default ravens pick only while standing on a grass block. */
    protected boolean canPickOnCurrentGround() {
        return raven.level().getBlockState(raven.blockPosition().below())
            .is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK);
    }

    /**
     * Rechecked every feeding tick; when it turns false the feeding action ends.
     */
    protected boolean canContinuePicking() { return this.canPickOnCurrentGround(); }

    /**
     * Owner used for following, eye contact and ground idle range; escape and defence always use
     * the recognised owner instead.
     */
    protected Player getFollowingOwner() { return raven.getRecognizedRavenOwner(); }

    /**
     * Hook that takes over a tick before owner following when it returns true.
     */
    protected boolean tickProfessionMovement() { return false; }

    /**
     * Veto hook for a found tree perch; accepts every perch by default.
     */
    protected boolean shouldStartTreeRest(BlockPos landing) { return true; }

    /** Hook for subclasses to take over a tick with an idle interaction. */
    protected boolean tickIdleInteraction() { return false; }

}
