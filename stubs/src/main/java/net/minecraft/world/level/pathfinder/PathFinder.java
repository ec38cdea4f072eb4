// Stand-in for Minecraft's PathFinder: not the real class.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Makes straight-line paths (no search): points about one block apart from the mob to the
 * target, judged by the node evaluator. A path stops before the first BLOCKED point, or after
 * maxDistance, and then cannot reach its target.
 */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public Path findPath(Level level, Mob mob, Vec3 target, BlockPos targetPos, float maxDistance, int accuracy) {
        Vec3 start = mob.position();
        boolean reached = true;
        if (start.distanceTo(target) > maxDistance) {
            // Too far: a partial path that heads toward the target for maxDistance.
            target = start.add(target.subtract(start).normalize().scale(maxDistance));
            reached = false;
        }
        PathfindingContext context = new PathfindingContext(level, mob);
        Vec3 delta = target.subtract(start);
        int steps = Math.max(1, Math.min(maxVisitedNodes, (int) Math.ceil(delta.length())));
        List<Vec3> points = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            Vec3 point = i == steps ? target : start.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point);
            if (nodeEvaluator.getPathTypeOfMob(context, pos.getX(), pos.getY(), pos.getZ(), mob) == PathType.BLOCKED) {
                reached = reached && accuracy > 0 && Math.abs(pos.getX() - targetPos.getX()) + Math.abs(pos.getY() - targetPos.getY())
                        + Math.abs(pos.getZ() - targetPos.getZ()) <= accuracy;
                break;
            }
            points.add(point);
        }
        if (points.isEmpty()) points.add(start);
        return new Path(points, targetPos, reached);
    }
}
