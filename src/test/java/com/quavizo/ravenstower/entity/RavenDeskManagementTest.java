/*
 * Drives the desk's management actions by sending payloads with the open desk menu's id and
 * reading results from saved data, the server entity or the client menu. After most changes the
 * tests run 21 ticks before checking the desk's lists. Covered are profession choice, cage and
 * perch assignment, expedition perches for cargo ravens, and removal of dead ravens, including a
 * full tower where a dead raven still holds a place.
 */
package com.quavizo.ravenstower.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.cargo.RavenExpeditionAssignments;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.network.RavenAssignCagePayload;
import com.quavizo.ravenstower.network.RavenAssignPerchPayload;
import com.quavizo.ravenstower.network.RavenChooseProfessionPayload;
import com.quavizo.ravenstower.network.RavenDeskRemoveDeadRavenPayload;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenPerchSavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** J21: at the desk the owner chooses a profession, assigns a cage, a perch or an expedition perch, and removes a dead raven. */
class RavenDeskManagementTest {
    @Test
    void ownerGivesProfessionCagePerchAndRemovesDeadRaven() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        CourierScene.tower(player, 0, "Rookery");
        BlockPos desk = CourierScene.place(player, ModItems.RAVENS_DESK.get(), 3, 0);
        UUID id = CourierScene.tame(player);
        // Cage at x -5 and perch at x 5; the cage is the desk's first cage entry.
        CourierScene.place(player, ModItems.RAVEN_CAGE_BASIC.get(), -5, 3);
        BlockPos perch = CourierScene.place(player, ModItems.RAVEN_PERCH_BASIC.get(), 5, 3);
        TestHost.tick(21);
        RavenDeskMenu menu = CourierScene.openDesk(player, desk);
        assertEquals(1, menu.getRavenEntries().size());

        // A classless raven gets no cage; a chosen profession turns it into a courier raven.
        CourierScene.send(new RavenAssignCagePayload(menu.containerId, id, menu.getCageEntries().get(0).pos()));
        // The cage assignment sent before a profession was chosen leaves the cage unassigned.
        assertEquals(null, RavenCageSavedData.get(TestHost.server()).getAssignedRaven(level, menu.getCageEntries().get(0).pos()));
        CourierScene.send(new RavenChooseProfessionPayload(menu.containerId, id, RavenProfession.MESSENGER.getId()));
        TestHost.tick(21);
        // Same UUID, but after 21 ticks the entity found is a CourierRavenEntity.
        CourierRavenEntity raven = assertInstanceOf(CourierRavenEntity.class, level.getEntity(id));
        assertEquals(RavenProfession.MESSENGER, raven.getProfession());
        RavenDeskMenu client = (RavenDeskMenu) Minecraft.getInstance().player.containerMenu;
        // The client's copy of the desk menu shows the new profession id too.
        assertEquals(RavenProfession.MESSENGER.getId(), client.getRavenEntries().get(0).professionId());

        BlockPos cagePos = menu.getCageEntries().get(0).pos();
        CourierScene.send(new RavenAssignCagePayload(menu.containerId, id, cagePos));
        assertEquals(id, RavenCageSavedData.get(TestHost.server()).getAssignedRaven(level, cagePos));
        CourierScene.send(new RavenAssignPerchPayload(menu.containerId, id, perch));
        // Cage and perch assignments live in separate saved data, each looked up by position.
        assertEquals(id, RavenPerchSavedData.get(TestHost.server()).getAssignedRaven(level, perch));
        // A living raven's entry cannot be removed.
        CourierScene.send(new RavenDeskRemoveDeadRavenPayload(menu.containerId, id));
        TestHost.tick(21);
        // The entry count is read only after 21 ticks, so a removal applied late would still show.
        assertEquals(1, menu.getRavenEntries().size());
        player.closeContainer();

        // The dead raven stays listed until the owner removes it.
        raven.kill(level);
        TestHost.tick(21);
        // Reopened after the death, the desk shows the entry marked dead rather than dropped.
        menu = CourierScene.openDesk(player, desk);
        TestHost.tick(21);
        assertTrue(menu.getRavenEntries().get(0).dead());
        CourierScene.send(new RavenDeskRemoveDeadRavenPayload(menu.containerId, id));
        TestHost.tick(21);
        // Only the owner's removal empties the list.
        assertTrue(menu.getRavenEntries().isEmpty());
    }

    @Test
    void cargoRavenIsAssignedAnExpeditionPerch() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        CourierScene.tower(player, 0, "Rookery");
        BlockPos desk = CourierScene.place(player, ModItems.RAVENS_DESK.get(), 3, 0);
        UUID id = CourierScene.tame(player);
        BlockPos perch = CourierScene.place(player, ModItems.EXPEDITION_PERCH_BASIC.get(), 5, 3);
        TestHost.tick(21);
        RavenDeskMenu menu = CourierScene.openDesk(player, desk);
        CourierScene.send(new RavenChooseProfessionPayload(menu.containerId, id, RavenProfession.CARGO.getId()));
        TestHost.tick(21);
        CourierScene.send(new RavenAssignPerchPayload(menu.containerId, id, perch));
        // A cargo raven's expedition perch is recorded in RavenExpeditionAssignments, not the
        // perch saved data used for the messenger.
        assertEquals(id, RavenExpeditionAssignments.get(level).assigned(level, perch));
        assertFalse(menu.getPerchEntries().isEmpty());
    }

    @Test
    void deadRavenKeepsItsPlaceInAFullTowerUntilRemovedAtDesk() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        CourierScene.tower(player, 0, "Rookery");
        BlockPos desk = CourierScene.place(player, ModItems.RAVENS_DESK.get(), 3, 0);
        List<UUID> ravens = new ArrayList<>();
        // Exactly MAX_ADULT_RAVENS tamed ravens fill the tower.
        for (int i = 0; i < RavenTowerRecord.MAX_ADULT_RAVENS; i++) ravens.add(CourierScene.tame(player));
        level.getEntity(ravens.get(0)).kill(level);
        // The raven tamed after one death stays out: the dead one still holds its place.
        UUID late = CourierScene.tame(player);
        // The first tower the player owns is the Rookery built above.
        RavenTowerRecord tower = RavenTowerSavedData.get(TestHost.server()).getOwnedTowers(player.getUUID()).get(0);
        assertFalse(tower.containsRaven(late));

        // The desk still lists them all, the dead one included; once it is removed the late raven moves in.
        RavenDeskMenu menu = CourierScene.openDesk(player, desk);
        TestHost.tick(21);
        RavenDeskMenu client = (RavenDeskMenu) Minecraft.getInstance().player.containerMenu;
        // The count equals MAX_ADULT_RAVENS, so the late raven has no entry yet.
        assertEquals(RavenTowerRecord.MAX_ADULT_RAVENS, client.getRavenEntries().size());
        CourierScene.send(new RavenDeskRemoveDeadRavenPayload(menu.containerId, ravens.get(0)));
        TestHost.tick(21);
        // The record read before the removal now holds the late raven, without any further step
        // from the test.
        assertTrue(tower.containsRaven(late));
    }
}
