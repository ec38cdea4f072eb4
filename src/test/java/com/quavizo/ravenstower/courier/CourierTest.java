/*
 * Drives three courier runs on a live test server with CourierScene helpers and TestHost ticks: a
 * delivery to a connected tower's reception perch and the flight home, a delivery to the holder of
 * a mobile seal, and the perch menu's check on what a messenger may carry. Each wait is a bounded
 * tick loop that ends when the courier stage changes, so a stuck raven fails the next stage
 * assertion rather than hanging the test.
 */
package com.quavizo.ravenstower.courier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.item.RavenMobileSealItem;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.menu.RavenCourierReceiveMenu;
import com.quavizo.ravenstower.menu.RavenPerchMenu;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J24 (and J28 delivery XP): a courier raven loaded at its perch flies to a connected tower's reception perch or a mobile seal's holder. */
class CourierTest {
    @Test
    void courierDeliversToReceptionPerchAndReturnsHome() {
        ServerPlayer player = TestHost.start();
        // The far tower is built first and its seal position kept for the connection, with its
        // reception perch placed at x 65 beside it.
        BlockPos farSeal = CourierScene.tower(player, 60, "Far");
        BlockPos reception = CourierScene.place(player, ModItems.RECEPTION_PERCH_BASIC.get(), 65, 3);
        CourierScene.tower(player, 0, "Home");
        CourierRavenEntity raven = CourierScene.raven(player, 0, RavenProfession.MESSENGER);
        // Links home to the far seal through the block at (3, 64, 0), the position the second test
        // opens as the home desk.
        CourierScene.connect(player, new BlockPos(3, 64, 0), farSeal);
        CourierScene.standAt(player, 0);
        RavenPerchMenu menu = CourierScene.openPerch(player, 0);

        CourierScene.loadAndSend(player, menu, "Far");
        assertEquals(CourierStage.OUTBOUND, raven.courier().stage);

        player.setPos(62.5, 64, 1.5);
        // At most 2000 single ticks; the loop stops as soon as the stage leaves OUTBOUND.
        for (int i = 0; i < 2000 && raven.courier().stage == CourierStage.OUTBOUND; i++) TestHost.tick(1);
        assertEquals(CourierStage.WAITING_TOWER, raven.courier().stage);
        int xp = raven.career().xp();
        // Delivery XP is checked as a window of 16 to 20 for a flight of about 60 blocks, not as
        // one exact value.
        assertTrue(xp >= 16 && xp <= 20, "career XP for a delivery of some 60 blocks: " + xp);
        assertTrue(player.receivedOverlayMessages().stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t
                && t.getKey().equals("message.ravens_tower.you_have_mail")));
        RavenTowerSavedData towers = RavenTowerSavedData.get(TestHost.server());
        // Both ends of the connection, home and target, must log this raven as the first timeline
        // entry of their first connection.
        for (RavenTowerRecord tower : new RavenTowerRecord[] {towers.getTower(raven.courier().home), towers.getTower(raven.courier().target)})
            assertEquals(raven.getUUID(), tower.getConnections().get(0).getTimeline().get(0).ravenId(), "timeline of " + tower.getName());

