/*
 * Steers a raven through its tower toward a requested point. The follow entry points compare that
 * point with the stored target and then keep, rebuild or search for a waypoint list. Each tick
 * they skip ahead to the furthest clear waypoint and hand the chosen point to the move control,
 * picking a hover or forward-flight pose. When the direct line is blocked, findRoute enqueues a
 * SearchWork that RavenFlightSearchQueue advances in slices through several phases, and its finish
 * method writes the result back into this route's fields. Every segment test combines collision
 * clearance with the static tower-boundary rule, whose recall allowances live in a weak map shared
 * by all instances.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.block.RavenHatchBlock;
import com.quavizo.ravenstower.block.entity.RavenHatchBlockEntity;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.tower.RavenTowerRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tower-scale flight routing for Raven AI.
 *
 * <p>Plans a bounded sequence of collision-checked waypoints and replans when the bird stops
 * making progress.
 */
public final class RavenTowerFlightRoute {
    /** Outside-boundary allowance granted to a recalled bird that is already beyond its tower boundary. */
    private record RecallRecovery(UUID tower, BlockPos destination, double maximumOutsideDistance) {
    }

    /** Tracks per-entity return leases without retaining removed entities. */
    private static final Map<AbstractRavenEntity, RecallRecovery> RECALL_RECOVERY =
            new WeakHashMap<>();

    /**
     * Bird this route steers; position, level, navigation, move control and pose are all read or
     * set through it.
     */
    private final AbstractRavenEntity raven;

    /**
     * Destination the current waypoints or pending search were planned for; null means there is no
     * route, and follow rebuilds when a request lands more than 0.5 blocks (0.25 squared) away
     * from it.
     */
    private Vec3 target;
    /** Movement target the current flight pose was chosen for. */
    private Vec3 flightPoseTarget;
    /** Whether the current leg is mostly vertical. */
    private boolean verticalFlightLeg;
    /** Prevents rapid Flight/Idle Flying alternation. */
    private long nextFlightPoseChange;
    /** Set while following a moving owner; suppresses the hover pose. */
    private boolean movingOwnerLeg;
    /**
     * Ordered steering points whose last entry is the destination; waypointIndex is the entry
     * currently steered at and never passes the last index.
     */
    private List<Vec3> waypoints = List.of();
    private int waypointIndex;
    /**
     * Earliest game tick at which an empty route may start a new search; it is set to now plus
     * retryDelay, so 10 ticks during a recall and 20 otherwise.
     */
    private long nextSearchTick;
    /**
     * Position sampled every 40 ticks together with nextProgressTick; moving less than 0.2 blocks
     * (0.04 squared) between samples counts as a stall.
     */
    private Vec3 progressPosition;
    private long nextProgressTick;
    /**
     * Pending search work; SearchWork compares itself with this field, so clearing or replacing it
     * makes the queued work end at its next slice without touching the route.
     */
    private SearchWork routeSearch;
    /**
     * Set by finish when a search produced no waypoints and by waitForSearch on timeout; reported
     * through hasFailedSearch.
     */
    private boolean routeFailed;
    /**
     * Tick the pending search was queued, used by waitForSearch to abandon non-recall searches
     * after 200 ticks.
     */
    private long searchStartedTick;
    /**
     * Whether the caller asked for a curved descent; follow rebuilds the route when this mode
     * changes, and the search phases read it to choose descent strategies.
     */
    private boolean roundDescentRequested;
    /** Whether the current waypoints form a curved descent that is followed point by point. */
    private boolean curvedDescentRoute;
    /**
     * Set by finish only when the looping fallback descent produced the route.
     */
    private boolean fallbackDescentRoute;
    /** Keeps the hover pose for the whole of a descent leg. */
    private boolean descentHoverLeg;
    /** Pose requested but not yet applied; it must persist a few ticks before switching. */
    private boolean pendingHoverPose;
    /**
     * A value of -1 means no pose change is waiting; updateFlightPose stores the tick a pending
     * request began.
     */
    private long pendingPoseSince = -1L;

    /** Blocked waypoint for which a hatch passage has already been planned. */
    private Vec3 hatchApproachTarget;

    public RavenTowerFlightRoute(AbstractRavenEntity raven) {
        this.raven = raven;
    }

    /** Resets the route and any pending search. */
    public void clear() {
        // Leaves nextFlightPoseChange, verticalFlightLeg and movingOwnerLeg untouched, so pose
        // throttling carries across route resets; nulling routeSearch is what stops any queued
        // SearchWork.
        target = null;
        roundDescentRequested = false;
        curvedDescentRoute = false;
        fallbackDescentRoute = false;
        routeSearch = null;
        routeFailed = false;
        flightPoseTarget = null;
        waypoints = List.of();
        waypointIndex = 0;
        nextSearchTick = 0L;
        progressPosition = null;
        nextProgressTick = 0L;
        hatchApproachTarget = null;
        descentHoverLeg = false;
        pendingPoseSince = -1L;
    }

    /** Whether a route search is queued. */
    public boolean isSearchPending() {
        return routeSearch != null;
    }

    /** Whether the last route search failed. */
    public boolean hasFailedSearch() {
        return routeFailed;
    }

    /**
     * Sets the destination and starts its route search, unless a route to it is already ready or
     * pending.
     */
    public boolean prepare(Vec3 destination) {
        // Uses exact equality, unlike the 0.5-block tolerance in follow, so a slightly moved
        // destination always starts over here.
        if (destination.equals(target) && (routeSearch != null || !waypoints.isEmpty())) {
            return true;
        }
        clear();
        target = destination;
        findRoute(destination);
        // True when findRoute produced a direct single-point route or queued a search; on a
        // non-server level neither happens and this returns false.
        return routeSearch != null || !waypoints.isEmpty();
    }

