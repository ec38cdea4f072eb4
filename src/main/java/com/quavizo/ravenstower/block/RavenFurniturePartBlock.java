/*
 * Fills each non-origin cell of a multi-block furniture piece with an invisible block whose state
 * records the facing, the kind, and a shifted offset from the origin. origin() turns that state
 * back into the origin position, and clicks, mining speed and breaking are passed to the origin
 * block when it is a RavenFurnitureBlock of the same kind. updateShape turns a part into air once
 * its origin no longer matches it, so stray parts vanish when a neighbour update reaches them.
 * Sound type and the collision and outline shape come from the kind and the cell offset, while the
 * block itself draws nothing.
 */
package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.platform.PlayerBreakableBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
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

public class RavenFurniturePartBlock extends Block implements PlayerBreakableBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * setValue throws for values outside 0 to 4, so every kind that RavenFurnitureShapes.kind can
     * return has to fit in this range.
     */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 4);
    /**
     * X and Z hold the cell offset plus 2, covering offsets from -2 to 2; Y holds the offset as
     * is, from 0 to 3.
     */
    public static final IntegerProperty X = IntegerProperty.create("local_x", 0, 4);
    public static final IntegerProperty Y = IntegerProperty.create("local_y", 0, 3);
    public static final IntegerProperty Z = IntegerProperty.create("local_z", 0, 4);

    public RavenFurniturePartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(KIND, 0).setValue(X, 2).setValue(Y, 0).setValue(Z, 2));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, KIND, X, Y, Z);
    }

    // Local X and Z are stored shifted by 2 so that negative cell offsets fit the property range.
    public BlockPos origin(BlockPos partPos, BlockState state) {
        // A part at (10, 65, 10) with local_x 1, local_y 1 and local_z 4 gives the offset (2-1,
        // -1, 2-4), so its origin is at (11, 64, 8).
        return partPos.offset(2 - state.getValue(X), -state.getValue(Y), 2 - state.getValue(Z));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos originPos = origin(pos, state);
        BlockState originState = level.getBlockState(originPos);
        // Only the block position of the hit is replaced; the hit location stays the real point
        // that was clicked. That lets the desk's nearest-candle lookup work on whichever part the
        // player clicked.
        if (originState.getBlock() instanceof RavenFurnitureBlock furniture
                && furniture.kind == state.getValue(KIND)) {
            return originState.useItemOn(stack, level, player, hand, hit.withPosition(originPos));
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        BlockPos originPos = origin(pos, state);
        BlockState originState = level.getBlockState(originPos);
        if (originState.getBlock() instanceof RavenFurnitureBlock furniture
                && furniture.kind == state.getValue(KIND)) {
            return originState.useWithoutItem(level, player, hit.withPosition(originPos));
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Turns the stored values back into the signed cell offset, so each part supplies its own
        // slice of the whole piece's shape for outline and collision.
        return RavenFurnitureShapes.shape(
                state.getValue(KIND), state.getValue(FACING),
                new RavenFurnitureShapes.Cell(state.getValue(X) - 2, state.getValue(Y), state.getValue(Z) - 2));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn for this block, but the shape from getShape still gives it an outline
        // and collision.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected SoundType getSoundType(BlockState state) {
        // Kind 3 sounds like stone, kind 4 like deepslate bricks, and every other kind like wood.
        return switch (state.getValue(KIND)) {
            case 3 -> SoundType.STONE;
            case 4 -> SoundType.DEEPSLATE_BRICKS;
            default -> SoundType.WOOD;
        };
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        BlockPos originPos = origin(pos, state);
        BlockState originState = level.getBlockState(originPos);
        // Mining any part goes at the same speed as mining the origin. With no furniture origin
        // the progress is 0, so the part cannot be mined.
        return originState.getBlock() instanceof RavenFurnitureBlock
                ? originState.getDestroyProgress(player, level, originPos)
                : 0F;
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // Breaking a matching part destroys the origin instead, with drops unless the player is in
        // creative or spectator mode. The origin's removal then clears the other parts through
        // removeParts. A part without a matching origin removes only itself.
        if (!level.isClientSide()) {
            BlockPos originPos = origin(pos, state);
            BlockState originState = level.getBlockState(originPos);
            if (originState.getBlock() instanceof RavenFurnitureBlock furniture
                    && furniture.kind == state.getValue(KIND)) {
                level.destroyBlock(originPos, !player.isCreative() && !player.isSpectator(), player);
            } else {
                level.removeBlock(pos, false);
            }
        }
        return true;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction neighborDir, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        BlockPos originPos = origin(pos, state);
        // When the origin lies in an unloaded chunk, the part is kept as it is, so parts are not
        // wiped just because that chunk is absent.
        if (!level.hasChunkAt(originPos)) {
            return state;
        }
        BlockState originState = level.getBlockState(originPos);
        // The part survives only if the origin has the same kind and facing and that layout still
        // contains this part's cell. Otherwise it is replaced by air.
        boolean valid = originState.getBlock() instanceof RavenFurnitureBlock furniture
                && furniture.kind == state.getValue(KIND)
                && originState.getValue(FACING) == state.getValue(FACING)
                && RavenFurnitureShapes.cells(furniture.kind, state.getValue(FACING)).contains(
                        new RavenFurnitureShapes.Cell(state.getValue(X) - 2, state.getValue(Y), state.getValue(Z) - 2));
        return valid ? state : Blocks.AIR.defaultBlockState();
    }
}
