package com.quavizo.ravenstower.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.block.RavenWallSealBlock;
import com.quavizo.ravenstower.client.screen.RavenTowerNameScreen;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.item.RavenSmallSealItem;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.menu.RavenTowerNameMenu;
import com.quavizo.ravenstower.network.RavenChooseProfessionPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J1, J2, J3: found a tower with a wall seal and name it, take a small seal, break the seal. */
class WallSealTest {
    @Test
    void placingWallSealFoundsTowerAndNamingMenuNamesIt() {
        ServerPlayer player = TestHost.start();
        BlockPos seal = TowerScene.placeSeal(player, TowerScene.wallAt(0, 0));
        ServerLevel level = TestHost.level();
        for (BlockPos part : List.of(seal, seal.west(), seal.above(), seal.west().above())) {
            assertInstanceOf(RavenWallSealBlock.class, level.getBlockState(part).getBlock(), part.toString());
        }
        RavenTowerRecord tower = TowerScene.towers().findExistingTowerAt(level.dimension(), seal);
        assertEquals(player.getUUID(), tower.getOwnerId());
        RavenTowerNameMenu menu = assertInstanceOf(RavenTowerNameMenu.class, player.containerMenu);
        assertInstanceOf(RavenTowerNameScreen.class, Minecraft.getInstance().gui.screen());

        TowerScene.sendName(menu, "  Rookery ");
        assertEquals("Rookery", tower.getName());
        assertTrue(tower.isActive());
        assertSame(player.inventoryMenu, player.containerMenu);
    }

    @Test
    void namingRefusesBlankBadLongAndTakenNamesAndClosingUnnamedMakesTowerDormant() {
        ServerPlayer player = TestHost.start();
        TowerScene.foundTower(player, 0, 0, "Rookery");
        BlockPos seal = TowerScene.placeSeal(player, TowerScene.wallAt(40, 0));
        RavenTowerRecord tower = TowerScene.towers().findExistingTowerAt(TestHost.level().dimension(), seal);
        RavenTowerNameMenu menu = (RavenTowerNameMenu) player.containerMenu;
        RavenTowerNameMenu clientMenu = (RavenTowerNameMenu) Minecraft.getInstance().player.containerMenu;
        for (String bad : List.of("   ", "Crow\u0007s")) {
            TowerScene.sendName(menu, bad);
            assertEquals(RavenTowerNameMenu.ERROR_INVALID_NAME, clientMenu.getError(), bad);
        }
        assertThrows(RuntimeException.class, () -> TowerScene.sendName(menu, "R".repeat(31)));
        TowerScene.sendName(menu, "ROOKERY");
        assertEquals(RavenTowerNameMenu.ERROR_NAME_TAKEN, clientMenu.getError());
        assertEquals("", tower.getName());
        assertSame(menu, player.containerMenu);

        Minecraft.getInstance().gui.screen().onClose();
        assertSame(player.inventoryMenu, player.containerMenu);
        assertEquals(RavenTowerStatus.DORMANT, tower.getStatus());
        assertTrue(TestHost.level().getBlockState(seal).isAir());
        assertEquals(1, drops(seal, ModItems.WALLSEAL_BASIC.get()).size());
    }