    /**
     * Whether the bird has passed the current curve point onto its outgoing leg and can fly straight
     * to the following point.
     */
    private boolean hasPassedCurvePoint() {
        // Callers guarantee waypointIndex + 1 is a valid index, because the advancing loop in
        // follow only calls this while the index is below the last entry.
        Vec3 point = waypoints.get(waypointIndex);
        Vec3 outgoing = waypoints.get(waypointIndex + 1).subtract(point);
        Vec3 offset = raven.position().subtract(point);
        double lengthSquared = outgoing.lengthSqr();
        if (lengthSquared < 1.0e-8) {
            return true;
        }
        // The projection is the bird's fraction along the outgoing leg; the point counts as passed
        // when that fraction is non-negative, the perpendicular offset is within one block and the
        // line to the next point is clear. Example: point (0,0,0), next (4,0,0), bird at (1,0.5,0)
        // gives projection 0.25 and squared offset 0.25, so it is passed.
        double projection = offset.dot(outgoing) / lengthSquared;
        return projection >= 0.0 && offset.subtract(outgoing.scale(projection)).lengthSqr() <= 1.0
                && isClearSegment(raven.position(), waypoints.get(waypointIndex + 1));
    }

    /** True while a cage or perch call is requested. */
    private boolean explicitRecall() {
        return raven.getRequestedCageCall() != null || raven.getRequestedPerchCall() != null;
    }

    /** Delay before the next route search. */
    private long retryDelay() {
        return explicitRecall() ? 10L : 20L;
    }

    private void waitForSearch() {
        long now = raven.level().getGameTime();
        // Recall searches are not timed out here; a non-recall search older than 200 ticks is
        // dropped and marked failed, and the next attempt waits the retry delay.
        if (routeSearch != null && !explicitRecall() && now - searchStartedTick >= 200L) {
            routeSearch = null;
            routeFailed = true;
            nextSearchTick = now + retryDelay();
        }

        // Hold still while the search runs.
        raven.getNavigation().stop();
        raven.getMoveControl().setWantedPosition(raven.getX(), raven.getY(), raven.getZ(), 0.0);
        if (raven.isControlledAirState()) {
            // While waiting, the hover pose is requested and momentum is zeroed, but only in a
            // controlled air state.
            updateFlightPose(true, now);
            raven.setDeltaMovement(Vec3.ZERO);
        }
    }

    /** Follows the cage exit, taking the direct line whenever it is clear. */
    public void followCageExit(Vec3 destination, double speed) {
        // When the straight line is clear, a single-point route replaces the current one unless
        // that same route is already in use, which happens when the target matches, no search is
        // pending and waypoints exist; follow then sees an unchanged target and keeps it.
        if (RavenFlightClearance.isClearSegment(raven, raven.position(), destination)
            && (!destination.equals(target) || routeSearch != null || waypoints.isEmpty())) {
            clear();
            target = destination;
            waypoints = List.of(destination);
            progressPosition = raven.position();
            nextProgressTick = raven.level().getGameTime() + 40L;
        }
        follow(destination, speed);
    }

    /** Follows a moving owner, flying directly whenever the line is clear and without the hover pose. */
    public void followMovingOwner(Vec3 destination, double speed) {
        if (RavenFlightClearance.isClearSegment(raven, raven.position(), destination)) {
            // A pending search, a round-descent route or a multi-point route is reset first;
            // otherwise only the single waypoint and index are replaced, keeping progress
            // tracking.
            if (routeSearch != null || roundDescentRequested || waypoints.size() != 1) {
                clear();
            }
            target = destination;
            waypoints = List.of(destination);
            waypointIndex = 0;
        }
        // The flag is read only inside follow; the finally block resets it even if follow throws.
        movingOwnerLeg = true;
        try {
            follow(destination, speed);
        } finally {
            movingOwnerLeg = false;
        }
    }

    /** Moves toward {@code requestedTarget} along the planned route. */
    public void follow(Vec3 requestedTarget, double speed) {
        follow(requestedTarget, speed, false);
    }

    /** Like {@link #follow(Vec3, double)}, but descends along curved paths at most three blocks at a time. */
    public void followCurvedDescent(Vec3 requestedTarget, double speed) {
        follow(requestedTarget, speed, true);
    }

