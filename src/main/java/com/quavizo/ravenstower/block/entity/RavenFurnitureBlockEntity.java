/*
 * Holds per-block data for raven furniture, and the block's asset string picks which role is
 * active. A writing desk keeps up to four candle slots, an archive exposes 32 single-item note
 * slots as a Container, and expedition perches register with saved tower data. Candle changes run
 * on the server through insert and remove. syncCandles then marks the entity dirty and pushes an
 * update whose tag carries the saved candles to clients. Saving writes only the active role's
 * data, loading reads both, and removal drops whatever the role holds.
 */
package com.quavizo.ravenstower.block.entity;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import com.quavizo.ravenstower.block.RavenFurnitureBlock;
import com.quavizo.ravenstower.block.RavenFurniturePartBlock;
import com.quavizo.ravenstower.tower.RavenArchiveIndex;
import com.quavizo.ravenstower.tower.RavenExpeditionPerchSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class RavenFurnitureBlockEntity extends BlockEntity implements GeoBlockEntity, Container {
    /**
     * Four desk candle slots, each holding one candle-block item stacked to at most two of the
     * same item and components, so candleCount ranges from 0 to 8.
     */
    private final NonNullList<ItemStack> candles = NonNullList.withSize(4, ItemStack.EMPTY);

    /**
     * Returns a copy, so callers cannot alter the stored stack; an index outside 0..3 yields an
     * empty stack instead of throwing.
     */
    public ItemStack candle(int index) { return index >= 0 && index < 4 ? candles.get(index).copy() : ItemStack.EMPTY; }
    public int candleCount() { return candles.stream().mapToInt(ItemStack::getCount).sum(); }

    /**
     * Works only on the server and only for the desk, and rejects non-candle items. Stores a
     * one-count copy and leaves the given stack unchanged; e.g. a slot with one white candle plus
     * another white candle grows to two, and a third try returns false.
     */
    public boolean insertWritingCandle(int index, ItemStack stack) {
        if (level == null || level.isClientSide() || !asset().equals("writing_desk") || index < 0 || index >= 4 || stack.isEmpty() ||
                !(Block.byItem(stack.getItem()) instanceof CandleBlock)) return false;
        ItemStack existing = candles.get(index);
        if (!existing.isEmpty() && (!ItemStack.isSameItemSameComponents(existing, stack) || existing.getCount() >= 2)) return false;
        if (existing.isEmpty()) candles.set(index, stack.copyWithCount(1)); else existing.grow(1);
        syncCandles();
        return true;
    }

    public ItemStack removeWritingCandle(int index) {
        if (level == null || level.isClientSide() || !asset().equals("writing_desk") || index < 0 || index >= 4 ||
                candles.get(index).isEmpty()) return ItemStack.EMPTY;
        // Takes one candle from the slot, so a slot of two keeps one.
        ItemStack removed = candles.get(index).split(1);
        // Once the last candle on the whole desk is gone, a lit desk is set unlit.
        if (candleCount() == 0 && getBlockState().getValue(RavenFurnitureBlock.LIT))
            level.setBlock(worldPosition, getBlockState().setValue(RavenFurnitureBlock.LIT, false), Block.UPDATE_ALL);
        syncCandles();
        return removed;
    }

    /**
     * Both callers have already checked that level is non-null; the same state is passed twice
     * because only entity data changed.
     */
    private void syncCandles() { setChanged(); level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Only the desk sends its full saved data, candles included; other assets send an empty tag.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider r) { return asset().equals("writing_desk") ? saveWithoutMetadata(r) : new CompoundTag(); }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    public RavenFurnitureBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RAVEN_FURNITURE.get(), pos, state);
    }

    /**
     * Archive note slots, served through the Container methods below.
     */
    private final NonNullList<ItemStack> notes = NonNullList.withSize(32, ItemStack.EMPTY);

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Notes are written only for the archive and candles only for the desk, skipping empty
        // slots under keys WritingCandle0 to WritingCandle3.
        if (asset().equals("ravens_archiv")) ContainerHelper.saveAllItems(output, notes);
        if (asset().equals("writing_desk")) for (int index = 0; index < 4; index++)
            if (!candles.get(index).isEmpty()) output.store("WritingCandle" + index, ItemStack.CODEC, candles.get(index));
    }
    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Unlike saving, loading reads both lists whatever the asset, and absent keys leave slots
        // empty. Each candle is re-checked as a candle block and clamped to two, so a saved stack
        // of five loads as two.
        ContainerHelper.loadAllItems(input, notes);
        for (int index = 0; index < 4; index++) {
            ItemStack stack = input.read("WritingCandle" + index, ItemStack.CODEC).orElse(ItemStack.EMPTY);
            candles.set(index, !stack.isEmpty() && Block.byItem(stack.getItem()) instanceof CandleBlock ?
                    stack.copyWithCount(Math.min(2, stack.getCount())) : ItemStack.EMPTY);
        }
    }
    @Override public int getContainerSize() { return notes.size(); }
    @Override public boolean isEmpty() { return notes.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int i) { return notes.get(i); }
    @Override public ItemStack removeItem(int i, int amount) {
        ItemStack stack = ContainerHelper.removeItem(notes, i, amount);
        if (!stack.isEmpty()) setChanged();
        return stack;
    }
    @Override public ItemStack removeItemNoUpdate(int i) {
        ItemStack stack = ContainerHelper.takeItem(notes, i);
        if (!stack.isEmpty()) setChanged();
        return stack;
    }
    /**
     * Every stored note is cut to a count of one.
     */
    @Override public void setItem(int i, ItemStack stack) { notes.set(i, stack.isEmpty() ? stack : stack.copyWithCount(1)); setChanged(); }
    /**
     * Both checks return false, so item insertion and extraction through them are refused.
     */
    @Override public boolean canPlaceItem(int i, ItemStack stack) { return false; }
    @Override public boolean canTakeItem(Container target, int i, ItemStack stack) { return false; }
    @Override public void clearContent() { notes.clear(); setChanged(); }
    @Override public boolean stillValid(Player player) {
        // Valid only while this entity is still the one at its position and the player is within 8
        // blocks of the block centre (64 is the squared distance).
        return level != null && player.level() == level && level.getBlockEntity(worldPosition) == this && !isRemoved() &&
                player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64.0;
    }

    /**
     * For the subtle perch, removes the part block directly behind it, but only if it is kind 3,
     * faces the same way and names this position as its origin. The chunk check leaves unloaded
     * ground untouched.
     */
    public void onLoad() {
        if (level instanceof ServerLevel serverLevel && asset().equals("expedition_perch_subtle")) {
            var facing = getBlockState().getValue(HorizontalDirectionalBlock.FACING);
            var oldPos = worldPosition.relative(facing.getOpposite());
            if (serverLevel.hasChunkAt(oldPos)) {
                BlockState old = serverLevel.getBlockState(oldPos);
                if (old.getBlock() instanceof RavenFurniturePartBlock part && old.getValue(RavenFurniturePartBlock.KIND) == 3 &&
                        old.getValue(RavenFurniturePartBlock.FACING) == facing && part.origin(oldPos, old).equals(worldPosition))
                    serverLevel.removeBlock(oldPos, false);
            }
        }
        // On every server load the archive hands its position to the archive index, and every
        // expedition perch registers with the perch data.
        if (level instanceof ServerLevel serverLevel && asset().equals("ravens_archiv"))
            RavenArchiveIndex.get(serverLevel).number(serverLevel, worldPosition);
        if (level instanceof ServerLevel serverLevel && asset().startsWith("expedition_perch_"))
            RavenExpeditionPerchSavedData.get(serverLevel).register(serverLevel, worldPosition);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level instanceof ServerLevel serverLevel && asset().startsWith("expedition_perch_"))
            RavenExpeditionPerchSavedData.get(serverLevel).unregister(serverLevel, pos);
        if (level instanceof ServerLevel serverLevel && asset().equals("ravens_archiv")) {
            // Notes drop first and are then cleared before the position leaves the archive index.
            Containers.dropContents(serverLevel, pos, this);
            clearContent();
            RavenArchiveIndex.get(serverLevel).remove(serverLevel, pos);
        }
        if (level instanceof ServerLevel serverLevel && asset().equals("writing_desk")) {
            // Candle copies drop at the top centre of the desk, then the list is cleared.
            for (ItemStack candle : candles)
                if (!candle.isEmpty()) Containers.dropItemStack(serverLevel, pos.getX() + 0.5, pos.getY() + 1,
                        pos.getZ() + 0.5, candle.copy());
            candles.clear();
        }
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Every asset-dependent branch goes through this cast, so the block must be a
     * RavenFurnitureBlock.
     */
    public String asset() { return ((RavenFurnitureBlock) getBlockState().getBlock()).asset; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
