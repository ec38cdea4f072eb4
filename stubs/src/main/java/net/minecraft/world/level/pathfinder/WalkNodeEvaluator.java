// Stand-in for Minecraft's WalkNodeEvaluator: not the real class.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;

/** For walking mobs: an open position over a colliding block is WALKABLE. */
public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        PathType type = getPathTypeOfBlock(context, x, y, z);
        if (type == PathType.OPEN && getPathTypeOfBlock(context, x, y - 1, z) == PathType.BLOCKED) return PathType.WALKABLE;
        return type;
    }
}
