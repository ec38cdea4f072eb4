// Stand-in for Minecraft's FlyNodeEvaluator: not the real class.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;

/** For flying mobs: every position that does not collide is open. */
public class FlyNodeEvaluator extends WalkNodeEvaluator {
    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        return getPathTypeOfBlock(context, x, y, z);
    }
}
