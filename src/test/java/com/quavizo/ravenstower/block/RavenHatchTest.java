package com.quavizo.ravenstower.block;

import static org.junit.jupiter.api.Assertions.*;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenCageMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;

import org.junit.jupiter.api.Test;

/** J10: hatch (small and big, toggled by hand, opening by itself for a raven passing); J9: calling the raven from the cage menu. */
class RavenHatchTest {
    private static boolean open(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getValue(DoorBlock.OPEN);
    }

    @Test
    void bigHatchTogglesByHand() {
        ServerPlayer player = BlockScene.startWithTower();
        ServerLevel level = player.level();
        BlockPos hatch = new BlockPos(4, 64, 3);
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_HATCH_BASIC_BIG.get()), hatch.below(), Direction.UP);
        assertTrue(level.getBlockState(hatch.above()).is(ModBlocks.RAVEN_HATCH_BASIC_BIG.get()));

        BlockScene.use(player, hatch.above());
        TestHost.tick(6);
        assertTrue(open(level, hatch) && open(level, hatch.above()));
        TestHost.tick(60);
        assertTrue(open(level, hatch), "a hatch opened by hand stays open");

        BlockScene.use(player, hatch);
        TestHost.tick(16);
        assertFalse(open(level, hatch) || open(level, hatch.above()));
    }

    /**
     * A raven of the profession in a tower at x 0 whose cage lies behind a wall with a small hatch; the owner calls it
     * to its perch in front of the wall, then to the cage.
     */
    private static CourierRavenEntity callThroughSmallHatch(ServerPlayer player, RavenProfession profession) {
        CourierScene.tower(player, 0, "Rookery");
        ServerLevel level = player.level();
        BlockPos cage = new BlockPos(-6, 64, 2);
        // The wall and its hatch stand before the raven comes, so no idle raven is walled in.
        for (int z = -3; z <= 8; z++) for (int y = 64; y <= 67; y++) level.setBlock(new BlockPos(-1, y, z), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(HATCH, Blocks.AIR.defaultBlockState(), 3);
        float yaw = player.getYRot();
        player.setPos(0.5, 64, 3.5);
        player.setYRot(90f);
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_HATCH_BASIC_SMALL.get()), HATCH.below(), Direction.UP);
        assertTrue(level.getBlockState(HATCH).is(ModBlocks.RAVEN_HATCH_BASIC_SMALL.get()));
        CourierScene.standAt(player, 0);
        player.setYRot(yaw);
        CourierRavenEntity raven = CourierScene.raven(player, 0, profession);

        // The owner opens the cage door; the perch menu calls the raven to its perch on this side of the wall.
        player.setPos(-5.5, 64, 0.5);
        BlockScene.use(player, cage);
        TestHost.tick(20);
        player.setPos(0.5, 64, 3.5);
        CourierScene.openPerch(player, 0);
        player.closeContainer();
        assertTrue(raven.getX() > 0);

        // Straight from its perch, the owner calls the raven from the cage menu.
        player.setPos(-5.5, 64, 0.5);
        player.setShiftKeyDown(true);
        BlockScene.use(player, cage);
        player.setShiftKeyDown(false);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(player.containerMenu.containerId, RavenCageMenu.CALL_RAVEN_BUTTON);
        return raven;
    }

    private static final BlockPos HATCH = new BlockPos(-1, 64, 3);

    @Test
    void smallHatchOpensByItselfForACalledMessenger() {
        ServerPlayer player = TestHost.start();
        CourierRavenEntity raven = callThroughSmallHatch(player, RavenProfession.MESSENGER);
        boolean opened = false;
        for (int i = 0; i < 200 && raven.getCageContaining() == null; i++) {
            TestHost.tick(1);
            opened |= open(player.level(), HATCH);
        }
        assertTrue(opened, "the hatch opened for the raven");
        assertNotNull(raven.getCageContaining(), "the raven reached its cage through the hatch");
        TestHost.tick(40);
        assertFalse(open(player.level(), HATCH), "the hatch closed behind it");
    }

    @Test
    void smallHatchStaysShutForACargoRaven() {
        ServerPlayer player = TestHost.start();
        CourierRavenEntity raven = callThroughSmallHatch(player, RavenProfession.CARGO);
        for (int i = 0; i < 300; i++) {
            TestHost.tick(1);
            assertFalse(open(player.level(), HATCH));
        }
        assertNotNull(raven.getCageContaining(), "the raven went round the shut hatch to its cage");
    }

    @Test
    void aCallThatCannotBeReachedEndsAtItsDeadline() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        // The cage's side of the wall is closed all round, and its hatch is walled up.
        for (int x = -12; x <= -1; x++) for (int z = -4; z <= 9; z++) for (int y = 64; y <= 68; y++)
            if (x == -12 || x == -1 || z == -4 || z == 9 || y == 68) level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        CourierRavenEntity raven = callThroughSmallHatch(player, RavenProfession.CARGO);
        level.setBlock(HATCH, Blocks.STONE.defaultBlockState(), 3);
        TestHost.tick(590);
        assertNotNull(raven.getRequestedCageCall(), "the call still stands before its 600 ticks are up");
        TestHost.tick(20);
        assertNull(raven.getRequestedCageCall(), "the call ended at its deadline");
    }
}