    private void follow(Vec3 requestedTarget, double speed, boolean roundDescent) {
        long now = raven.level().getGameTime();
        // Yielding to other traffic returns before any route state is touched, so the route
        // resumes unchanged on a later tick.
        if (RavenMovementAvoidance.yieldForTraffic(raven, requestedTarget)) {
            return;
        }
        // A squared distance of 1.225e-3 is about 0.035 blocks.
        if (raven.isControlledAirState()
            && raven.position().distanceToSqr(requestedTarget) < 1.225e-3) {
            // Close enough: hold here instead of making endless micro-approaches.
            holdPosition();
            return;
        }
        if (separateCrowdedFlight(speed)) {
            return;
        }

        if (target == null || target.distanceToSqr(requestedTarget) > 0.25
            || roundDescentRequested != roundDescent) {
            // The hover pose survives the reset only when the target barely moved, which is the
            // case where the reset was caused by a round-descent mode change, and only while the
            // target is still below the bird.
            boolean keepDescentPose = descentHoverLeg && target != null
                && target.distanceToSqr(requestedTarget) <= 0.25
                && requestedTarget.y < raven.getY() - 0.02;
            clear();
            target = requestedTarget;
            descentHoverLeg = keepDescentPose;
        }
        roundDescentRequested = roundDescent;
        if (routeSearch != null) {
            // Every five ticks, check whether the direct path has become clear and drop the search if so.
            boolean directPathNowClear = now % 5L == 0L && isClearSegment(raven.position(), requestedTarget);
            if (!directPathNowClear) {
                waitForSearch();
                return;
            }
            // The search is abandoned in favour of a single-point route, and the progress timer
            // restarts so the new leg gets a full 40 ticks.
            routeSearch = null;
            routeFailed = false;
            curvedDescentRoute = false;
            fallbackDescentRoute = false;
            waypoints = List.of(requestedTarget);
            waypointIndex = 0;
            flightPoseTarget = null;
            progressPosition = raven.position();
            nextProgressTick = now + 40L;
        }
        if (progressPosition == null) {
            progressPosition = raven.position();
            nextProgressTick = now + 40L;
        }
        // Stall check: once 40 ticks pass, a bird that moved under 0.2 blocks loses its route, and
        // nextSearchTick is pulled down to now so the search can run this same tick.
        if (now >= nextProgressTick) {
            if (raven.position().distanceToSqr(progressPosition) < 0.04) {
                // No progress since the last check: discard the route and search again.
                waypoints = List.of();
                waypointIndex = 0;
                nextSearchTick = Math.min(nextSearchTick, now);
            }
            progressPosition = raven.position();
            nextProgressTick = now + 40L;
        }
        if (waypoints.isEmpty()) {
            // Within the retry delay the bird holds still; afterwards findRoute either returns a
            // direct single-point list or an empty list with a search queued, and the empty case
            // waits for that search.
            if (now < nextSearchTick) {
                holdPosition();
                return;
            }
            nextSearchTick = now + retryDelay();
            waypoints = findRoute(requestedTarget);
            flightPoseTarget = null;
            waypointIndex = 0;
            if (waypoints.isEmpty()) {
                waitForSearch();
                return;
            }
        }

        // Reached waypoints are passed when within 0.1 blocks (0.01 squared), or within 0.6 blocks
        // (0.36) or past the curve point on a curved descent; the last waypoint is never passed.
        while (waypointIndex < waypoints.size() - 1
            && (raven.position().distanceToSqr(waypoints.get(waypointIndex)) <= (curvedDescentRoute ? 0.36 : 0.01)
            || curvedDescentRoute && hasPassedCurvePoint())) {
            waypointIndex++;
        }
        // Look ahead at most 24 waypoints for a shortcut; curved descents disable look-ahead so
        // each curve point is flown in turn.
        int furthest = Math.min(waypoints.size() - 1, waypointIndex + 24);
        if (curvedDescentRoute) {
            furthest = waypointIndex;
        }
        Vec3 immediate = waypoints.get(waypointIndex).subtract(raven.position());
        // While the first leg is purely vertical, do not skip ahead.
        if (waypointIndex == 0 && immediate.horizontalDistanceSqr() <= 0.0016
            && Math.abs(immediate.y) > 0.035) {
            furthest = waypointIndex;
        }
        // Scanning from the furthest candidate back, the first clear one wins; a round descent may
        // only skip to points at most 3 blocks lower, and outside curved descents a skip must go
        // downward or be a forward-flight leg.
        for (int index = furthest; index > waypointIndex; index--) {
            if (isClearSegment(raven.position(), waypoints.get(index)) && (!roundDescent
                || raven.getY() - waypoints.get(index).y <= 3.0) && (curvedDescentRoute
                || waypoints.get(index).y < raven.getY()
                || isForwardFlightLeg(raven.position(), waypoints.get(index)))) {
                waypointIndex = index;
                break;
            }
        }

        Vec3 next = waypoints.get(waypointIndex);
        if (!isClearSegment(raven.position(), next)) {
            // The next waypoint is blocked: plan a passage through hatches and ask them to open.
            if (!next.equals(hatchApproachTarget)) {
                Vec3 plannedTarget = next;
                boolean possiblePassage = RavenHatchBlock.planPassage(raven,
                    () -> isClearSegment(raven.position(), plannedTarget));
                if (!possiblePassage) {
                    hatchApproachTarget = null;
                    waypoints = List.of();
                    waypointIndex = 0;
                    holdPosition();
                    return;
                }
                hatchApproachTarget = next;
            }
            requestNearbyHatches(next);

            // Approach the obstruction by at most 0.75 blocks.
            Vec3 delta = next.subtract(raven.position());
            double distance = delta.length();
            if (distance < 0.0001) {
                holdPosition();
                return;
            }
            // Creeps toward the blocked waypoint instead of flying into it. Example: a point 3
            // blocks away gives an approach point 0.75 blocks along the line, while one 0.5 blocks
            // away is used as is.
            Vec3 approach = raven.position().add(delta.scale(Math.min(0.75, distance) / distance));
            if (!isClearSegment(raven.position(), approach)) {
                holdPosition();
                return;
            }
            next = approach;
        } else {
            hatchApproachTarget = null;
        }
        // A round descent drops at most 3 blocks per steering point. Example: bird at y 70 and
        // next at y 62 give fraction 3/8 = 0.375, so the point lies 3 blocks lower and 37.5% of
        // the way horizontally.
        if (roundDescent && raven.getY() - next.y > 3.0) {
            double fraction = 3.0 / (raven.getY() - next.y);
            next = raven.position().lerp(next, fraction);
        }
        // Ground navigation is stopped so that only the move control drives the bird.
        raven.getNavigation().stop();

        Vec3 direction = next.subtract(raven.position());
        double horizontalDistance = Math.sqrt(direction.horizontalDistanceSqr());
        // The leg is classified only when the steering point changes, keeping the pose stable
        // while that point is followed. Example: 0.5 blocks horizontally and 1 block vertically
        // gives 1 > 0.75, so the leg is vertical.
        if (!next.equals(flightPoseTarget)) {
            flightPoseTarget = next;
            // Treat a leg as vertical when it has almost no horizontal part or is steeper than 1.5:1.
            verticalFlightLeg = horizontalDistance <= 0.04
                || Math.abs(direction.y) > horizontalDistance * 1.5;
        }
        double remainingDrop = raven.getY() - requestedTarget.y;
        // Covers the last 1.25 blocks of a round descent that drops almost straight down onto the
        // target.
        boolean shortFinalDescent = roundDescent && remainingDrop > 0.035 && remainingDrop <= 1.25
            && direction.y < -0.035 && horizontalDistance <= 0.04;
        // Descending counts when the horizontal part is within max(0.2, 0.75 × drop), so a 2-block
        // drop qualifies with up to 1.5 blocks sideways; legs matching neither test keep the
        // previous descentHoverLeg, which damps flicker.
        boolean clearlyDescending = direction.y < -0.035
            && horizontalDistance <= Math.max(0.2, -direction.y * 0.75);
        boolean clearlyForwardOrAscending = direction.y > 0.06
            || horizontalDistance > 0.35 && horizontalDistance > Math.abs(direction.y) * 1.25;
        if (clearlyDescending) {
            descentHoverLeg = true;
        } else if (clearlyForwardOrAscending) {
            descentHoverLeg = false;
        }
        // Hover on descents and on vertical legs outside curved descents.
        boolean hoverLeg = shortFinalDescent || descentHoverLeg
            || verticalFlightLeg && !curvedDescentRoute;
        if (movingOwnerLeg) {
            // A moving owner is always followed in forward flight.
            hoverLeg = false;
        }
        updateFlightPose(hoverLeg, now);
        raven.getMoveControl().setWantedPosition(next.x, next.y, next.z, speed);
    }

