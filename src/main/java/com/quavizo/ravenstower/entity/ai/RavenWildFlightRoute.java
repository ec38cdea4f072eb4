/*
 * Keeps a 3D flight route for one raven and steers it toward the current waypoint on each call to
 * the follow or prepare methods. When the raven's own position is not clear, it first tries a
 * short escape step. When no straight clear line reaches the destination, it queues a Search on
 * RavenFlightSearchQueue, which calls advance with a time deadline over several ticks. The search
 * first tries eight single-midpoint detours and then runs a weighted A* over a grid of offsets
 * from its start. On success the Search writes points, index and the progress fields of the
 * enclosing route directly. Segment clearance results are cached for one game tick, and a failed
 * search blocks new searches for 30 ticks.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Plant eine 3D-Route durch einen kollisionsfreien Korridor. Bewegt wird stets
 * auf den aktuellen Stützpunkt zu; die Wegsuche läuft schrittweise innerhalb
 * einer Zeitvorgabe über die Suchwarteschlange.
 */
public final class RavenWildFlightRoute {

    /**
     * MOVING means a move target was chosen (prepare modes choose it without moving), WAITING
     * means a search is still queued, ARRIVED means within tolerance, FAILED means no route or
     * still inside the retry back-off.
     */
    public enum Result {
        MOVING,
        WAITING,
        ARRIVED,
        FAILED
    }

    private final AbstractRavenEntity raven;
    /**
     * Waypoints of the current route; the last entry is the destination, and index points at the
     * waypoint being flown to.
     */
    private List<Vec3> points = List.of();
    private int index;
    /**
     * Pending search; Search.advance stops as soon as this field no longer refers to it, so
     * replacing or nulling it orphans the old search.
     */
    private Search search;
    /**
     * Destination the current route belongs to; a new destination more than 0.5 blocks away (0.25
     * squared) resets everything.
     */
    private Vec3 target;
    private boolean failed;
    /**
     * Game tick before which a failed route keeps returning FAILED instead of starting another
     * search.
     */
    private long retryAt;
    /**
     * Closest distance to the current waypoint since it became current; progressAt holds the tick
     * of the last real improvement, used to detect being stuck.
     */
    private double bestDistance = Double.POSITIVE_INFINITY;
    private long progressAt;

    public RavenWildFlightRoute(AbstractRavenEntity raven) {
        this.raven = raven;
    }

    public boolean isSearchPending() {
        return search != null;
    }

    public void clear() {
        if (search != null) {
            search.cancelled = true;
        }
        search = null;
        target = null;
        points = List.of();
        index = 0;
        failed = false;
        bestDistance = Double.POSITIVE_INFINITY;
        retryAt = 0L;
    }

    private record Segment(Vec3 from, Vec3 to) {
    }

    /**
     * Clearance results keyed by the exact segment endpoints; the map is emptied whenever the game
     * time changes, so a result is only reused within one tick.
     */
    private final Map<Segment, Boolean> clearance = new HashMap<>();
    private long clearanceTick = Long.MIN_VALUE;

    private boolean clearSegment(Vec3 from, Vec3 to) {
        long currentTick = raven.level().getGameTime();
        if (currentTick != clearanceTick) {
            clearance.clear();
            clearanceTick = currentTick;
        }
        return clearance
                .computeIfAbsent(new Segment(from, to), key -> RavenFlightClearance.isClearSegment(raven, from, to))
                .booleanValue();
    }

    /**
     * The prepare variants plan exactly like follow but never touch navigation or move control;
     * the landing variants need 0.15 instead of 0.65 blocks to count as arrived.
     */
    public Result prepare(Vec3 destination, double speed) {
        return follow(destination, speed, false, 0.65);
    }

    public Result follow(Vec3 destination, double speed) {
        return follow(destination, speed, true, 0.65);
    }

    public Result prepareLanding(Vec3 destination, double speed) {
        return follow(destination, speed, false, 0.15);
    }

    public Result followLanding(Vec3 destination, double speed) {
        return follow(destination, speed, true, 0.15);
    }

