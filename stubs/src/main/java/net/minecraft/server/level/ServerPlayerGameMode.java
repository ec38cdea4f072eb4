// Stand-in for Minecraft's ServerPlayerGameMode: not the real class.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/// The host's block and item actions of one player, each firing the Fabric callbacks first.
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /// Right click on a block: UseBlockCallback, then (unless sneaking with an item) the block's
    /// useItemOn and, when it asks for it, useWithoutItem; then the item's useOn (placement for
    /// block items).
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        InteractionResult callback = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (callback != InteractionResult.PASS)
            return callback;
        if (player.isSpectator())
            return InteractionResult.PASS;
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean bypass = player.isSecondaryUseActive()
                && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!bypass) {
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction())
                return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, player, hit);
                if (empty.consumesAction())
                    return empty;
            }
        }
        if (!stack.isEmpty()) {
            UseOnContext context = new UseOnContext(player, hand, hit);
            int count = stack.getCount();
            InteractionResult result = stack.getItem().useOn(context);
            if (player.isCreative() && stack.getCount() < count)
                stack.setCount(count);
            return result;
        }
        return InteractionResult.PASS;
    }

    /// Right click in the air: the item's use.
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (player.isSpectator() || stack.isEmpty())
            return InteractionResult.PASS;
        return stack.getItem().use(level, player, hand);
    }

    /// Left click on a block: AttackBlockCallback (the block is not broken by this).
    public InteractionResult attackBlock(BlockPos pos, Direction face) {
        return AttackBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, pos,
                face);
    }

    /// Breaks the block as the player: PlayerBlockBreakEvents.BEFORE, playerWillDestroy, removal,
    /// playerDestroy (drops, not in creative), PlayerBlockBreakEvents.AFTER. False if not broken.
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir())
            return false;
        BlockEntity be = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, be))
            return false;
        if (!player.getAbilities().mayBuild)
            return false;
        Block block = state.getBlock();
        BlockState removed = block.playerWillDestroy(level, pos, state, player);
        boolean changed = level.removeBlock(pos, false);
        if (changed && !player.isCreative()) {
            ItemStack tool = player.getMainHandItem().copy();
            block.playerDestroy(level, player, pos, removed, be, tool);
        }
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, be);
        return true;
    }
}
