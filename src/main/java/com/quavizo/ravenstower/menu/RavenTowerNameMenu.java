package com.quavizo.ravenstower.menu;

import com.quavizo.ravenstower.block.RavenWallSealBlock;
import com.quavizo.ravenstower.block.entity.RavenWallSealBlockEntity;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;
import com.quavizo.ravenstower.tower.RavenTowerStatus;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Owner screen for naming a tower through its wall seal.
 * - <b>Naming canceled</b> (menu closed without a valid name): the server marks
 *   the tower dormant, removes the seal block and drops its item at the seal position.
 * - <b>Naming confirmed</b> (valid name submitted): the tower is renamed through
 *   {@link RavenTowerSavedData#renameTower} and the seal remains in place.
 * - <b>Rejected/unavailable request</b>: the owner stays in the menu and receives a
 *   stable {@link #getError() number} for a status message.
 *
 * The menu stays valid only within 8 blocks of the seal and while the seal still
 * matches the owner's active tower.
 */
public class RavenTowerNameMenu extends AbstractContainerMenu {
    /**
     * Error codes are synced to the client through a data slot and must stay stable.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_INVALID_NAME = 1;
    public static final int ERROR_NAME_TAKEN = 2;
    public static final int ERROR_SEAL_UNAVAILABLE = 3;

    private final ContainerLevelAccess access;
    private final UUID towerId;
    private final UUID ownerId;
    private final DataSlot error = DataSlot.standalone();
    /**
     * Makes confirming and cancelling happen at most once. It is set before a successful close, so
     * removed() does not treat that close as a cancel.
     */
    private boolean finished;

    /**
     * Client constructor: with NULL access and no tower id, the server-side checks never run here.
     */
    public RavenTowerNameMenu(int id, Inventory inventory) {
        this(id, inventory, ContainerLevelAccess.NULL, null);
    }

    public RavenTowerNameMenu(int id, Inventory inventory, ContainerLevelAccess access, UUID towerId) {
        super(ModMenus.RAVEN_TOWER_NAME.get(), id);
        this.access = access;
        this.towerId = towerId;
        this.ownerId = inventory.player.getUUID();
        addDataSlot(error);
    }

    public int getError() { return error.get(); }

    /**
     * Returns the tower only if the position holds a wall seal bound to this tower and the
     * registry confirms it is active, owned by the viewer and sealed at this position.
     */
    private RavenTowerRecord getMatchingTower(ServerLevel level, BlockPos pos) {
        // Returns null for an unloaded chunk instead of inspecting it.
        if (towerId == null || !level.hasChunkAt(pos)) return null;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof RavenWallSealBlock)) return null;
        if (!(level.getBlockEntity(pos) instanceof RavenWallSealBlockEntity seal)
                || !towerId.equals(seal.getTowerId())) return null;
        RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer()).getTower(towerId);
        return tower != null && tower.getStatus() == RavenTowerStatus.ACTIVE
                && tower.isOwnedBy(ownerId)
                && tower.getDimension().equals(level.dimension())
                && tower.getSealPos().equals(pos) ? tower : null;
    }

    @Override public boolean stillValid(Player player) {
        if (!ownerId.equals(player.getUUID())) return false;
        // NULL access (the client) returns the default true.
        return access.evaluate((level, pos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return false;
            return player.level() == level
                    && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0
                    && getMatchingTower(serverLevel, pos) != null;
        }, true);
    }

    public void confirmName(ServerPlayer player, String submittedName) {
        // Requests after finishing, from another open menu or from a non-owner are ignored
        // silently.
        if (finished || player.containerMenu != this || !ownerId.equals(player.getUUID())) return;
        if (!stillValid(player)) {
            error.set(ERROR_SEAL_UNAVAILABLE);
            broadcastChanges();
            return;
        }
        String name = RavenTowerSavedData.normalizeTowerName(submittedName);
        if (!RavenTowerSavedData.isValidTowerName(name)) {
            error.set(ERROR_INVALID_NAME);
            broadcastChanges();
            return;
        }
        // The seal match is checked again inside the access, so both the name checks and the
        // rename act on the seal at this position.
        boolean activated = access.evaluate((level, pos) -> {
            if (!(level instanceof ServerLevel serverLevel) || getMatchingTower(serverLevel, pos) == null) {
                error.set(ERROR_SEAL_UNAVAILABLE);
                return false;
            }
            RavenTowerSavedData towers = RavenTowerSavedData.get(serverLevel.getServer());
            if (!towers.isTowerNameAvailable(name, towerId)) {
                error.set(ERROR_NAME_TAKEN);
                return false;
            }
            if (!towers.renameTower(towerId, ownerId, name)) {
                error.set(ERROR_SEAL_UNAVAILABLE);
                return false;
            }
            error.set(ERROR_NONE);
            // Set before closeContainer() below, so removed() keeps the tower and the seal.
            finished = true;
            return true;
        }, false);
        if (activated) player.closeContainer();
        else broadcastChanges();
    }

    @Override
    public void removed(Player player) {
        // Cancel path: any close not preceded by a successful confirm makes the tower dormant.
        super.removed(player);
        if (!(player instanceof ServerPlayer) || finished || !ownerId.equals(player.getUUID())) return;
        finished = true;
        access.execute((level, pos) -> {
            if (!(level instanceof ServerLevel serverLevel) || getMatchingTower(serverLevel, pos) == null) return;
            BlockState state = serverLevel.getBlockState(pos);
            // The drop is taken from the block before it is removed and the position stops holding
            // the seal.
            ItemStack sealDrop = new ItemStack(state.getBlock().asItem());
            RavenTowerSavedData towers = RavenTowerSavedData.get(serverLevel.getServer());
            // The seal is only removed once the tower has been marked dormant, and the item only
            // drops if the removal succeeded.
            if (!towers.markDormant(towerId, ownerId)) return;
            if (serverLevel.removeBlock(pos, false)) Block.popResource(serverLevel, pos, sealDrop);
        });
    }

    /**
     * This menu has no slots, so there is nothing to move.
     */
    @Override public ItemStack quickMoveStack(Player player, int slotIndex) { return ItemStack.EMPTY; }
}