    /**
     * Pushes the bird away from an overlapping raven. Returns true when a clear displacement target
     * replaced the requested target.
     */
    private boolean separateCrowdedFlight(double speed) {
        // Leashed birds are never displaced by crowding.
        if (raven.isLeashed()) {
            return false;
        }

        // Candidates come from a box inflated by 0.15, but only birds overlapping a box widened
        // 0.12 horizontally, with no vertical growth, push this one.
        for (AbstractRavenEntity other : raven.level().getEntitiesOfClass(AbstractRavenEntity.class,
            raven.getBoundingBox().inflate(0.15), other -> other != raven && other.isAlive())) {
            if (!raven.getBoundingBox().inflate(0.12, 0.0, 0.12).intersects(other.getBoundingBox())) {
                continue;
            }
            Vec3 away = raven.position().subtract(other.position());
            if (away.lengthSqr() < 1.0e-4) {
                // Coincident birds: split by entity id so the pair moves apart in opposite directions.
                away = new Vec3(raven.getId() < other.getId() ? 1.0 : -1.0, 0.0, 0.0);
            }
            Vec3 direction = away.normalize();
            // Three 0.8-block offsets are tried in order: straight away, away and up, and away and
            // down; the first clear one replaces the route, and clearing it makes the next follow
            // plan afresh.
            for (Vec3 offset : List.of(direction.scale(0.8), direction.add(0.0, 0.5, 0.0).normalize().scale(0.8),
                direction.add(0.0, -0.5, 0.0).normalize().scale(0.8))) {
                Vec3 target = raven.position().add(offset);
                if (!isClearSegment(raven.position(), target)) {
                    continue;
                }
                clear();
                raven.getNavigation().stop();
                // A bird not in a controlled air state is switched to idle flying before the
                // displacement target is set.
                if (!raven.isControlledAirState()) {
                    raven.enterIdleFlying();
                }
                raven.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
                return true;
            }
        }
        return false;
    }

    private List<Vec3> findRoute(Vec3 destination) {
        // Use the direct line when it is clear, otherwise queue an incremental search on the server.
        if (raven.level() instanceof ServerLevel level) {
            if (isClearSegment(raven.position(), destination)) {
                routeFailed = false;
                curvedDescentRoute = false;
                fallbackDescentRoute = false;
                waypoints = List.of(destination);
                return waypoints;
            }

            routeFailed = false;
            searchStartedTick = raven.level().getGameTime();
            // The search captures the bird's position at this tick as its fixed start.
            routeSearch = new SearchWork(raven.position(), destination);
            RavenFlightSearchQueue.enqueue(level.getServer(), routeSearch);
            return List.of();
        }
        return List.of();
    }

    /**
     * Incremental planner advanced by RavenFlightSearchQueue until advance returns true. Phase 0
     * checks the destination, phase 4 runs the curved descent path, phase 1 tries fallback loops
     * or turn points one step per call, phase 2 seeds the graph and phase 3 runs a budgeted
     * best-first search; finish writes the outcome into the enclosing route.
     */
    private final class SearchWork implements RavenFlightSearchQueue.Work {
        /**
         * A graph node holds its cell, the exact point flown to inside it, the path cost from the
         * start, cost plus heuristic in estimate, and the parent used to rebuild the path.
         */
        private record SearchNode(BlockPos pos, Vec3 point, double cost, double estimate,
                                  SearchNode parent) {
        }

        private final Vec3 start;
        private final Vec3 destination;
        private final BlockPos goalPos;
        private RavenTowerDescentPath descentPath;

        /**
         * Ordered by the estimate component, which already includes the path cost, giving A*-style
         * expansion.
         */
        private final PriorityQueue<SearchNode> open =
            new PriorityQueue<>(Comparator.comparingDouble(SearchNode::estimate));
        /**
         * Cheapest cost found per cell; queue entries costing more than it are stale and skipped.
         */
        private final Map<BlockPos, Double> bestCosts = new HashMap<>();
        private int phase;
        /**
         * Shared counter for the 36 looping fallback candidates and the 24 turn points; only one
         * of the two branches is taken, depending on whether a round descent of over 1.25 blocks
         * was requested.
         */
        private int slopedCandidate;
        /**
         * Nodes expanded so far, capped by maximumExpanded; stale entries are not counted.
         */
        private int expanded;
        // Explicit recalls get a larger graph search budget.
        private final int maximumExpanded = raven.getRequestedCageCall() == null
            && raven.getRequestedPerchCall() == null ? 2_048 : 8_192;
        /**
         * Whether the straight start-to-destination segment is clear, computed in phase 0 or again
         * when the descent path is unavailable.
         */
        private boolean direct;

        // Fallback descent candidates are checked one segment per step.
        private boolean fallbackDescent;
        private List<Vec3> fallbackCandidatePoints;
        /**
         * Index of the next point of the current fallback candidate to check against its
         * predecessor.
         */
        private int fallbackCandidateIndex;

        private SearchWork(Vec3 start, Vec3 destination) {
            this.start = start;
            this.destination = destination;
            // Cell holding the destination; a neighbour landing in it uses the exact destination
            // point instead of the cell centre.
            this.goalPos = BlockPos.containing(destination);
        }

        private double estimate(Vec3 point) {
            // Heuristic: straight distance plus, for drops over 1.25 blocks, twice the height
            // above destination + 1.25. Example: start y 80, destination y 70, point at y 75 and 6
            // blocks away gives 6 + 2 × 3.75 = 13.5, which favours losing height early.
            double drop = start.y - destination.y;
            double descentPenalty = drop > 1.25 ? Math.max(0.0, point.y - destination.y - 1.25) : 0.0;
            return point.distanceTo(destination) + descentPenalty * 2.0;
        }

