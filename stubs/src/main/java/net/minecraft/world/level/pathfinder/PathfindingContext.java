// Stand-in for Minecraft's PathfindingContext: not the real class.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The level a mob's path is judged in. */
public class PathfindingContext {
    private final Level level;

    public PathfindingContext(Level level, Mob mob) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
