/*
 * Drives the raven desk from the client side, as a player would, to link towers with small seals.
 * Each test founds towers, takes small seals bound to them, and opens a desk near the home tower.
 * It then sends seal actions as payloads and checks the tower records on the server and the desk
 * menu on both sides. Action 0 opens registration and the seal is shift-clicked in; the desk
 * reports a connection result before anything is linked. The tests cover a link with its timeline
 * and removal, refusal of the home tower's own seal, and the limit of thirty links with no
 * duplicates.
 */
package com.quavizo.ravenstower.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.network.RavenDeskRemoveTowerPayload;
import com.quavizo.ravenstower.network.RavenDeskSealActionPayload;
import com.quavizo.ravenstower.network.RavenDeskTimelineRequestPayload;
import com.quavizo.ravenstower.tower.RavenTowerSavedData.TowerConnectionResult;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;

import org.junit.jupiter.api.Test;

/** J5: connect two towers by putting a small seal in the desk, read the connection's timeline, remove it. */
class TowerConnectionTest {
    @Test
    void smallSealInDeskConnectsTowersThenTimelineAndRemoval() {
        ServerPlayer player = TestHost.start();
        RavenTowerRecord far = TowerScene.foundTower(player, 40, 0, "Far Rookery");
        int slot = TowerScene.takeSmallSeal(player, far);
        RavenTowerRecord home = TowerScene.foundTower(player, 0, 0, "Rookery");
        TowerScene.tameRaven(player);
        RavenDeskMenu menu = TowerScene.openDesk(player, TowerScene.placeDesk(player, new BlockPos(-3, 0, 0)));

        insertSeal(menu, slot);
        // The result is worked out and synced as soon as the seal sits in the desk, before any
        // connect action is sent.
        assertEquals(TowerConnectionResult.SUCCESS, menu.getSyncedSealConnectionResult());
        TowerScene.send(new RavenDeskSealActionPayload(menu.containerId, 3));
        // Action 3 followed by 2 makes the link; the second test shows that 2 alone does not.
        TowerScene.send(new RavenDeskSealActionPayload(menu.containerId, 2));
        assertTrue(home.isConnectedTo(far.getTowerId()));
        // A link is stored on both records, so each tower sees the other.
        assertTrue(far.isConnectedTo(home.getTowerId()));
        // Linking uses up the inserted seal and closes registration.
        assertTrue(menu.getInsertedSeal().isEmpty());
        assertFalse(menu.isSealRegistrationOpen());

        // One tick lets the server's menu data reach the client copy read below.
        TestHost.tick(1);
        RavenDeskMenu client = (RavenDeskMenu) Minecraft.getInstance().player.containerMenu;
        // The home desk lists the far tower as its only entry, and that entry carries the
        // connection id used for the timeline and for removal.
        assertEquals("Far Rookery", client.getTowerEntries().get(0).name());
        UUID connection = client.getTowerEntries().get(0).connectionId();
        TowerScene.send(new RavenDeskTimelineRequestPayload(menu.containerId, connection, 3));
        assertEquals(connection, client.getTimelineConnectionId());
        assertEquals(0, client.getTimelinePage());
        // A new link has no timeline entries, so the client stays on page 0 with a total of 0.
        assertEquals(0, client.getTimelineTotalEntries());

        TowerScene.send(new RavenDeskRemoveTowerPayload(menu.containerId, connection));
        // Removal clears the link from both records, matching how it was added.
        assertTrue(home.getConnections().isEmpty());
        assertTrue(far.getConnections().isEmpty());
    }

    @Test
    void ownSealIsRefusedAndConnectNeedsConfirmation() {
        ServerPlayer player = TestHost.start();
        RavenTowerRecord far = TowerScene.foundTower(player, 40, 0, "Far Rookery");
        int farSlot = TowerScene.takeSmallSeal(player, far);
        RavenTowerRecord home = TowerScene.foundTower(player, 0, 0, "Rookery");
        TowerScene.tameRaven(player);
        int ownSlot = TowerScene.takeSmallSeal(player, home);
        RavenDeskMenu menu = TowerScene.openDesk(player, TowerScene.placeDesk(player, new BlockPos(-3, 0, 0)));

        insertSeal(menu, ownSlot);
        // The home tower's own seal gives SAME_TOWER, and action 3 then opens no confirmation.
        assertEquals(TowerConnectionResult.SAME_TOWER, menu.getSyncedSealConnectionResult());
        TowerScene.send(new RavenDeskSealActionPayload(menu.containerId, 3));
        assertFalse(menu.isSealConfirmationOpen());
        TowerScene.send(new RavenDeskSealActionPayload(menu.containerId, 1));
        // After action 1 the desk's seal slot is empty again, so another seal can go in.
        assertTrue(menu.getInsertedSeal().isEmpty());

        insertSeal(menu, farSlot);
        // Action 2 is sent without 3 first, and no link follows.
        TowerScene.send(new RavenDeskSealActionPayload(menu.containerId, 2));
        assertFalse(home.isConnectedTo(far.getTowerId()));
    }

    @Test
    void aTowerHoldsThirtyConnectionsAndNoneTwice() {
        ServerPlayer player = TestHost.start();
        RavenTowerRecord home = TowerScene.foundTower(player, 0, 0, "Rookery");
        TowerScene.tameRaven(player);
        BlockPos desk = TowerScene.placeDesk(player, new BlockPos(-3, 0, 0));
        RavenTowerRecord first = null;
        // Rounds 1 to 30 each link a new tower, giving 30 links. Round 31 founds a 31st tower and
        // gets SOURCE_FULL. Round 32 reuses tower 1 and gets ALREADY_CONNECTED rather than
        // SOURCE_FULL, so the duplicate is reported ahead of the full count.
        for (int i = 1; i <= 32; i++) {
            RavenTowerRecord other = i <= 31 ? TowerScene.foundTower(player, 0, 40 * i, "Tower " + i) : first;
            first = first == null ? other : first;
            int slot = TowerScene.takeSmallSeal(player, other);
            // takeSmallSeal leaves the player at the other tower's seal, so the player is moved
            // back near the desk before opening it.
            player.setPos(0.5, 0, 0.5);
            RavenDeskMenu menu = TowerScene.openDesk(player, desk);
            insertSeal(menu, slot);
            if (i > 30) {
                assertEquals(i == 31 ? TowerConnectionResult.SOURCE_FULL : TowerConnectionResult.ALREADY_CONNECTED,
                        menu.getSyncedSealConnectionResult());
            }
            // Actions 3 and 2 are also sent in the refused rounds; the final count of 30 shows
            // they were refused.
            TowerScene.send(new RavenDeskSealActionPayload(menu.containerId, 3));
            TowerScene.send(new RavenDeskSealActionPayload(menu.containerId, 2));
            // Closing the container lets the next round open a fresh desk menu.
            player.closeContainer();
        }
        assertEquals(30, home.getConnections().size());
    }

    /** Opens the seal registration and shift-clicks the hotbar slot's seal into the desk. */
    static void insertSeal(RavenDeskMenu menu, int hotbarSlot) {
        // Registration has to be open before the seal goes in.
        TowerScene.send(new RavenDeskSealActionPayload(menu.containerId, 0));
        // Shift-clicks through the client game mode, addressing the hotbar slot by its desk menu
        // index, which is one past the hotbar number.
        Minecraft.getInstance().gameMode.handleContainerInput(menu.containerId, 1 + hotbarSlot, 0,
                ContainerInput.QUICK_MOVE, Minecraft.getInstance().player);
    }
}