        private List<Vec3> findFallbackDescent(int candidate) {
            // Builds a looping descent around the straight line; empty if any leg is too steep.
            double drop = start.y - destination.y;
            // The candidate index selects a radius band by candidate / 12 and one of twelve
            // 30-degree headings by candidate % 12. Example: a 20-block drop gives radii 11, 9 and
            // 7 for the three bands.
            double radius = switch (candidate / 12) {
                case 0 -> Math.min(12.0, Math.max(6.0, drop * 0.55));
                case 1 -> Math.max(6.0, Math.min(12.0, drop * 0.45));
                default -> Math.max(6.0, Math.min(10.0, drop * 0.35));
            };
            double angle = (candidate % 12) * Math.PI / 6.0;
            Vec3 forward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 side = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
            // One loop per 2 × radius of drop, clamped to 1..8, with four points per loop.
            // Example: a drop of 20 at radius 11 gives ceil(0.91) = 1 loop and 4 points.
            int loops = Math.min(8, Math.max(1, (int) Math.ceil(drop / (radius * 2.0))));
            int count = loops * 4;
            List<Vec3> result = new ArrayList<>();
            Vec3 previous = start;

            for (int step = 1; step <= count; step++) {
                Vec3 offset = switch (step % 4) {
                    case 1 -> forward.scale(radius);
                    case 2 -> side.scale(radius);
                    case 3 -> forward.scale(-radius);
                    default -> Vec3.ZERO;
                };
                // Each point lies on the straight line at fraction step / count and is pushed
                // forward, sideways or back by the radius; every fourth point returns to the line.
                Vec3 point = start.lerp(destination, (double) step / count).add(offset);
                if (!isForwardFlightLeg(previous, point)) {
                    return List.of();
                }

                // Each leg is cut into pieces of at most 0.8 blocks, so phase 1 checks one short
                // segment per call. Example: a 2-block leg gives ceil(2.5) = 3 samples.
                int samples = Math.max(1, (int) Math.ceil(previous.distanceTo(point) / 0.8));
                for (int sample = 1; sample <= samples; sample++) {
                    result.add(previous.lerp(point, (double) sample / samples));
                }
                previous = point;
            }
            return result;
        }

        private boolean finish(List<Vec3> result) {
            // The spread rule applies only to graph results (phase 3) for round descents of over
            // 1.25 blocks; results of other phases pass unchanged.
            if (roundDescentRequested && start.y - destination.y > 1.25 && phase == 3 && !result.isEmpty()) {
                double minX = start.x;
                double maxX = start.x;
                double minZ = start.z;
                double maxZ = start.z;
                for (Vec3 point : result) {
                    minX = Math.min(minX, point.x);
                    maxX = Math.max(maxX, point.x);
                    minZ = Math.min(minZ, point.z);
                    maxZ = Math.max(maxZ, point.z);
                }

                // A graph route for a round descent must spread at least three blocks horizontally.
                if (Math.max(maxX - minX, maxZ - minZ) < 3.0) {
                    result = List.of();
                }
            }
            waypoints = result;
            // Only results from the descent path (phase 4) or the looping fallback are followed
            // point by point as curves.
            curvedDescentRoute = (phase == 4 || fallbackDescent) && !result.isEmpty();
            fallbackDescentRoute = fallbackDescent && !result.isEmpty();
            waypointIndex = 0;
            flightPoseTarget = null;
            // An empty result marks failure, and follow then holds the bird until nextSearchTick
            // before searching again.
            routeFailed = result.isEmpty();
            routeSearch = null;

            long now = raven.level().getGameTime();
            nextSearchTick = now + retryDelay();
            progressPosition = raven.position();
            nextProgressTick = now + 40L;
            // Finishing always returns true, which tells the queue this work is done.
            return true;
        }

        @Override
        public boolean urgent() {
            // Work for a cage or perch recall is reported as urgent.
            return explicitRecall();
        }

        @Override
        public boolean graphSearch() {
            // Reports graph-search work only while in the best-first phase.
            return phase == 3;
        }

        @Override
        public boolean advance(long deadline) {
            // Each slice runs through RavenHatchBlock.planPassage with advanceSearch as the
            // supplier, and the returned flag is what the queue receives as done or not done.
            return RavenHatchBlock.planPassage(raven, () -> advanceSearch(deadline));
        }

