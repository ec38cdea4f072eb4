/*
 * Implements a cage that spans several block cells: this block sits at the cage origin, and
 * RAVEN_CAGE_COLLISION helpers fill the other cells listed by RavenCageCollision, rotated to the
 * cage's horizontal facing. Placement is refused unless every extra cell is loaded, inside build
 * height, replaceable and free of fluid. After placement, the server records the placing player as
 * owner on the RavenCageBlockEntity and lays down the helpers. Each helper stores variant, facing,
 * its unrotated local cell and a door flag; setDoorCollisionEnabled and removeCollisionBlocks both
 * match on these stored values. Interaction, ticking and the origin cell's door state go through
 * the block entity on the server.
 */
package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.block.entity.ModBlockEntities;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.item.RavenTowerKeyItem;
import com.quavizo.ravenstower.tower.RavenCageVariant;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RavenCageBlock extends Block implements EntityBlock {
    /**
     * The horizontal direction the cage's front faces; it also decides how each local cell is
     * rotated into a world offset.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    private final RavenCageVariant variant;

    public RavenCageBlock(RavenCageVariant variant, BlockBehaviour.Properties properties) {
        super(properties);
        this.variant = variant;
        // The default facing is NORTH; getStateForPlacement replaces it with the direction toward
        // the placing player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    public RavenCageVariant getVariant() {
        return variant;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos cagePos = context.getClickedPos();
        // This is the opposite of the player's look direction, so a player looking north places a
        // cage whose FACING is SOUTH, with its front toward them.
        Direction facing = context.getHorizontalDirection().getOpposite();

        for (RavenCageCollision.Key key : RavenCageCollision.cells()) {
            RavenCageCollision.Key rotated = RavenCageCollision.rotateCell(key, facing);
            // Offset (0,0,0) is the cage block's own position, which the placement itself fills,
            // so it is never checked here and never gets a helper.
            if (rotated.x() == 0 && rotated.y() == 0 && rotated.z() == 0) {
                continue;
            }

            BlockPos occupiedPos = cagePos.offset(rotated.x(), rotated.y(), rotated.z());
            // Returning null cancels placement, so the cage is only placed when all extra cells
            // can be written; a cell in an unloaded chunk counts as blocked.
            if (level.isOutsideBuildHeight(occupiedPos) || !level.hasChunkAt(occupiedPos)) {
                return null;
            }

            BlockState existingState = level.getBlockState(occupiedPos);
            // Cells holding a fluid are rejected even when replaceable, so helpers never replace
            // water or lava.
            if (!existingState.canBeReplaced() || !existingState.getFluidState().isEmpty()) {
                return null;
            }
        }

        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide()) {
            return;
        }

        // Ownership is only set when a player, not another entity, places the cage and the block
        // entity already exists at pos.
        if (placer instanceof Player player
                && level.getBlockEntity(pos) instanceof RavenCageBlockEntity cage) {
            cage.setOwnerId(player.getUUID());
        }

        // Helpers use the FACING chosen in getStateForPlacement, so they land on exactly the cells
        // checked there.
        placeCollisionBlocks(level, pos, variant, state.getValue(FACING));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // This runs before the block is removed, so the block entity can still be read; it
            // decides which artifacts to take away for this player. Removal that bypasses player
            // breaking does not go through this method.
            if (level.getBlockEntity(pos) instanceof RavenCageBlockEntity cage) {
                cage.removeArtifactsForPlayer(player);
            }
            // Removing the helpers here makes the whole cage footprint disappear together with the
            // origin block.
            removeCollisionBlocks(level, pos, state.getValue(FACING));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Door collision defaults to on when no block entity is found, matching the
        // DOOR_COLLIDABLE value that helpers start with.
        boolean doorCollidable = true;
        if (level.getBlockEntity(pos) instanceof RavenCageBlockEntity cage) {
            doorCollidable = cage.isDoorCollisionEnabled();
        }
        // The origin cell is passed as local (0,0,0), and the variant ordinal selects the shape
        // set for the cage style.
        return RavenCageCollision.shapeForLocalCell(0, 0, 0, state.getValue(FACING), doorCollidable, variant.ordinal());
    }

    public static void placeCollisionBlocks(Level level, BlockPos cagePos, RavenCageVariant variant, Direction facing) {
        if (level.isClientSide()) {
            return;
        }

        // This fixed id goes into the helper's VARIANT property; because the switch has no
        // default, adding a new variant will not compile until it is given an id here.
        int variantId = switch (variant) {
            case BASIC -> 0;
            case SUBTLE -> 1;
            case ORNATE -> 2;
        };

        for (RavenCageCollision.Key key : RavenCageCollision.cells()) {
            RavenCageCollision.Key rotated = RavenCageCollision.rotateCell(key, facing);
            if (rotated.x() == 0 && rotated.y() == 0 && rotated.z() == 0) {
                continue;
            }

            BlockPos helperPos = cagePos.offset(rotated.x(), rotated.y(), rotated.z());
            BlockState existingState = level.getBlockState(helperPos);
            // A cell that became solid since the placement check is skipped rather than
            // overwritten, so no helper is placed there.
            if (!existingState.isAir() && !existingState.canBeReplaced()) {
                continue;
            }

            // The unrotated key is stored, with x and z shifted by one and y unchanged. For
            // example, key (-1, 2, 1) gives LOCAL_X 0, LOCAL_Y 2 and LOCAL_Z 2. Together with
            // FACING, this lets the helper find its shape in the cage's own frame.
            BlockState helperState = ModBlocks.RAVEN_CAGE_COLLISION.get().defaultBlockState()
                    .setValue(RavenCageCollisionBlock.VARIANT, variantId)
                    .setValue(RavenCageCollisionBlock.FACING, facing)
                    .setValue(RavenCageCollisionBlock.LOCAL_X, key.x() + 1)
                    .setValue(RavenCageCollisionBlock.LOCAL_Y, key.y())
                    .setValue(RavenCageCollisionBlock.LOCAL_Z, key.z() + 1)
                    .setValue(RavenCageCollisionBlock.DOOR_COLLIDABLE, true);
            // UPDATE_ALL notifies neighbours and sends the change to clients.
            level.setBlock(helperPos, helperState, Block.UPDATE_ALL);
        }
    }

    /**
     * This method updates only the helpers; the origin cell's door collision comes from the block
     * entity's flag, which it does not touch.
     */
    public static void setDoorCollisionEnabled(Level level, BlockPos cagePos, Direction facing, boolean enabled) {
        if (level.isClientSide()) {
            return;
        }

        for (RavenCageCollision.Key key : RavenCageCollision.cells()) {
            RavenCageCollision.Key rotated = RavenCageCollision.rotateCell(key, facing);
            if (rotated.x() == 0 && rotated.y() == 0 && rotated.z() == 0) {
                continue;
            }

            BlockPos helperPos = cagePos.offset(rotated.x(), rotated.y(), rotated.z());
            BlockState helperState = level.getBlockState(helperPos);
            // A helper is only rewritten when its stored facing and local coordinates match the
            // cell it occupies for this cage, so a collision block with another orientation or
            // layout is left alone.
            if (!helperState.is(ModBlocks.RAVEN_CAGE_COLLISION.get())
                    || helperState.getValue(RavenCageCollisionBlock.FACING) != facing
                    || helperState.getValue(RavenCageCollisionBlock.LOCAL_X) != key.x() + 1
                    || helperState.getValue(RavenCageCollisionBlock.LOCAL_Y) != key.y()
                    || helperState.getValue(RavenCageCollisionBlock.LOCAL_Z) != key.z() + 1) {
                continue;
            }

            level.setBlock(helperPos, helperState.setValue(RavenCageCollisionBlock.DOOR_COLLIDABLE, enabled), Block.UPDATE_ALL);
        }
    }

    public static void removeCollisionBlocks(Level level, BlockPos cagePos, Direction facing) {
        if (level.isClientSide()) {
            return;
        }

        // This walks RavenCageCollision.legacyCells() rather than cells(), and applies the same
        // identity match as setDoorCollisionEnabled before removing anything.
        for (RavenCageCollision.Key key : RavenCageCollision.legacyCells()) {
            RavenCageCollision.Key rotated = RavenCageCollision.rotateCell(key, facing);
            if (rotated.x() == 0 && rotated.y() == 0 && rotated.z() == 0) {
                continue;
            }

            BlockPos helperPos = cagePos.offset(rotated.x(), rotated.y(), rotated.z());
            BlockState helperState = level.getBlockState(helperPos);
            if (helperState.is(ModBlocks.RAVEN_CAGE_COLLISION.get())
                    && helperState.getValue(RavenCageCollisionBlock.FACING) == facing
                    && helperState.getValue(RavenCageCollisionBlock.LOCAL_X) == key.x() + 1
                    && helperState.getValue(RavenCageCollisionBlock.LOCAL_Y) == key.y()
                    && helperState.getValue(RavenCageCollisionBlock.LOCAL_Z) == key.z() + 1) {
                // The false argument is the isMoving flag; any block in these cells that is not a
                // matching helper stays in place.
                level.removeBlock(helperPos, false);
            }
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RavenCageBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // A key item receives the click as a regular use-on context, so the key's own logic
        // decides what clicking the cage does.
        if (stack.getItem() instanceof RavenTowerKeyItem key) {
            return key.useOn(new UseOnContext(player, hand, hit));
        }

        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Any main-hand item that useItemOn did not handle makes this pass, so the cage only
        // responds to an empty main hand.
        if (!player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }

        if (level.isClientSide()) {
            // The client reports success so the hand swings; the actual interaction runs on the
            // server through the block entity.
            return InteractionResult.SUCCESS;
        }

        if (level.getBlockEntity(pos) instanceof RavenCageBlockEntity cage) {
            return cage.interact(player);
        }
        // The result is FAIL when no cage block entity exists at pos.
        return InteractionResult.FAIL;
    }

    private static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> createTickerHelper(
            BlockEntityType<A> type,
            BlockEntityType<E> expectedType,
            BlockEntityTicker<? super E> ticker
    ) {
        // The unchecked cast only happens when the requested type is the cage type; any other type
        // gets no ticker.
        return expectedType == type ? (BlockEntityTicker<A>) ticker : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client, so RavenCageBlockEntity.serverTick only runs on the
        // server.
        if (level.isClientSide()) {
            return null;
        }
        return createTickerHelper(
                type,
                ModBlockEntities.RAVEN_CAGE.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> RavenCageBlockEntity.serverTick(
                        tickLevel,
                        tickPos,
                        tickState,
                        tickEntity
                )
        );
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline shape follows the same rule as getCollisionShape, so turning door collision
        // off changes the selection outline as well as what entities bump into.
        boolean doorCollidable = true;
        if (level.getBlockEntity(pos) instanceof RavenCageBlockEntity cage) {
            doorCollidable = cage.isDoorCollisionEnabled();
        }
        return RavenCageCollision.shapeForLocalCell(0, 0, 0, state.getValue(FACING), doorCollidable, variant.ordinal());
    }
}
