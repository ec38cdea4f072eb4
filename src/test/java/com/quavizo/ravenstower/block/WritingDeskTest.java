package com.quavizo.ravenstower.block;

import static org.junit.jupiter.api.Assertions.*;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.client.screen.RavenWritingScreen;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenWritingMenu;
import com.quavizo.ravenstower.message.RavenNote;
import com.quavizo.ravenstower.network.RavenWriteNotePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J12: writing desk (candles and light, writing a note). */
class WritingDeskTest {
    static final BlockPos DESK = new BlockPos(3, 64, 3);

    @Test
    void candlesLightTheDeskAndWritingMakesASignedNote() {
        ServerPlayer player = BlockScene.startWithTower();
        ServerLevel level = player.level();
        TestHost.useOn(player, new ItemStack(ModItems.WRITING_DESK.get()), DESK.below(), Direction.UP);
        assertTrue(level.getBlockState(DESK).is(ModBlocks.WRITING_DESK.get()));
        assertTrue(level.getBlockState(DESK.above(2)).is(ModBlocks.RAVEN_FURNITURE_PART.get()));
        RavenFurnitureBlockEntity desk = (RavenFurnitureBlockEntity) level.getBlockEntity(DESK);

        // A candle set on the desk top (through a part), then flint and steel lights the desk.
        TestHost.useOn(player, new ItemStack(Items.CANDLE), DESK.above(2), Direction.UP);
        assertEquals(1, desk.candleCount());
        TestHost.useOn(player, new ItemStack(Items.FLINT_AND_STEEL), DESK, Direction.UP);
        assertEquals(15, level.getBlockState(DESK).getLightEmission());

        // The writing screen opens; a written note drops in front of the desk.
        BlockScene.use(player, DESK);
        assertInstanceOf(RavenWritingScreen.class, Minecraft.getInstance().gui.screen());
        player.closeContainer();
        ItemStack note = BlockScene.writeNote(player, DESK, "Orders", "Feed\r\nthe ravens\u0007");
        assertTrue(note.is(ModItems.RAVEN_NOTE.get()));
        assertEquals("Orders", RavenNote.heading(note));
        assertEquals("Feed\nthe ravens", RavenNote.text(note));
        assertEquals("Player", RavenNote.signature(note));
        assertEquals("Rookery", RavenNote.origin(note));
        assertSame(player.inventoryMenu, player.containerMenu);
    }

    @Test
    void candleRules() {
        ServerPlayer player = BlockScene.startWithTower();
        ServerLevel level = player.level();
        TestHost.useOn(player, new ItemStack(ModItems.WRITING_DESK.get()), DESK.below(), Direction.UP);
        RavenFurnitureBlockEntity desk = (RavenFurnitureBlockEntity) level.getBlockEntity(DESK);
        // No flame without a candle; then at most two candles share one spot.
        TestHost.useOn(player, new ItemStack(Items.FLINT_AND_STEEL), DESK, Direction.UP);
        assertFalse(level.getBlockState(DESK).getValue(RavenFurnitureBlock.LIT));
        for (int i = 0; i < 3; i++) TestHost.useOn(player, new ItemStack(Items.CANDLE), DESK.above(2), Direction.UP);
        assertEquals(2, desk.candleCount());

        // Sneaking with an empty hand puts the flame out first, then takes the candles back.
        TestHost.useOn(player, new ItemStack(Items.FLINT_AND_STEEL), DESK, Direction.UP);
        player.setShiftKeyDown(true);
        player.getInventory().setSelectedSlot(8);
        BlockScene.use(player, DESK.above(2));
        assertFalse(level.getBlockState(DESK).getValue(RavenFurnitureBlock.LIT));
        assertEquals(2, desk.candleCount());
        BlockScene.use(player, DESK.above(2));
        BlockScene.use(player, DESK.above(2));
        assertEquals(0, desk.candleCount());
        assertEquals(2, player.getInventory().items().stream().filter(s -> s.is(Items.CANDLE)).mapToInt(ItemStack::getCount).sum());
    }

    @Test
    void blankNotesAreRefusedAndUnsignedNotesOutsideATowerCarryNoNames() {
        ServerPlayer player = TestHost.start();
        for (int x = -2; x <= 5; x++) for (int z = -2; z <= 5; z++) player.level().setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(0.5, 64, 0.5);
        TestHost.useOn(player, new ItemStack(ModItems.WRITING_DESK.get()), DESK.below(), Direction.UP);
        assertTrue(BlockScene.writeNote(player, DESK, "Orders", " \u0007\n ").isEmpty());
        assertInstanceOf(RavenWritingMenu.class, player.containerMenu, "the desk stays open for another try");
        player.closeContainer();

        BlockScene.use(player, DESK);
        BlockScene.send(new RavenWriteNotePayload(player.containerMenu.containerId, "", "Hello", false));
        ItemStack note = BlockScene.items(player.level(), DESK).get(0).getItem();
        assertEquals("Hello", RavenNote.text(note));
        assertEquals("", RavenNote.signature(note));
        assertEquals("", RavenNote.origin(note));
    }
}