        private boolean advanceSearch(long deadline) {
            // Work that was replaced, cleared or belongs to a dead or removed bird reports done
            // without writing any route fields.
            if (routeSearch != this || !raven.isAlive() || raven.isRemoved()) {
                return true;
            }

            if (phase == 0) {
                // Re-check the destination when the search starts.
                if (!RavenFlightClearance.isClearAt(raven, destination)) {
                    return finish(List.of());
                }

                // Round descents of over 1.25 blocks first try RavenTowerDescentPath, whose
                // results finish treats as curved.
                if (roundDescentRequested && start.y - destination.y > 1.25) {
                    descentPath = new RavenTowerDescentPath(start, destination,
                        raven.getUUID(), raven.getYRot());
                    phase = 4;
                    return false;
                }

                direct = isClearSegment(start, destination);
                // A clear straight line that is also a forward-flight leg finishes immediately as
                // a single-point route.
                if (direct && isForwardFlightLeg(start, destination)) {
                    return finish(List.of(destination));
                }
                phase = 1;
                return false;
            }

            if (phase == 4) {
                // The descent path advances one step per slice using this route's clearance test;
                // FOUND finishes, UNAVAILABLE falls back to phase 1 with the direct flag
                // recomputed, and any other result stays in phase 4.
                RavenTowerDescentPath.Result result = descentPath
                    .advance(RavenTowerFlightRoute.this::isClearSegment);
                if (result == RavenTowerDescentPath.Result.FOUND) {
                    return finish(descentPath.waypoints());
                }
                if (result == RavenTowerDescentPath.Result.UNAVAILABLE) {
                    direct = isClearSegment(start, destination);
                    phase = 1;
                }
                return false;
            }

            if (phase == 1) {
                double height = Math.abs(destination.y - start.y);
                // For round descents, looping fallback candidates are checked one segment per
                // call; a too-steep or blocked candidate moves on to the next, and after all 36
                // the search goes to the graph.
                if (roundDescentRequested && start.y - destination.y > 1.25) {
                    if (slopedCandidate >= 36) {
                        // Every fallback candidate failed: continue with the graph search.
                        phase = 2;
                        return false;
                    }

                    if (fallbackCandidatePoints == null) {
                        fallbackCandidatePoints = findFallbackDescent(slopedCandidate);
                        fallbackCandidateIndex = 0;
                    }
                    if (fallbackCandidatePoints.isEmpty()) {
                        fallbackCandidatePoints = null;
                        slopedCandidate++;
                        return false;
                    }

                    Vec3 previous = fallbackCandidateIndex == 0
                        ? start : fallbackCandidatePoints.get(fallbackCandidateIndex - 1);
                    Vec3 point = fallbackCandidatePoints.get(fallbackCandidateIndex);
                    if (!isClearSegment(previous, point)) {
                        fallbackCandidatePoints = null;
                        slopedCandidate++;
                        return false;
                    }

                    if (++fallbackCandidateIndex == fallbackCandidatePoints.size()) {
                        fallbackDescent = true;
                        return finish(fallbackCandidatePoints);
                    }
                    return false;
                }

                // Steep legs without a round descent try up to 24 turn points around the midpoint,
                // one per call. Example: height 4 gives radius 5 for the first twelve and 6 for
                // the rest.
                if (height > 1.0 && !isForwardFlightLeg(start, destination) && slopedCandidate < 24) {
                    int index = slopedCandidate++;
                    // Try turn points around the midpoint at two radii.
                    double radius = (index < 12 ? height : height * 1.25) + 1.0;
                    double angle = (index % 12) * Math.PI / 6.0;
                    Vec3 turn = start.add(destination).scale(0.5)
                        .add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
                    if (isForwardFlightLeg(start, turn) && isForwardFlightLeg(turn, destination)
                        && isClearSegment(start, turn) && isClearSegment(turn, destination)) {
                        return finish(List.of(turn, destination));
                    }
                    return false;
                }

                // After the turn points, a clear direct line is accepted for ascents, drops of up
                // to 1.25 blocks or forward-flight legs; steep clear descents still go to the
                // graph search.
                if (direct && (start.y - destination.y <= 1.25
                    || isForwardFlightLeg(start, destination))) {
                    return finish(List.of(destination));
                }
                phase = 2;
                return false;
            }

            if (phase == 2) {
                Vec3 searchStart = start;
                // The search starts from the first clear height within the start cell, trying
                // 0.15, 0.25, 0.05, 0.5 and 0.75 above the floor, and falls back to the raw start.
                double cellY = Math.floor(start.y);
                for (double offset : new double[]{0.15, 0.25, 0.05, 0.5, 0.75}) {
                    Vec3 candidate = new Vec3(start.x, cellY + offset, start.z);
                    if (isClearSegment(start, candidate)) {
                        searchStart = candidate;
                        break;
                    }
                }

                BlockPos startPos = BlockPos.containing(searchStart);
                open.add(new SearchNode(startPos, searchStart, 0.0, estimate(searchStart), null));
                bestCosts.put(startPos, 0.0);
                phase = 3;
                return false;
            }

            // Each slice expands at most 16 nodes and also stops at the queue's deadline or the
            // total budget.
            int sliceNodes = 0;
            while (!open.isEmpty() && expanded < maximumExpanded
                && sliceNodes++ < 16 && System.nanoTime() < deadline) {
                SearchNode current = open.poll();
                if (current.cost() > bestCosts.getOrDefault(current.pos(), Double.POSITIVE_INFINITY) + 1.0e-6) {
                    continue;
                }
                expanded++;
                // The goal counts as reached within 2 blocks (4 squared) when the line to the
                // destination is clear.
                if (current.point().distanceToSqr(destination) <= 4.0
                    && isClearSegment(current.point(), destination)) {
                    // The path is rebuilt backwards: destination first, then parent points not
                    // sitting on it, then the root only if phase 2 moved it off the raw start;
                    // reversing gives start-to-destination order.
                    List<Vec3> result = new ArrayList<>();
                    result.add(destination);
                    SearchNode cursor = current;
                    while (cursor.parent() != null) {
                        if (cursor.point().distanceToSqr(destination) > 1.0e-4) {
                            result.add(cursor.point());
                        }
                        cursor = cursor.parent();
                    }
                    if (cursor.point().distanceToSqr(start) > 1.0e-6) {
                        result.add(cursor.point());
                    }
                    Collections.reverse(result);
                    return finish(result);
                }

                for (Direction direction : Direction.values()) {
                    // No further downward step directly after a purely vertical descent step.
                    if (direction == Direction.DOWN && current.parent() != null
                        && current.point().subtract(current.parent().point()).horizontalDistanceSqr() <= 0.0016
                        && current.point().y < current.parent().point().y - 0.035) {
                        continue;
                    }
                    // Horizontal directions give a one-cell level step and two-cell steps rising
                    // or dropping one block, a 1:2 slope that isForwardFlightLeg accepts; vertical
                    // directions give one-cell steps only.
                    for (int rise : direction.getAxis() == Direction.Axis.Y ? new int[]{0} : new int[]{0, -1, 1}) {
                        BlockPos nextPos = current.pos().relative(direction, rise == 0 ? 1 : 2).offset(0, rise, 0);
                        // Vertical moves keep the current x and z, horizontal moves snap to the
                        // cell centre, and y carries the fractional height of the current point.
                        Vec3 nextPoint = nextPos.equals(goalPos)
                            ? destination
                            : new Vec3(
                            direction.getAxis() == Direction.Axis.Y ? current.point().x : nextPos.getX() + 0.5,
                            current.point().y + direction.getStepY() + rise,
                            direction.getAxis() == Direction.Axis.Y ? current.point().z : nextPos.getZ() + 0.5);
                        // Distance is weighted 4 for down, 1.4 for up and 1 horizontally, so one
                        // block down costs 4, one up 1.4 and a rising two-cell step about 2.24.
                        double nextCost = current.cost() + current.point().distanceTo(nextPoint) * (direction == Direction.DOWN ? 4.0
                            : direction.getAxis() == Direction.Axis.Y ? 1.4 : 1.0);
                        // A neighbour is queued only when it improves its cell's best cost and the
                        // segment to it is clear.
                        if (nextCost >= bestCosts.getOrDefault(nextPos, Double.POSITIVE_INFINITY)
                            || !isClearSegment(current.point(), nextPoint)) {
                            continue;
                        }
                        bestCosts.put(nextPos, nextCost);
                        open.add(new SearchNode(nextPos, nextPoint, nextCost, nextCost + estimate(nextPoint), current));
                    }
                }
            }

            // Remaining nodes and budget mean the slice just hit its limits; an empty queue or a
            // spent budget ends in failure.
            if (!open.isEmpty() && expanded < maximumExpanded) {
                return false;
            }
            return finish(List.of());
        }
    }

