/*
 * Issues a tower key from the desk through menu button clicks, then locks and unlocks a hatch with
 * it and revokes it. Each desk action needs a prepare click followed by a confirm click.
 * Confirming with nothing prepared, after a cancel, or after the preparation has lapsed yields no
 * key. The overlay messages the player received are checked in order at the end.
 */
package com.quavizo.ravenstower.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.block.RavenHatchBlock;
import com.quavizo.ravenstower.block.entity.RavenHatchBlockEntity;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.item.RavenTowerKeyItem;
import com.quavizo.ravenstower.menu.RavenDeskMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J7: the desk issues and revokes tower keys; a key locks and unlocks a hatch, a revoked one is refused. */
class TowerKeyTest {
    @Test
    void issuedKeyLocksAndUnlocksHatchAndRevokedKeyIsRefused() {
        ServerPlayer player = TestHost.start();
        TowerScene.foundTower(player, 0, 0, "Rookery");
        TowerScene.tameRaven(player);
        BlockPos desk = TowerScene.placeDesk(player, new BlockPos(-3, 0, 0));
        RavenDeskMenu menu = TowerScene.openDesk(player, desk);
        // Confirm with nothing prepared, then prepare and cancel before confirming: neither
        // confirm may drop a key.
        click(menu, RavenDeskMenu.CONFIRM_TOWER_KEY_ACTION);
        click(menu, RavenDeskMenu.PREPARE_TOWER_KEY);
        click(menu, RavenDeskMenu.CANCEL_TOWER_KEY_ACTION);
        click(menu, RavenDeskMenu.CONFIRM_TOWER_KEY_ACTION);
        click(menu, RavenDeskMenu.PREPARE_TOWER_KEY);
        // Waiting 601 ticks lets this preparation lapse, so the next confirm also yields nothing.
        // The single empty check covers all three refused confirms, because dropped items would
        // still be lying there.
        TestHost.tick(601);
        click(menu, RavenDeskMenu.CONFIRM_TOWER_KEY_ACTION);
        assertTrue(keys(desk).isEmpty());
        click(menu, RavenDeskMenu.PREPARE_TOWER_KEY);
        click(menu, RavenDeskMenu.CONFIRM_TOWER_KEY_ACTION);
        // The test uses the dropped item's own stack as the key and does not pick it up.
        ItemStack key = keys(desk).get(0).getItem();
        assertTrue(key.getItem() instanceof RavenTowerKeyItem);

        BlockPos hatch = new BlockPos(2, 0, -2);
        // The small hatch is placed on the stone floor, so it stands at y 0.
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_HATCH_BASIC_SMALL.get()), hatch.below(), Direction.UP);
        RavenHatchBlockEntity lock = (RavenHatchBlockEntity) TestHost.level().getBlockEntity(hatch);
        TestHost.useOn(player, key, hatch, Direction.UP);
        assertTrue(lock.isTowerLocked());
        // An empty hand cannot open a locked hatch: it stays closed after 10 ticks.
        TestHost.useOn(player, ItemStack.EMPTY, hatch, Direction.UP);
        TestHost.tick(10);
        assertFalse(TestHost.level().getBlockState(hatch).getValue(RavenHatchBlock.OPEN));
        TestHost.useOn(player, key, hatch, Direction.UP);
        assertFalse(lock.isTowerLocked());
        // Locks the hatch again, so after the revocation below the refused key leaves it locked.
        TestHost.useOn(player, key, hatch, Direction.UP);

        click(menu, RavenDeskMenu.PREPARE_KEY_REVOCATION);
        click(menu, RavenDeskMenu.CONFIRM_TOWER_KEY_ACTION);
        TestHost.useOn(player, key, hatch, Direction.UP);
        assertTrue(lock.isTowerLocked());
        // Each message is cut down to the last dot-separated part of its translation key. The
        // refused confirms and the empty-hand use add no entries.
        List<String> shown = player.receivedOverlayMessages().stream()
                .map(m -> ((TranslatableContents) m.getContents()).getKey()).toList();
        assertEquals(List.of("issued", "locked", "unlocked", "locked", "revoked", "invalid"),
                shown.stream().map(k -> k.substring(k.lastIndexOf('.') + 1)).toList());
    }

    private static void click(RavenDeskMenu menu, int button) {
        // Sends the button click from the client, as the desk screen's buttons would.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, button);
    }

    private static List<ItemEntity> keys(BlockPos desk) {
        // Collects dropped tower keys within 4 blocks of the desk.
        return TestHost.level().getEntitiesOfClass(ItemEntity.class, new AABB(desk).inflate(4),
                e -> e.getItem().getItem() instanceof RavenTowerKeyItem);
    }
}
