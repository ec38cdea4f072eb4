/*
 * Menu for a raven cage block that has three medallion slots and the viewer's hotbar, and it gates
 * every artifact change on cage ownership. On the server the cage block entity answers ownership
 * directly. A one-slot data field copies that answer to the client-side menu, which is built
 * without a cage. On the server, broadcastChanges also looks up the raven assigned to the cage and
 * sends it to the client as a custom payload when it changes. The call button and renameCage act
 * only for the cage's owner on the server.
 */
package com.quavizo.ravenstower.menu;

import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.network.RavenDeskRavensPayload;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;
import com.quavizo.ravenstower.tower.RavenWorkplaceCall;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class RavenCageMenu extends AbstractContainerMenu {
    private static final int ARTIFACT_SLOTS = 3;

    /**
     * Button id handled by clickMenuButton to ask the assigned raven to come to this cage.
     */
    public static final int CALL_RAVEN_BUTTON = 200;
    private final RavenCageBlockEntity cage;
    private final Player viewer;
    /**
     * lastSentRaven starts null, so the first broadcastChanges always sends a payload, even an
     * empty list.
     */
    private RavenDeskRavenEntry assignedRaven; private List<RavenDeskRavenEntry> lastSentRaven;
    /**
     * True only for an editing owner with a living assigned raven, so the client can enable or
     * disable the call control.
     */
    public boolean canCallRaven() {
        return canEditArtifacts() && assignedRaven != null && !assignedRaven.dead();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id != CALL_RAVEN_BUTTON) return super.clickMenuButton(player, id);
        // The request runs only for the server-side viewer who still has this menu open, is alive
        // and owns a still-valid cage; the method returns true for this button id whether or not
        // the request was made.
        if (player instanceof ServerPlayer serverPlayer && player == viewer && serverPlayer.containerMenu == this && player.isAlive() && cage!=null && stillValid(player) && cage.isOwner(player)) RavenWorkplaceCall.request(serverPlayer, cage.getBlockPos(), true); return true;
    }
    /**
     * Index 0 holds 1 if the viewer owns the cage and 0 otherwise; it is synced so the client menu
     * knows whether editing is allowed.
     */
    private final SimpleContainerData permissions = new SimpleContainerData(1);

    /**
     * Client-side constructor: a placeholder three-slot container and no cage, so permissions come
     * only from the synced flag.
     */
    public RavenCageMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(ARTIFACT_SLOTS), null);
    }

    /**
     * Server-side constructor: the slots write straight into the cage's own artifact container.
     */
    public RavenCageMenu(int containerId, Inventory inventory,
                         RavenCageBlockEntity cage) {
        this(containerId, inventory, cage.getArtifacts(), cage);
    }

    private RavenCageMenu(int containerId, Inventory inventory, Container artifacts, RavenCageBlockEntity cage) {
        super(ModMenus.RAVEN_CAGE.get(), containerId);
        checkContainerSize(artifacts, ARTIFACT_SLOTS);
        // Permissions are set before addDataSlots so the first sync already carries the right
        // value.
        this.cage = cage; viewer = inventory.player; permissions.set(0, cage!=null && cage.isOwner(viewer)?1:0); addDataSlots(permissions);

        // Slot 0 sits in the middle at x 80 and slots 1 and 2 sit left and right of it; all three
        // are at y 131.
        int[] artifactX = {80, 31, 129};
        for (int slot = 0; slot < ARTIFACT_SLOTS; slot++)
            addSlot(new RavenMedallionSlot(artifacts, slot, artifactX[slot], 131) {
                @Override public boolean mayPlace(ItemStack stack){return canEditArtifacts()&&super.mayPlace(stack);}
                @Override public boolean mayPickup(Player player){return player == viewer&& canEditArtifacts()&&super.mayPickup(player);}
            });

        // Hotbar slots start at 0,0 and become menu indexes 3 to 11; positionHotbar later moves
        // them to their screen places.
        for (int column = 0; column < 9; ++column) addSlot(new Slot(inventory, column, 0, 0));
    }

    public void positionHotbar(int xOffset, int y) {
        for (int column = 0; column < 9; ++column) {
            int slotIndex = ARTIFACT_SLOTS + column;
            // Slot coordinates are final, so each hotbar slot is swapped for a new one at the new
            // place, and the old menu index is copied so clicks and sync still address the same
            // slot.
            Slot old = slots.get(slotIndex); Slot replacement = new Slot(old.container, old.getContainerSlot(), xOffset + column * 20, y); replacement.index = old.index; slots.set(slotIndex, replacement);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // A menu without a cage, as on the client, always stays valid; a cage whose level is not a
        // server level never does.
        if (cage == null) return true; if (!(cage.getLevel() instanceof ServerLevel level)) return false;
        // The player must be in the same level, the tower must be unlocked, and the cage must
        // still be the live block entity at its position, within 8 blocks (64 squared).
        return player.level() == level
                && !cage.isTowerLocked()
                && !cage.isRemoved()
                && level.getBlockEntity(cage.getBlockPos()) == cage
                && !(player.distanceToSqr(Vec3.atCenterOf(cage.getBlockPos())) > 64.0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Only an editing viewer may shift-click, so non-owners cannot move medallions in or out
        // this way.
        if (player != viewer || !canEditArtifacts()) return ItemStack.EMPTY; if (!stillValid(player) || slotIndex < 0 || slotIndex >= slots.size()) return ItemStack.EMPTY;
        Slot source = slots.get(slotIndex);
        if (!source.hasItem() || !source.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack sourceStack = source.getItem();
        ItemStack originalStack = sourceStack.copy();
        if (slotIndex < ARTIFACT_SLOTS) {
            // Artifact slots empty into the hotbar from its last slot backward; hotbar stacks go
            // into the three artifact slots from the first.
            if (!moveItemStackTo(sourceStack, ARTIFACT_SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(sourceStack, 0, ARTIFACT_SLOTS, false)) return ItemStack.EMPTY;
        if (sourceStack.isEmpty()) source.set(ItemStack.EMPTY); else source.setChanged();
        // Returning EMPTY when no item moved ends the caller's repeat loop; for example, a full
        // hotbar leaves the count unchanged.
        if (sourceStack.getCount() == originalStack.getCount()) return ItemStack.EMPTY;
        source.onTake(player, sourceStack); return originalStack;
    }

    /** Longest cage name accepted by {@link #renameCage}. */
    private static final int MAX_CAGE_NAME_LENGTH = 30;

    public void renameCage(ServerPlayer player, String name) {
        if (cage == null || !canEditArtifacts() || player.containerMenu != this || !player.isAlive()
                || !stillValid(player) || name == null) return;
        String cleanName = name.strip();
        // Reject empty or overlong names and names with control characters or the section sign.
        if (cleanName.isEmpty() || cleanName.length() > MAX_CAGE_NAME_LENGTH
                || cleanName.codePoints().anyMatch(codePoint -> Character.isISOControl(codePoint) || codePoint == 0xA7)) return;
        if (!(cage.getLevel() instanceof ServerLevel level) || cage.getNumberingTowerId() == null) return;
        RavenCageSavedData registry = RavenCageSavedData.get(level.getServer());
        // The name must be free among cages numbered in the same tower; otherwise the player is
        // told in chat that it is taken, and nothing changes.
        if (!registry.isNameAvailable(level, cage.getNumberingTowerId(), cage.getBlockPos(), cleanName)) { player.sendSystemMessage(Component.literal("Dieser Käfigname ist in diesem Turm bereits vergeben.")); return; }
        cage.setCustomCageName(cleanName); registry.updateName(level, cage.getBlockPos(), cleanName);
        // The menu is reopened with the new name as its title, because the open screen keeps its
        // old title.
        player.openMenu(new SimpleMenuProvider((id,inventory,openedBy)->new RavenCageMenu(id,inventory,cage), Component.literal(cleanName)));
    }

    public RavenDeskRavenEntry getAssignedRaven() {return assignedRaven;}
    public void setAssignedRaven(RavenDeskRavenEntry entry) {assignedRaven = entry;}

    @Override
    public void broadcastChanges() {
        // Ownership is checked again on each tick so the client flag follows changes; the raven
        // lookup below runs only on the server while this menu is the viewer's open menu.
        if (cage != null) permissions.set(0, cage.isOwner(viewer) ? 1 : 0); super.broadcastChanges(); if (!(viewer instanceof ServerPlayer player) || player.containerMenu != this || cage == null || !(cage.getLevel() instanceof ServerLevel rawLevel)) return;
        RavenTowerSavedData towerData = RavenTowerSavedData.get(rawLevel.getServer()); RavenTowerRecord tower = towerData.findActiveTowerContaining(rawLevel.dimension(), cage.getBlockPos()); UUID birdId = RavenCageSavedData.get(rawLevel.getServer()).getAssignedRaven(rawLevel, cage.getBlockPos()); RavenDeskRavenEntry raven = birdId == null ? null : towerData.getRavenEntry(birdId);
        // The raven is shown only if the cage is in an active tower that the viewer may use, the
        // raven record exists and is alive, and the tower still lists it.
        if (tower==null || !tower.canUseTower(player.getUUID()) || raven==null || raven.dead() || !tower.containsRaven(raven.ravenId())) raven = null;
        assignedRaven = raven;
        List<RavenDeskRavenEntry> ravens = raven == null ? List.of() : List.of(raven);
        // Comparing with the last list sent means the packet goes out only when the shown raven
        // changes or disappears.
        if (ravens.equals(lastSentRaven)) return; player.connection.send(new ClientboundCustomPayloadPacket(new RavenDeskRavensPayload(containerId, ravens))); lastSentRaven = ravens;
    }

    public boolean canEditArtifacts() {
        // The server asks the cage directly; the client relies on the synced flag because it has
        // no cage.
        return cage != null ? cage.isOwner(viewer) : permissions.get(0) == 1;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (player != viewer || !stillValid(player)) return;
        // Non-owners may still use their hotbar but cannot touch artifact slots; quick move and
        // pick-up-all are blocked because they could take items out of those slots.
        if (!canEditArtifacts() && ((slotId >= 0 && slotId < ARTIFACT_SLOTS)
                || input == ContainerInput.QUICK_MOVE || input == ContainerInput.PICKUP_ALL)) return;
        super.clicked(slotId, button, input, player);
    }
}
