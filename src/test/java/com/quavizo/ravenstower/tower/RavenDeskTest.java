/*
 * Checks the raven's desk from three sides: how it binds to the viewer's tower and lists it on the
 * client, which status its menu reports when a condition is missing, and how candles go on, light
 * and come off. Each test starts a fresh host and builds its scene with TowerScene helpers. Tower,
 * desk and ravens are placed in a set order, because the reported status depends on what already
 * exists. The client's menu is read through Minecraft.getInstance().player.containerMenu after
 * opening, and the server's through the player's own menu.
 */
package com.quavizo.ravenstower.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.block.RavenDeskBlock;
import com.quavizo.ravenstower.block.entity.RavenDeskBlockEntity;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.menu.RavenDeskStatus;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.Test;

/** J4: the raven's desk binds to the viewer's tower, reports its status, lists it, and holds candles. */
class RavenDeskTest {
    @Test
    void deskBindsToTowerAndListsRavensCagesAndPerchesOnTheClient() {
        ServerPlayer player = TestHost.start();
        RavenTowerRecord tower = TowerScene.foundTower(player, 0, 0, "Rookery");
        AbstractRavenEntity raven = TowerScene.tameRaven(player);
        BlockPos desk = TowerScene.placeDesk(player, new BlockPos(-3, 0, 0));
        ServerLevel level = TestHost.level();
        // The desk is two blocks tall; its upper half sits in the block above the position
        // placeDesk returns.
        assertEquals(DoubleBlockHalf.UPPER, level.getBlockState(desk.above()).getValue(RavenDeskBlock.HALF));

        // A cage and a perch are placed from their items onto blocks at y -1, facing up; twenty
        // ticks pass before the desk is opened and lists one of each.
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_CAGE_BASIC.get()), new BlockPos(3, -1, -3), Direction.UP);
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_PERCH_BASIC.get()), new BlockPos(-3, -1, 3), Direction.UP);
        TestHost.tick(20);
        TowerScene.openDesk(player, desk);
        // After opening, the tower record holds this desk's position.
        assertEquals(desk, tower.getDeskPos().orElseThrow());
        RavenDeskMenu client = (RavenDeskMenu) Minecraft.getInstance().player.containerMenu;
        assertEquals(RavenDeskStatus.READY, client.getStatus());
        assertTrue(client.isTowerOwner());
        assertEquals(raven.getUUID(), client.getRavenEntries().get(0).ravenId());
        assertEquals(1, client.getCageEntries().size());
        assertTrue(client.getCageEntries().get(0).isFree());
        assertEquals(1, client.getPerchEntries().size());
    }

    @Test
    void deskReportsNoTowerNoRavenOccupiedAndNoPermission() {
        ServerPlayer player = TestHost.start();
        // A wall at z 80 with no tower founded leaves the desk nothing to bind to.
        TowerScene.wallAt(0, 80);
        player.setPos(0.5, 0, 80.5);
        BlockPos lonely = TowerScene.placeDesk(player, new BlockPos(-3, 0, 80));
        assertEquals(RavenDeskStatus.NO_TOWER, TowerScene.openDesk(player, lonely).getStatus());
        player.closeContainer();

        TowerScene.foundTower(player, 0, 0, "Rookery");
        BlockPos desk = TowerScene.placeDesk(player, new BlockPos(-3, 0, 0));
        // A tower with no tamed raven reports NO_TAMED_RAVEN.
        assertEquals(RavenDeskStatus.NO_TAMED_RAVEN, TowerScene.openDesk(player, desk).getStatus());
        player.closeContainer();

        TowerScene.tameRaven(player);
        // The tower already holds the first desk, so a second one reports DESK_OCCUPIED.
        BlockPos second = TowerScene.placeDesk(player, new BlockPos(-3, 0, -3));
        assertEquals(RavenDeskStatus.DESK_OCCUPIED, TowerScene.openDesk(player, second).getStatus());
        player.closeContainer();
        // Breaking the upper half also removes the lower one, which frees the tower for the second
        // desk.
        assertTrue(player.gameMode.destroyBlock(desk.above()));
        assertTrue(TestHost.level().getBlockState(desk).isAir());
        assertEquals(RavenDeskStatus.READY, TowerScene.openDesk(player, second).getStatus());
        player.closeContainer();
        desk = second;

        // A second player uses the desk with an empty hand, and the server-side menu reports
        // NO_PERMISSION for them.
        ServerPlayer stranger = TestHost.join("Stranger");
        stranger.setPos(player.getX(), player.getY(), player.getZ());
        TestHost.useOn(stranger, ItemStack.EMPTY, desk, Direction.UP);
        assertEquals(RavenDeskStatus.NO_PERMISSION, ((RavenDeskMenu) stranger.containerMenu).getStatus());
    }

    @Test
    void candlesGoInLightAndComeBackOut() {
        ServerPlayer player = TestHost.start();
        TowerScene.wallAt(0, 0);
        BlockPos desk = TowerScene.placeDesk(player, new BlockPos(-3, 0, 0));
        ServerLevel level = TestHost.level();
        RavenDeskBlockEntity entity = (RavenDeskBlockEntity) level.getBlockEntity(desk);
        // Eight candles, more than fit: seven uses on the upper half stop at six placed.
        ItemStack candles = new ItemStack(Items.CANDLE).copyWithCount(8);
        for (int i = 0; i < 7; i++) TestHost.useOn(player, candles, desk.above(), Direction.UP);
        assertEquals(6, entity.getPlacedCandleCount());

        // Flint and steel on the lower half lights the candles.
        TestHost.useOn(player, new ItemStack(Items.FLINT_AND_STEEL), desk, Direction.UP);
        assertTrue(level.getBlockState(desk).getValue(RavenDeskBlock.LIT));
        // Sneaking with an empty hand first puts out the light; only a second use takes the
        // candles off.
        player.setShiftKeyDown(true);
        TestHost.useOn(player, ItemStack.EMPTY, desk, Direction.UP);
        assertFalse(level.getBlockState(desk).getValue(RavenDeskBlock.LIT));
        TestHost.useOn(player, ItemStack.EMPTY, desk, Direction.UP);
        assertEquals(0, entity.getPlacedCandleCount());
        int returned = 0;
        // Sums candles over every slot, since returned candles may be split across stacks; all six
        // must come back.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(Items.CANDLE)) returned += player.getInventory().getItem(slot).getCount();
        }
        assertEquals(6, returned);
    }
}
