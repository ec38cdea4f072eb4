package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.platform.PlayerBreakableBlock;
import com.quavizo.ravenstower.tower.RavenCageVariant;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible helper behind a perch that holds the part of the perch's rods reaching into this cell.
 * FACING and VARIANT copy the perch, so the perch is found one step along FACING and the shape
 * follows its variant. Use, mining speed and breaking are forwarded to that perch.
 */
public class RavenPerchSupportBlock extends Block implements PlayerBreakableBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The ordinal of the perch's RavenCageVariant, so it must cover every constant, 0..2.
     */
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 2);

    public RavenPerchSupportBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(VARIANT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, VARIANT);
    }

    public BlockPos getPerchPos(BlockState state, BlockPos supportPos) {
        return RavenPerchCollision.getPerchBlockPos(supportPos, state.getValue(FACING));
    }

    /**
     * Only a perch whose support position is this cell counts, so a perch facing another way next
     * to this block is never used.
     */
    private boolean isOwnPerch(BlockState perchState, BlockState state) {
        return perchState.getBlock() instanceof RavenPerchBlock
                && perchState.getValue(RavenPerchBlock.FACING) == state.getValue(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and collision are the same rod slice, so what the player targets is what blocks
        // them.
        return RavenPerchCollision.getSupportShape(state.getValue(FACING),
                RavenCageVariant.values()[state.getValue(VARIANT)]);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    /**
     * The perch's model draws the rods, so this block draws nothing itself.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos perchPos = getPerchPos(state, pos);
        BlockState perchState = level.getBlockState(perchPos);
        // The hit keeps its point but moves to the perch, as if the perch itself was clicked.
        if (isOwnPerch(perchState, state)) {
            return perchState.useItemOn(stack, level, player, hand, hit.withPosition(perchPos));
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        BlockPos perchPos = getPerchPos(state, pos);
        BlockState perchState = level.getBlockState(perchPos);
        if (isOwnPerch(perchState, state)) {
            return perchState.useWithoutItem(level, player, hit.withPosition(perchPos));
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        BlockPos perchPos = getPerchPos(state, pos);
        BlockState perchState = level.getBlockState(perchPos);
        // Mining the support takes as long as mining the perch. An orphaned support never makes
        // progress, since its own strength is unbreakable.
        return isOwnPerch(perchState, state) ? perchState.getDestroyProgress(player, level, perchPos) : 0.0F;
    }

    /**
     * Breaking the support breaks the perch. The perch decides first, so a glass pane still takes
     * the break and both blocks stay (false).
     */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        BlockPos perchPos = getPerchPos(state, pos);
        BlockState perchState = level.getBlockState(perchPos);
        if (!isOwnPerch(perchState, state)) {
            // Orphaned support: just remove it.
            if (!level.isClientSide()) level.removeBlock(pos, false);
            return true;
        }
        RavenPerchBlock perch = (RavenPerchBlock) perchState.getBlock();
        if (!perch.onDestroyedByPlayer(perchState, level, perchPos, player, willHarvest, fluid)) {
            return false;
        }
        // The perch's removal takes this support away as well. It drops unless the player is in
        // creative or spectator mode.
        if (!level.isClientSide()) {
            level.destroyBlock(perchPos, !player.isCreative() && !player.isSpectator(), player);
        }
        return true;
    }
}
