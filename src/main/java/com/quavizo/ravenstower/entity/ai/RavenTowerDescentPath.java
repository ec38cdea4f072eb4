/*
 * Builds a curved descent from a start point to a landing point, adding one waypoint per advance
 * call so the caller can spread collision checks over several ticks. Each waypoint lies on the
 * straight line, pushed out by a bell-shaped bulge plus a sideways bend, both rotated by the
 * variant's angle. The caller's predicate tests each new segment. A blocked segment discards the
 * partial path and moves to the next of 16 variants (four spans times four 90-degree rotations),
 * and UNAVAILABLE is returned once all of them have failed.
 */
package com.quavizo.ravenstower.entity.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.world.phys.Vec3;

/** Curved descent path toward a landing point, built step by step with fallback curve variants. */
public final class RavenTowerDescentPath {
    private final Vec3 start;
    private final Vec3 destination;
    private final double initialAngle;
    private final double direction;
    private final double[] spans;
    private final double sideRatio;
    private final int steps;
    private final List<Vec3> points = new ArrayList<>();
    private int variant;
    private int step = 1;

    public enum Result { PENDING, FOUND, UNAVAILABLE }

    public RavenTowerDescentPath(Vec3 start, Vec3 destination, UUID id, float yaw) {
        this.start = start;
        this.destination = destination;
        // Mixes the raven UUID with the clock, so repeated paths for the same raven still vary.
        Random random = new Random(id.getMostSignificantBits() ^ id.getLeastSignificantBits() ^ System.nanoTime());
        direction = random.nextBoolean() ? 1.0 : -1.0;
        initialAngle = Math.toRadians(yaw + 90.0) + random.nextDouble(-Math.PI / 6.0, Math.PI / 6.0);
        double drop = Math.max(0.0, start.y - destination.y);
        // The primary curve is 10-14 blocks wide, widened for larger drops up to 16; the backup
        // spans are wider and then progressively narrower.
        double primary = Math.min(16.0, Math.max(random.nextDouble(10.0, 14.0), drop * 0.85));
        // With a drop of 20, 17 is capped to 16, giving spans of 16, 18 (18.4 capped), 13.6 and
        // 11.2.
        spans = new double[] {primary, Math.min(18.0, primary * 1.15), Math.max(8.0, primary * 0.85), Math.max(8.0, primary * 0.7)};
        sideRatio = random.nextDouble(0.7, 0.9);
        // Step count scales with the estimated curve length at about 0.8 blocks per step.
        steps = Math.max(24, (int) Math.ceil((start.subtract(destination).horizontalDistance()
            + 4.0 * spans[1] + drop) / 0.8));
    }

    public Result advance(java.util.function.BiPredicate<Vec3, Vec3> clear) {
        if (variant >= spans.length * 4) return Result.UNAVAILABLE;
        double span = spans[variant / 4];
        double angle = initialAngle + (variant % 4) * Math.PI / 2.0;
        double progress = (double) step / steps;
        // bell peaks at 0.75 halfway and is 0 at both ends, so the path leaves and rejoins the
        // straight line. The side term peaks at 4/9 of its factor at two-thirds progress.
        double bell = 3.0 * progress * (1.0 - progress);
        double primary = span * bell;
        double side = direction * span * sideRatio * 3.0 * progress * progress * (1.0 - progress);
        // The last step lands exactly on the destination and skips the offsets.
        Vec3 point = step == steps ? destination : start.lerp(destination, progress)
            .add(Math.cos(angle) * primary - Math.sin(angle) * side, 0.0,
                Math.sin(angle) * primary + Math.cos(angle) * side);
        Vec3 from = points.isEmpty() ? start : points.getLast();
        if (!clear.test(from, point)) {
            variant++;
            step = 1;
            points.clear();
            return Result.PENDING;
        }
        points.add(point);
        return step++ == steps ? Result.FOUND : Result.PENDING;
    }

    public List<Vec3> waypoints() {
        return List.copyOf(points);
    }
}