    @Test
    void placementNeedsAWideWallFaceAndRoomFromOtherTowers() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = TestHost.level();
        BlockPos wall = TowerScene.wallAt(0, 0);
        ItemStack seals = new ItemStack(ModItems.WALLSEAL_BASIC.get()).copyWithCount(3);
        TestHost.useOn(player, seals, wall.above(2), Direction.UP);
        level.setBlock(wall.west(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        TestHost.useOn(player, seals, wall, Direction.NORTH);
        assertEquals(3, seals.getCount());
        assertNull(TowerScene.towers().findExistingTowerAt(level.dimension(), wall.north()));

        TowerScene.foundTower(player, 0, 40, "Rookery");
        ServerPlayer stranger = TestHost.join("Stranger");
        stranger.setPos(20.5, 0, 40.5);
        TestHost.useOn(stranger, seals, TowerScene.wallAt(20, 40), Direction.NORTH);
        assertEquals(3, seals.getCount());
        assertEquals(1, TowerScene.towers().getOwnedTowers(player.getUUID()).size());
        assertTrue(TowerScene.towers().getOwnedTowers(stranger.getUUID()).isEmpty());
    }

    @Test
    void sneakUseByOwnerDropsBoundSmallSealButNotForOthers() {
        ServerPlayer player = TestHost.start();
        RavenTowerRecord tower = TowerScene.foundTower(player, 0, 0, "Rookery");
        BlockPos upperRight = tower.getSealPos().west().above();
        player.setShiftKeyDown(true);
        TestHost.useOn(player, ItemStack.EMPTY, upperRight, Direction.NORTH);
        List<ItemEntity> seals = drops(upperRight, ModItems.SEAL_BASIC.get());
        assertEquals(1, seals.size());
        assertEquals(tower.getTowerId(), RavenSmallSealItem.getTowerId(seals.get(0).getItem()));
        seals.get(0).discard();

        ServerPlayer stranger = TestHost.join("Stranger");
        stranger.setPos(player.getX(), player.getY(), player.getZ());
        stranger.setShiftKeyDown(true);
        TestHost.useOn(stranger, ItemStack.EMPTY, tower.getSealPos(), Direction.NORTH);
        player.setShiftKeyDown(false);
        TestHost.useOn(player, ItemStack.EMPTY, tower.getSealPos(), Direction.NORTH);
        assertEquals(0, drops(upperRight, ModItems.SEAL_BASIC.get()).size());
    }

    @Test
    void ownerBreakingSealGetsItBackAndTowerSleepsUntilPlacedAgain() {
        ServerPlayer player = TestHost.start();
        RavenTowerRecord tower = TowerScene.foundTower(player, 0, 0, "Rookery");
        BlockPos seal = tower.getSealPos();
        assertTrue(player.gameMode.destroyBlock(seal.above()));
        ServerLevel level = TestHost.level();
        for (BlockPos part : List.of(seal, seal.west(), seal.above(), seal.west().above())) assertTrue(level.getBlockState(part).isAir());
        assertEquals(RavenTowerStatus.DORMANT, tower.getStatus());
        assertEquals(1, drops(seal, ModItems.WALLSEAL_BASIC.get()).size());

        TowerScene.placeSeal(player, seal.south());
        assertEquals(RavenTowerStatus.ACTIVE, tower.getStatus());
        assertEquals("Rookery", tower.getName());
    }

    @Test
    void strangerBreakingSealDestroysTowerWithoutDropAndAlertsItsRavens() {
        ServerPlayer player = TestHost.start();
        RavenTowerRecord tower = TowerScene.foundTower(player, 0, 0, "Rookery");
        UUID hunter = TowerScene.tameRaven(player).getUUID();
        RavenDeskMenu desk = TowerScene.openDesk(player, TowerScene.placeDesk(player, new BlockPos(-3, 0, 0)));
        TowerScene.send(new RavenChooseProfessionPayload(desk.containerId, hunter, RavenProfession.HUNTING.getId()));
        player.closeContainer();
        TestHost.tick(1);
        ServerPlayer stranger = TestHost.join("Stranger");
        stranger.setPos(1.5, 0, 0.5);
        assertTrue(stranger.gameMode.destroyBlock(tower.getSealPos()));
        AbstractRavenEntity raven = (AbstractRavenEntity) TestHost.level().getEntity(hunter);
        assertSame(stranger, raven.getTowerAlarmTarget());
        assertEquals(RavenTowerStatus.DESTROYED, tower.getStatus());
        assertEquals(0, drops(tower.getSealPos(), ModItems.WALLSEAL_BASIC.get()).size());
        assertNull(TowerScene.towers().findExistingTowerAt(TestHost.level().dimension(), tower.getSealPos()));
    }

    private static List<ItemEntity> drops(BlockPos near, Item item) {
        return TestHost.level().getEntitiesOfClass(ItemEntity.class, new AABB(near).inflate(3), e -> e.getItem().is(item));
    }
}
