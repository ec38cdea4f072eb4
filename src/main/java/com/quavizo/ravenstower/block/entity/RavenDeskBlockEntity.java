/*
 * Runs a desk that holds up to six single candles and one key slot, and drives a timed sequence
 * that opens a portal block nearby. requestPortalActivation checks the player, the key, the
 * distance, the tower record and a placement. It then locks the desk and the tower's wall seal
 * through beginPortalProtection and stores a pending portal position. serverTick moves
 * tickPortalActivation through stages keyed on game time until it places and binds the portal, or
 * it cancels and releases the lock. The protection fields are shared by the key-removal check,
 * key-slot changes and portal-removal callbacks, and changes are synced to clients through the
 * full saved data.
 */
package com.quavizo.ravenstower.block.entity;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.quavizo.ravenstower.api.RavenPortalAccess;
import com.quavizo.ravenstower.portal.RavenPortalState;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class RavenDeskBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Array entries start as null and become EMPTY after a load or removal, so both null and empty
     * count as a free slot.
     */
    public int getPlacedCandleCount() {
        int count = 0;
        for (ItemStack stack : placedCandles) {
            if (stack != null && !stack.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * An out-of-range index returns EMPTY rather than throwing, and the copy keeps callers from
     * editing the stored stack.
     */
    public ItemStack getPlacedCandle(int index) {
        if (index < 0 || index >= placedCandles.length) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = placedCandles[index];
        return stack == null ? ItemStack.EMPTY : stack.copy();
    }

    /**
     * Works only on the server and only for items whose block is a CandleBlock. It returns false
     * when all six slots are full, so callers should consume an item only on true.
     */
    public boolean insertCandle(ItemStack stack) {
        if (level == null || level.isClientSide() || stack.isEmpty()) {
            return false;
        }
        Block block = Block.byItem(stack.getItem());
        if (!(block instanceof CandleBlock)) {
            return false;
        }
        // Fills the first free slot in index order; with slots 0 and 1 filled and slot 2 empty,
        // the candle goes into slot 2.
        for (int slot = 0; slot < placedCandles.length; slot++) {
            ItemStack candleSlot = placedCandles[slot];
            if (candleSlot == null || candleSlot.isEmpty()) {
                // Stores exactly one candle whatever the stack size; the caller's stack is not
                // shrunk here.
                placedCandles[slot] = stack.copyWithCount(1);
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                return true;
            }
        }
        return false;
    }

    public BlockPos getDungeonPortalPos() {
        return dungeonPortalPos;
    }

    public BlockPos getPortalSealPos() {
        return portalSealPos;
    }

    public void setDungeonPortalPos(BlockPos portalPos) {
        if (level == null || level.isClientSide()) {
            return;
        }

        // A null argument clears the link. The immutable copy stops a mutable position from
        // changing the stored value later.
        dungeonPortalPos = portalPos == null ? null : portalPos.immutable();
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * With no linked portal, this reduces to whether the protection flag is off. With a link, the
     * portal chunk must be loaded, its block entity must be a portal bound to this desk, and the
     * portal must be OPEN with a clear safety area; a portal still OPENING returns false.
     */
    public boolean canRemoveDungeonKey() {
        if (dungeonPortalPos == null) {
            return !isPortalProtected();
        }
        if (!level.hasChunkAt(dungeonPortalPos)) {
            return false;
        }
        if (!(level.getBlockEntity(dungeonPortalPos) instanceof RavenPortalAccess.Portal portal)) {
            return false;
        }
        if (!worldPosition.equals(portal.getSourceDeskPos())) {
            return false;
        }
        return portal.getPortalState() == RavenPortalState.OPEN
                && portal.isSafetyAreaClear();
    }

    public void onDungeonPortalRemoved(BlockPos portalPos) {
        if (level == null || level.isClientSide() || portalPos == null) {
            return;
        }
        // The link is dropped only when the position matches and the seal can be updated;
        // otherwise the desk keeps its link and its lock.
        if (portalPos.equals(dungeonPortalPos) && canReleasePortalProtection()) {
            setDungeonPortalPos(null);
            releasePortalProtection();
        }
    }

    private static final RawAnimation PORTAL_SPAWN_ANIMATION = RawAnimation.begin().thenPlay("portal_spawn");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Six candle slots, each null, EMPTY or a single candle.
     */
    private final ItemStack[] placedCandles = new ItemStack[6];
    /**
     * A non-null value alone makes the desk count as protected, even when the flag is off.
     */
    private BlockPos dungeonPortalPos;
    private boolean portalProtectionActive;
    /**
     * The wall seal locked together with this desk; it is cleared on release.
     */
    private BlockPos portalSealPos;
    /**
     * Non-null only while an activation sequence is running; the tick does nothing while it is
     * null.
     */
    private BlockPos pendingPortalPos;
    private Direction pendingPortalFacing = Direction.NORTH;
    /**
     * Game time at which the sequence began; stage thresholds are measured from it.
     */
    private long portalActivationStartedAt;
    /**
     * 0 before the desk animation, 1 before the seal animation, 2 during particle build-up and
     * placement; loading clamps it to this range.
     */
    private int portalActivationStage;
    /**
     * Passed to the placement search on the next request as the previous portal position.
     */
    private BlockPos lastPortalPos;

    /**
     * Overriding setChanged means any change to the key slot marks the desk dirty and may close
     * the linked portal when the key is taken out.
     */
    private final SimpleContainer keyInventory = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            RavenDeskBlockEntity.this.setChanged();
            RavenDeskBlockEntity.this.onDungeonKeyChanged();
        }
    };

    public RavenDeskBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.RAVENS_DESK.get(), pos, blockState);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The predicate always returns STOP, so the controller plays only the portal_spawn
        // animation, and only when it is triggered by name.
        registrar.add(new AnimationController<RavenDeskBlockEntity>("portal_activation", 0, state -> PlayState.STOP)
                .triggerableAnim("portal_spawn", PORTAL_SPAWN_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public SimpleContainer getKeyInventory() {
        return keyInventory;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Candle keys carry their slot index, so gaps between filled slots survive a save and
        // load.
        for (int slot = 0; slot < placedCandles.length; slot++) {
            ItemStack stack = placedCandles[slot];
            if (stack != null && !stack.isEmpty()) {
                output.store("PlacedCandle" + slot, ItemStack.CODEC, stack);
            }
        }
        ItemStack dungeonKey = keyInventory.getItem(0);
        if (!dungeonKey.isEmpty()) {
            output.store("DungeonKey", ItemStack.CODEC, dungeonKey);
        }
        if (dungeonPortalPos != null) {
            output.store("DungeonPortalPos", BlockPos.CODEC, dungeonPortalPos);
        }
        output.putBoolean("PortalProtectionActive", portalProtectionActive);
        if (portalSealPos != null) {
            output.store("PortalSealPos", BlockPos.CODEC, portalSealPos);
        }
        // Facing, start time and stage are written only while an activation is pending; without
        // them the loader falls back to its defaults.
        if (pendingPortalPos != null) {
            output.store("PendingPortalPos", BlockPos.CODEC, pendingPortalPos);
            output.putString("PendingPortalFacing", pendingPortalFacing.name());
            output.putLong("PortalActivationStartedAt", portalActivationStartedAt);
            output.putInt("PortalActivationStage", portalActivationStage);
        }
        if (lastPortalPos != null) {
            output.store("LastPortalPos", BlockPos.CODEC, lastPortalPos);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Stored candles are checked again on load: non-candle or missing entries become EMPTY,
        // and counts are cut to one.
        for (int slot = 0; slot < placedCandles.length; slot++) {
            ItemStack stack = input.read("PlacedCandle" + slot, ItemStack.CODEC).orElse(ItemStack.EMPTY);
            placedCandles[slot] = !stack.isEmpty() && Block.byItem(stack.getItem()) instanceof CandleBlock
                    ? stack.copyWithCount(1)
                    : ItemStack.EMPTY;
        }
        keyInventory.setItem(0, input.read("DungeonKey", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        dungeonPortalPos = input.read("DungeonPortalPos", BlockPos.CODEC).orElse(null);
        portalProtectionActive = input.getBooleanOr("PortalProtectionActive", false);
        portalSealPos = input.read("PortalSealPos", BlockPos.CODEC).orElse(null);
        pendingPortalPos = input.read("PendingPortalPos", BlockPos.CODEC).orElse(null);
        // Facing defaults to NORTH and keeps it unless the saved name parses to a horizontal
        // direction; "UP" or an unknown name both leave NORTH.
        pendingPortalFacing = Direction.NORTH;
        String savedFacing = input.getStringOr("PendingPortalFacing", Direction.NORTH.name());
        lastPortalPos = input.read("LastPortalPos", BlockPos.CODEC).orElse(null);
        try {
            Direction parsed = Direction.valueOf(savedFacing);
            if (parsed.getAxis() != Direction.Axis.Y) {
                pendingPortalFacing = parsed;
            }
        } catch (IllegalArgumentException ignored) {
            pendingPortalFacing = Direction.NORTH;
        }
        portalActivationStartedAt = input.getLongOr("PortalActivationStartedAt", 0L);
        // Clamped to 0..2, so a stored 5 becomes 2 and -1 becomes 0.
        portalActivationStage = Math.max(0, Math.min(2, input.getIntOr("PortalActivationStage", 0)));
    }

    public boolean isPortalProtected() {
        return portalProtectionActive || dungeonPortalPos != null;
    }

    /**
     * Server-only; UPDATE_ALL notifies neighbours as well as clients, unlike the candle updates,
     * which use UPDATE_CLIENTS.
     */
    public void setPortalProtectionActive(boolean active) {
        if (level == null || level.isClientSide()) {
            return;
        }

        portalProtectionActive = active;
        setChanged();
        BlockState state = getBlockState();
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Clients receive the full saved data, including candles, key and pending activation
        // fields.
        return saveWithoutMetadata(provider);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Reacts only when the key slot is now empty and the linked portal's chunk is loaded. It asks
     * the portal to close only if that portal names this desk as its source.
     */
    private void onDungeonKeyChanged() {
        if (level == null || level.isClientSide()) {
            return;
        }

        ItemStack dungeonKey = keyInventory.getItem(0);
        if (!dungeonKey.isEmpty() || dungeonPortalPos == null || !level.hasChunkAt(dungeonPortalPos)) {
            return;
        }

        if (level.getBlockEntity(dungeonPortalPos) instanceof RavenPortalAccess.Portal portal
                && worldPosition.equals(portal.getSourceDeskPos())) {
            portal.requestClose();
        }
    }

    /**
     * Requires a key in the slot, no existing protection and a loaded, unprotected wall seal. The
     * seal is locked before the desk, and the method returns true only when both are set.
     */
    public boolean beginPortalProtection(BlockPos sealPos) {
        if (level == null || level.isClientSide() || sealPos == null || isPortalProtected() || keyInventory.getItem(0).isEmpty()) {
            return false;
        }
        if (!level.hasChunkAt(sealPos) || !(level.getBlockEntity(sealPos) instanceof RavenWallSealBlockEntity seal)) {
            return false;
        }
        if (seal.isPortalProtected()) {
            return false;
        }

        portalSealPos = sealPos.immutable();
        seal.setPortalProtectionActive(true);
        setPortalProtectionActive(true);
        return true;
    }

    /**
     * True when no seal is recorded or its chunk is loaded. Release and cancel wait on this so the
     * seal is never left locked while the desk is unlocked.
     */
    public boolean canReleasePortalProtection() {
        return level != null && (portalSealPos == null || level.hasChunkAt(portalSealPos));
    }

    private void releasePortalProtection() {
        if (level == null || level.isClientSide() || !canReleasePortalProtection()) {
            return;
        }

        // The seal is unlocked only if its block entity is still a wall seal, but the stored
        // position is cleared either way.
        if (portalSealPos != null && level.getBlockEntity(portalSealPos) instanceof RavenWallSealBlockEntity seal) {
            seal.setPortalProtectionActive(false);
        }
        portalSealPos = null;
        setPortalProtectionActive(false);
    }

    public void playPortalActivation() {
        // Animates only while the desk is protected, which is the case during a pending
        // activation.
        if (level != null && !level.isClientSide() && isPortalProtected()) {
            triggerAnim("portal_activation", "portal_spawn");
        }
    }

    public boolean requestPortalActivation(ServerPlayer player) {
        // Rejects client levels, a missing or dead player, a player in another level, and a desk
        // that is already protected.
        if (!(level instanceof ServerLevel serverLevel) || player == null || player.level() != serverLevel || !player.isAlive() || isPortalProtected()) {
            return false;
        }
        ItemStack dungeonKey = keyInventory.getItem(0);
        if (!RavenPortalAccess.isKey(dungeonKey)) {
            return false;
        }
        double reach = 8.0D;
        // Compares squared distance to 64: a player 7 blocks from the desk centre gives 49 and
        // passes, while 9 blocks gives 81 and fails.
        if (player.position().distanceToSqr(Vec3.atCenterOf(worldPosition)) > reach * reach) {
            return false;
        }

        RavenTowerSavedData towerData = RavenTowerSavedData.get(serverLevel.getServer());
        RavenTowerRecord record = towerData.findTowerForDesk(serverLevel.dimension(), worldPosition);
        // The tower record must exist, be active, belong to this player and have a non-blank name.
        if (record == null || !record.isActive() || !record.isOwnedBy(player.getUUID()) || record.getName().isBlank()) {
            return false;
        }

        // The placement is searched before anything is locked, so a failed search leaves no state
        // behind; only this failure sends the player a message.
        Optional<RavenPortalAccess.Placement> placement = RavenPortalAccess.handler.find(
                serverLevel, worldPosition, player.position(), lastPortalPos);
        if (placement.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.ravens_tower.portal.no_space"));
            return false;
        }
        if (!beginPortalProtection(record.getSealPos())) {
            return false;
        }

        RavenPortalAccess.Placement selected = placement.get();
        pendingPortalPos = selected.pos().immutable();
        pendingPortalFacing = selected.facing();
        // Starts the timer at stage 0; from here each server tick advances the sequence.
        portalActivationStartedAt = serverLevel.getGameTime();
        portalActivationStage = 0;
        setChanged();
        serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        return true;
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, RavenDeskBlockEntity deskEntity) {
        deskEntity.tickPortalActivation(level);
    }

    private void tickPortalActivation(ServerLevel serverLevel) {
        // Waits without cancelling while the handler is unavailable or the seal or target chunk is
        // unloaded, and resumes once they return.
        if (!RavenPortalAccess.available() || pendingPortalPos == null) {
            return;
        }
        if (!canReleasePortalProtection() || !serverLevel.hasChunkAt(pendingPortalPos)) {
            return;
        }
        ItemStack dungeonKey = keyInventory.getItem(0);
        // Cancels if the key is gone or is not a valid key, or if a portal is already linked.
        if (!RavenPortalAccess.isKey(dungeonKey) || dungeonPortalPos != null) {
            cancelPendingPortalActivation();
            return;
        }
        RavenTowerSavedData towerData = RavenTowerSavedData.get(serverLevel.getServer());
        RavenTowerRecord record = towerData.findTowerForDesk(serverLevel.dimension(), worldPosition);
        // Cancels if the tower is gone or inactive, or if its seal position no longer matches the
        // one this desk locked.
        if (record == null || !record.isActive() || portalSealPos == null || !portalSealPos.equals(record.getSealPos())) {
            cancelPendingPortalActivation();
            return;
        }
        if (!(serverLevel.getBlockEntity(portalSealPos) instanceof RavenWallSealBlockEntity seal)) {
            cancelPendingPortalActivation();
            return;
        }
        // Staged sequence: desk animation, then seal animation, then particle build-up before the portal is placed
        long elapsed = Math.max(0L, serverLevel.getGameTime() - portalActivationStartedAt);
        // Each stage change returns at once, so at most one stage advances per tick: the desk
        // plays at 30 ticks and the seal at 35.
        if (portalActivationStage == 0) {
            if (elapsed < 30L) {
                return;
            }
            playPortalActivation();
            portalActivationStage = 1;
            setChanged();
            return;
        }
        if (portalActivationStage == 1) {
            if (elapsed < 35L) {
                return;
            }
            seal.playPortalActivation();
            portalActivationStage = 2;
            setChanged();
            return;
        }

        if (elapsed < 50L) {
            // Build-up progress runs from 0 to 1 over ticks 35 to 50; at an elapsed time of 41 it
            // emits (41 − 35) / 15 = 0.4.
            RavenPortalAccess.handler.emit(serverLevel, pendingPortalPos, (elapsed - 35L) / 15.0D, false);
            return;
        }
        RavenPortalAccess.handler.emit(serverLevel, pendingPortalPos, 1.0D, false);

        BlockPos portalPos = pendingPortalPos;
        Direction facing = pendingPortalFacing;
        if (!RavenPortalAccess.handler.valid(serverLevel, portalPos, facing)) {
            cancelPendingPortalActivation();
            return;
        }
        BlockState previousState = serverLevel.getBlockState(portalPos);
        // The target must have no block entity, no fluid and no collision shape, or the sequence
        // is cancelled rather than replacing the block.
        if (previousState.hasBlockEntity() || !previousState.getFluidState().isEmpty()
                || !previousState.getCollisionShape(serverLevel, portalPos).isEmpty()) {
            cancelPendingPortalActivation();
            return;
        }

        BlockState portalState = RavenPortalAccess.handler.state(facing);
        // A failed placement leaves the world unchanged, so cancelling is enough.
        if (!serverLevel.setBlock(portalPos, portalState, Block.UPDATE_ALL)) {
            cancelPendingPortalActivation();
            return;
        }
        // Restore the previous block if the placed portal cannot be bound to this desk
        if (!(serverLevel.getBlockEntity(portalPos) instanceof RavenPortalAccess.Portal portal)) {
            serverLevel.setBlock(portalPos, previousState, Block.UPDATE_ALL);
            cancelPendingPortalActivation();
            return;
        }

        // Binding is checked afterwards, and if the portal does not report this desk as its
        // source, the old block is put back.
        portal.bindToDesk(worldPosition);
        if (!worldPosition.equals(portal.getSourceDeskPos())) {
            serverLevel.setBlock(portalPos, previousState, Block.UPDATE_ALL);
            cancelPendingPortalActivation();
            return;
        }

        // Linking the portal keeps the desk protected after the pending state is cleared, because
        // a non-null link alone counts as protection.
        setDungeonPortalPos(portalPos);
        lastPortalPos = portalPos.immutable();
        RavenPortalAccess.handler.collisions(serverLevel, portalPos, facing);
        pendingPortalPos = null;
        pendingPortalFacing = Direction.NORTH;
        portalActivationStartedAt = 0L;
        portalActivationStage = 0;
        // The portal starts in OPENING, so canRemoveDungeonKey stays false until the portal
        // reports OPEN.
        portal.setPortalState(RavenPortalState.OPENING);
        setChanged();
        serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Server-only. If the seal's chunk is unloaded it returns without clearing anything, so the
     * pending state remains and the next tick tries again.
     */
    private void cancelPendingPortalActivation() {
        if (level instanceof ServerLevel serverLevel) {
            if (!canReleasePortalProtection()) {
                return;
            }
            pendingPortalPos = null;
            pendingPortalFacing = Direction.NORTH;
            portalActivationStartedAt = 0L;
            portalActivationStage = 0;
            // Protection is released only when no portal is linked; a linked portal keeps the desk
            // and seal locked.
            if (dungeonPortalPos == null) {
                releasePortalProtection();
            }
            setChanged();
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Server-only and needs a non-null player. Every slot is emptied first, then each candle goes
     * to the player's inventory, and whatever the inventory cannot take is dropped at the player.
     */
    public void removePlacedCandles(Player player) {
        if (level == null || level.isClientSide()) {
            return;
        }

        for (int slot = 0; slot < placedCandles.length; slot++) {
            ItemStack placedCandle = placedCandles[slot];
            placedCandles[slot] = ItemStack.EMPTY;

            if (placedCandle != null && !placedCandle.isEmpty()) {
                ItemStack returnedCandle = placedCandle.copy();
                player.getInventory().add(returnedCandle);
                if (!returnedCandle.isEmpty()) {
                    player.drop(returnedCandle, false, Prediction.SERVER_ONLY);
                }
            }
        }

        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
}
