// Stand-in for Minecraft's Path: not the real class.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Points to pass, in order, toward a target; the next point is advanced as it is reached. */
public class Path {
    private final List<Vec3> points;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Vec3> points, BlockPos target, boolean reached) {
        this.points = List.copyOf(points);
        this.target = target;
        this.reached = reached;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= points.size();
    }

    public int getNodeCount() {
        return points.size();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public BlockPos getNodePos(int index) {
        return BlockPos.containing(points.get(index));
    }

    public Vec3 getNextEntityPos(Entity entity) {
        // Returns the stored point as is, clamped to the last point once the path is done.
        // Minecraft offsets the node by the entity's width and does not clamp.
        return points.get(Math.min(nextNodeIndex, points.size() - 1));
    }

    public boolean canReach() {
        return reached;
    }

    public boolean sameAs(Path other) {
        return other != null && other.target.equals(target) && other.points.equals(points);
    }

    @Override
    public String toString() {
        return "Path(length=" + points.size() + ", target=" + target + ", next=" + nextNodeIndex + ")";
    }
}
