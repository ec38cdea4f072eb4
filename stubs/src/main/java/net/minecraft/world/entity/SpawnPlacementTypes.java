// Stand-in for Minecraft's SpawnPlacementTypes: not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;

public final class SpawnPlacementTypes {
    /** A free, dry cell over a block with a sturdy top. */
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
            level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                    && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    && !level.getFluidState(pos).is(FluidTags.WATER)
                    && !level.getFluidState(pos).is(FluidTags.LAVA);

    private SpawnPlacementTypes() {
    }
}
