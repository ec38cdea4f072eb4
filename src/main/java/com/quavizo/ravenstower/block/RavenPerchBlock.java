/*
 * Block for a raven perch with a horizontal facing and a lit flag that also takes up a support
 * block beside it, backed by a RavenPerchBlockEntity holding the glass pane, candles and owner.
 * Placement is refused unless the support position is loaded and empty. On the server, setPlacedBy
 * fills that space with a matching support block and records the placing player as owner, and
 * removeSupportBlock clears it. Right-clicks send panes, candles and flint and steel to the block
 * entity or the LIT state, sneaking with an empty main hand extinguishes, and an empty hand opens
 * courier access or the owner's menu.
 */
package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.menu.RavenPerchMenu;
import com.quavizo.ravenstower.platform.PlayerBreakableBlock;
import com.quavizo.ravenstower.tower.RavenCageVariant;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;

public class RavenPerchBlock extends Block implements EntityBlock, PlayerBreakableBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    private final RavenCageVariant variant;
    /**
     * Picks the model name prefix; the menu check in useWithoutItem reads the block entity's own
     * reception flag instead.
     */
    private final boolean reception;

    public RavenPerchBlock(
            RavenCageVariant variant,
            boolean reception,
            Properties properties
    ) {
        // Only a lit ORNATE perch gives light 15; other non-BASIC variants can be lit but stay
        // dark.
        super(properties.lightLevel(state ->
                variant == RavenCageVariant.ORNATE && state.getValue(LIT) ? 15 : 0
        ));
        this.variant = variant;
        this.reception = reception;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces opposite the player's horizontal direction, toward the player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // The support position depends on facing; returning null cancels placement, so setPlacedBy
        // finds the support spot empty.
        BlockPos supportPos = RavenPerchCollision.getSupportBlockPos(context.getClickedPos(), facing);
        if (!context.getLevel().hasChunkAt(supportPos)
                || !context.getLevel().getBlockState(supportPos).isAir()) {
            return null;
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    public RavenCageVariant getVariant() {
        return variant;
    }

    public boolean isReception() {
        return reception;
    }

    /**
     * The reception flag chooses the prefix, and the variant's id is appended.
     */
    public String getModelName() {
        return (reception ? "reception_perch_" : "raven_perch_") + variant.getId();
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(
            net.minecraft.core.BlockPos pos,
            BlockState state
    ) {
        return new com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity(pos, state);
    }

    @Override
    protected net.minecraft.world.InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            net.minecraft.core.BlockPos pos,
            Player player,
            net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hitResult
    ) {
        Block block = Block.byItem(stack.getItem());
        // Accepts the plain pane or any stained pane.
        if (block == Blocks.GLASS_PANE || block instanceof StainedGlassPaneBlock) {
            // Checked on both sides, so the client does not show a success the server would
            // refuse.
            if (!player.getAbilities().mayBuild) return net.minecraft.world.InteractionResult.FAIL;

            if (!(level.getBlockEntity(pos) instanceof com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity perch))
                return net.minecraft.world.InteractionResult.FAIL;

            // With a pane already fitted, control falls through the later checks, none of which
            // match a pane, to the parent handling.
            if (!perch.hasGlassPane()) {
                // Only the server changes the block entity; the client returns SUCCESS so the hand
                // still swings.
                if (!level.isClientSide()) {
                    if (!perch.insertGlassPane(stack))
                        return net.minecraft.world.InteractionResult.FAIL;
                    // Creative players keep the item.
                    if (!player.getAbilities().instabuild)
                        stack.shrink(1);
                    level.playSound(null, pos, SoundEvents.GLASS_PLACE,
                            SoundSource.BLOCKS, 1.0F, 1.0F);
                    level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
                }
                return net.minecraft.world.InteractionResult.SUCCESS;
            }
        }
        // extinguish checks the main hand itself, so an empty off hand with a full main hand gives
        // PASS.
        if (stack.isEmpty() && player.isShiftKeyDown()) {
            return extinguish(state, level, pos, player);
        }
        // The limit of 4 candles is checked before the side split so both sides agree;
        // insertCandle can still refuse on the server.
        if (Block.byItem(stack.getItem()) instanceof CandleBlock) {
            if (!player.getAbilities().mayBuild)
                return net.minecraft.world.InteractionResult.FAIL;

            if (!(level.getBlockEntity(pos) instanceof RavenPerchBlockEntity perch)
                    || perch.getPlacedCandleCount() >= 4)
                return net.minecraft.world.InteractionResult.FAIL;

            if (!level.isClientSide()) {
                if (!perch.insertCandle(stack))
                    return net.minecraft.world.InteractionResult.FAIL;
                if (!player.getAbilities().instabuild)
                    stack.shrink(1);
                level.playSound(null, pos, SoundEvents.CANDLE_PLACE,
                        SoundSource.BLOCKS, 1.0F, 1.0F);
                level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        }

        // BASIC perches cannot be lit; an already lit perch returns SUCCESS without using
        // durability.
        if (variant != RavenCageVariant.BASIC && stack.is(Items.FLINT_AND_STEEL)) {
            if (!player.getAbilities().mayBuild)
                return net.minecraft.world.InteractionResult.FAIL;
            if (state.getValue(LIT))
                return net.minecraft.world.InteractionResult.SUCCESS;
            if (!level.isClientSide()) {
                level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.FLINTANDSTEEL_USE,
                        SoundSource.BLOCKS, 1.0F,
                        level.getRandom().nextFloat() * 0.4F + 0.8F);
                level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
                // Uses one durability point, breaking the tool in that hand's slot when it wears
                // out.
                stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        }

        return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
    }

    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            net.minecraft.core.BlockPos pos,
            Player player,
            net.minecraft.world.phys.BlockHitResult hitResult
    ) {
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
            return extinguish(state, level, pos, player);
        }
        // Courier access is tried first and only on the server; when it handles the click, the
        // perch menu is not opened.
        if (player.getMainHandItem().isEmpty()
                && level instanceof ServerLevel serverLevel
                && com.quavizo.ravenstower.courier.RavenCourierAccess.openPerch(serverLevel, pos, player)) {
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        // Reception perches skip this and fall to the parent; a player who is not the owner gets
        // FAIL.
        if (player.getMainHandItem().isEmpty()
                && level.getBlockEntity(pos) instanceof RavenPerchBlockEntity perch
                && !perch.isReception()) {
            if (!perch.isOwner(player)) {
                return net.minecraft.world.InteractionResult.FAIL;
            }
            if (!level.isClientSide()) {
                // The menu is opened on the server only and is bound to this block entity.
                player.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, openingPlayer) ->
                                new RavenPerchMenu(containerId, inventory, perch),
                        perch.getPerchDisplayName()
                ));
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return super.useWithoutItem(state, level, pos, player, hitResult);
    }

    /**
     * Works in two stages: a lit perch is first put out, and a later sneak-click on the unlit
     * perch removes its candles. With neither to do it returns PASS so other handling can run.
     */
    private InteractionResult extinguish(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player
    ) {
        if (!player.isShiftKeyDown() || !player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!player.getAbilities().mayBuild) return InteractionResult.FAIL;
        if (!state.getValue(LIT)) {
            if (!(level.getBlockEntity(pos) instanceof RavenPerchBlockEntity perch)
                    || perch.getPlacedCandleCount() == 0)
                return InteractionResult.PASS;
            if (!level.isClientSide()) {
                perch.removePlacedCandles(player);
                level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
            }
            return InteractionResult.SUCCESS;
        }
        if (!level.isClientSide()) {
            level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void setPlacedBy(
            Level level,
            BlockPos pos,
            BlockState state,
            LivingEntity placer,
            ItemStack stack
    ) {
        // Only a player placer becomes owner; any other placer leaves no owner recorded.
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide()) {
            // The result is ignored, so if the support cannot be placed the perch stays without
            // it.
            ensureSupportBlock(level, pos, state);
            if (placer instanceof Player player
                    && level.getBlockEntity(pos) instanceof com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity perch) {
                perch.setOwnerId(player.getUUID());
            }
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // No ticker on the client or for other block entity types; the server tick is delegated to
        // the block entity.
        if (level.isClientSide() || type != com.quavizo.ravenstower.block.entity.ModBlockEntities.RAVEN_PERCH.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) -> {
            if (blockEntity instanceof com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity perch) {
                com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity.serverTick(
                        tickLevel,
                        tickPos,
                        tickState,
                        perch
                );
            }
        };
    }

    @Override
    public boolean onDestroyedByPlayer(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            boolean willHarvest,
            FluidState fluid
    ) {
        // While a pane is fitted, a player's break only shatters the pane on the server and
        // returns false so the perch stays; otherwise true lets removal go ahead.
        if (level.getBlockEntity(pos) instanceof RavenPerchBlockEntity perch
                && perch.hasGlassPane()) {
            if (!level.isClientSide()) {
                perch.breakGlassPane(player);
            }
            return false;
        }
        return true;
    }

    @Override
    public BlockState playerWillDestroy(
            Level level,
            BlockPos pos,
            BlockState state,
            Player player
    ) {
        // Must agree with onDestroyedByPlayer: with a pane fitted, the parent's pre-break handling
        // is skipped because the block will not be removed.
        if (level.getBlockEntity(pos) instanceof RavenPerchBlockEntity perch
                && perch.hasGlassPane()) {
            return state;
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Returns true when the matching support already exists or was just placed. Returns false on
     * the client, for other blocks, for unloaded or out-of-world positions, and when another
     * non-air block occupies the spot, which is never replaced.
     */
    public static boolean ensureSupportBlock(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide() || !(state.getBlock() instanceof RavenPerchBlock perch)) {
            return false;
        }
        Direction facing = state.getValue(FACING);
        BlockPos supportPos = RavenPerchCollision.getSupportBlockPos(pos, facing);
        if (!level.hasChunkAt(supportPos) || !level.isInWorldBounds(supportPos)) {
            return false;
        }

        BlockState current = level.getBlockState(supportPos);
        // VARIANT stores the enum ordinal, so the support's variant follows the order of the
        // RavenCageVariant constants; removeSupportBlock compares the same way.
        BlockState desired = ModBlocks.RAVEN_PERCH_SUPPORT.get()
                .defaultBlockState()
                .setValue(RavenPerchSupportBlock.FACING, facing)
                .setValue(RavenPerchSupportBlock.VARIANT, perch.getVariant().ordinal());

        // Exact state match, facing and variant included.
        if (current.equals(desired)) {
            return true;
        }
        if (!current.isAir()) {
            return false;
        }
        return level.setBlock(supportPos, desired, Block.UPDATE_ALL);
    }

    /**
     * Does nothing for non-perch states, and removes the support only if its facing and variant
     * match this perch, so another block at that spot is left alone.
     */
    public static void removeSupportBlock(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide() || !(state.getBlock() instanceof RavenPerchBlock perch)) {
            return;
        }
        Direction facing = state.getValue(FACING);
        BlockPos supportPos = RavenPerchCollision.getSupportBlockPos(pos, facing);
        if (!level.hasChunkAt(supportPos)) {
            return;
        }

        BlockState current = level.getBlockState(supportPos);
        if (current.is(ModBlocks.RAVEN_PERCH_SUPPORT.get())
                && current.getValue(RavenPerchSupportBlock.FACING) == facing
                && current.getValue(RavenPerchSupportBlock.VARIANT) == perch.getVariant().ordinal()) {
            level.removeBlock(supportPos, false);
        }
    }
}