    /**
     * Whether a leg can be flown in forward flight: at most one block of height change, or a slope
     * no steeper than 1:2.
     */
    private static boolean isForwardFlightLeg(Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        // Example: a 3-block rise is allowed over 6 blocks horizontally but not over 5.
        return Math.abs(delta.y) <= 1.0
            || Math.sqrt(delta.horizontalDistanceSqr()) >= Math.abs(delta.y) * 2.0;
    }

    private List<Vec3> findSlopedRoute(Vec3 start, Vec3 destination) {
        double height = Math.abs(destination.y - start.y);
        if (height <= 1.0 || isForwardFlightLeg(start, destination)) {
            return List.of();
        }
        Vec3 middle = start.add(destination).scale(0.5);
        for (double radius : new double[]{height + 1.0, height * 1.25 + 1.0}) {
            for (int side = 0; side < 12; side++) {
                double angle = side * Math.PI / 6.0;
                Vec3 turn = middle.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
                if (isForwardFlightLeg(start, turn) && isForwardFlightLeg(turn, destination)
                    && isClearSegment(start, turn) && isClearSegment(turn, destination)) {
                    return List.of(turn, destination);
                }
            }
        }
        return List.of();
    }

    /**
     * Asks closed hatches along the next six blocks toward {@code destination} to open. Without a
     * recall only the sampled points are checked; during a recall the bird's whole body is swept.
     */
    private void requestNearbyHatches(Vec3 destination) {
        Vec3 start = raven.position();
        Vec3 delta = destination.subtract(start);
        double distance = delta.length();
        if (distance < 0.0001) {
            return;
        }

        // Samples every 0.25 blocks over at most 6 blocks, start included. Example: a 10-block
        // distance gives 24 steps and 25 points.
        double scanDistance = Math.min(6.0, distance);
        int steps = Math.max(1, (int) Math.ceil(scanDistance / 0.25));
        HashSet<BlockPos> visited = new HashSet<>();
        for (int step = 0; step <= steps; step++) {
            Vec3 point = start.add(delta.scale(scanDistance * step / steps / distance));
            if (raven.getRequestedCageCall() != null || raven.getRequestedPerchCall() != null) {
                // Recalls sweep the body; cargo and hunting birds get extra headroom.
                AABB body = raven.getBoundingBox().move(point.subtract(start)).inflate(0.05);
                // Cargo and hunting birds sweep up to at least two blocks above the floor of the
                // sampled point's cell.
                double top = raven.getProfession() == RavenProfession.CARGO
                    || raven.getProfession() == RavenProfession.HUNTING
                    ? Math.max(body.maxY, Math.floor(point.y) + 2.0) : body.maxY;
                for (BlockPos cell : BlockPos.betweenClosed(
                    Mth.floor(body.minX), Mth.floor(body.minY), Mth.floor(body.minZ),
                    Mth.floor(body.maxX), Mth.floor(top), Mth.floor(body.maxZ))) {
                    BlockPos pos = cell.immutable();
                    if (visited.add(pos) && raven.level().hasChunkAt(pos)) {
                        BlockState state = raven.level().getBlockState(pos);
                        if (state.getBlock() instanceof RavenHatchBlock block && !state.getValue(RavenHatchBlock.OPEN)) {
                            // The clicked cell is mapped through block.origin to the position
                            // whose block entity receives the opening request.
                            BlockPos origin = block.origin(pos, state);
                            if (raven.level().getBlockEntity(origin) instanceof RavenHatchBlockEntity hatch) {
                                hatch.requestAutomaticOpening(raven);
                            }
                        }
                    }
                }
                continue;
            }

            // Without a recall only the block at the sampled point is checked.
            BlockPos pos = BlockPos.containing(point);
            if (visited.add(pos) && raven.level().hasChunkAt(pos)) {
                BlockState state = raven.level().getBlockState(pos);
                if (state.getBlock() instanceof RavenHatchBlock block && !state.getValue(RavenHatchBlock.OPEN)) {
                    BlockPos origin = block.origin(pos, state);
                    if (raven.level().getBlockEntity(origin) instanceof RavenHatchBlockEntity hatch) {
                        hatch.requestAutomaticOpening(raven);
                    }
                }
            }
        }
    }

    /** Clear of collisions and allowed by the tower flight boundary. */
    private boolean isClearSegment(Vec3 from, Vec3 to) {
        // Boundary is checked before collisions; both must pass for a segment to count as clear.
        return isAllowedStep(raven, from, to)
            && RavenFlightClearance.isClearSegment(raven, from, to);
    }

    /**
     * Shortens a tamed adult's movement to the part the tower flight boundary allows, found by
     * bisection.
     */
    public static Vec3 limitMovement(AbstractRavenEntity raven, Vec3 movement) {
        // Birds that are untamed, juvenile, leashed, riding, falling, swimming or without a
        // boundary move unchanged, as do negligible movements.
        if (!raven.isTamed() || raven.isJuvenile() || raven.isLeashed() || raven.isPassenger()
            || raven.isFalling() || raven.isSwimmingState() || raven.getTowerFlightBoundary() == null
            || movement.lengthSqr() < 1.0e-12) {
            return movement;
        }
        Vec3 start = raven.position();
        if (isAllowedStep(raven, start, start.add(movement))) {
            return movement;
        }
        // Sixteen bisection rounds fix the allowed fraction to 1/65536 of the movement; the result
        // is the largest fraction that passed, or zero if none did.
        double allowed = 0.0;
        double blocked = 1.0;
        for (int attempt = 0; attempt < 16; attempt++) {
            double fraction = (allowed + blocked) * 0.5;
            if (isAllowedStep(raven, start, start.add(movement.scale(fraction)))) allowed = fraction;
            else blocked = fraction;
        }
        return movement.scale(allowed);
    }

