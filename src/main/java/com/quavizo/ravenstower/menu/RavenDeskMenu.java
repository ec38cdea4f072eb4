/*
 * Runs the server and client sides of the raven desk screen. It works out which tower the desk
 * belongs to and whether the viewer may use it. Status, owner flag, raven counts, seal and key
 * modes and overview counters go to the client through a 20-entry ContainerData. Longer lists
 * (ravens, towers, achievements, cages, perches, timeline pages) go as custom payloads, sent only
 * when they differ from the copy last sent. Each tick broadcastChanges refreshes status first,
 * then seal state and the portal key, then syncs. Every client-triggered action checks the viewer
 * and re-resolves the tower before it changes saved data. Slot 0 is the seal, slots 1 to 9 mirror
 * the hotbar and slot 10 holds the key.
 */
package com.quavizo.ravenstower.menu;

import com.quavizo.ravenstower.api.RavenPortalAccess;
import com.quavizo.ravenstower.block.ModBlocks;
import com.quavizo.ravenstower.block.RavenWallSealBlock;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenDeskBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.cargo.RavenExpeditionAssignments;
import com.quavizo.ravenstower.courier.RavenCourierAccess;
import com.quavizo.ravenstower.courier.RavenCourierTargets;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.item.RavenSmallSealItem;
import com.quavizo.ravenstower.item.RavenTowerKeyItem;
import com.quavizo.ravenstower.network.RavenDeskAchievementsPayload;
import com.quavizo.ravenstower.network.RavenDeskCagesPayload;
import com.quavizo.ravenstower.network.RavenDeskPerchesPayload;
import com.quavizo.ravenstower.network.RavenDeskRavensPayload;
import com.quavizo.ravenstower.network.RavenDeskTimelinePayload;
import com.quavizo.ravenstower.network.RavenDeskTowersPayload;
import com.quavizo.ravenstower.tower.RavenAchievementProgress;
import com.quavizo.ravenstower.tower.RavenActivitySavedData;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenDeskCageEntry;
import com.quavizo.ravenstower.tower.RavenDeskPerchEntry;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;
import com.quavizo.ravenstower.tower.RavenDeskTowerEntry;
import com.quavizo.ravenstower.tower.RavenExpeditionPerchSavedData;
import com.quavizo.ravenstower.tower.RavenPerchSavedData;
import com.quavizo.ravenstower.tower.RavenSealVariant;
import com.quavizo.ravenstower.tower.RavenTowerConnection;
import com.quavizo.ravenstower.tower.RavenTowerKeySavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;
import com.quavizo.ravenstower.tower.RavenTowerSavedData.TowerConnectionResult;
import com.quavizo.ravenstower.tower.RavenTowerTimelineEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RavenDeskMenu extends AbstractContainerMenu {
    /**
     * Indices into the synced ContainerData. The server writes them and the client reads them back
     * through the getters. Index 18 (assigned expedition perches) and index 19 (away ravens) are
     * also written and read by raw number, so DATA_SIZE of 20 covers indices 0 through 19.
     */
    private static final int STATUS_INDEX = 0;
    private static final int RAVEN_COUNT_INDEX = 1;
    private static final int OWNER_INDEX = 2;
    private static final int TOWER_TAMED_INDEX           = 3;
    private static final int TOWER_MESSENGER_INDEX       = 4;
    private static final int TOWER_CARGO_INDEX           = 5;
    private static final int TOWER_HUNTING_INDEX         = 6;
    /**
     * Seal mode: 0 means closed, 1 means the seal slot is editable, 2 means the confirmation step
     * is showing. The three helpers isSealRegistrationOpen, isSealInventoryEditable and
     * isSealConfirmationOpen each test this one value.
     */
    private static final int SEAL_OPEN_INDEX             = 7;
    /**
     * Holds the ordinal of a TowerConnectionResult, recomputed on the server every tick by
     * refreshSealRegistrationState so the client can show whether the inserted seal would connect.
     */
    private static final int SEAL_RESULT_INDEX           = 8;
    private static final int CAGE_TOTAL_INDEX            = 10;
    private static final int CAGE_ASSIGNED_INDEX         = 11;
    private static final int DATA_SIZE                   = 20;

    private static final int COURIER_MAIL_INDEX = 17;

    private static final int EXPEDITION_TOTAL_INDEX = 16;
    private static final int PERCH_TOTAL_INDEX    = 12;
    private static final int PERCH_ASSIGNED_INDEX = 13;
    private static final int RECEPTION_TOTAL_INDEX    = 14;
    private static final int RECEPTION_OCCUPIED_INDEX = 15;
    /**
     * Resolves the desk's level and position on the server. The client constructor passes
     * ContainerLevelAccess.NULL, so there execute does nothing and evaluate returns its default.
     */
    private final ContainerLevelAccess access;
    /**
     * The only player allowed to move items or trigger actions through this menu. Every handler
     * compares the acting player against it by reference.
     */
    private final Player viewer;
    private final ContainerData data;

    /**
     * Caps the synced away count (index 19) at the number of adult ravens. For example, tamed 3,
     * messenger 1, cargo 0 and hunting 2 give 6 adults, so a stored 8 is shown as 6.
     */
    public int getAwayRavenCount() {
        return Math.min(getTowerAdultCount(), data.get(19));
    }

    /**
     * Current list of the tower's ravens, filled by refreshTowerStatusAt and emptied by setStatus
     * for any status other than READY. The lastSent copy starts null, so the first broadcast
     * always sends, since equals against null is false.
     */
    private List<RavenDeskRavenEntry> ravenEntries = List.of();
    private List<RavenDeskRavenEntry> lastSentRavenEntries;
    private List<RavenDeskTowerEntry> towerEntries = List.of();
    private List<RavenDeskTowerEntry> lastSentTowerEntries;
    /**
     * Cache of mobile-seal targets, appended to the tower list. It is rebuilt when the tower
     * changes or the 20-tick refresh time passes, and reset when the desk is not READY.
     */
    private List<RavenDeskTowerEntry> mobileSealEntries = List.of();
    private long mobileSealRefreshAt = Long.MIN_VALUE;
    private UUID mobileSealTower;
    /**
     * Timeline page the client is showing, set by applyTimelinePage and reset when the connection
     * it belongs to is removed.
     */
    private UUID timelineConnectionId;
    private int timelinePage;
    private int timelineTotalEntries;
    /**
     * Button ids 110 to 113 form one contiguous range that clickMenuButton tests with a single
     * bounds check. Keep new key actions inside it or widen that check.
     */
    public static final int PREPARE_TOWER_KEY      = 110;
    public static final int PREPARE_KEY_REVOCATION = 111;
    public static final int CONFIRM_TOWER_KEY_ACTION = 112;
    public static final int CANCEL_TOWER_KEY_ACTION  = 113;
    /**
     * Two-step key action state. A prepare button records the action, its tower and a deadline
     * tick, and a confirm button consumes it.
     */
    private int  pendingKeyAction;
    private UUID pendingKeyTower;
    private long pendingKeyUntil;

    /**
     * Button ids 100 to 102 are matched one by one in clickMenuButton. Index 9 flags whether the
     * key view is open.
     */
    public static final int ISSUE_MOBILE_SEAL_BUTTON = 100;
    private static final int KEY_OPEN_INDEX          = 9;
    public static final int OPEN_KEY_INVENTORY_BUTTON  = 101;
    public static final int CLOSE_KEY_INVENTORY_BUTTON = 102;

    private List<RavenTowerTimelineEntry> timelineEntries = List.of();
    /**
     * Tower resolved by the last successful refreshTowerStatusAt. Callers also require READY
     * status before trusting it.
     */
    private UUID currentTowerId;
    /**
     * Client-only flag set by the screen. On the client, isKeyInventoryEditable needs it too, so
     * the key slot only acts while that view is shown.
     */
    private boolean keyViewVisible;

    /**
     * Menu-local single slot for the seal. Anything left in it goes back to the player through
     * clearContainer when registration closes or the menu is removed.
     */
    private final SimpleContainer sealContainer = new SimpleContainer(1);
    private Slot sealSlot;
    /**
     * Records, for each of the viewer's dead ravens, the tower id it was shown under. Filled when
     * a raven list is sent and cleared when the menu closes.
     */
    private final Map<UUID, UUID> displayedDeadRavens = new HashMap<>();
    private Map<String, RavenAchievementProgress> achievementProgress = Map.of();
    private Map<String, RavenAchievementProgress> lastSentAchievementProgress;
    /**
     * On the server this is the desk block entity's own key inventory, so the key stays in the
     * desk after the menu closes. Without a desk it is a fresh one-slot container.
     */
    private final SimpleContainer keyContainer;
    private final Slot keySlot;
    /**
     * Ensures portal activation is requested once per inserted key. It resets only when the key
     * slot is seen empty.
     */
    private boolean portalActivationAttemptedForCurrentKey;
    /**
     * Game time of the last perch overview. Long.MIN_VALUE means it has not run yet, so the first
     * call always computes.
     */
    private long lastPerchOverviewTick = Long.MIN_VALUE;
    private List<RavenDeskCageEntry> cageEntries = List.of();
    /**
     * Null means nothing has been sent yet. Setting it back to null forces the next broadcast to
     * rebuild and resend regardless of the 20-tick throttle.
     */
    private List<RavenDeskCageEntry> lastSentCageEntries;
    private List<RavenDeskPerchEntry> perchEntries = List.of();
    private List<RavenDeskPerchEntry> lastSentPerchEntries;

    /**
     * Client-side constructor. With NULL access, the key container falls back to a local one and
     * the tower refresh is skipped because the level is not a ServerLevel.
     */
    public RavenDeskMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public RavenDeskMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(ModMenus.RAVENS_DESK.get(), containerId);
        this.access = access;
        this.viewer = inventory.player;
        this.data = new SimpleContainerData(DATA_SIZE);
        // evaluate returns its second argument when access is NULL, so the client always works on
        // a private one-slot container that the server syncs through slot 10.
        this.keyContainer = access.evaluate((level, pos) -> level.getBlockEntity(pos)
                instanceof RavenDeskBlockEntity desk
                ? desk.getKeyInventory()
                : new SimpleContainer(1), new SimpleContainer(1));
        // Registering the data slots makes the base menu sync all 20 values with its other
        // changes.
        addDataSlots(data);

        // Added first, so the seal slot gets menu index 0, which quickMoveStack relies on when it
        // moves items into range 0 to 1.
        this.sealSlot = addSlot(new Slot(sealContainer, 0, 294, 112) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Accepts only small seals, and only while the seal slot is editable, the desk is
                // READY and the viewer owns the tower.
                return isSealInventoryEditable() && RavenDeskMenu.this.getStatus() == RavenDeskStatus.READY && RavenDeskMenu.this.isTowerOwner()
                        && stack.getItem() instanceof RavenSmallSealItem;
            }

            @Override
            public boolean mayPickup(Player player) {
                // Only the viewer may take the seal back, and only while seal mode 1 is active.
                return isSealInventoryEditable() && player == RavenDeskMenu.this.viewer;
            }

            // Hover highlighting is turned off for this slot.
            public boolean isHighlightable() {
                return false;
            }

            @Override
            public int getMaxStackSize() {
                // Holds at most one seal, so a shift-click from the hotbar moves a single item.
                return 1;
            }

            // Inactive slots are hidden and skipped by quickMoveStack, so the seal slot disappears
            // outside seal mode 1.
            @Override
            public boolean isActive() {
                return isSealInventoryEditable();
            }
        });
        // Adds the nine hotbar mirrors, which take menu indices 1 to 9.
        addSealInventorySlots(inventory);
        // Added after the hotbar mirrors, so the key slot has menu index 10.
        this.keySlot = addSlot(new Slot(keyContainer, 0, 323, 45) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Needs the key view to be editable, an item that RavenPortalAccess accepts as a
                // key, and a desk whose portal is not protected.
                return isKeyInventoryEditable() && RavenPortalAccess.isKey(stack) && canInsertDungeonKey();
            }

            @Override
            public boolean mayPickup(Player player) {
                // Removal is limited to the viewer and also needs the desk's permission through
                // canTakeDungeonKey.
                return player == viewer && isKeyInventoryEditable()
                        && canTakeDungeonKey();
            }

            @Override
            public boolean isActive() {
                return isKeyInventoryEditable();
            }

            public boolean isHighlightable() {
                return false;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }

            // Every change to the key slot, whether an insert or a removal, triggers an activation
            // attempt. That attempt returns at once on the client and when no key is present.
            @Override
            public void setChanged() {
                super.setChanged();
                tryActivateInsertedPortalKey();
            }
        });
        // Fills status and counts before the first sync so the client does not start from all
        // zeros.
        refreshTowerStatus();
    }

    /**
     * Does nothing on the client. On the server it hands the desk position to
     * refreshTowerStatusAt.
     */
    private void refreshTowerStatus() {
        if (!(viewer.level() instanceof ServerLevel)) return;
        access.execute((level, pos) -> {
            if (level instanceof ServerLevel serverLevel) refreshTowerStatusAt(serverLevel, pos);
        });
    }

    /**
     * Resolves the desk's tower and writes status, owner flag and counts. A desk already bound to
     * a tower uses that tower. Otherwise the nearest active tower the viewer owns that contains
     * the desk is picked and bound. The bound tower must still be active, still contain the desk
     * and allow the viewer before READY is set.
     */
    private void refreshTowerStatusAt(ServerLevel level, BlockPos deskPos) {
        RavenTowerSavedData data = RavenTowerSavedData.get(level.getServer());
        RavenTowerRecord tower = data.findTowerForDesk(level.dimension(), deskPos);
        if (tower == null) {
            RavenTowerRecord candidate = null;
            double closestDistance = Double.MAX_VALUE;
            for (RavenTowerRecord owned : data.getOwnedTowers(viewer.getUUID())) {
                // Skips owned towers that are inactive, in another dimension or do not contain the
                // desk's block centre.
                if (!owned.isActive() || !owned.getDimension().equals(level.dimension())
                        || !RavenTowerSavedData.isWithinTowerArea(owned, deskPos.getX() + 0.5, deskPos.getY() + 0.5, deskPos.getZ() + 0.5)) continue;
                // Squared distance from the tower's seal to the desk. A seal at 0,64,0 and a desk
                // at 3,64,4 give 25, and the smallest value wins.
                double distance = owned.getSealPos().distSqr(deskPos);
                if (distance < closestDistance) {
                    candidate = owned;
                    closestDistance = distance;
                }
            }
            // No owned tower qualifies. The status then tells whether any active tower contains
            // the desk at all, whether the viewer may not use it, or whether the viewer may use it
            // but the desk is unbound.
            if (candidate == null) {
                RavenTowerRecord nearby = data.findActiveTowerContaining(level.dimension(), deskPos);
                if (nearby == null) setStatus(RavenDeskStatus.NO_TOWER, 0, false);
                else if (!nearby.canUseTower(viewer.getUUID()))
                    setStatus(RavenDeskStatus.NO_PERMISSION, 0, false);
                else setStatus(RavenDeskStatus.DESK_UNASSIGNED, 0, false);
                return;
            }
            // bindDesk can refuse, for example when the tower already has a desk, and the desk is
            // then reported as occupied.
            if (!data.bindDesk(candidate.getTowerId(), viewer.getUUID(), level, deskPos)) {
                setStatus(RavenDeskStatus.DESK_OCCUPIED, 0, false);
                return;
            }
            tower = candidate;
        }
        // Checked again for a tower found through an existing binding, since the tower may have
        // been deactivated or the desk may lie outside its area.
        if (!tower.isActive() || !RavenTowerSavedData.isWithinTowerArea(tower, deskPos.getX() + 0.5, deskPos.getY() + 0.5, deskPos.getZ() + 0.5)) {
            setStatus(RavenDeskStatus.NO_TOWER, 0, false);
            return;
        }
        if (!tower.canUseTower(viewer.getUUID())) {
            setStatus(RavenDeskStatus.NO_PERMISSION, 0, false);
            return;
        }
        // The tower id and raven entries are set before the tamed-raven check, so a NO_TAMED_RAVEN
        // status still leaves currentTowerId pointing at this tower.
        currentTowerId = tower.getTowerId();
        setRavenEntries(data.getRavenEntriesForTower(tower.getTowerId(), viewer.getUUID()));

        // Needs both: no living tamed raven anywhere for the viewer and no entries at this tower.
        // Dead ravens listed here keep the desk READY.
        if (!data.hasLivingTamedRaven(viewer.getUUID()) && ravenEntries.isEmpty()) {
            setStatus(RavenDeskStatus.NO_TAMED_RAVEN, 0, tower.isOwnedBy(viewer.getUUID()));
            return;
        }
        // The raven count is the number of entries, including dead ones still on display.
        setStatus(RavenDeskStatus.READY, ravenEntries.size(), tower.isOwnedBy(viewer.getUUID()));

        RavenTowerSavedData.TowerAdultRavenCounts adults = data.getTowerAdultRavenCounts(tower.getTowerId(), viewer.getUUID());
        this.data.set(TOWER_TAMED_INDEX,     adults.tamed());
        this.data.set(TOWER_MESSENGER_INDEX, adults.messenger());
        this.data.set(TOWER_CARGO_INDEX,     adults.cargo());
        this.data.set(TOWER_HUNTING_INDEX,   adults.hunting());

        // Index 19 holds the activity count for this tower. getAwayRavenCount later caps it at the
        // adult total.
        this.data.set(19, RavenActivitySavedData.get(level.getServer()).count(tower, data));
    }

    /**
     * Any status other than READY clears the raven list, the away count and all four adult
     * counters, so the client never shows numbers from an earlier READY state.
     */
    private void setStatus(RavenDeskStatus status, int ravenCount, boolean owner) {
        if (status != RavenDeskStatus.READY) {
            this.ravenEntries = List.of();
            this.data.set(19, 0);
            this.data.set(TOWER_TAMED_INDEX, 0);
            this.data.set(TOWER_MESSENGER_INDEX, 0);
            this.data.set(TOWER_CARGO_INDEX, 0);
            this.data.set(TOWER_HUNTING_INDEX, 0);
        }
        this.data.set(STATUS_INDEX, status.getId());
        this.data.set(RAVEN_COUNT_INDEX, ravenCount);
        this.data.set(OWNER_INDEX, owner ? 1 : 0);
    }

    /**
     * Refreshes status, then seal state, then the portal key before super syncs data and slots, so
     * one tick carries consistent values. Payloads go only to a server player who still has this
     * menu open. Ravens are handled last because an unchanged list returns early and skips the
     * rest.
     */
    @Override
    public void broadcastChanges() {
        refreshTowerStatus();
        refreshSealRegistrationState();
        tryActivateInsertedPortalKey();
        super.broadcastChanges();
        if (!(viewer instanceof ServerPlayer player) || player.containerMenu != this) return;
        broadcastTowerEntries(player);
        broadcastAchievementProgress(player);
        broadcastCageEntries(player);
        broadcastPerchEntries(player);
        refreshPerchOverview(player);
        // Unchanged raven entries send nothing and leave the dead-raven record untouched.
        if (ravenEntries.equals(lastSentRavenEntries)) return;
        player.connection.send(new ClientboundCustomPayloadPacket(new RavenDeskRavensPayload(containerId, ravenEntries)));
        if (currentTowerId != null) {
            for (RavenDeskRavenEntry entry : ravenEntries) {
                // Only the viewer's own dead ravens are recorded, and only once a tower is known.
                if (entry.dead() && entry.ownerId().equals(viewer.getUUID())) {
                    displayedDeadRavens.put(entry.ravenId(), currentTowerId);
                }
            }
        }
        // Stored as an immutable copy so later changes to ravenEntries cannot make the comparison
        // pass wrongly.
        lastSentRavenEntries = List.copyOf(ravenEntries);
    }

    /**
     * Returns the seal to the player on the server. The key container belongs to the desk, so the
     * key is not cleared here.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        if (player instanceof ServerPlayer) {
            clearContainer(player, sealContainer);
        }
        displayedDeadRavens.clear();
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only while the player is near a desk block at the access position.
        return stillValid(access, player, ModBlocks.RAVENS_DESK.get());
    }

    /**
     * Handles ids 110 to 113 (key actions), 101 and 102 (key view) and 100 (mobile seal). The work
     * happens on the server, but handled ids return true on both sides. Other ids go to the base
     * class.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId >= PREPARE_TOWER_KEY && buttonId <= CANCEL_TOWER_KEY_ACTION) {
            if (player instanceof ServerPlayer serverPlayer) {
                handleTowerKeyAction(serverPlayer, buttonId);
            }
            return true;
        }
        if (buttonId == OPEN_KEY_INVENTORY_BUTTON || buttonId == CLOSE_KEY_INVENTORY_BUTTON) {
            // Checked here as well as inside handlers because the key view can change slot
            // activity for the viewer.
            if (player instanceof ServerPlayer serverPlayer
                    && player == viewer && serverPlayer.containerMenu == this
                    && player.isAlive() && stillValid(player)) {
                if (buttonId == CLOSE_KEY_INVENTORY_BUTTON) {
                    data.set(KEY_OPEN_INDEX, 0);
                } else {
                    // Status is refreshed before the check so opening depends on the current tower
                    // state. The view opens only with the dungeons addon loaded, a READY desk, an
                    // owner and no seal mode active.
                    refreshTowerStatus();
                    boolean allowed = hasDungeonsAddon() && getStatus() == RavenDeskStatus.READY
                            && isTowerOwner() && !isSealRegistrationOpen()
                            && !isSealConfirmationOpen();
                    data.set(KEY_OPEN_INDEX, allowed ? 1 : 0);
                }
                // Pushes the new key flag and slot activity to the client at once instead of
                // waiting for the next tick.
                broadcastChanges();
            }
            return true;
        }
        if (buttonId == ISSUE_MOBILE_SEAL_BUTTON) {
            if (player instanceof ServerPlayer serverPlayer) {
                issueMobileSeal(serverPlayer);
            }
            return true;
        }
        return super.clickMenuButton(player, buttonId);
    }

    /**
     * Two-step key issue or revocation. A prepare press stores the action, the tower and a
     * deadline. The confirm press runs it only if the same tower is still resolved and the time
     * has not passed. For example, a prepare at tick 1000 allows confirmation up to tick 1600, and
     * a confirm at 1601 is dropped.
     */
    private void handleTowerKeyAction(ServerPlayer player, int buttonId) {
        if (player != viewer || player.containerMenu != this
                || !player.isAlive() || !stillValid(player)) {
            return;
        }
        // Cancelling clears the pending action without touching the world or the tower state.
        if (buttonId == CANCEL_TOWER_KEY_ACTION) {
            pendingKeyAction = 0;
            pendingKeyTower = null;
            return;
        }
        access.execute((level, pos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            refreshTowerStatusAt(serverLevel, pos);
            RavenTowerRecord tower = currentTowerId == null
                    ? null : RavenTowerSavedData.get(serverLevel.getServer()).getTower(currentTowerId);
            // Any failed check also discards a pending action, so losing ownership or opening seal
            // mode between prepare and confirm cancels it.
            if (getStatus() != RavenDeskStatus.READY || tower == null
                    || !tower.isActive() || !tower.isOwnedBy(player.getUUID())
                    || isSealRegistrationOpen() || isSealConfirmationOpen()) {
                pendingKeyAction = 0;
                pendingKeyTower = null;
                return;
            }
            long now = serverLevel.getGameTime();
            // A prepared action must be confirmed within 600 ticks.
            if (buttonId == PREPARE_TOWER_KEY || buttonId == PREPARE_KEY_REVOCATION) {
                pendingKeyAction = buttonId;
                pendingKeyTower = tower.getTowerId();
                pendingKeyUntil = now + 600L;
                return;
            }
            // The pending state is read and then cleared before validation, so each confirm uses
            // at most one prepared action, even an expired one.
            int action = pendingKeyAction;
            boolean valid = tower.getTowerId().equals(pendingKeyTower)
                    && now <= pendingKeyUntil;
            pendingKeyAction = 0;
            pendingKeyTower = null;
            if (!valid) return;
            RavenTowerKeySavedData keys = RavenTowerKeySavedData.get(serverLevel.getServer());
            if (action == PREPARE_TOWER_KEY) {
                // The key is bound to the tower's id, name and current key generation from
                // RavenTowerKeySavedData. It drops 2.05 blocks above the desk with the default
                // pickup delay.
                ItemStack stack = ModItems.TOWER_KEY.get().createBoundStack(
                        tower.getTowerId(), tower.getName(), keys.generation(tower.getTowerId()));
                ItemEntity drop = new ItemEntity(serverLevel, pos.getX() + 0.5,
                        pos.getY() + 2.05, pos.getZ() + 0.5, stack);
                drop.setDefaultPickUpDelay();
                serverLevel.addFreshEntity(drop);
                player.sendSystemMessage(Component.translatable("message.ravens_tower.key.issued"), true);
            } else if (action == PREPARE_KEY_REVOCATION) {
                // After revocation, every online player who owns the tower or holds a key for it
                // gets a blue action-bar notice.
                keys.revoke(tower.getTowerId());
                for (ServerPlayer recipient : serverLevel.getServer().getPlayerList().getPlayers()) {
                    if (tower.isOwnedBy(recipient.getUUID())
                            || RavenTowerKeyItem.holdsKeyFor(recipient, tower.getTowerId())) {
                        recipient.sendSystemMessage(
                                Component.translatable("message.ravens_tower.key.revoked")
                                        .withStyle(ChatFormatting.BLUE), true);
                    }
                }
            }
        });
    }

    /**
     * Removes a dead raven from this tower's list for the viewer. On success the status is
     * resolved again so ravenEntries loses the entry, and broadcastChanges sends the shorter list.
     */
    public void removeDeadRavenEntry(ServerPlayer player, UUID ravenId) {
        if (player != viewer || player.containerMenu != this
                || !player.isAlive() || !stillValid(player)) return;
        access.execute((level, pos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            refreshTowerStatusAt(serverLevel, pos);
            if (getStatus() != RavenDeskStatus.READY || currentTowerId == null) return;
            RavenTowerSavedData data = RavenTowerSavedData.get(serverLevel.getServer());
            if (data.removeDisplayedDeadRaven(currentTowerId, player.getUUID(), ravenId)) {
                refreshTowerStatusAt(serverLevel, pos);
                broadcastChanges();
            }
        });
    }

    /**
     * Drops a mobile seal bound to the current tower. Only the owner can get one, the tower must
     * have a non-blank name and the block at its seal position must be a wall seal. The seal item
     * type follows that block's variant, and the stack is stamped with the overworld game time.
     */
    private void issueMobileSeal(ServerPlayer player) {
        if (player != viewer || player.containerMenu != this
                || !player.isAlive() || !stillValid(player)) {
            return;
        }
        access.execute((level, deskPos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            refreshTowerStatusAt(serverLevel, deskPos);
            if (getStatus() != RavenDeskStatus.READY
                    || this.currentTowerId == null) return;
            RavenTowerSavedData data = RavenTowerSavedData.get(serverLevel.getServer());
            RavenTowerRecord tower = data.getTower(this.currentTowerId);
            if (tower == null || !tower.isActive()
                    || !tower.isOwnedBy(player.getUUID())
                    || tower.getName().isBlank()) return;
            Block block = serverLevel.getBlockState(tower.getSealPos()).getBlock();
            if (!(block instanceof RavenWallSealBlock sealBlock)) return;
            RavenSealVariant variant = sealBlock.getVariant();
            ItemStack stack = ModItems.getMobileSeal(variant).createBoundStack(
                    tower.getTowerId(), tower.getName(), serverLevel.getServer().overworld().getGameTime());
            ItemEntity droppedSeal = new ItemEntity(serverLevel,
                    deskPos.getX() + 0.5, deskPos.getY() + 2.05,
                    deskPos.getZ() + 0.5, stack);
            droppedSeal.setDefaultPickUpDelay();
            serverLevel.addFreshEntity(droppedSeal);
        });
    }

    /**
     * The reward is claimed inside the access callback. broadcastChanges then runs after it on
     * every call, even when nothing was claimed.
     */
    public void handleClaimAchievementReward(ServerPlayer player, String achievementId) {
        if (player != viewer || player.containerMenu != this
                || !player.isAlive() || !stillValid(player)) return;
        access.execute((level, deskPos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            refreshTowerStatusAt(serverLevel, deskPos);
            if (getStatus() != RavenDeskStatus.READY) return;
            RavenTowerSavedData data = RavenTowerSavedData.get(serverLevel.getServer());
            data.claimAchievementReward(player, serverLevel, deskPos, achievementId);
        });
        broadcastChanges();
    }

    /**
     * Shift-click only moves items between the seal or key slot and hotbar mirrors 1 to 9, and
     * only while one of those inventories is editable. Returning EMPTY whenever nothing moved
     * stops the base class from repeating the move.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (!isDeskInventoryEditable() || player != viewer || slotIndex < 0 || slotIndex >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(slotIndex);
        if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (slot == sealSlot || slot == keySlot) {
            // End index 10 is exclusive, so the target is hotbar slots 1 to 9. The reverse flag
            // fills from slot 9 downward.
            if (!moveItemStackTo(stack, 1, 10, true)) return ItemStack.EMPTY;
        } else if (slotIndex >= 1 && slotIndex < 10) {
            // The key slot is tried before the seal slot, so an item both would accept goes to the
            // key slot.
            if (isKeyInventoryEditable() && keySlot.mayPlace(stack)) {
                int targetIndex = keySlot.index;
                if (!moveItemStackTo(stack, targetIndex, targetIndex + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (isSealInventoryEditable() && sealSlot.mayPlace(stack)) {
                if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
            } else {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }
        // Nothing moved, for example because the target slot was full, so the base caller gets
        // EMPTY.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    public RavenDeskStatus getStatus() {
        return RavenDeskStatus.fromId(data.get(STATUS_INDEX));
    }

    public int getRegisteredRavenCount() {
        return data.get(RAVEN_COUNT_INDEX);
    }

    public boolean isTowerOwner() {
        return data.get(OWNER_INDEX) == 1;
    }

    public ContainerLevelAccess getAccess() {
        return access;
    }

    /**
     * Gives one of the viewer's ravens its first profession. The id must match a profession other
     * than NONE before any world access. The raven must be registered at the desk's tower and
     * listed as the viewer's own living raven with no profession. It is then searched for in every
     * loaded level, and a raven that is not loaded is left unchanged.
     */
    public void chooseProfession(ServerPlayer player, UUID ravenId, int professionId) {
        if (player != viewer || player.containerMenu != this
                || !player.isAlive() || !stillValid(player)
                || ravenId == null) return;
        RavenProfession selectedProfession = null;
        for (RavenProfession profession : RavenProfession.values()) {
            if (profession.getId() == professionId
                    && profession != RavenProfession.NONE) {
                selectedProfession = profession;
                break;
            }
        }
        if (selectedProfession == null) return;
        RavenProfession requestedProfession = selectedProfession;
        access.execute((level, deskPos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            refreshTowerStatusAt(serverLevel, deskPos);
            if (getStatus() != RavenDeskStatus.READY) return;
            RavenTowerSavedData data = RavenTowerSavedData.get(serverLevel.getServer());
            RavenTowerRecord tower = data.findTowerForDesk(
                    serverLevel.dimension(), deskPos);
            if (tower == null || !tower.isActive()
                    || !tower.canUseTower(player.getUUID())
                    || !tower.getRegisteredRavens().contains(ravenId)) return;
            // Uses the entries just refreshed by refreshTowerStatusAt, so the check reflects
            // current saved data.
            boolean eligibleEntry = ravenEntries.stream().anyMatch(entry ->
                    entry.ravenId().equals(ravenId)
                            && entry.ownerId().equals(player.getUUID())
                            && !entry.dead()
                            && entry.professionId() == RavenProfession.NONE.getId());
            if (!eligibleEntry) return;
            AbstractRavenEntity raven = null;
            for (ServerLevel loadedLevel : serverLevel.getServer().getAllLevels()) {
                Entity entity = loadedLevel.getEntity(ravenId);
                if (entity instanceof AbstractRavenEntity foundRaven) {
                    raven = foundRaven; break;
                }
            }
            if (raven != null && raven.tryAssignProfession(
                    player.getUUID(), requestedProfession)) {
                broadcastChanges();
            }
        });
    }

    public int getTowerTamedCount()     { return data.get(TOWER_TAMED_INDEX);     }
    public int getTowerMessengerCount() { return data.get(TOWER_MESSENGER_INDEX); }
    public int getTowerCargoCount()     { return data.get(TOWER_CARGO_INDEX);     }
    public int getTowerHuntingCount()   { return data.get(TOWER_HUNTING_INDEX);   }
    /**
     * Sum of the four synced adult counters, recomputed on each call.
     */
    public int getTowerAdultCount() {
        return getTowerTamedCount() + getTowerMessengerCount()
                + getTowerCargoCount() + getTowerHuntingCount();
    }

    public boolean isSealRegistrationOpen() {
        return data.get(SEAL_OPEN_INDEX) != 0;
    }

    public boolean isSealInventoryEditable() {
        return data.get(SEAL_OPEN_INDEX) == 1;
    }

    public boolean isSealConfirmationOpen() {
        return data.get(SEAL_OPEN_INDEX) == 2;
    }

    public ItemStack getInsertedSeal() {
        return sealContainer.getItem(0);
    }

    /**
     * Server-only check of whether the inserted seal could connect to the current tower. The order
     * decides which result is reported: permission is checked before the target is looked up, so a
     * non-owner gets NO_PERMISSION even for a seal of the same tower. The client side always gets
     * INVALID_TOWER here and reads getSyncedSealConnectionResult instead.
     */
    public TowerConnectionResult getInsertedSealConnectionResult() {
        if (!(viewer.level() instanceof ServerLevel level)
                || !isSealRegistrationOpen()
                || getStatus() != RavenDeskStatus.READY
                || currentTowerId == null) return TowerConnectionResult.INVALID_TOWER;
        RavenTowerSavedData data = RavenTowerSavedData.get(level.getServer());
        RavenTowerRecord source = data.getTower(currentTowerId);
        UUID targetTowerId = RavenSmallSealItem.getTowerId(getInsertedSeal());
        if (source == null || !source.isActive() || targetTowerId == null) {
            return TowerConnectionResult.INVALID_TOWER;
        }
        if (!source.isOwnedBy(viewer.getUUID())) return TowerConnectionResult.NO_PERMISSION;
        RavenTowerRecord target = data.getTower(targetTowerId);
        if (target == null || !target.isActive()) return TowerConnectionResult.INVALID_TOWER;
        if (source.getTowerId().equals(targetTowerId)) return TowerConnectionResult.SAME_TOWER;
        // A link in either direction counts as connected.
        if (source.isConnectedTo(targetTowerId) || target.isConnectedTo(source.getTowerId())) {
            return TowerConnectionResult.ALREADY_CONNECTED;
        }
        if (!source.hasFreeConnectionSlot()) return TowerConnectionResult.SOURCE_FULL;
        if (!target.hasFreeConnectionSlot()) return TowerConnectionResult.TARGET_FULL;
        return TowerConnectionResult.SUCCESS;
    }

    /**
     * Client-side reading of index 8. A value outside the enum's ordinals falls back to
     * INVALID_TOWER.
     */
    public TowerConnectionResult getSyncedSealConnectionResult() {
        TowerConnectionResult[] results = TowerConnectionResult.values();
        int index = data.get(SEAL_RESULT_INDEX);
        return index >= 0 && index < results.length ? results[index] : TowerConnectionResult.INVALID_TOWER;
    }

    /**
     * Resets the mode and result, then hands any seal back to the player.
     */
    private void closeSealRegistration(ServerPlayer player) {
        data.set(SEAL_OPEN_INDEX, 0);
        data.set(SEAL_RESULT_INDEX, TowerConnectionResult.INVALID_TOWER.ordinal());
        clearContainer(player, sealContainer);
    }

    /**
     * Closes seal mode as soon as the desk stops being READY or the viewer stops being owner. The
     * connection result is recomputed and synced every tick.
     */
    private void refreshSealRegistrationState() {
        if (!(viewer instanceof ServerPlayer player)) return;
        if (isSealRegistrationOpen()
                && (getStatus() != RavenDeskStatus.READY || !isTowerOwner())) {
            closeSealRegistration(player);
        }
        TowerConnectionResult result = getInsertedSealConnectionResult();
        data.set(SEAL_RESULT_INDEX, result.ordinal());
    }

    /**
     * Action values: 0 opens seal mode for a READY owner, 1 closes it and returns the seal, 2
     * connects (only from confirmation mode), 3 moves from editing to confirmation when the result
     * is SUCCESS, and 4 goes back to editing. Every path ends in broadcastChanges.
     */
    public void handleSealAction(ServerPlayer player, int action) {
        if (player != viewer || player.containerMenu != this
                || !player.isAlive() || !stillValid(player)) return;
        refreshTowerStatus();
        if (action == 3) {
            if (isSealInventoryEditable() && getInsertedSealConnectionResult() == TowerConnectionResult.SUCCESS) {
                data.set(SEAL_OPEN_INDEX, 2);
            }
            broadcastChanges();
            return;
        }
        if (action == 4) {
            if (isSealConfirmationOpen()) data.set(SEAL_OPEN_INDEX, 1);
            broadcastChanges();
            return;
        }
        // Connecting is only possible from confirmation mode, so one click cannot skip the
        // confirmation step.
        if (action == 2 && !isSealConfirmationOpen()) {
            broadcastChanges();
            return;
        }
        if (action == 0) {
            if (getStatus() == RavenDeskStatus.READY && isTowerOwner()) {
                data.set(SEAL_OPEN_INDEX, 1);
            }
        } else if (action == 1) {
            closeSealRegistration(player);
        } else if (action == 2) {
            // Checked again right before connecting, because the target tower may have changed
            // since confirmation.
            if (!isSealRegistrationOpen()
                    || getInsertedSealConnectionResult() != TowerConnectionResult.SUCCESS) {
                broadcastChanges();
                return;
            }
            UUID targetTowerId = RavenSmallSealItem.getTowerId(getInsertedSeal());
            RavenTowerSavedData data = RavenTowerSavedData.get(player.level().getServer());
            TowerConnectionResult result = data.connectTowers(
                    this.currentTowerId, targetTowerId, player.getUUID());
            if (result == TowerConnectionResult.SUCCESS) {
                // The seal is used up and the mode closed only on success. On failure the seal and
                // the mode stay as they were.
                getInsertedSeal().shrink(1);
                sealContainer.setChanged();
                closeSealRegistration(player);
            }
        }
        broadcastChanges();
    }

    public List<RavenDeskRavenEntry> getRavenEntries() {
        return ravenEntries;
    }

    /**
     * Stores an immutable copy, so the caller's list can change afterwards without affecting the
     * menu.
     */
    public void setRavenEntries(List<RavenDeskRavenEntry> entries) {
        this.ravenEntries = List.copyOf(entries);
    }

    /**
     * Mirrors player inventory slots 0 to 8 in a row at y 158, starting at x 40 and spaced 20
     * apart.
     */
    private void addSealInventorySlots(Inventory inventory) {
        for (int column = 0; column < 9; column++) {
            addSlot(createSealHotbarSlot(inventory, column, 40 + column * 20, 158));
        }
    }

    /**
     * Moves the hotbar mirrors for the screen layout by replacing menu slots 1 to 9. Each
     * replacement keeps the same container slot and menu index, so synced slot numbers stay valid.
     */
    public void positionSealHotbar(int x, int y) {
        for (int column = 0; column < 9; column++) {
            Slot previous = slots.get(column + 1);
            Slot replacement = createSealHotbarSlot(previous.container,
                    previous.getContainerSlot(), x + column * 20, y);
            replacement.index = previous.index;
            slots.set(column + 1, replacement);
        }
    }

    /**
     * Hotbar mirrors are hidden and locked unless the seal or key inventory is editable, and only
     * the viewer may take items from them.
     */
    private Slot createSealHotbarSlot(Container inventory, int inventoryIndex, int x, int y) {
        return new Slot(inventory, inventoryIndex, x, y) {
            @Override public boolean isActive() {
                return isDeskInventoryEditable();
            }
            @Override public boolean mayPlace(ItemStack stack) {
                return isDeskInventoryEditable() && super.mayPlace(stack);
            }
            @Override public boolean mayPickup(Player player) {
                return isDeskInventoryEditable()
                        && player == viewer && super.mayPickup(player);
            }
        };
    }

    public List<RavenDeskTowerEntry> getTowerEntries() {
        return towerEntries;
    }

    public void setTowerEntries(List<RavenDeskTowerEntry> entries) {
        this.towerEntries = List.copyOf(entries);
    }

    /**
     * Mobile-seal entries never count as the viewer's own tower, even when the viewer holds the
     * seal.
     */
    public boolean isOwnTowerEntry(RavenDeskTowerEntry entry) {
        return entry != null && !entry.mobile()
                && entry.ownerId().equals(viewer.getUUID());
    }

    /**
     * Builds the tower list: the desk's fixed tower entries first, then the cached mobile-seal
     * targets. Both are empty unless the desk is READY with a known tower.
     */
    private List<RavenDeskTowerEntry> collectTowerEntries(ServerPlayer player) {
        List<RavenDeskTowerEntry> entries = List.of();
        if (getStatus() == RavenDeskStatus.READY && currentTowerId != null) {
            RavenTowerSavedData data = RavenTowerSavedData.get(player.level().getServer());
            entries = data.getTowerEntriesForDesk(
                    player.level().getServer(), currentTowerId, player.getUUID());
        }
        if (getStatus() == RavenDeskStatus.READY && currentTowerId != null) {
            long now = player.level().getGameTime();
            // Rebuilds the mobile list when the tower differs from the cached one or 20 ticks have
            // passed since the last build.
            if (!Objects.equals(mobileSealTower, currentTowerId) || now >= mobileSealRefreshAt) {
                RavenTowerRecord source = RavenTowerSavedData.get(player.level().getServer()).getTower(currentTowerId);
                mobileSealEntries = RavenCourierTargets.mobile(player, source).stream().map(target ->
                        new RavenDeskTowerEntry(target.id(), target.tower(), target.holder(),
                                target.label(), true, false, target.holderName(), -1L, true,
                                target.sealNumber())).toList();
                mobileSealTower = currentTowerId;
                mobileSealRefreshAt = now + 20L;
            }
            ArrayList<RavenDeskTowerEntry> combined = new ArrayList<>(entries);
            combined.addAll(mobileSealEntries);
            entries = List.copyOf(combined);
        } else {
            mobileSealEntries = List.of();
            mobileSealTower = null;
            mobileSealRefreshAt = Long.MIN_VALUE;
        }
        return entries;
    }

    /**
     * The stored list is updated every tick, but the payload goes only when the content changes.
     */
    private void broadcastTowerEntries(ServerPlayer player) {
        List<RavenDeskTowerEntry> entries = collectTowerEntries(player);
        setTowerEntries(entries);
        if (entries.equals(lastSentTowerEntries)) return;
        player.connection.send(new ClientboundCustomPayloadPacket(new RavenDeskTowersPayload(containerId, entries)));
        lastSentTowerEntries = List.copyOf(entries);
    }

    /**
     * Client-side. A page is ignored if it belongs to another menu instance or to a connection not
     * in the current tower list.
     */
    public void applyTimelinePage(RavenDeskTimelinePayload payload) {
        if (payload.containerId() != containerId) return;
        boolean knownConnection = towerEntries.stream().anyMatch(entry ->
                entry.connectionId().equals(payload.connectionId()));
        if (!knownConnection) return;
        this.timelineConnectionId = payload.connectionId();
        this.timelinePage = payload.page();
        this.timelineTotalEntries = payload.totalEntries();
        this.timelineEntries = List.copyOf(payload.entries());
    }

    public UUID getTimelineConnectionId() { return timelineConnectionId; }
    public int getTimelinePage() { return timelinePage; }
    public int getTimelineTotalEntries() { return timelineTotalEntries; }
    public List<RavenTowerTimelineEntry> getTimelineEntries() {
        return timelineEntries;
    }

    /**
     * Sends one page of a connection's timeline. The requested page is clamped to the last page.
     * With a page size of 10 and 23 entries, lastPage is 2 and a request for page 5 returns page 2
     * with entries 20 to 22. An empty timeline gives page 0 and an empty list.
     */
    public void sendTimelinePage(ServerPlayer player, UUID connectionId, int requestedPage) {
        if (player != viewer || player.containerMenu != this
                || !player.isAlive() || !stillValid(player)
                || connectionId == null || requestedPage < 0) return;
        refreshTowerStatus();
        if (getStatus() != RavenDeskStatus.READY || currentTowerId == null) return;
        RavenTowerSavedData data = RavenTowerSavedData.get(player.level().getServer());
        RavenTowerRecord source = data.getTower(currentTowerId);
        // Users of the tower, not only its owner, may read timelines.
        if (source == null || !source.isActive() || !source.canUseTower(player.getUUID())) return;
        RavenTowerConnection connection = source.getConnection(connectionId);
        if (connection == null) return;
        List<RavenTowerTimelineEntry> timeline = connection.getTimeline();
        int pageSize = RavenDeskTimelinePayload.ENTRIES_PER_PAGE;
        int total = timeline.size();
        int lastPage = Math.max(0, (total - 1) / pageSize);
        int page = Math.min(requestedPage, lastPage);
        int first = page * pageSize;
        int end = Math.min(total, first + pageSize);
        List<RavenTowerTimelineEntry> entries = List.copyOf(timeline.subList(first, end));
        player.connection.send(new ClientboundCustomPayloadPacket(new RavenDeskTimelinePayload(
                containerId, connectionId, page, total, entries)));
    }

    /**
     * Only the owner can disconnect, and not while seal mode is open. If the removed connection is
     * the one whose timeline is shown, that page state is cleared.
     */
    public void removeTowerConnection(ServerPlayer player, UUID connectionId) {
        if (player != viewer || player.containerMenu != this
                || !player.isAlive() || !stillValid(player)
                || connectionId == null) return;
        refreshTowerStatus();
        if (getStatus() != RavenDeskStatus.READY || !isTowerOwner()
                || currentTowerId == null || isSealRegistrationOpen()) return;
        RavenTowerSavedData data = RavenTowerSavedData.get(player.level().getServer());
        if (!data.disconnectTowers(currentTowerId, connectionId, player.getUUID())) return;
        if (connectionId.equals(timelineConnectionId)) {
            timelineConnectionId = null;
            timelinePage = 0;
            timelineTotalEntries = 0;
            timelineEntries = List.of();
        }
        broadcastChanges();
    }

    /**
     * An unknown achievement id gives the empty progress instead of null.
     */
    public RavenAchievementProgress getAchievementProgress(String achievementId) {
        return achievementProgress.getOrDefault(
                achievementId, RavenAchievementProgress.empty());
    }

    public void setAchievementProgress(
            Map<String, RavenAchievementProgress> progress) {
        achievementProgress = Map.copyOf(progress);
    }

    /**
     * Reads the viewer's progress from saved data each tick and sends it only when it differs from
     * the map last sent.
     */
    private void broadcastAchievementProgress(ServerPlayer player) {
        Map<String, RavenAchievementProgress> progress =
                RavenTowerSavedData.get(player.level().getServer())
                        .getPlayerAchievementProgress(player.getUUID());
        setAchievementProgress(progress);
        if (progress.equals(lastSentAchievementProgress)) return;
        player.connection.send(
                new RavenDeskAchievementsPayload(containerId, progress)
                        .toVanillaClientbound());
        lastSentAchievementProgress = progress;
    }

    public boolean hasDungeonsAddon() {
        return FabricLoader.getInstance().isModLoaded("ravens_tower_dungeons");
    }

    /**
     * On the server this follows the synced flag and the desk state. On the client keyViewVisible
     * is also required, so the key slot is inactive while the screen is not showing that view.
     */
    public boolean isKeyInventoryEditable() {
        return hasDungeonsAddon() && data.get(KEY_OPEN_INDEX) == 1
                && getStatus() == RavenDeskStatus.READY && isTowerOwner()
                && !isSealRegistrationOpen() && !isSealConfirmationOpen()
                && (!viewer.level().isClientSide() || keyViewVisible);
    }

    /**
     * Ignored on the server, where key editability depends only on synced state.
     */
    public void setKeyViewVisible(boolean visible) {
        if (viewer.level().isClientSide()) keyViewVisible = visible;
    }

    private boolean isDeskInventoryEditable() {
        return isSealInventoryEditable() || isKeyInventoryEditable();
    }

    /**
     * The client allows the insert so the slot feels responsive. The server makes the real check
     * against the desk's portal protection and refuses when no desk is present.
     */
    private boolean canInsertDungeonKey() {
        if (viewer.level().isClientSide()) return true;
        return access.evaluate((level, pos) ->
                level.getBlockEntity(pos) instanceof RavenDeskBlockEntity desk
                        && !desk.isPortalProtected(), false);
    }

    private boolean canTakeDungeonKey() {
        if (viewer.level().isClientSide()) return true;
        return access.evaluate((level, pos) ->
                level.getBlockEntity(pos) instanceof RavenDeskBlockEntity desk
                        && desk.canRemoveDungeonKey(), false);
    }

    /**
     * Asks the desk once to activate the portal for a newly inserted key, while the viewer is
     * still a valid owner with the key view editable. The attempt flag is reset only by an empty
     * slot, so a failed request is not retried until the key is removed and inserted again.
     */
    private void tryActivateInsertedPortalKey() {
        if (!(viewer instanceof ServerPlayer player)) return;
        ItemStack key = keyContainer.getItem(0);
        if (key.isEmpty()) {
            portalActivationAttemptedForCurrentKey = false;
            return;
        }
        if (portalActivationAttemptedForCurrentKey
                || !RavenPortalAccess.isKey(key)
                || player.containerMenu != this || !player.isAlive()
                || !stillValid(player) || !isKeyInventoryEditable()
                || getStatus() != RavenDeskStatus.READY || !isTowerOwner()) {
            return;
        }
        // The flag is set before the request, so repeated ticks or slot changes do not send
        // further requests for the same key.
        portalActivationAttemptedForCurrentKey = true;
        access.execute((level, deskPos) -> {
            if (!(level instanceof ServerLevel)) return;
            BlockEntity blockEntity = level.getBlockEntity(deskPos);
            if (blockEntity instanceof RavenDeskBlockEntity desk) {
                desk.requestPortalActivation(player);
            }
        });
    }

    public List<RavenDeskCageEntry> getCageEntries() {
        return cageEntries;
    }

    public void setCageEntries(List<RavenDeskCageEntry> entries) {
        this.cageEntries = List.copyOf(entries);
    }

    /**
     * Rebuilds the cage list on 20-tick boundaries once a list has been sent. A null lastSent
     * forces a rebuild at any tick. Registered cages are checked against loaded blocks, and cages
     * whose block entity is gone are unregistered. Cages that have moved to another tower or carry
     * numbering for another tower are skipped.
     */
    private void broadcastCageEntries(ServerPlayer player) {
        if (lastSentCageEntries != null && player.level().getGameTime() % 20L != 0L) return;
        List<RavenDeskCageEntry> entries = new ArrayList<>();
        access.execute((level, deskPos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            RavenTowerRecord tower = RavenTowerSavedData.get(serverLevel.getServer())
                    .findTowerForDesk(serverLevel.dimension(), deskPos);
            if (tower == null || !tower.isActive() || !tower.canUseTower(player.getUUID())) return;
            RavenCageSavedData registry = RavenCageSavedData.get(serverLevel.getServer());
            for (RavenCageSavedData.Entry registered : registry.getEntries(tower.getTowerId())) {
                // Only cages in the desk's dimension are listed, compared by the dimension
                // identifier string.
                if (!registered.dimension().equals(serverLevel.dimension().identifier().toString())) continue;
                BlockPos cagePos = registered.pos();
                // Cages in unloaded chunks are left out instead of being unregistered.
                if (!serverLevel.hasChunkAt(cagePos)) continue;
                BlockEntity blockEntity = serverLevel.getBlockEntity(cagePos);
                if (!(blockEntity instanceof RavenCageBlockEntity cage)) {
                    registry.unregister(serverLevel, cagePos);
                    continue;
                }
                RavenTowerRecord currentTower = RavenTowerSavedData.get(serverLevel.getServer())
                        .findActiveTowerContaining(serverLevel.dimension(), cagePos);
                if (currentTower == null
                        || !currentTower.getTowerId().equals(tower.getTowerId())) {
                    continue;
                }
                UUID assignedRaven = registry.getAssignedRaven(serverLevel, cagePos);
                // A cage must be numbered for this tower with a number of 1 or more to be listed.
                if (!tower.getTowerId().equals(cage.getNumberingTowerId())
                        || cage.getCageNumber() <= 0) {
                    continue;
                }
                // The list stops at MAX_CAGES entries, so extra registered cages never reach the
                // client.
                if (entries.size() >= RavenTowerRecord.MAX_CAGES) break;
                entries.add(new RavenDeskCageEntry(cagePos.immutable(),
                        cage.getCustomCageName(), cage.getVariant().getId(),
                        cage.getCageNumber(),
                        assignedRaven == null ? "" : assignedRaven.toString(),
                        cage.isOwner(player)));
            }
        });
        cageEntries = List.copyOf(entries);
        // The counts come from the capped list. For example, 5 listed cages with 2 assigned give
        // total 5 and assigned 2, so getFreeCageCount returns 3.
        data.set(CAGE_TOTAL_INDEX, cageEntries.size());
        data.set(CAGE_ASSIGNED_INDEX, (int) cageEntries.stream().filter(entry -> !entry.isFree()).count());
        if (cageEntries.equals(lastSentCageEntries)) return;
        player.connection.send(new ClientboundCustomPayloadPacket(new RavenDeskCagesPayload(containerId, cageEntries)));
        lastSentCageEntries = cageEntries;
    }

    /**
     * Assigns one of the viewer's living ravens that already has a profession to a cage. The
     * viewer must own the cage, and it must lie inside the desk's tower. The cage list is rebuilt
     * first so the cage must be listed and free, or already hold this raven.
     */
    public void assignCage(ServerPlayer player, UUID ravenId, BlockPos cagePos) {
        if (player != viewer || player.containerMenu != this || !player.isAlive()
                || !stillValid(player) || ravenId == null || cagePos == null) return;
        access.execute((level, deskPos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            refreshTowerStatusAt(serverLevel, deskPos);
            if (getStatus() != RavenDeskStatus.READY) return;
            RavenTowerSavedData towerData = RavenTowerSavedData.get(serverLevel.getServer());
            RavenTowerRecord tower = towerData.findTowerForDesk(serverLevel.dimension(), deskPos);
            if (tower == null || !tower.isActive() || !tower.canUseTower(player.getUUID())
                    || !tower.containsRaven(ravenId)) return;
            boolean ownRaven = ravenEntries.stream().anyMatch(entry ->
                    entry.ravenId().equals(ravenId)
                            && entry.ownerId().equals(player.getUUID())
                            && !entry.dead()
                            && entry.professionId() != RavenProfession.NONE.getId());
            if (!ownRaven || !serverLevel.hasChunkAt(cagePos)) return;
            BlockEntity blockEntity = serverLevel.getBlockEntity(cagePos);
            if (!(blockEntity instanceof RavenCageBlockEntity cage)
                    || !cage.isOwner(player)) return;
            RavenTowerRecord cageTower = towerData.findActiveTowerContaining(
                    serverLevel.dimension(), cagePos);
            if (cageTower == null || !cageTower.getTowerId().equals(tower.getTowerId())) return;
            // Clearing the last-sent copy forces a full rebuild right now, whatever the tick.
            lastSentCageEntries = null;
            broadcastCageEntries(player);
            boolean listed = cageEntries.stream().anyMatch(entry ->
                    entry.pos().equals(cagePos)
                            && (entry.isFree() || entry.assignedRavenId().equals(ravenId.toString())));
            if (!listed) return;
            boolean assigned = RavenCageSavedData.get(serverLevel.getServer())
                    .assign(serverLevel, cagePos, tower.getTowerId(), ravenId);
            if (!assigned) {
                player.sendSystemMessage(Component.translatable(
                        "message.ravens_tower.cage.assignment_failed"), true);
                return;
            }
            // Forced again so the new assignment reaches the client at once.
            lastSentCageEntries = null;
            broadcastCageEntries(player);
        });
    }

    public int getCageCount() { return data.get(CAGE_TOTAL_INDEX); }
    public int getAssignedCageCount() { return data.get(CAGE_ASSIGNED_INDEX); }
    /**
     * Floored at 0 in case the assigned count is higher than the total.
     */
    public int getFreeCageCount() {
        return Math.max(0, getCageCount() - getAssignedCageCount());
    }
    /**
     * How many more cages the tower could have before it reaches MAX_CAGES.
     */
    public int getMissingCageCount() { return Math.max(0, RavenTowerRecord.MAX_CAGES - getCageCount()); }

    public List<RavenDeskPerchEntry> getPerchEntries() {
        return perchEntries;
    }

    public void setPerchEntries(List<RavenDeskPerchEntry> entries) {
        this.perchEntries = List.copyOf(entries);
    }

    /**
     * Same throttle as the cage list. The first pass lists registered non-reception perches and
     * unregisters entries whose block is missing, is a reception perch or has a changed variant.
     * The second pass appends the expedition entries for this tower and viewer.
     */
    private void broadcastPerchEntries(ServerPlayer player) {
        if (lastSentPerchEntries != null
                && player.level().getGameTime() % 20L != 0L) return;
        List<RavenDeskPerchEntry> entries = new ArrayList<>();
        access.execute((level, deskPos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            RavenTowerSavedData towerData = RavenTowerSavedData.get(serverLevel.getServer());
            RavenTowerRecord tower = towerData.findTowerForDesk(serverLevel.dimension(), deskPos);
            if (tower == null || !tower.isActive() || !tower.canUseTower(player.getUUID())) return;
            RavenPerchSavedData registry = RavenPerchSavedData.get(serverLevel.getServer());
            for (RavenPerchSavedData.Entry registered
                    : registry.getEntries(tower.getTowerId(), false)) {
                if (!registered.dimension().equals(serverLevel.dimension().identifier().toString())) continue;
                BlockPos perchPos = registered.pos();
                if (!serverLevel.hasChunkAt(perchPos)) continue;
                BlockEntity blockEntity = serverLevel.getBlockEntity(perchPos);
                // A registered entry whose block no longer matches is removed from saved data, not
                // just hidden.
                if (!(blockEntity instanceof RavenPerchBlockEntity perch)
                        || perch.isReception()
                        || !registered.variant().equals(perch.getVariantId())) {
                    registry.unregister(serverLevel, perchPos);
                    continue;
                }
                RavenTowerRecord currentTower = towerData.findActiveTowerContaining(
                        serverLevel.dimension(), perchPos);
                // The perch must still lie in this tower, carry this tower's numbering and keep
                // the number it was registered with.
                if (currentTower == null
                        || !currentTower.getTowerId().equals(tower.getTowerId())
                        || !tower.getTowerId().equals(perch.getNumberingTowerId())
                        || registered.number() != perch.getPerchNumber()) {
                    continue;
                }
                UUID assignedRaven = registry.getAssignedRaven(serverLevel, perchPos);
                entries.add(new RavenDeskPerchEntry(perchPos.immutable(),
                        perch.getCustomPerchName(), perch.getVariantId(),
                        perch.getPerchNumber(),
                        assignedRaven == null ? "" : assignedRaven.toString(),
                        perch.isOwner(player)));
            }
        });
        // Resolves the tower a second time and appends expedition entries after the perches, so
        // these entries always follow the perch entries.
        access.execute((level, deskPos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            RavenTowerRecord tower = RavenTowerSavedData.get(serverLevel.getServer())
                    .findTowerForDesk(serverLevel.dimension(), deskPos);
            if (tower == null || !tower.isActive() || !tower.canUseTower(player.getUUID())) return;
            entries.addAll(RavenExpeditionAssignments.get(serverLevel)
                    .deskEntries(serverLevel, tower, player.getUUID()));
        });
        perchEntries = List.copyOf(entries);
        if (perchEntries.equals(lastSentPerchEntries)) return;
        player.connection.send(new ClientboundCustomPayloadPacket(new RavenDeskPerchesPayload(containerId, perchEntries)));
        lastSentPerchEntries = perchEntries;
    }

    /**
     * Assignment goes to the expedition registry when the target block entity is a furniture
     * block, and to the perch registry otherwise. Either registry decides whether the raven may
     * take that spot. A failure only shows a message, and a success forces an immediate perch list
     * rebuild.
     */
    public void assignPerch(ServerPlayer player, UUID ravenId, BlockPos perchPos) {
        if (player != viewer || player.containerMenu != this || !player.isAlive()
                || !stillValid(player) || ravenId == null || perchPos == null) return;
        access.execute((level, deskPos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            refreshTowerStatusAt(serverLevel, deskPos);
            if (getStatus() != RavenDeskStatus.READY) return;
            RavenTowerSavedData towerData = RavenTowerSavedData.get(serverLevel.getServer());
            RavenTowerRecord tower = towerData.findTowerForDesk(serverLevel.dimension(), deskPos);
            if (tower == null || !tower.isActive() || !tower.canUseTower(player.getUUID())
                    || !tower.containsRaven(ravenId)) return;
            boolean assigned = serverLevel.getBlockEntity(perchPos) instanceof RavenFurnitureBlockEntity
                    ? RavenExpeditionAssignments.get(serverLevel).assign(
                            player, serverLevel, perchPos, tower.getTowerId(), ravenId)
                    : RavenPerchSavedData.get(serverLevel.getServer()).assign(
                            player, serverLevel, perchPos, tower.getTowerId(), ravenId);
            if (!assigned) {
                player.sendSystemMessage(Component.translatable(
                        "message.ravens_tower.perch.assignment_failed"), true);
                return;
            }
            lastSentPerchEntries = null;
            broadcastPerchEntries(player);
        });
    }

    /**
     * Recomputes the perch overview counters at most once every 20 ticks. counts holds perch
     * total, perch assigned, reception total, reception occupied, expedition total and courier
     * mail, in that order. If the desk has no usable tower, all six values are written as 0.
     */
    private void refreshPerchOverview(ServerPlayer player) {
        if (lastPerchOverviewTick != Long.MIN_VALUE
                && player.level().getGameTime() - lastPerchOverviewTick < 20L) return;
        lastPerchOverviewTick = player.level().getGameTime();
        int[] counts = new int[6];
        access.execute((level, deskPos) -> {
            if (!(level instanceof ServerLevel serverLevel)) return;
            RavenTowerSavedData towerData = RavenTowerSavedData.get(serverLevel.getServer());
            RavenTowerRecord tower = towerData.findTowerForDesk(serverLevel.dimension(), deskPos);
            if (tower == null || !tower.isActive() || !tower.canUseTower(player.getUUID())) return;
            RavenPerchSavedData registry = RavenPerchSavedData.get(serverLevel.getServer());
            counts[4] = RavenExpeditionPerchSavedData.get(serverLevel).count(serverLevel, tower);
            // The assigned expedition count is written straight to index 18 inside the callback,
            // unlike the other counters, which are collected first.
            data.set(18,
                    RavenExpeditionAssignments.get(serverLevel).count(tower.getTowerId()));
            counts[5] = RavenCourierAccess.mailCount(serverLevel, tower);
            // The first pass counts ordinary perches and the second counts reception perches.
            for (boolean reception : new boolean[]{false, true}) {
                for (RavenPerchSavedData.Entry entry
                        : registry.getEntries(tower.getTowerId(), reception)) {
                    if (!entry.dimension().equals(serverLevel.dimension().identifier().toString())) continue;
                    BlockPos pos = entry.pos();
                    // Perches in unloaded chunks are counted without validation.
                    if (serverLevel.hasChunkAt(pos)) {
                        BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
                        if (!(blockEntity instanceof RavenPerchBlockEntity perch)
                                || perch.isReception() != reception
                                || !entry.variant().equals(perch.getVariantId())) {
                            registry.unregister(serverLevel, pos);
                            continue;
                        }
                        RavenTowerRecord containingTower = towerData.findActiveTowerContaining(
                                serverLevel.dimension(), pos);
                        if (containingTower == null
                                || !containingTower.getTowerId().equals(tower.getTowerId())
                                || !tower.getTowerId().equals(perch.getNumberingTowerId())
                                || entry.number() != perch.getPerchNumber()) {
                            continue;
                        }
                    }
                    // Ordinary perches count as assigned when the registry has a raven for them.
                    // Reception perches count as occupied when their block entity holds a courier
                    // guest. A reception perch without a loaded matching block entity adds to the
                    // total but not to the occupied count.
                    int totalIndex = reception ? 2 : 0;
                    int assignedIndex = reception ? 3 : 1;
                    counts[totalIndex]++;
                    if (reception) {
                        BlockEntity guestBlockEntity = serverLevel.getBlockEntity(pos);
                        if (!(guestBlockEntity instanceof RavenPerchBlockEntity guestPerch)
                                || guestPerch.getCourierGuest() == null) continue;
                    } else if (registry.getAssignedRaven(serverLevel, pos) == null) {
                        continue;
                    }
                    counts[assignedIndex]++;
                }
            }
        });
        // All counters are written after the callback, so a non-usable tower gives zeros instead
        // of leaving stale numbers.
        data.set(PERCH_TOTAL_INDEX, counts[0]);
        data.set(PERCH_ASSIGNED_INDEX, counts[1]);
        data.set(RECEPTION_TOTAL_INDEX, counts[2]);
        data.set(RECEPTION_OCCUPIED_INDEX, counts[3]);
        data.set(EXPEDITION_TOTAL_INDEX, counts[4]);
        data.set(COURIER_MAIL_INDEX, counts[5]);
    }

    /**
     * True when the courier mail count synced in index 17 is above 0.
     */
    public boolean hasCourierMail() {
        return data.get(COURIER_MAIL_INDEX) > 0;
    }

    public int getExpeditionPerchCount() { return data.get(EXPEDITION_TOTAL_INDEX); }
    public int getAssignedExpeditionPerchCount() { return data.get(18); }
    /**
     * Free expedition perches are the total minus index 18, floored at 0.
     */
    public int getFreeExpeditionPerchCount() {
        return Math.max(0, getExpeditionPerchCount()
                - getAssignedExpeditionPerchCount());
    }
    /**
     * Measured against a limit of 24 expedition perches. For example, 20 present gives 4 missing,
     * and 30 gives 0.
     */
    public int getMissingExpeditionPerchCount() {
        return Math.max(0, 24 - getExpeditionPerchCount());
    }
    public int getPerchCount() { return data.get(PERCH_TOTAL_INDEX); }
    public int getAssignedPerchCount() { return data.get(PERCH_ASSIGNED_INDEX); }
    public int getFreePerchCount() {
        return Math.max(0, getPerchCount() - getAssignedPerchCount());
    }
    /**
     * The ordinary perch limit used here is also 24.
     */
    public int getMissingPerchCount() {
        return Math.max(0, 24 - getPerchCount());
    }
    public int getReceptionPerchCount() {
        return data.get(RECEPTION_TOTAL_INDEX);
    }
    public int getOccupiedReceptionPerchCount() {
        return data.get(RECEPTION_OCCUPIED_INDEX);
    }
}
