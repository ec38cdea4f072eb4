/*
 * Container menu for a raven perch: it shows the viewer's hotbar and up to six shipment slots
 * backed by the assigned courier raven's inventory, and lets the owner load that raven, dispatch
 * it to a target, or rename the perch. On the server the menu holds the perch block entity and
 * reads live raven state on every check. On the client the perch is null, so the same checks fall
 * back to four synced permission values. broadcastChanges refreshes those values each tick, keeps
 * calling the assigned raven to the perch, and sends tower, target and raven lists only when they
 * differ from what was last sent. Closing the menu hands loaded items back to the owner unless the
 * raven's courier job is active.
 */
package com.quavizo.ravenstower.menu;

import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.courier.CourierStage;
import com.quavizo.ravenstower.courier.RavenCourierAccess;
import com.quavizo.ravenstower.courier.RavenCourierInventory;
import com.quavizo.ravenstower.courier.RavenCourierJob;
import com.quavizo.ravenstower.courier.RavenCourierTarget;
import com.quavizo.ravenstower.courier.RavenCourierTargets;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.entity.ai.RavenWorkplacePlacement;
import com.quavizo.ravenstower.network.RavenCourierTargetsPayload;
import com.quavizo.ravenstower.network.RavenDeskRavensPayload;
import com.quavizo.ravenstower.network.RavenDeskTowersPayload;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;
import com.quavizo.ravenstower.tower.RavenDeskTowerEntry;
import com.quavizo.ravenstower.tower.RavenPerchSavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;
import com.quavizo.ravenstower.tower.RavenWorkplaceCall;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class RavenPerchMenu extends AbstractContainerMenu {
    private final RavenPerchBlockEntity perch;
    private final Player viewer;
    /**
     * Index 0 is the owner flag, 1 courier-ready, 2 visible capacity and 3 the cargo flag. The
     * server writes them in broadcastChanges and addDataSlots syncs them, so the client can answer
     * the same questions with a null perch.
     */
    private final SimpleContainerData permissions = new SimpleContainerData(4);
    private RavenDeskRavenEntry assignedRaven;
    /**
     * calledRavenId holds the raven whose perch call last succeeded. attemptedCallRavenId and
     * lastCallAttemptTick throttle retries in broadcastChanges.
     */
    private UUID calledRavenId;
    private UUID attemptedCallRavenId;
    private long lastCallAttemptTick = Long.MIN_VALUE;
    /**
     * Null until the first send, so the first comparison always fails and even an empty list is
     * sent once.
     */
    private List<RavenDeskRavenEntry> lastSentRaven;
    private List<RavenDeskTowerEntry> towerEntries = List.of();
    private List<RavenDeskTowerEntry> lastSentTowerEntries;

    /**
     * Client-side constructor; with no perch, every check reads the synced permission values.
     */
    public RavenPerchMenu(int id, Inventory inventory) { this(id, inventory, null); }

    public RavenPerchMenu(int id, Inventory inventory, RavenPerchBlockEntity perch) {
        super(ModMenus.RAVEN_PERCH.get(), id);
        this.perch = perch;
        this.viewer = inventory.player;
        // Seeds the owner flag before the first broadcastChanges so the value is correct from the
        // start.
        this.permissions.set(0, perch != null && perch.isOwner(viewer) ? 1 : 0);
        addDataSlots(permissions);
        // Six-slot facade that looks the raven up again on every access and forwards to its
        // courier inventory. Reads always show the items, but writes and removals do nothing while
        // courierReady is false.
        Container courierView = new SimpleContainer(6) {
            @Override public ItemStack getItem(int slot) {
                CourierRavenEntity raven = courier();
                return raven == null ? ItemStack.EMPTY : raven.courier().inventory.getItem(slot);
            }
            @Override public void setItem(int slot, ItemStack stack) {
                CourierRavenEntity raven = courier();
                if (raven != null && courierReady()) raven.courier().inventory.setItem(slot, stack);
            }
            @Override public ItemStack removeItem(int slot, int amount) {
                CourierRavenEntity raven = courier();
                return raven == null || !courierReady() ? ItemStack.EMPTY : raven.courier().inventory.removeItem(slot, amount);
            }
            @Override public ItemStack removeItemNoUpdate(int slot) {
                CourierRavenEntity raven = courier();
                return raven == null || !courierReady() ? ItemStack.EMPTY : raven.courier().inventory.removeItemNoUpdate(slot);
            }
        };
        // Hotbar slots become menu indices 0 to 8, spaced 20 pixels apart; positionHotbar can move
        // them later.
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, column * 20, 0));
        // The client gets a plain container whose contents arrive through normal slot syncing.
        Container shipment = perch == null ? new SimpleContainer(6) : courierView;
        for (int row = 0; row < 6; row++) {
            final int i = row;
            // Two rows of three, 24 pixels apart. For example, row 4 lands at x 80+1*24=104 and y
            // 107+1*24=131, and becomes menu index 13.
            addSlot(new Slot(shipment, row, 80 + (row % 3) * 24, 107 + (row / 3) * 24) {
                // Slots at or beyond the raven's capacity are hidden, so a capacity of 2 shows
                // only indices 9 and 10.
                @Override public boolean isActive() { return i < courierCapacity(); }
                @Override public boolean isHighlightable() { return false; }
                @Override public int getMaxStackSize() { return isCargoCourier() ? 64 : 1; }
                // On the client, with no raven entity, the stack is checked against the static
                // cargo or messenger rules chosen by the synced flag. On the server, the raven
                // inventory decides per slot.
                @Override public boolean mayPlace(ItemStack stack) {
                    CourierRavenEntity raven = courier();
                    return i < courierCapacity() && courierReady() && (raven == null
                            ? isCargoCourier() ? RavenCourierInventory.allowedCargo(stack)
                                    : RavenCourierInventory.allowed(stack)
                            : raven.courier().inventory.accepts(i, stack));
                }
                @Override public boolean mayPickup(Player player) {
                    return courierReady() && player == viewer;
                }
            });
        }
    }
    /**
     * Before the first sync permission 2 reads 0, and Math.max lifts it to one visible slot.
     */
    public int courierCapacity() { CourierRavenEntity raven = courier(); return raven == null ? Math.max(1, permissions.get(2)) : raven.courier().inventory.visibleCapacity(); }
    public boolean isCargoCourier() { CourierRavenEntity raven = courier(); return raven == null ? permissions.get(3) == 1 : raven.courier().inventory.isCargo(); }
    private List<RavenCourierTarget> courierTargets = List.of();
    private long courierTargetTick = Long.MIN_VALUE;
    public List<RavenCourierTarget> getCourierTargets() { return courierTargets; }
    public void setCourierTargets(List<RavenCourierTarget> entries) { courierTargets = List.copyOf(entries); }
    /**
     * Returns null on the client, when the perch has no assigned raven, or when the assigned
     * entity is not loaded as a courier raven.
     */
    public CourierRavenEntity courier() {
        if (perch == null || !(perch.getLevel() instanceof ServerLevel level)) return null;
        UUID id = RavenPerchSavedData.get(level.getServer()).getAssignedRaven(level, perch.getBlockPos());
        return id != null && level.getEntity(id) instanceof CourierRavenEntity raven ? raven : null;
    }
    public boolean courierReady() {
        if (perch == null) return permissions.get(1) == 1;
        CourierRavenEntity raven = courier();
        // Not ready unless the viewer owns both perch and raven, and the raven has no active job,
        // expedition or recovery, is neither leashed nor caged, knows its own cage, and stands on
        // ground. A raven off ground with free space 0.04 below counts as airborne.
        if (raven == null || !perch.isOwner(viewer) || !raven.getRavenOwnerUUID().equals(viewer.getUUID())
                || raven.courier().active() || raven.expedition().active() || raven.recovery().required()
                || raven.isLeashed() || raven.getClosedCageContaining() != null
                || raven.getKnownOwnCagePos() == null || !raven.onGround() && raven.level().noCollision(raven,
                raven.getBoundingBox().move(0, -0.04, 0))) return false;
        // Cargo ravens sit on a different seat than messengers; if the seat cannot be computed,
        // the raven is not ready.
        Vec3 seat = (raven.getProfession() == RavenProfession.CARGO
                ? RavenWorkplacePlacement.getCargoSeat(perch.getLevel(), perch.getBlockPos())
                : RavenWorkplacePlacement.getMessengerSeat(perch.getLevel(), perch.getBlockPos())).orElse(null);
        // A squared distance under 0.01 means within 0.1 blocks of the seat.
        return seat != null && raven.position().distanceToSqr(seat) < 0.01;
    }
    public void dispatch(ServerPlayer player, UUID targetId, boolean sealed) {
        // Every menu condition is rechecked here rather than relying on the client's view.
        if (player != viewer || player.containerMenu != this || !stillValid(player) || !courierReady()) return;
        CourierRavenEntity raven = courier();
        if (raven == null || !raven.courier().inventory.validShipment()) return;
        ServerLevel level = (ServerLevel) perch.getLevel();
        RavenTowerRecord home = RavenTowerSavedData.get(level.getServer()).getActiveTowerForRaven(raven);
        // The target must come from the current available list and its mobile flag must equal
        // sealed, so a sealed dispatch can only pick mobile targets.
        RavenCourierTarget target = RavenCourierTargets.available(player, home).stream()
                .filter(entry -> entry.id().equals(targetId) && entry.mobile() == sealed).findFirst().orElse(null);
        if (target == null) return;
        RavenCourierJob job = raven.courier();
        job.home = home.getTowerId(); job.target = target.tower(); job.holder = target.holder();
        // Sealed dispatches store the target id as the seal; unsealed ones clear it.
        job.seal = sealed ? target.id() : null; job.mobile = sealed; job.reached = false;
        job.perch = null; job.stage = CourierStage.OUTBOUND;
        // Pending perch and cage calls and cage rest are cleared so they do not pull the raven
        // back while outbound.
        raven.clearRequestedPerchCall();
        raven.clearRequestedCageCall();
        raven.finishOwnCageRest();
        raven.courierController().pause(); raven.career().startDelivery();
        RavenCourierAccess.recordDispatch(raven, home, target);
        player.closeContainer();
    }
    public void positionHotbar(int x, int y) {
        for (int column = 0; column < 9; column++) {
            Slot old = slots.get(column);
            // Each slot is rebuilt at the new coordinates, and copying index keeps menu slot
            // numbering unchanged.
            Slot replacement = new Slot(old.container, old.getContainerSlot(), x + column * 20, y);
            replacement.index = old.index;
            slots.set(column, replacement);
        }
    }
    /**
     * The server asks the perch; the client trusts synced flag 0.
     */
    public boolean canRename() { return perch != null ? perch.isOwner(viewer) : permissions.get(0) == 1; }
    public RavenDeskRavenEntry getAssignedRaven() { return assignedRaven; }
    public void setAssignedRaven(RavenDeskRavenEntry entry) { this.assignedRaven = entry; }

    @Override public boolean stillValid(Player player) {
        // On the client, where the perch is null, the viewer always stays valid.
        if (player != viewer) return false;
        if (perch == null) return true;
        return perch.isOwner(player) && perch.getLevel() == player.level() && !perch.isRemoved()
                && player.level().getBlockEntity(perch.getBlockPos()) == perch
                && player.distanceToSqr(Vec3.atCenterOf(perch.getBlockPos())) <= 64.0;
    }

    @Override public void removed(Player player) {
        if (player == viewer) {
            CourierRavenEntity raven = courier();
            // Items return only to the raven's owner and only while no courier job is active. On
            // the client courier() is null, so nothing happens there.
            if (raven != null
                    && !raven.courier().active() && player.getUUID().equals(raven.getRavenOwnerUUID())) {
                for (int i = 0; i < 6; i++) {
                    ItemStack stack = raven.courier().inventory.removeItemNoUpdate(i);
                    // placeItemBackInInventory drops the stack in the world when the inventory has
                    // no room.
                    if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
                }
            }
        }
        super.removed(player);
    }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || !courierReady() || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack old = stack.copy();
        if (index < 9) {
            // Hotbar stacks go into shipment slots 9 up to 9+capacity. With capacity 3, the range
            // is 9 to 11; shipment stacks go back into the hotbar from the right end.
            if (!moveItemStackTo(stack, 9, 9 + courierCapacity(), false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, 9, true)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        // Returns the copy taken before the move, as the quick-move contract expects.
        return old;
    }

    @Override public void broadcastChanges() {
        // Flags are written before super.broadcastChanges so this tick's sync carries them.
        if (perch != null) permissions.set(0, perch.isOwner(viewer) ? 1 : 0);
        permissions.set(1, courierReady() ? 1 : 0);
        CourierRavenEntity raven = courier();
        // With no raven, capacity falls back to 1 and the cargo flag to 0.
        permissions.set(2, raven == null ? 1 : raven.courier().inventory.visibleCapacity());
        permissions.set(3, raven != null && raven.courier().inventory.isCargo() ? 1 : 0);
        super.broadcastChanges();
        // The remaining network work runs only on the server while this menu is the open one.
        if (!(viewer instanceof ServerPlayer player) || player.containerMenu != this || perch == null
                || !(perch.getLevel() instanceof ServerLevel level)) return;

        RavenTowerSavedData towers = RavenTowerSavedData.get(level.getServer());
        RavenTowerRecord currentTower = towers.findActiveTowerContaining(
                level.dimension(), perch.getBlockPos());
        UUID assignedRavenId = RavenPerchSavedData.get(level.getServer())
                .getAssignedRaven(level, perch.getBlockPos());
        RavenDeskRavenEntry assigned = assignedRavenId == null ? null
                : towers.getRavenEntry(assignedRavenId);
        // The assigned raven is shown only if the perch lies in an active tower the viewer may
        // use, and the raven is alive and belongs to that tower.
        if (currentTower == null || !currentTower.canUseTower(player.getUUID())
                || assigned == null || assigned.dead()
                || !currentTower.containsRaven(assigned.ravenId())) assigned = null;
        assignedRaven = assigned;
        // stillCalled holds only while the raven is loaded and its requested perch call still
        // points at this perch.
        boolean stillCalled = assignedRavenId != null
                && level.getEntity(assignedRavenId) instanceof TamedRavenEntity ravenEntity
                && perch.getBlockPos().equals(ravenEntity.getRequestedPerchCall());
        // A call is retried whenever the assigned raven was never called successfully or its call
        // has dropped.
        if (assigned != null && (!assigned.ravenId().equals(calledRavenId) || !stillCalled)) {
            boolean newRaven = !assigned.ravenId().equals(attemptedCallRavenId);
            long gameTime = level.getGameTime();
            // A new raven is called at once with an alert allowed; the same raven is retried at
            // most every 20 ticks without one. For example, a failed attempt at tick 100 is
            // repeated at tick 120.
            if (newRaven || gameTime - lastCallAttemptTick >= 20L) {
                attemptedCallRavenId = assigned.ravenId();
                lastCallAttemptTick = gameTime;
                if (callAssignedMessenger(newRaven)) calledRavenId = assigned.ravenId();
            }
        }
        broadcastTowerEntries(player, level, currentTower);
        // The sentinel is checked first because subtracting Long.MIN_VALUE from the game time
        // overflows to a negative number.
        if (courierTargetTick == Long.MIN_VALUE
                || level.getGameTime() - courierTargetTick >= 20L) {
            courierTargetTick = level.getGameTime();
            List<RavenCourierTarget> targets = RavenCourierTargets.available(player, currentTower);
            if (!targets.equals(courierTargets)) {
                courierTargets = targets;
                player.connection.send(new ClientboundCustomPayloadPacket(
                        new RavenCourierTargetsPayload(containerId, targets)));
            }
        }

        List<RavenDeskRavenEntry> entries = assigned == null ? List.of() : List.of(assigned);
        // A single-entry list is compared with the last one sent, so unchanged raven data costs no
        // packet.
        if (entries.equals(lastSentRaven)) return;
        player.connection.send(new ClientboundCustomPayloadPacket(new RavenDeskRavensPayload(containerId, entries)));
        lastSentRaven = entries;
    }
    public void renamePerch(ServerPlayer player, String name) {
        if (perch == null || player != viewer || player.containerMenu != this || !player.isAlive()
                || !stillValid(player) || !canRename() || name == null) return;
        // After stripping, the name must have 1 to 30 characters and contain no ISO control
        // character and no code point 167.
        String cleanName = name.strip();
        if (cleanName.isEmpty() || cleanName.length() > 30 || cleanName.codePoints().anyMatch(
                character -> Character.isISOControl(character) || character == 167)) return;
        // Names are unique per numbering tower, so a perch without one cannot be renamed.
        if (!(perch.getLevel() instanceof ServerLevel level) || perch.getNumberingTowerId() == null) return;
        RavenPerchSavedData perches = RavenPerchSavedData.get(level.getServer());
        // On a clash the viewer gets a chat message and the menu stays open unchanged.
        if (!perches.isNameAvailable(level, perch.getNumberingTowerId(), perch.getBlockPos(), cleanName)) {
            player.sendSystemMessage(Component.literal("Dieser Stangenname ist in diesem Turm bereits vergeben."));
            return;
        }
        // Both the block entity and the saved perch registry receive the new name.
        perch.setCustomPerchName(cleanName);
        perches.updateName(level, perch.getBlockPos(), cleanName);
        // Reopening shows the new title; the current menu is closed in the process, so removed
        // runs as on any close.
        player.openMenu(new SimpleMenuProvider((id, inventory, player2) -> new RavenPerchMenu(id, inventory, perch), perch.getPerchDisplayName()));
    }

    public List<RavenDeskTowerEntry> getTowerEntries() { return towerEntries; }
    public void setTowerEntries(List<RavenDeskTowerEntry> entries) { towerEntries = List.copyOf(entries); }
    /**
     * Target choice needs rename rights and a living assigned raven owned by the viewer whose
     * profession is messenger or cargo.
     */
    public boolean canChooseTarget() { RavenDeskRavenEntry raven = assignedRaven; return canRename() && raven != null && !raven.dead() && raven.ownerId().equals(viewer.getUUID()) && raven.professionId() != RavenProfession.NONE.getId() && (raven.professionId() == RavenProfession.MESSENGER.getId() || raven.professionId() == RavenProfession.CARGO.getId()); }

    private void broadcastTowerEntries(ServerPlayer player, ServerLevel level, RavenTowerRecord tower) {
        // The list is empty unless the tower is active and usable; otherwise it keeps other towers
        // with an active connection and leaves out the perch's own tower.
        List<RavenDeskTowerEntry> entries = tower == null || !tower.isActive() || !tower.canUseTower(player.getUUID())
                ? List.of()
                : RavenTowerSavedData.get(level.getServer())
                        .getTowerEntriesForDesk(level.getServer(), tower.getTowerId(), player.getUUID()).stream()
                        .filter(RavenDeskTowerEntry::connectionActive)
                        .filter(entry -> !entry.towerId().equals(tower.getTowerId()))
                        .toList();
        towerEntries = List.copyOf(entries);
        // The packet is sent only when the list has changed since the last send.
        if (towerEntries.equals(lastSentTowerEntries)) return;
        player.connection.send(new ClientboundCustomPayloadPacket(
                new RavenDeskTowersPayload(containerId, towerEntries)));
        lastSentTowerEntries = towerEntries;
    }
    public BlockPos getPerchPos() { return perch == null ? null : perch.getBlockPos(); }
    private boolean callAssignedMessenger(boolean allowAlert) {
        // The call is made only while this menu is still open and valid. allowAlert passes
        // through, so only first calls for a new raven may alert.
        if (viewer instanceof ServerPlayer player && perch != null
                && player.containerMenu == this && stillValid(player)) {
            return RavenWorkplaceCall.request(player, perch.getBlockPos(), false, allowAlert);
        }
        return false;
    }
}