    /**
     * Whether a step respects the tower flight boundary: ending inside is always allowed; outside,
     * a recalled bird gets a bounded allowance and any other bird may only move back inward.
     */
    public static boolean isAllowedStep(AbstractRavenEntity raven, Vec3 from, Vec3 to) {
        RavenTowerRecord tower = raven.getTowerFlightBoundary();
        if (tower == null) {
            return true;
        }
        // Both values are squared excess distances from outsideDistance, so zero means inside the
        // boundary.
        double before = outsideDistance(raven, tower, from);
        double after = outsideDistance(raven, tower, to);
        if (after <= 1.0e-6) {
            // Clear the lease only after the body itself has returned inside.
            if (outsideDistance(raven, tower, raven.position()) <= 1.0e-6) {
                RECALL_RECOVERY.remove(raven);
            }
            return true;
        }
        BlockPos recall = raven.getRequestedCageCall() != null
            ? raven.getRequestedCageCall() : raven.getRequestedPerchCall();
        double actualOutside = outsideDistance(raven, tower, raven.position());
        // A recalled bird already outside gets a lease keyed to tower and recall target, allowing
        // 6 blocks beyond its current excess. Example: 4 blocks out (16 squared) gives a limit of
        // 100, which is 10 blocks.
        if (recall != null && actualOutside > 1.0e-6) {
            // Already outside during a recall: allow a bounded excursion for this tower and destination.
            RecallRecovery recovery = RECALL_RECOVERY.get(raven);
            if (recovery == null || !recovery.tower().equals(tower.getTowerId())
                || !recovery.destination().equals(recall)) {
                recovery = new RecallRecovery(tower.getTowerId(), recall.immutable(),
                    Math.pow(Math.sqrt(actualOutside) + 6.0, 2.0));
                RECALL_RECOVERY.put(raven, recovery);
            }
            return after <= recovery.maximumOutsideDistance() + 1.0e-6;
        }
        // Otherwise an outside step must not move further out.
        RECALL_RECOVERY.remove(raven);
        // Outside recall recovery the lease is dropped, a step from inside to outside is refused,
        // and an outside step may only stay level or move inward.
        return before > 1.0e-6 && after <= before + 1.0e-6;
    }

    /** Squared distance by which the body lies outside 20 blocks horizontally or 30 vertically from the seal. */
    private static double outsideDistance(AbstractRavenEntity raven, RavenTowerRecord tower, Vec3 feet) {
        // The bird's current box is translated to the tested feet position.
        AABB body = raven.getBoundingBox().move(feet.subtract(raven.position()));
        double centerX = tower.getSealPos().getX() + 0.5;
        double centerY = tower.getSealPos().getY() + 0.5;
        double centerZ = tower.getSealPos().getZ() + 0.5;
        // The farthest box corner is measured against a 20-block horizontal radius and 30 blocks
        // vertically around the seal block's centre. Example: a corner 23 blocks out horizontally
        // gives an excess of 3, squared to 9.
        double farX = Math.max(Math.abs(body.minX - centerX), Math.abs(body.maxX - centerX));
        double farZ = Math.max(Math.abs(body.minZ - centerZ), Math.abs(body.maxZ - centerZ));
        double horizontalExcess = Math.max(0.0, Math.sqrt(farX * farX + farZ * farZ) - 20.0);
        double verticalExcess = Math.max(0.0, Math.max(Math.abs(body.minY - centerY),
            Math.abs(body.maxY - centerY)) - 30.0);
        return horizontalExcess * horizontalExcess + verticalExcess * verticalExcess;
    }

    /**
     * Clears navigation, wanted position, momentum and every movement input, so no earlier command
     * keeps moving the bird.
     */
    private void holdPosition() {
        raven.getNavigation().stop();
        raven.getMoveControl().setWantedPosition(raven.getX(), raven.getY(), raven.getZ(), 0.0);
        raven.setDeltaMovement(Vec3.ZERO);
        raven.setSpeed(0.0F);
        raven.setXxa(0.0F);
        raven.setYya(0.0F);
        raven.setZza(0.0F);
        // An airborne bird in forward flight switches to hovering.
        if (!raven.onGround() && raven.getRavenState() == RavenState.FLYING) {
            raven.enterIdleFlying();
        }
    }

    public boolean hasTarget() {
        return target != null;
    }

    /**
     * Horizontal distance only, ignoring height; zero when there is no target.
     */
    public double getRemainingHorizontalDistance() {
        if (target == null) {
            return 0.0;
        }
        double dx = target.x - raven.getX();
        double dz = target.z - raven.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Switches between Flight and Idle Flying. In controlled air states a change applies only after
     * it has been requested for three ticks, and at most once every five ticks.
     */
    private void updateFlightPose(boolean hover, long now) {
        // Outside controlled air states the requested pose applies immediately with no debounce.
        if (!raven.isControlledAirState()) {
            pendingPoseSince = -1L;
            if (hover) {
                raven.enterIdleFlying();
            } else {
                raven.enterFlying(false);
            }
            return;
        }

        boolean currentlyHovering = raven.getRavenState() == RavenState.IDLE_FLYING;
        // Being in the requested pose already cancels any pending change.
        if (hover == currentlyHovering) {
            pendingPoseSince = -1L;
            return;
        }

        // A flip in the requested pose restarts the three-tick wait.
        if (pendingHoverPose != hover || pendingPoseSince < 0L) {
            pendingHoverPose = hover;
            pendingPoseSince = now;
        }
        // Example: a change requested at tick 100 applies at tick 103 at the earliest, and the
        // next change cannot apply before tick 108.
        if (now - pendingPoseSince < 3L || now < nextFlightPoseChange) {
            return;
        }

        if (hover) {
            raven.enterIdleFlying();
        } else {
            raven.enterFlying(false);
        }
        nextFlightPoseChange = now + 5L;
        pendingPoseSince = -1L;
    }
}
