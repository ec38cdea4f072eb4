// Stand-in for Minecraft's NodeEvaluator: not the real class.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Judges block positions for a kind of movement; no search is done with it. */
public abstract class NodeEvaluator {
    protected boolean canPassDoors = true;
    protected boolean canOpenDoors;
    protected boolean canFloat;

    public abstract PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob);

    /** BLOCKED where the block collides, WATER or LAVA in those fluids, else OPEN. */
    protected static PathType getPathTypeOfBlock(PathfindingContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = context.getBlockState(pos);
        if (!state.getCollisionShape(context.level(), pos).isEmpty()) return PathType.BLOCKED;
        FluidState fluid = context.level().getFluidState(pos);
        if (fluid.is(FluidTags.WATER)) return PathType.WATER;
        if (fluid.is(FluidTags.LAVA)) return PathType.LAVA;
        return PathType.OPEN;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }
}
