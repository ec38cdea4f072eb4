/*
 * An invisible helper block fills each cell around a cage block and records its cell offset,
 * facing, variant and door state in block-state properties. Its shape lookups pass those values to
 * RavenCageCollision. getCagePos undoes the rotated offset to find the cage block, and breaking,
 * mining speed, pick-block, key use and empty-hand interaction are all forwarded to it. When no
 * cage block is at that position, the helper acts alone: it gives no pick item, gains no mining
 * progress and is just removed when broken.
 */
package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.item.RavenTowerKeyItem;
import com.quavizo.ravenstower.platform.PlayerBreakableBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RavenCageCollisionBlock extends Block implements PlayerBreakableBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Holds the x offset plus 1, because Key offsets run from -1 while this property starts at 0.
     * Y is stored unchanged, which limits helpers to cells 0 to 2 above the cage.
     */
    public static final IntegerProperty LOCAL_X = IntegerProperty.create("local_x", 0, 2);
    public static final IntegerProperty LOCAL_Y = IntegerProperty.create("local_y", 0, 2);
    public static final IntegerProperty LOCAL_Z = IntegerProperty.create("local_z", 0, 2);
    /**
     * When false, the door piece is left out of this cell's shape.
     */
    public static final BooleanProperty DOOR_COLLIDABLE = BooleanProperty.create("door_collidable");
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 2);

    public RavenCageCollisionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is the north-facing cell at offset (-1, 0, -1) in variant 0.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH).setValue(LOCAL_X, 0).setValue(LOCAL_Y, 0)
            .setValue(LOCAL_Z, 0).setValue(VARIANT, 0).setValue(DOOR_COLLIDABLE, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LOCAL_X, LOCAL_Y, LOCAL_Z, DOOR_COLLIDABLE, VARIANT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline and collision shapes are the same piece. Subtracting 1 from x and z turns
        // the stored values back into Key offsets.
        return RavenCageCollision.shapeForLocalCell(state.getValue(LOCAL_X) - 1, state.getValue(LOCAL_Y),
            state.getValue(LOCAL_Z) - 1, state.getValue(FACING), state.getValue(DOOR_COLLIDABLE), state.getValue(VARIANT));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return RavenCageCollision.shapeForLocalCell(state.getValue(LOCAL_X) - 1, state.getValue(LOCAL_Y),
            state.getValue(LOCAL_Z) - 1, state.getValue(FACING), state.getValue(DOOR_COLLIDABLE), state.getValue(VARIANT));
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, net.minecraft.world.level.Level level,
            BlockPos pos, net.minecraft.world.entity.player.Player player, boolean willHarvest,
            net.minecraft.world.level.material.FluidState fluid) {
        // Breaking any one helper takes down the whole cage.
        BlockPos cagePos = getCagePos(state, pos);
        BlockState cageState = level.getBlockState(cagePos);
        if (!(cageState.getBlock() instanceof RavenCageBlock)) {
            // Orphaned helper cell: just remove it.
            if (!level.isClientSide()) level.removeBlock(pos, false);
            return true;
        }
        if (!level.isClientSide()) {
            // The helpers are cleared first using this helper's facing, then the player's
            // artifacts are handled, and only then is the cage destroyed. It drops items only when
            // the player is neither in creative nor spectating.
            RavenCageBlock.removeCollisionBlocks(level, cagePos, state.getValue(FACING));
            if (level.getBlockEntity(cagePos) instanceof RavenCageBlockEntity cageEntity)
                cageEntity.removeArtifactsForPlayer(player);
            level.destroyBlock(cagePos, !player.isCreative() && !player.isSpectator(), player);
        }
        return true;
    }

    @Override protected net.minecraft.world.level.block.RenderShape getRenderShape(BlockState state) {
        return net.minecraft.world.level.block.RenderShape.INVISIBLE;
    }
    @Override protected net.minecraft.world.level.block.SoundType getSoundType(BlockState state) {
        // The sound follows the variant, and every value above 1 uses deepslate bricks.
        return switch (state.getValue(VARIANT)) { case 0 -> net.minecraft.world.level.block.SoundType.WOOD;
            case 1 -> net.minecraft.world.level.block.SoundType.STONE;
            default -> net.minecraft.world.level.block.SoundType.DEEPSLATE_BRICKS; };
    }

    @Override
    public ItemStack getCloneItemStack(net.minecraft.world.level.LevelReader level,
            BlockPos pos, BlockState state, boolean includeData) {
        BlockPos cagePos = getCagePos(state, pos);
        BlockState cageState = level.getBlockState(cagePos);
        // Pick-block gives the cage's item, or nothing for a helper with no cage.
        if (!(cageState.getBlock() instanceof RavenCageBlock)) return ItemStack.EMPTY;
        return new ItemStack(cageState.getBlock().asItem());
    }

    /**
     * Finds the central cage block from this helper's stored local cell, rotated by the cage facing.
     */
    public BlockPos getCagePos(BlockState state, BlockPos helperPos) {
        RavenCageCollision.Key originalKey = new RavenCageCollision.Key(state.getValue(LOCAL_X) - 1,
            state.getValue(LOCAL_Y), state.getValue(LOCAL_Z) - 1);
        RavenCageCollision.Key rotated = RavenCageCollision.rotateCell(originalKey, state.getValue(FACING));
        // The stored offset is turned by the facing into a world offset and then subtracted. With
        // EAST and stored (2, 1, 1), the Key (1, 1, 0) rotates to (0, 1, 1), so the cage is at
        // helperPos.offset(0, -1, -1).
        return helperPos.offset(-rotated.x(), -rotated.y(), -rotated.z());
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        BlockPos cagePos = getCagePos(state, pos);
        BlockState cageState = level.getBlockState(cagePos);
        if (!(cageState.getBlock() instanceof RavenCageBlock)) return 0.0f;
        // Uses the cage's own state and position, so mining a helper takes as long as mining the
        // cage. A helper with no cage returns 0, so no progress builds up.
        return cageState.getDestroyProgress(player, level, cagePos);
    }

    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
            java.util.function.BiConsumer<ItemStack, BlockPos> onHit) {
        // Helper cells ignore explosions.
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Runs the key's normal useOn with a context built from this hit, so the clicked position
        // is the helper's, not the cage's.
        if (stack.getItem() instanceof RavenTowerKeyItem key)
            return key.useOn(new UseOnContext(player, hand, hit));
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                Player player, BlockHitResult hit) {
        // Only an empty main hand interacts with the cage.
        if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        // The client reports success without touching the block entity, and the server's result
        // comes from the cage entity.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        BlockPos cagePos = getCagePos(state, pos);
        if (level.getBlockEntity(cagePos) instanceof RavenCageBlockEntity cageEntity)
            return cageEntity.interact(player);
        // PASS when no cage block entity is found at the computed position.
        return InteractionResult.PASS;
    }
}
