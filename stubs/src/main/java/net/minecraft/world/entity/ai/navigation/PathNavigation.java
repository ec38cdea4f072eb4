// Stand-in for Minecraft's PathNavigation: not the real class.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * Leads a mob along a straight-line path: each tick it advances past reached points and asks
 * the move control for the next one at the path's speed. No path search is done.
 */
public abstract class PathNavigation {
    private static final int STUCK_CHECK_INTERVAL = 100;

    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    @Nullable
    private BlockPos targetPos;
    private int reachRange;
    private int lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(Math.max(16, (int) (mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16)));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    /** True when the mob may advance along its path this tick (a walker needs footing). */
    protected abstract boolean canUpdatePath();

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }

    public void setCanFloat(boolean canFloat) {
        nodeEvaluator.setCanFloat(canFloat);
    }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        return createPath(Vec3.atBottomCenterOf(pos), pos, accuracy);
    }

    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(new Vec3(x, y, z), BlockPos.containing(x, y, z), accuracy);
    }

    @Nullable
    private Path createPath(Vec3 target, BlockPos pos, int accuracy) {
        float range = (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE) + 16.0F;
        Path created = pathFinder.findPath(level, mob, target, pos, range, accuracy);
        if (created != null) {
            this.targetPos = pos;
            this.reachRange = accuracy;
        }
        return created;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        return moveTo(createPath(x, y, z, 1), speedModifier);
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speedModifier) {
        return moveTo(createPath(x, y, z, accuracy), speedModifier);
    }

    public boolean moveTo(@Nullable Path path, double speedModifier) {
        if (path == null) {
            this.path = null;
            return false;
        }
        if (!path.sameAs(this.path)) this.path = path;
        // Minecraft also trims the path here and refuses one with no nodes; this stub goes
        // straight on.
        if (isDone()) return false;
        this.speedModifier = speedModifier;
        this.lastStuckCheck = tick;
        this.lastStuckCheckPos = mob.position();
        return true;
    }

    @Nullable
    public BlockPos getTargetPos() {
        return targetPos;
    }

    public void recomputePath() {
        // Minecraft throttles recomputing to once in 20 ticks and defers extra requests; this stub
        // recomputes at once, and only while a path is held.
        if (targetPos != null && path != null) path = createPath(targetPos, reachRange);
    }

    public void tick() {
        tick++;
        if (isDone()) return;
        if (canUpdatePath()) followThePath();
        if (!isDone()) {
            Vec3 next = path.getNextEntityPos(mob);
            mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
        }
    }

    /** Advances past the next point once the mob is close to it, then checks for being stuck. */
    protected void followThePath() {
        Vec3 pos = mob.position();
        float width = mob.getBbWidth();
        double reach = width > 0.75F ? width / 2.0 : 0.75 - width / 2.0;
        boolean last = path.getNextNodeIndex() >= path.getNodeCount() - 1;
        if (last) reach = Math.min(reach, 0.5);
        Vec3 next = path.getNextEntityPos(mob);
        if (Math.abs(pos.x - next.x) < reach && Math.abs(pos.z - next.z) < reach && Math.abs(pos.y - next.y) < 1.0) {
            path.advance();
        }
        doStuckDetection(pos);
    }

    /** A mob that moved less than 1.5 blocks in 100 ticks gives its path up. */
    protected void doStuckDetection(Vec3 pos) {
        if (tick - lastStuckCheck > STUCK_CHECK_INTERVAL) {
            // Minecraft scales this stuck distance with the mob's speed and also times out a node
            // that takes too long to reach; this stub uses a fixed 1.5 blocks.
            if (pos.distanceToSqr(lastStuckCheckPos) < 2.25) stop();
            lastStuckCheck = tick;
            lastStuckCheckPos = pos;
        }
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }
}
