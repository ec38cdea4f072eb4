/*
 * Drives a raven cage through the game as its owner and as a stranger. The tests cover placing it
 * from the item so that collision cells fill in around the main block, opening its door,
 * sneak-opening its menu, moving a medallion into it, renaming it through a name payload, and
 * breaking it. Each test starts from BlockScene.startWithTower. The parts helper counts collision
 * cells around CAGE. The rename helper opens the menu, sends a name and closes the menu again.
 */
package com.quavizo.ravenstower.block;

import static org.junit.jupiter.api.Assertions.*;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.client.screen.RavenCageScreen;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenCageMenu;
import com.quavizo.ravenstower.network.RavenCageNamePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J9: raven cage (placement with collision parts, door, menu, artifacts, rename, break). */
class RavenCageTest {
    /**
     * Clicking the top of (0, 63, 3) puts the main block here, one block west and one north of the
     * block above the clicked face. The second cage below uses the same offset: clicking (5, 63,
     * 3) gives (4, 64, 2).
     */
    private static final BlockPos CAGE = new BlockPos(-1, 64, 2);

    /**
     * Scans the 7 by 4 by 7 box from CAGE offset (-3, 0, -3) to (3, 3, 3), which is 196 positions.
     * The counts asserted below hold only while every part of a cage lies inside this box.
     */
    private static long parts(ServerLevel level) {
        long n = 0;
        for (int x = -3; x <= 3; x++) for (int y = 0; y <= 3; y++) for (int z = -3; z <= 3; z++)
            if (level.getBlockState(CAGE.offset(x, y, z)).is(ModBlocks.RAVEN_CAGE_COLLISION.get())) n++;
        return n;
    }

