/*
 * Tests a mobile seal's lifetime in game ticks. The seal is issued from the desk as a dropped item
 * bound to the tower. Rather than wait out its life, the test jumps the level's game time to just
 * before expiry. The expiry tick is rebuilt as the current time plus getRemainingTicks, so every
 * jump is relative to whatever lifetime the item carries. Messages the player receives are
 * compared by their translation keys.
 */
package com.quavizo.ravenstower.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.item.RavenMobileSealItem;
import com.quavizo.ravenstower.menu.RavenDeskMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J6: the desk issues a mobile seal, which warns its carrier before it expires and vanishes when dropped and expired. */
class MobileSealTest {
    @Test
    void deskIssuesMobileSealThatWarnsAndExpiresInTheInventory() {
        ServerPlayer player = TestHost.start();
        RavenTowerRecord tower = TowerScene.foundTower(player, 0, 0, "Rookery");
        TowerScene.tameRaven(player);
        BlockPos desk = TowerScene.placeDesk(player, new BlockPos(-3, 0, 0));
        RavenDeskMenu menu = TowerScene.openDesk(player, desk);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, RavenDeskMenu.ISSUE_MOBILE_SEAL_BUTTON);
        ItemEntity issued = mobileSeals(desk).get(0);
        // The seal records the id of the tower whose desk issued it.
        assertEquals(tower.getTowerId(), RavenMobileSealItem.getTowerId(issued.getItem()));
        player.closeContainer();

        ServerLevel level = TestHost.level();
        player.getInventory().setSelectedSlot(8);
        // Standing on the dropped seal picks it up within the 12 ticks below; the assertion
        // expects it in slot 0.
        player.setPos(issued.getX(), issued.getY(), issued.getZ());
        TestHost.tick(12);
        ItemStack carried = player.getInventory().getItem(0);
        assertTrue(carried.getItem() instanceof RavenMobileSealItem);
        long expiry = level.getGameTime() + RavenMobileSealItem.getRemainingTicks(carried, level.getGameTime());
        // Starting 11,900 ticks before expiry and ticking 20 leaves 11,880 to go, which must bring
        // exactly one message, the warning.
        level.setGameTime(expiry - 11_900);
        TestHost.tick(20);
        assertEquals(List.of("message.ravens_tower.mobile_seal.warning"), keys(player.receivedMessages()));
        // The warning's second argument reads 10 at that point.
        assertEquals(10, ((TranslatableContents) player.receivedMessages().get(0).getContents()).getArgs()[1]);

        // One tick before expiry plus 20 ticks passes the end: slot 0 empties and used_up follows
        // the warning, which stays first in the received list.
        level.setGameTime(expiry - 1);
        TestHost.tick(20);
        assertTrue(player.getInventory().getItem(0).isEmpty());
        assertEquals("message.ravens_tower.mobile_seal.used_up", keys(player.receivedMessages()).get(1));
    }

    @Test
    void droppedMobileSealVanishesOnceExpired() {
        ServerPlayer player = TestHost.start();
        TowerScene.foundTower(player, 0, 0, "Rookery");
        TowerScene.tameRaven(player);
        BlockPos desk = TowerScene.placeDesk(player, new BlockPos(-3, 0, 0));
        RavenDeskMenu menu = TowerScene.openDesk(player, desk);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, RavenDeskMenu.ISSUE_MOBILE_SEAL_BUTTON);
        ItemEntity issued = mobileSeals(desk).get(0);
        ServerLevel level = TestHost.level();
        long expiry = level.getGameTime() + RavenMobileSealItem.getRemainingTicks(issued.getItem(), level.getGameTime());
        // Forty ticks before expiry: after 20 ticks the seal still lies on the ground, and after
        // 40 more it is past expiry and removed.
        level.setGameTime(expiry - 40);
        TestHost.tick(20);
        assertEquals(1, mobileSeals(desk).size());
        TestHost.tick(40);
        assertTrue(issued.isRemoved());
    }

    private static List<ItemEntity> mobileSeals(BlockPos desk) {
        return TestHost.level().getEntitiesOfClass(ItemEntity.class, new AABB(desk).inflate(4),
                e -> e.getItem().getItem() instanceof RavenMobileSealItem);
    }

    private static List<String> keys(List<Component> messages) {
        // Casts each message's contents to TranslatableContents, so a literal message would make
        // this throw.
        return messages.stream().map(m -> ((TranslatableContents) m.getContents()).getKey()).toList();
    }
}