        // A player who does not own the towers uses the same perch; his open menu is still his own
        // inventory, so no receive menu opened.
        ServerPlayer stranger = TestHost.join("Stranger");
        stranger.setPos(62.5, 64, 1.5);
        CourierScene.use(stranger, reception);
        assertSame(stranger.inventoryMenu, stranger.containerMenu, "a stranger to the tower gets no mail");
        CourierScene.use(player, reception);
        RavenCourierReceiveMenu receive = assertInstanceOf(RavenCourierReceiveMenu.class, player.containerMenu);
        // Quick-moving menu slot 0 moves the delivered writable book into the owner's inventory.
        CourierScene.click(player, 0, ContainerInput.QUICK_MOVE);
        assertTrue(player.getInventory().items().stream().anyMatch(s -> s.is(Items.WRITABLE_BOOK)));
        // Button 0 of the receive menu sends the raven off, and its stage is RETURNING at once.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(receive.containerId, 0);
        assertEquals(CourierStage.RETURNING, raven.courier().stage);
        for (int i = 0; i < 2000 && raven.courier().active(); i++) TestHost.tick(1);
        assertEquals(CourierStage.IDLE, raven.courier().stage);
        // Its position is checked against the home tower's whole area, not an exact perch spot.
        assertTrue(RavenTowerSavedData.isWithinTowerArea(towers.getTower(raven.courier().home), raven.getX(), raven.getY(), raven.getZ()),
                "back in its home tower");
    }

    @Test
    void mobileSealDeliveryWaitsForItsHolderAndOpensOnlyToHim() {
        ServerPlayer player = TestHost.start();
        CourierScene.tower(player, 0, "Home");
        CourierRavenEntity raven = CourierScene.raven(player, 0, RavenProfession.MESSENGER);
        player.getInventory().setSelectedSlot(8);
        player.setPos(3.5, 64, 2.5);
        RavenDeskMenu desk = CourierScene.openDesk(player, new BlockPos(3, 64, 0));
        // Button 100 of the home desk yields a mobile seal as a dropped item; after 5 ticks the
        // test takes the first item entity within 8 blocks as that seal.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(desk.containerId, 100);
        player.closeContainer();
        TestHost.tick(5);
        ItemEntity seal = player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8), e -> true).get(0);
        player.setPos(seal.getX(), 64, seal.getZ());
        TestHost.tick(20);
        assertTrue(player.getInventory().getItem(0).getItem() instanceof RavenMobileSealItem, "the player carries the seal");

        CourierScene.standAt(player, 0);
        // The target is picked with RavenCourierTarget::mobile instead of a tower name, so the
        // raven follows the seal's holder.
        CourierScene.loadAndSend(player, CourierScene.openPerch(player, 0), RavenCourierTarget::mobile);
        player.setPos(12.5, 64, 8.5);
        for (int i = 0; i < 1000 && raven.courier().stage == CourierStage.OUTBOUND; i++) TestHost.tick(1);
        assertEquals(CourierStage.WAITING_MOBILE, raven.courier().stage);
        // Waiting for the holder ends within 4 blocks of the player, who moved to (12.5, 8.5)
        // after sending.
        assertTrue(raven.distanceTo(player) <= 4);

        ServerPlayer friend = TestHost.join("Friend");
        friend.setPos(11.5, 64, 8.5);
        friend.interactOn(raven, InteractionHand.MAIN_HAND);
        assertSame(friend.inventoryMenu, friend.containerMenu, "only the seal's holder opens the raven");
        player.interactOn(raven, InteractionHand.MAIN_HAND);
        assertInstanceOf(RavenCourierReceiveMenu.class, player.containerMenu);
    }

    @Test
    void aMessengerTakesOnlyMessagesAndAnUnsentLoadGoesBack() {
        ServerPlayer player = TestHost.start();
        CourierScene.tower(player, 0, "Home");
        CourierRavenEntity raven = CourierScene.raven(player, 0, RavenProfession.MESSENGER);
        CourierScene.openPerch(player, 0);
        player.getInventory().setItem(0, new ItemStack(Items.STONE));
        // The stone is picked up from slot 0, dropped at slot 9 and put back at slot 0; the
        // raven's inventory stays empty throughout.
        CourierScene.click(player, 0, ContainerInput.PICKUP);
        CourierScene.click(player, 9, ContainerInput.PICKUP);
        assertTrue(raven.courier().inventory.isEmpty(), "a stone is no message");
        CourierScene.click(player, 0, ContainerInput.PICKUP);

        player.getInventory().setItem(1, new ItemStack(Items.WRITABLE_BOOK));
        CourierScene.click(player, 1, ContainerInput.QUICK_MOVE);
        assertTrue(raven.courier().inventory.getItem(0).is(Items.WRITABLE_BOOK));
        // Closing the perch menu before a send hands the loaded book back to the inventory slot it
        // came from.
        player.closeContainer();
        assertTrue(raven.courier().inventory.isEmpty());
        assertTrue(player.getInventory().getItem(1).is(Items.WRITABLE_BOOK), "the unsent book comes back");
    }
}
