package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.block.entity.ModBlockEntities;
import com.quavizo.ravenstower.block.entity.RavenNestBlockEntity;
import com.quavizo.ravenstower.event.RavenNestEvents;
import com.quavizo.ravenstower.platform.PlayerBreakableBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The nest a raven group builds. Only its thin floor is solid: ravens sit on the collision top and
 * juveniles are kept inside the inner square that RavenNestPlacement uses.
 */
public class RavenNestBlock extends Block implements EntityBlock, PlayerBreakableBlock {
    /**
     * Inner square from INNER_MIN to INNER_MAX, from the block bottom up to COLLISION_TOP, so
     * RavenNestPlacement.ravenFeet lies exactly on top of it.
     */
    private static final VoxelShape SHAPE = Shapes.box(
            RavenNestPlacement.INNER_MIN, 0.0D, RavenNestPlacement.INNER_MIN,
            RavenNestPlacement.INNER_MAX, RavenNestPlacement.COLLISION_TOP, RavenNestPlacement.INNER_MAX);

    public RavenNestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RavenNestBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Nests tick on the server only, and only for their own block entity type.
        if (level.isClientSide() || type != ModBlockEntities.RAVEN_NEST.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) -> {
            if (blockEntity instanceof RavenNestBlockEntity nest) {
                RavenNestBlockEntity.serverTick(tickLevel, tickPos, tickState, nest);
            }
        };
    }

    /**
     * A player breaking the nest drops its eggs, starts egg guarding and revenge, and ends the
     * group's nesting. The nest always breaks (true).
     */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof RavenNestBlockEntity nest) {
            RavenNestEvents.onNestDestroyed(serverLevel, pos, nest, player);
        }
        return true;
    }
}