    @Test
    void ownerPlacesOpensFillsRenamesAndBreaksACage() {
        ServerPlayer player = BlockScene.startWithTower();
        ServerLevel level = player.level();
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_CAGE_BASIC.get()), new BlockPos(0, 63, 3), Direction.UP);
        assertTrue(level.getBlockState(CAGE).is(ModBlocks.RAVEN_CAGE_BASIC.get()));
        // The test expects one fewer collision block in the box than the number of entries in the
        // cell list.
        assertEquals(RavenCageCollision.cells().size() - 1, parts(level));
        RavenCageBlockEntity cage = (RavenCageBlockEntity) level.getBlockEntity(CAGE);

        // A plain click opens the door: after its animation the door no longer collides.
        TestHost.useOn(player, ItemStack.EMPTY, CAGE, Direction.UP);
        // Twenty ticks let the door animation finish. The block east of CAGE is a collision cell
        // whose DOOR_COLLIDABLE flag turns false once the door is open.
        TestHost.tick(20);
        assertTrue(cage.isDoorFullyOpen());
        assertFalse(level.getBlockState(CAGE.east()).getValue(RavenCageCollisionBlock.DOOR_COLLIDABLE));

        // Sneak-use opens the menu; a medallion goes into an artifact slot; the cage, numbered by its tower by now, is renamed.
        player.setShiftKeyDown(true);
        player.getInventory().setItem(1, new ItemStack(ModItems.MEDALLION_GOLD_SMALL.get()));
        // The part above the main block is used, so the menu has to open through a collision cell.
        // The shift flag is cleared right after, so later clicks count as plain use.
        TestHost.useOn(player, ItemStack.EMPTY, CAGE.above(), Direction.UP);
        player.setShiftKeyDown(false);
        RavenCageMenu menu = assertInstanceOf(RavenCageMenu.class, player.containerMenu);
        assertInstanceOf(RavenCageScreen.class, Minecraft.getInstance().gui.screen());
        // A client-side shift-click on menu slot 4. The test relies on that slot showing inventory
        // slot 1, where the medallion was put, and on quick move sending it to artifact slot 0.
        Minecraft.getInstance().gameMode.handleContainerInput(menu.containerId, 4, 0, ContainerInput.QUICK_MOVE, Minecraft.getInstance().player);
        assertTrue(cage.getArtifacts().getItem(0).is(ModItems.MEDALLION_GOLD_SMALL.get()));
        BlockScene.send(new RavenCageNamePayload(player.containerMenu.containerId, "  Loft  "));
        assertEquals("Loft", cage.getCustomCageName());

        // Breaking any part removes the cage with all its parts and drops the owner's artifact.
        player.closeContainer();
        // The broken block is the cell at (1, 1, 1) from the main block. The whole cage still
        // goes, and the medallion must lie within two blocks of CAGE.
        assertTrue(player.gameMode.destroyBlock(CAGE.offset(1, 1, 1)));
        assertTrue(level.getBlockState(CAGE).isAir());
        assertEquals(0, parts(level));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(CAGE).inflate(2))
                .stream().anyMatch(e -> e.getItem().is(ModItems.MEDALLION_GOLD_SMALL.get())));
    }

    /** The owner sneak-opens the cage menu at pos and sends a new name from it. */
    private static void rename(ServerPlayer player, BlockPos cage, String name) {
        // Shift is held only for the use, so the menu answers rather than the door. Closing
        // afterwards makes the next call open a new menu with its own id.
        player.setShiftKeyDown(true);
        BlockScene.use(player, cage);
        player.setShiftKeyDown(false);
        BlockScene.send(new RavenCageNamePayload(player.containerMenu.containerId, name));
        player.closeContainer();
    }

    @Test
    void placementNeedsRoomForEveryPart() {
        ServerPlayer player = BlockScene.startWithTower();
        ServerLevel level = player.level();
        // Stone in the cell at (1, 1, 1) makes placement fail. No main block and no parts appear,
        // and the stack keeps its single item.
        level.setBlock(CAGE.offset(1, 1, 1), Blocks.STONE.defaultBlockState(), 3);
        ItemStack cage = new ItemStack(ModItems.RAVEN_CAGE_BASIC.get());
        TestHost.useOn(player, cage, new BlockPos(0, 63, 3), Direction.UP);
        assertTrue(level.getBlockState(CAGE).isAir());
        assertEquals(0, parts(level));
        assertEquals(1, cage.getCount());
    }

    @Test
    void namesMustBeCleanAndUniqueInTheTower() {
        ServerPlayer player = BlockScene.startWithTower();
        ServerLevel level = player.level();
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_CAGE_BASIC.get()), new BlockPos(0, 63, 3), Direction.UP);
        BlockPos second = new BlockPos(4, 64, 2);
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_CAGE_SUBTLE.get()), second.offset(1, -1, 1), Direction.UP);
        // Twenty ticks let the tower number both cages before any rename.
        TestHost.tick(20);
        rename(player, CAGE, "Loft");
        RavenCageBlockEntity cage = (RavenCageBlockEntity) level.getBlockEntity(second);
        // The first name differs from Loft only in case and a trailing space, the second is all
        // spaces, and the third holds the section sign U+00A7. After each one the second cage
        // keeps the empty name.
        for (String refused : new String[] {"LOFT ", "   ", "Lo\u00a7ft"}) {
            rename(player, second, refused);
            assertEquals("", cage.getCustomCageName(), refused);
        }
        assertTrue(player.receivedMessages().stream().anyMatch(m -> m.getString().contains("vergeben")));
        rename(player, second, "Attic");
        assertEquals("Attic", cage.getCustomCageName());
    }

    @Test
    void foreignPlayersAndCagesOutsideTheTowerGetNoMenu() {
        ServerPlayer owner = BlockScene.startWithTower();
        ServerLevel level = owner.level();
        TestHost.useOn(owner, new ItemStack(ModItems.RAVEN_CAGE_BASIC.get()), new BlockPos(0, 63, 3), Direction.UP);
        owner.setShiftKeyDown(true);
        owner.getInventory().setItem(1, new ItemStack(ModItems.MEDALLION_GOLD_SMALL.get()));
        BlockScene.use(owner, CAGE);
        Minecraft.getInstance().gameMode.handleContainerInput(owner.containerMenu.containerId, 4, 0, ContainerInput.QUICK_MOVE, Minecraft.getInstance().player);
        owner.closeContainer();
        assertFalse(((RavenCageBlockEntity) level.getBlockEntity(CAGE)).getArtifacts().isEmpty());

        ServerPlayer other = TestHost.join("Other");
        other.setPos(0.5, 64, 0.5);
        other.setShiftKeyDown(true);
        // The stranger's sneaking use leaves the player's own inventory menu open and sends an
        // overlay message instead.
        BlockScene.use(other, CAGE);
        assertSame(other.inventoryMenu, other.containerMenu);
        assertFalse(other.receivedOverlayMessages().isEmpty());
        // A stranger breaking the cage destroys its artifacts instead of getting them.
        assertTrue(other.gameMode.destroyBlock(CAGE));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(CAGE).inflate(3))
                .stream().noneMatch(e -> e.getItem().is(ModItems.MEDALLION_GOLD_SMALL.get())));

        // The owner's own cage outside every tower opens no menu either.
        for (int x = 30; x <= 34; x++) for (int z = 0; z <= 4; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        owner.setPos(32.5, 64, 0.5);
        TestHost.useOn(owner, new ItemStack(ModItems.RAVEN_CAGE_BASIC.get()), new BlockPos(32, 63, 3), Direction.UP);
        assertTrue(level.getBlockState(new BlockPos(31, 64, 2)).is(ModBlocks.RAVEN_CAGE_BASIC.get()));
        owner.setShiftKeyDown(true);
        BlockScene.use(owner, new BlockPos(31, 64, 2));
        assertSame(owner.inventoryMenu, owner.containerMenu);
    }
}
