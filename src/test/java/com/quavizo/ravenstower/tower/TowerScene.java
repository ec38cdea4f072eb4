package com.quavizo.ravenstower.tower;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.item.RavenSmallSealItem;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.menu.RavenTowerNameMenu;
import com.quavizo.ravenstower.network.RavenPayload;
import com.quavizo.ravenstower.network.RavenTowerNamePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** The scenes the tower tests share: a floor, a wall seal, a desk and a tamed raven, set up as a player does. */
final class TowerScene {
    private TowerScene() {
    }

    /** Stone floor (top at y 0) around x, z and a stone wall whose north face is at z + 3. */
    static BlockPos wallAt(int x, int z) {
        ServerLevel level = TestHost.level();
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) level.setBlock(new BlockPos(x + dx, -1, z + dz), Blocks.STONE.defaultBlockState(), 3);
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int y = 0; y <= 3; y++) level.setBlock(new BlockPos(x + dx, y, z + 3), Blocks.STONE.defaultBlockState(), 3);
        }
        return new BlockPos(x, 1, z + 3);
    }

    /** The player walks up to the wall and places a wall seal on its north face; returns the seal's main position. */
    static BlockPos placeSeal(ServerPlayer player, BlockPos wall) {
        player.setPos(wall.getX() + 0.5, 0, wall.getZ() - 2.5);
        TestHost.useOn(player, new ItemStack(ModItems.WALLSEAL_BASIC.get()), wall, Direction.NORTH);
        return wall.north();
    }

    /** Founds and names a tower at x, z; returns its record. */
    static RavenTowerRecord foundTower(ServerPlayer player, int x, int z, String name) {
        BlockPos seal = placeSeal(player, wallAt(x, z));
        sendName(assertInstanceOf(RavenTowerNameMenu.class, player.containerMenu), name);
        return towers().findExistingTowerAt(TestHost.level().dimension(), seal);
    }

    static void sendName(RavenTowerNameMenu menu, String name) {
        send(new RavenTowerNamePayload(menu.containerId, name));
    }

    /** Sends a payload from the client as the mod's screens do. */
    static void send(RavenPayload payload) {
        Minecraft.getInstance().getConnection().send(payload.toVanillaServerbound());
    }

    static RavenTowerSavedData towers() {
        return RavenTowerSavedData.get(TestHost.server());
    }

    /**
     * The owner sneak-uses the tower's wall seal and picks up the small seal that drops; returns its
     * hotbar slot. The player then holds the last hotbar slot, so later uses keep the seal.
     */
    static int takeSmallSeal(ServerPlayer player, RavenTowerRecord tower) {
        player.getInventory().setSelectedSlot(8);
        player.setPos(tower.getSealPos().getX() + 0.5, 0, tower.getSealPos().getZ() - 1);
        player.setShiftKeyDown(true);
        TestHost.useOn(player, ItemStack.EMPTY, tower.getSealPos(), Direction.NORTH);
        player.setShiftKeyDown(false);
        TestHost.tick(12);
        for (ItemEntity drop : TestHost.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(4),
                e -> e.getItem().getItem() instanceof RavenSmallSealItem)) {
            player.setPos(drop.getX(), drop.getY(), drop.getZ());
            TestHost.tick(1);
        }
        for (int slot = 0; slot < 8; slot++) {
            if (tower.getTowerId().equals(RavenSmallSealItem.getTowerId(player.getInventory().getItem(slot)))) return slot;
        }
        throw new AssertionError("no small seal picked up");
    }

    /** Places a desk standing on the floor at pos (lower half at pos). */
    static BlockPos placeDesk(ServerPlayer player, BlockPos pos) {
        TestHost.useOn(player, new ItemStack(ModItems.RAVENS_DESK.get()), pos.below(), Direction.UP);
        return pos;
    }

    /** The player uses the desk with an empty hand and gets its menu. */
    static RavenDeskMenu openDesk(ServerPlayer player, BlockPos desk) {
        player.setShiftKeyDown(false);
        TestHost.useOn(player, ItemStack.EMPTY, desk, Direction.UP);
        TestHost.tick(1);
        return assertInstanceOf(RavenDeskMenu.class, player.containerMenu);
    }

    /** A raven hatched from a spawn egg beside the player and tamed with a lead and seeds. */
    static AbstractRavenEntity tameRaven(ServerPlayer player) {
        return (AbstractRavenEntity) player.level().getEntity(CourierScene.tame(player));
    }
}
