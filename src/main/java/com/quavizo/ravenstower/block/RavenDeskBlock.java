package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.block.entity.ModBlockEntities;
import com.quavizo.ravenstower.block.entity.RavenDeskBlockEntity;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.platform.PlayerBreakableBlock;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The raven's desk, two blocks high. The lower half holds the RavenDeskBlockEntity, and the tower
 * records the lower position, so everything done on the upper half is forwarded down. LIT is
 * only ever set on the lower half.
 */
public class RavenDeskBlock extends Block implements EntityBlock, PlayerBreakableBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    private static final int MAX_CANDLES = 6;

    public RavenDeskBlock(Properties properties) {
        // Lit candles give full light, like the other lit furniture.
        super(properties.lightLevel(state -> state.getValue(LIT) ? 15 : 0));
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, LIT);
    }

    public static BlockPos getLowerPos(BlockState state, BlockPos pos) {
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos upperPos = context.getClickedPos().above();
        // Returning null refuses placement when the upper half has no room, so a desk is never
        // placed with only one half.
        if (level.isOutsideBuildHeight(upperPos) || !level.hasChunkAt(upperPos)) {
            return null;
        }
        BlockState above = level.getBlockState(upperPos);
        if (!above.canBeReplaced() || !above.getFluidState().isEmpty()) {
            return null;
        }
        // The desk faces back toward the placing player.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(HALF, DoubleBlockHalf.LOWER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The upper half is placed only on the server; the client gets it as a block update.
        if (!level.isClientSide()) {
            level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER).setValue(LIT, false),
                    Block.UPDATE_ALL);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half has a block entity.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new RavenDeskBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || state.getValue(HALF) != DoubleBlockHalf.LOWER
                || type != ModBlockEntities.RAVENS_DESK.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) -> {
            if (tickLevel instanceof ServerLevel serverLevel && blockEntity instanceof RavenDeskBlockEntity desk) {
                RavenDeskBlockEntity.serverTick(serverLevel, tickPos, tickState, desk);
            }
        };
    }

    /**
     * Candles go into the desk's six slots, and flint and steel lights a desk that holds at least
     * one candle. Anything else falls through to the base handling.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos lowerPos = getLowerPos(state, pos);
        BlockState lowerState = level.getBlockState(lowerPos);
        if (!lowerState.is(this) || !(level.getBlockEntity(lowerPos) instanceof RavenDeskBlockEntity desk)) {
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        }
        if (Block.byItem(stack.getItem()) instanceof CandleBlock) {
            if (!player.getAbilities().mayBuild || desk.getPlacedCandleCount() >= MAX_CANDLES) {
                return InteractionResult.FAIL;
            }
            // The client reports SUCCESS without changing anything; the server inserts and may
            // still refuse.
            if (!level.isClientSide()) {
                if (!desk.insertCandle(stack)) return InteractionResult.FAIL;
                if (!player.getAbilities().instabuild) stack.shrink(1);
                level.playSound(null, lowerPos, SoundEvents.CANDLE_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
                level.gameEvent(player, GameEvent.BLOCK_CHANGE, lowerPos);
            }
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.FLINT_AND_STEEL) && desk.getPlacedCandleCount() > 0) {
            if (!player.getAbilities().mayBuild) return InteractionResult.FAIL;
            // Already lit: reports success without costing durability.
            if (lowerState.getValue(LIT)) return InteractionResult.SUCCESS;
            if (!level.isClientSide()) {
                level.setBlock(lowerPos, lowerState.setValue(LIT, true), Block.UPDATE_ALL);
                level.playSound(null, lowerPos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1.0F,
                        level.getRandom().nextFloat() * 0.4F + 0.8F);
                level.gameEvent(player, GameEvent.BLOCK_CHANGE, lowerPos);
                stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
            }
            return InteractionResult.SUCCESS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /**
     * Sneaking with an empty hand puts out a lit desk, or takes back the candles of an unlit one.
     * Otherwise the desk menu opens, bound to the lower half.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        BlockPos lowerPos = getLowerPos(state, pos);
        BlockState lowerState = level.getBlockState(lowerPos);
        if (!lowerState.is(this) || !(level.getBlockEntity(lowerPos) instanceof RavenDeskBlockEntity desk)) {
            return InteractionResult.FAIL;
        }
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
            return extinguish(lowerState, level, lowerPos, player, desk);
        }
        if (!level.isClientSide()) {
            // Immutable copy, since the menu keeps the position after this call.
            BlockPos deskPos = lowerPos.immutable();
            player.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new RavenDeskMenu(
                            containerId, inventory, ContainerLevelAccess.create(level, deskPos)),
                    Component.translatable("block.ravens_tower.ravens_desk")
            ));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Lit only clears LIT; unlit with candles hands the candles back; unlit without candles
     * passes.
     */
    private InteractionResult extinguish(BlockState lowerState, Level level, BlockPos lowerPos,
                                         Player player, RavenDeskBlockEntity desk) {
        if (!player.getAbilities().mayBuild) return InteractionResult.FAIL;
        if (!lowerState.getValue(LIT)) {
            if (desk.getPlacedCandleCount() == 0) return InteractionResult.PASS;
            if (!level.isClientSide()) {
                desk.removePlacedCandles(player);
                level.gameEvent(player, GameEvent.BLOCK_CHANGE, lowerPos);
            }
            return InteractionResult.SUCCESS;
        }
        if (!level.isClientSide()) {
            level.setBlock(lowerPos, lowerState.setValue(LIT, false), Block.UPDATE_ALL);
            level.playSound(null, lowerPos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.0F, 1.0F);
            level.gameEvent(player, GameEvent.BLOCK_CHANGE, lowerPos);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * A desk that protects a dungeon portal stays locked, like its wall seal.
     */
    private static boolean isPortalProtected(BlockGetter level, BlockPos pos, BlockState state) {
        return level.getBlockEntity(getLowerPos(state, pos)) instanceof RavenDeskBlockEntity desk
                && desk.isPortalProtected();
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return isPortalProtected(level, pos, state) ? 0.0F : super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // Returning false keeps a protected desk in the world.
        return !isPortalProtected(level, pos, state);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            dropStoredItems(level, getLowerPos(state, pos));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
                                  BiConsumer<ItemStack, BlockPos> onHit) {
        if (isPortalProtected(level, pos, state)) {
            return;
        }
        dropStoredItems(level, getLowerPos(state, pos));
        super.onExplosionHit(state, level, pos, explosion, onHit);
    }

    /**
     * The key slot and the placed candles live only in the block entity, so they are dropped
     * while it still exists; the key slot is then cleared.
     */
    private static void dropStoredItems(Level level, BlockPos lowerPos) {
        if (!(level.getBlockEntity(lowerPos) instanceof RavenDeskBlockEntity desk)) {
            return;
        }
        Containers.dropContents(level, lowerPos, desk.getKeyInventory());
        desk.getKeyInventory().clearContent();
        for (int slot = 0; slot < MAX_CANDLES; slot++) {
            ItemStack candle = desk.getPlacedCandle(slot);
            if (!candle.isEmpty()) {
                Containers.dropItemStack(level, lowerPos.getX() + 0.5D, lowerPos.getY() + 1.0D,
                        lowerPos.getZ() + 0.5D, candle);
            }
        }
    }

    /**
     * Runs after either half is gone, however it was removed: the other half goes too, and the
     * lower half's removal unbinds the desk from its tower. A state change that keeps the desk
     * (lighting it) is not a removal.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        if (level.getBlockState(pos).is(this)) {
            return;
        }
        boolean lower = state.getValue(HALF) == DoubleBlockHalf.LOWER;
        BlockPos otherPos = lower ? pos.above() : pos.below();
        BlockState other = level.getBlockState(otherPos);
        if (other.is(this) && other.getValue(HALF) != state.getValue(HALF)
                && other.getValue(FACING) == state.getValue(FACING)) {
            level.removeBlock(otherPos, false);
        }
        if (lower) {
            RavenTowerSavedData.get(level.getServer()).handleDeskRemoval(level.dimension(), pos);
        }
    }
}
