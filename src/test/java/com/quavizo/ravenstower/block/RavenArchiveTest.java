/*
 * Places a writing desk and an archive on the shared BlockScene floor, writes notes and drives the
 * archive menu with client slot and button clicks. store is the common sequence: note in hotbar
 * slot 1, menu open, note moved into the input slot, add confirmed. The first test reads a held
 * note on the client, stores it, then deletes it by index and matching id. The second fills the
 * archive past its capacity, tries a non-note and a mismatched delete, then breaks the archive and
 * counts the dropped notes.
 */
package com.quavizo.ravenstower.block;

import static org.junit.jupiter.api.Assertions.*;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.client.screen.RavenNoteReadScreen;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenArchiveMenu;
import com.quavizo.ravenstower.message.RavenNote;
import com.quavizo.ravenstower.network.RavenArchiveDeletePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J13: archive (store and delete notes) and reading a note item. */
class RavenArchiveTest {
    /**
     * Blocks are placed here by using the item on the top face of the block below.
     */
    static final BlockPos ARCHIVE = new BlockPos(-4, 64, 3);

    /** The player puts the note from hotbar slot 1 into the archive's incoming slot and confirms. */
    static void store(ServerPlayer player, ItemStack note) {
        // INPUT + 2 is the menu slot the next click picks from, and it matches the inventory slot
        // 1 written here. Change both together.
        player.getInventory().setItem(1, note);
        BlockScene.use(player, ARCHIVE);
        int id = player.containerMenu.containerId;
        var client = Minecraft.getInstance();
        // Lifts the item onto the cursor, drops it into the input slot, and the button then
        // confirms the add.
        client.gameMode.handleContainerInput(id, RavenArchiveMenu.INPUT + 2, 0, ContainerInput.PICKUP, client.player);
        client.gameMode.handleContainerInput(id, RavenArchiveMenu.INPUT, 0, ContainerInput.PICKUP, client.player);
        client.gameMode.handleInventoryButtonClick(id, RavenArchiveMenu.CONFIRM_ADD);
    }

    @Test
    void storesDeletesAndReadsNotes() {
        ServerPlayer player = BlockScene.startWithTower();
        TestHost.useOn(player, new ItemStack(ModItems.WRITING_DESK.get()), WritingDeskTest.DESK.below(), Direction.UP);
        TestHost.useOn(player, new ItemStack(ModItems.RAVENS_ARCHIVE.get()), ARCHIVE.below(), Direction.UP);
        ItemStack note = BlockScene.writeNote(player, WritingDeskTest.DESK, "Orders", "Feed the ravens");

        // Reading the held note opens its read screen on the client.
        player.getInventory().setItem(0, note.copy());
        TestHost.tick(1);
        Minecraft.getInstance().gameMode.useItem(Minecraft.getInstance().player, InteractionHand.MAIN_HAND);
        assertInstanceOf(RavenNoteReadScreen.class, Minecraft.getInstance().gui.screen());
        // The text of the note must appear among the strings of the extracted frame.
        assertTrue(Minecraft.getInstance().extractFrame(0, 0).strings().stream().anyMatch(s -> s.contains("Feed the ravens")));
        // Clears the read screen so that the archive menu's screen is the one shown afterwards.
        Minecraft.getInstance().setScreenAndShow(null);

        store(player, note);
        RavenArchiveMenu menu = assertInstanceOf(RavenArchiveMenu.class, player.containerMenu);
        assertTrue(Minecraft.getInstance().gui.screen().getTitle().getString().contains("Rookery"));
        assertEquals(1, menu.count());
        assertEquals(RavenNote.id(note), RavenNote.id(menu.note(0)));
        // The stored note has left hotbar slot 1.
        assertTrue(player.getInventory().getItem(1).isEmpty());

        // A delete names both the index and the note id; here they match, so the count drops to 0.
        BlockScene.send(new RavenArchiveDeletePayload(menu.containerId, 0, RavenNote.id(note)));
        assertEquals(0, menu.count());
    }

    @Test
    void aFullArchiveKeepsTheNewNoteOutAndOnlyMatchingDeletesWork() {
        ServerPlayer player = BlockScene.startWithTower();
        var level = player.level();
        TestHost.useOn(player, new ItemStack(ModItems.WRITING_DESK.get()), WritingDeskTest.DESK.below(), Direction.UP);
        TestHost.useOn(player, new ItemStack(ModItems.RAVENS_ARCHIVE.get()), ARCHIVE.below(), Direction.UP);
        // One more note than the test expects the archive to hold. The last note is expected to
        // stay in the incoming slot.
        ItemStack[] notes = new ItemStack[33];
        // Headings are empty and the texts differ, so each written note is a distinct item.
        for (int i = 0; i < notes.length; i++) notes[i] = BlockScene.writeNote(player, WritingDeskTest.DESK, "", "Note " + i);
        for (ItemStack note : notes) store(player, note);
        RavenArchiveMenu menu = (RavenArchiveMenu) player.containerMenu;
        assertEquals(RavenArchiveMenu.CAPACITY, menu.count());
        assertEquals(RavenNote.id(notes[32]), RavenNote.id(menu.incoming()));
        // Closing the menu returns the note still in the incoming slot to the player's inventory.
        player.closeContainer();
        assertTrue(player.getInventory().items().stream().anyMatch(s -> RavenNote.id(s).equals(RavenNote.id(notes[32]))),
                "the note left over goes back to the player");

        // Something that is not a note cannot be put in; a delete naming another note does nothing.
        store(player, new ItemStack(ModItems.MEDALLION_GOLD_SMALL.get()));
        menu = (RavenArchiveMenu) player.containerMenu;
        assertTrue(menu.incoming().isEmpty());
        // Index 0 paired with the id of notes[1] must leave the count at CAPACITY.
        BlockScene.send(new RavenArchiveDeletePayload(menu.containerId, 0, RavenNote.id(notes[1])));
        assertEquals(RavenArchiveMenu.CAPACITY, menu.count());
        player.closeContainer();

        // Breaking the archive drops every note in it.
        player.gameMode.destroyBlock(ARCHIVE.above());
        assertTrue(level.getBlockState(ARCHIVE).isAir());
        assertEquals(RavenArchiveMenu.CAPACITY, BlockScene.items(level, ARCHIVE).stream().filter(e -> RavenNote.isNote(e.getItem())).count());
    }
}