    private Result follow(Vec3 destination, double speed, boolean move, double tolerance) {
        long now = raven.level().getGameTime();
        // Small jitter in the destination below 0.5 blocks keeps the existing route and search.
        if (target == null || target.distanceToSqr(destination) > 0.25) {
            clear();
            target = destination;
            progressAt = now;
        }

        // Boxed in: try all 26 neighbours at 0.4 blocks, scoring +20 if the spot itself is clear
        // minus its distance to the destination; a clear spot 5 blocks away scores 15 and beats an
        // unclear one 1 block away at -1.
        if (!RavenFlightClearance.isClearAt(raven, raven.position())) {
            Vec3 escape = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x != 0 || y != 0 || z != 0) {
                            Vec3 offset = new Vec3(x * 0.4, y * 0.4, z * 0.4);
                            Vec3 candidate = raven.position().add(offset);
                            if (clearSegment(raven.position(), candidate)) {
                                double score = (RavenFlightClearance.isClearAt(raven, candidate) ? 20 : 0)
                                        - candidate.distanceTo(destination);
                                if (score > bestScore) {
                                    bestScore = score;
                                    escape = candidate;
                                }
                            }
                        }
                    }
                }
            }
            // The escape step drops the route and any search but keeps target, so the next call
            // plans again from the new position.
            if (escape != null) {
                if (search != null) {
                    search.cancelled = true;
                }
                search = null;
                points = List.of();
                if (move) {
                    raven.getNavigation().stop();
                    raven.getMoveControl().setWantedPosition(escape.x, escape.y, escape.z, speed);
                }
                return Result.MOVING;
            }
        }

        // Squared comparison; with tolerance 0.65 the raven has arrived below 0.4225 squared
        // blocks.
        if (raven.position().distanceToSqr(destination) < tolerance * tolerance) {
            return Result.ARRIVED;
        }

        // A clear straight line always wins: any search is cancelled and failure cleared, but
        // progress fields reset only if the route was not already this single point, so the stuck
        // timer keeps running.
        if (clearSegment(raven.position(), destination)) {
            if (search != null) {
                search.cancelled = true;
                search = null;
            }
            if (points.size() != 1 || !points.get(0).equals(destination)) {
                points = List.of(destination);
                index = 0;
                bestDistance = Double.POSITIVE_INFINITY;
                progressAt = now;
            }
            failed = false;
            retryAt = 0L;
        }

        // A search older than 200 ticks is abandoned and triggers the 30-tick back-off.
        if (search != null) {
            if (now - search.createdAt >= 200L) {
                search.cancelled = true;
                search = null;
                failed = true;
                retryAt = now + 30L;
                return Result.FAILED;
            }
            return Result.WAITING;
        }
        if (failed && now < retryAt) {
            return Result.FAILED;
        }

        // No route yet: fly straight if possible, otherwise queue a search; outside a ServerLevel
        // no search can run, so the result is FAILED.
        if (points.isEmpty()) {
            if (clearSegment(raven.position(), destination)) {
                points = List.of(destination);
                index = 0;
            } else {
                if (raven.level() instanceof ServerLevel serverLevel) {
                    search = new Search(raven.position(), destination);
                    RavenFlightSearchQueue.enqueue(serverLevel.getServer(), search);
                    return Result.WAITING;
                }
                return Result.FAILED;
            }
        }

        // Skip waypoints already within 0.70 blocks, but never past the last one, which is left to
        // the arrival check.
        while (index < points.size() - 1 && raven.position().distanceToSqr(points.get(index)) < 0.70 * 0.70) {
            index++;
            bestDistance = Double.POSITIVE_INFINITY;
            progressAt = now;
        }

        // Look up to four waypoints ahead, farthest first, and jump to the first one within 6
        // blocks (36 squared) with a clear line; at index 2 of 10 points this tests 6, 5, 4, then
        // 3.
        int shortcutLimit = Math.min(points.size() - 1, index + 4);
        for (int shortcut = shortcutLimit; shortcut > index; shortcut--) {
            if (raven.position().distanceToSqr(points.get(shortcut)) <= 36.0
                    && RavenWildFlightRoute.this.clearSegment(raven.position(), points.get(shortcut))) {
                index = shortcut;
                bestDistance = Double.POSITIVE_INFINITY;
                progressAt = now;
                break;
            }
        }

        Vec3 next = points.get(index);
        double distance = raven.position().distanceTo(next);
        // Only gains above 0.08 blocks count as progress; with bestDistance 3.0 the distance must
        // drop below 2.92.
        if (distance < bestDistance - 0.08) {
            bestDistance = distance;
            progressAt = now;
        }
        // No progress for over 40 ticks, or a blocked line to the waypoint, discards the route and
        // starts a fresh search from the current position.
        if (now - progressAt > 40L || !clearSegment(raven.position(), next)) {
            points = List.of();
            index = 0;
            bestDistance = Double.POSITIVE_INFINITY;
            progressAt = now;
            search = new Search(raven.position(), destination);
            RavenFlightSearchQueue.enqueue(((ServerLevel) raven.level()).getServer(), search);
            return Result.WAITING;
        }

        if (move) {
            raven.getNavigation().stop();
            raven.getMoveControl().setWantedPosition(next.x, next.y, next.z, speed);
        }
        return Result.MOVING;
    }

    /**
     * The key is an integer offset from the search start, not a world block position; estimate is
     * cost plus the weighted distance heuristic and orders the open queue.
     */
    private record Node(BlockPos key, Vec3 point, double cost, double estimate, Node parent) {
    }

    private final class Search implements RavenFlightSearchQueue.Work {
        /**
         * Creation tick used by follow for the 200-tick search timeout.
         */
        private final long createdAt = raven.level().getGameTime();
        private final Vec3 start;
        private final Vec3 goal;
        private final PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::estimate));
        private final Map<BlockPos, Double> costs = new HashMap<>();
        /**
         * Validity results are cached for the whole search, unlike segment clearance, which
         * expires every tick.
         */
        private final Map<Vec3, Boolean> validChecks = new HashMap<>();
        private int expanded;
        private boolean cancelled;
        private int quickRouteIndex;

        Search(Vec3 start, Vec3 goal) {
            this.start = start;
            this.goal = goal;
            open.add(new Node(BlockPos.ZERO, start, 0.0, start.distanceTo(goal), null));
            costs.put(BlockPos.ZERO, 0.0);
        }

        @Override
        public boolean graphSearch() {
            return true;
        }

        private boolean isValid(Vec3 point) {
            return validChecks.computeIfAbsent(point, this::calculateValid).booleanValue();
        }

        /**
         * A point is valid in a loaded chunk the habitat allows, between the minimum height
         * (terrain plus 0.02 while landing, minimum flight height otherwise) and the maximum
         * flight height, each with 0.05 slack.
         */
        private boolean calculateValid(Vec3 point) {
            if (!raven.level().hasChunkAt(BlockPos.containing(point))
                    || !RavenWildHabitat.canNavigate(raven, BlockPos.containing(point))) {
                return false;
            }
            double minimumY = raven.isLandingInProgress()
                    ? raven.getSolidTerrainY(point.x, point.z) + 0.02
                    : raven.getMinimumFlightY(point.x, point.z);
            return point.y >= minimumY - 0.05
                    && point.y <= raven.getMaximumFlightY(point.x, point.z) + 0.05;
        }

        @Override
        public boolean advance(long deadlineNanos) {
            // Returning true ends the work: the search was cancelled, the raven removed, or the
            // route replaced this search.
            if (cancelled || raven.isRemoved() || search != this) {
                return true;
            }
            // Zuerst einfache Umwege über einen seitlich oder nach oben versetzten Mittelpunkt probieren.
            while (quickRouteIndex < 8 && System.nanoTime() < deadlineNanos) {
                // Candidates 0 to 5 shift the midpoint sideways by +2, -2, +4, -4, +6, -6 blocks;
                // 6 and 7 raise it by 2 and 4 blocks.
                int candidate = quickRouteIndex++;
                Vec3 horizontal = new Vec3(goal.x - start.x, 0, goal.z - start.z);
                double length = horizontal.length();
                // The sideways axis is the horizontal perpendicular of start to goal; when they
                // are vertically aligned it falls back to +X.
                Vec3 side = length > 0.001
                        ? new Vec3(-horizontal.z / length, 0, horizontal.x / length)
                        : new Vec3(1, 0, 0);
                double lateral = candidate < 6 ? ((candidate % 2 == 0) ? 1 : -1) * (2 + 2 * (candidate / 2)) : 0;
                double height = candidate < 6 ? 0 : (candidate == 6 ? 2 : 4);
                Vec3 middle = start.add(goal).scale(0.5).add(side.scale(lateral)).add(0, height, 0);
                if (isValid(middle) && clearSegment(start, middle) && clearSegment(middle, goal)) {
                    points = List.of(middle, goal);
                    index = 0;
                    bestDistance = Double.POSITIVE_INFINITY;
                    progressAt = raven.level().getGameTime();
                    search = null;
                    failed = false;
                    return true;
                }
            }
            // The deadline struck during the detour checks; the next call resumes at
            // quickRouteIndex.
            if (quickRouteIndex < 8) {
                return false;
            }

            // Weighted A* limited to 2048 expansions overall and to the deadline per call.
            while (!open.isEmpty() && System.nanoTime() < deadlineNanos && expanded < 2048) {
                Node current = open.remove();
                // Queue entries superseded by a cheaper cost for the same key are skipped instead
                // of being removed on update.
                if (current.cost > costs.getOrDefault(current.key, Double.POSITIVE_INFINITY) + 1.0e-5) {
                    continue;
                }
                expanded++;
                // Within 3 blocks of the goal with a clear line, the route is rebuilt backwards
                // from the goal through parents, leaving out the start node, then reversed.
                if (current.point.distanceToSqr(goal) <= 9.0 && clearSegment(current.point, goal)) {
                    List<Vec3> route = new ArrayList<>();
                    route.add(goal);
                    for (Node node = current; node.parent != null; node = node.parent) {
                        route.add(node.point);
                    }
                    Collections.reverse(route);
                    points = List.copyOf(route);
                    index = 0;
                    bestDistance = Double.POSITIVE_INFINITY;
                    progressAt = raven.level().getGameTime();
                    search = null;
                    failed = false;
                    return true;
                }
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        for (int y = -1; y <= 1; y++) {
                            if (x == 0 && y == 0 && z == 0) {
                                continue;
                            }
                            BlockPos neighborKey = current.key.offset(x, y, z);
                            // The search stays inside ±24 blocks horizontally and ±12 vertically
                            // around its start.
                            if (Math.abs(neighborKey.getX()) > 24
                                    || Math.abs(neighborKey.getZ()) > 24
                                    || Math.abs(neighborKey.getY()) > 12) {
                                continue;
                            }
                            Vec3 neighborPoint = start.add(neighborKey.getX(), neighborKey.getY(),
                                    neighborKey.getZ());
                            // Step cost is the offset length (1, √2 or √3) plus 0.2 per vertical
                            // block; a (1,1,1) step costs about 1.93.
                            double cost = current.cost + Math.sqrt(x * x + y * y + z * z) + Math.abs(y) * 0.2;
                            if (cost >= costs.getOrDefault(neighborKey, Double.POSITIVE_INFINITY)
                                    || !isValid(neighborPoint) || !clearSegment(current.point, neighborPoint)) {
                                continue;
                            }
                            costs.put(neighborKey, cost);
                            // The heuristic is scaled by 1.08, so the search leans toward the goal
                            // and may return a slightly longer route.
                            open.add(new Node(neighborKey, neighborPoint, cost,
                                    cost + neighborPoint.distanceTo(goal) * 1.08, current));
                        }
                    }
                }
            }
            // Exhausted queue or expansion budget: record failure with the same 30-tick back-off
            // as a timeout.
            if (open.isEmpty() || expanded >= 2048) {
                search = null;
                failed = true;
                retryAt = raven.level().getGameTime() + 30L;
                return true;
            }
            // Deadline reached with nodes left; the queue state is kept for the next call.
            return false;
        }
    }
}
