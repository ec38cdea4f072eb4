/*
 * Builds a tower through the player's own actions: furniture, two tamed ravens, desk buttons, a
 * messenger profession and cage, armour, and a note stored in the archive. It then captures every
 * listed saved data, every mod block entity and every raven as tags under stable string keys.
 * After that it restarts the world from the same folder and compares a fresh capture with the
 * first one. Finally it reads particular facts back through the mod's own accessors. send and open
 * are the client-side inputs the scene uses. snapshot and encode do the capture, which runs once
 * before and once after the restart.
 */
package com.quavizo.ravenstower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.armor.MessengerArmorContent;
import com.quavizo.ravenstower.armor.MessengerArmorTier;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.cargo.RavenCargoWorldData;
import com.quavizo.ravenstower.cargo.RavenExpeditionAssignments;
import com.quavizo.ravenstower.cargo.RavenExpeditionPresence;
import com.quavizo.ravenstower.cargo.RavenExpeditionReturns;
import com.quavizo.ravenstower.client.Scene;
import com.quavizo.ravenstower.courier.CourierQueueSavedData;
import com.quavizo.ravenstower.courier.RavenMobileSealNumbers;
import com.quavizo.ravenstower.courier.RavenNetherRoutes;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenArchiveMenu;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.message.RavenNote;
import com.quavizo.ravenstower.network.RavenAssignCagePayload;
import com.quavizo.ravenstower.network.RavenChooseProfessionPayload;
import com.quavizo.ravenstower.network.RavenPayload;
import com.quavizo.ravenstower.network.RavenWriteNotePayload;
import com.quavizo.ravenstower.platform.CourierChunkPins;
import com.quavizo.ravenstower.progression.RavenProgress;
import com.quavizo.ravenstower.tower.RavenActivitySavedData;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenPerchSavedData;
import com.quavizo.ravenstower.tower.RavenTowerKeySavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.TagValueOutput;

import org.junit.jupiter.api.Test;

/** J32: towers, cages, perches, keys, notes, the rest of the world data, block entities and ravens come back the same after a restart. */
class SavingTest {
    /**
     * The saved data types that snapshot encodes. A type missing from this list is not compared
     * across the restart, even if the mod saves it.
     */
    private static final List<SavedDataType<?>> DATA = List.of(RavenTowerSavedData.TYPE, RavenCageSavedData.TYPE,
            RavenPerchSavedData.TYPE, RavenTowerKeySavedData.TYPE, CourierQueueSavedData.TYPE, RavenActivitySavedData.TYPE,
            RavenProgress.TYPE, RavenMobileSealNumbers.TYPE, RavenNetherRoutes.TYPE, RavenCargoWorldData.TYPE,
            RavenExpeditionAssignments.TYPE, RavenExpeditionPresence.TYPE, RavenExpeditionReturns.TYPE, CourierChunkPins.Owners.TYPE);

    /**
     * Furniture positions at floor height 64. DESK, ARCHIVE and WRITING give both the x and z
     * passed to Scene.place and the block that open clicks, so changing one of them changes both.
     */
    private static final BlockPos DESK = new BlockPos(-4, 64, 2);
    /**
     * The cage is placed through Scene.place at x 0, z 4, but it is assigned and looked up at this
     * position. CAGE must therefore stay the block that placement actually fills.
     */
    private static final BlockPos CAGE = new BlockPos(-1, 64, 3);
    private static final BlockPos ARCHIVE = new BlockPos(-6, 64, -2);
    private static final BlockPos WRITING = new BlockPos(6, 64, -6);

    /**
     * Encodes the payload as a vanilla serverbound packet on the client connection, so the server
     * handles it as it would from the mod's screens. It needs a running world, so it can only be
     * used after Scene.start.
     */
    private static void send(RavenPayload payload) {
        Minecraft.getInstance().getConnection().send(payload.toVanillaServerbound());
    }

    /**
     * Stands the player at the block's x centre and two blocks further south, then uses the top
     * face with an empty hand. It returns the id of whichever menu is then open; if the click
     * opened nothing, that is the player's own inventory menu.
     */
    private static int open(ServerPlayer player, BlockPos pos) {
        player.setPos(pos.getX() + 0.5, 64, pos.getZ() + 2.5);
        TestHost.useOn(player, ItemStack.EMPTY, pos, Direction.UP);
        return player.containerMenu.containerId;
    }

    @Test
    void towerFurnitureKeysNotesAndRavensComeBackTheSame() {
        ServerPlayer player = Scene.start();
        Scene.foundTower(player, "Rookery");
        AbstractRavenEntity raven = Scene.tameRaven(player);
        AbstractRavenEntity messenger = Scene.tameRaven(player);
        Scene.place(player, new ItemStack(ModItems.RAVENS_DESK.get()), DESK.getX(), DESK.getZ());
        Scene.place(player, new ItemStack(ModItems.RAVEN_CAGE_BASIC.get()), 0, 4);
        Scene.place(player, new ItemStack(ModItems.RAVEN_PERCH_BASIC.get()), 6, 4);
        Scene.place(player, new ItemStack(ModItems.RAVENS_ARCHIVE.get()), ARCHIVE.getX(), ARCHIVE.getZ());
        Scene.place(player, new ItemStack(ModItems.WRITING_DESK.get()), WRITING.getX(), WRITING.getZ());
        TestHost.tick(25);

        // At the desk: a mobile seal, a key issued and the keys revoked, a messenger with the cage as its home.
        int desk = open(player, DESK);
        assertInstanceOf(RavenDeskMenu.class, player.containerMenu);
        // Each id is sent through the client game mode as a button click on the open desk menu, in
        // the listed order, with 112 sent twice.
        for (int button : new int[] {100, 110, 112, 111, 112}) Minecraft.getInstance().gameMode.handleInventoryButtonClick(desk, button);
        // Both payloads carry the desk's container id, so they must be sent before the menu is
        // closed below.
        send(new RavenChooseProfessionPayload(desk, messenger.getUUID(), RavenProfession.MESSENGER.getId()));
        send(new RavenAssignCagePayload(desk, messenger.getUUID(), CAGE));
        player.closeContainer();
        TestHost.tick(21);
        // The raven is looked up again by UUID instead of reusing messenger, because the entity
        // found under that UUID after the restart is a CourierRavenEntity.
        Entity courier = TestHost.level().getEntity(messenger.getUUID());
        // Interacting while holding iron messenger armour puts it into the courier's BODY slot,
        // which is checked after the restart.
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(MessengerArmorContent.ARMOR.get(MessengerArmorTier.IRON).get()));
        player.interactOn(courier, InteractionHand.MAIN_HAND);

        // A note written at the writing desk, picked up and stored in the archive.
        send(new RavenWriteNotePayload(open(player, WRITING), "Orders", "Fly north at dawn.", true));
        player.getInventory().setSelectedSlot(2);  // the note lands in slot 0, which the empty-hand uses below clear
        // Moves the player one block north of each dropped note, so the note can be picked up
        // during the ticks that follow.
        for (Entity e : TestHost.level().getAllEntities()) if (e instanceof ItemEntity drop && RavenNote.isNote(drop.getItem())) player.setPos(drop.getX(), 64, drop.getZ() - 1);
        TestHost.tick(20);
        int archive = open(player, ARCHIVE);
        // Menu slots after INPUT map to inventory index slot minus INPUT minus 1. The loop scans
        // inventory slots 0 to 8 for the note; a note in slot 0 gives INPUT + 1. If no note is
        // found, noteSlot stops at INPUT + 10.
        int noteSlot = RavenArchiveMenu.INPUT + 1;
        while (noteSlot < RavenArchiveMenu.INPUT + 10 && !RavenNote.isNote(player.getInventory().getItem(noteSlot - RavenArchiveMenu.INPUT - 1))) noteSlot++;
        // The first click lifts the note onto the cursor, the second drops it into the archive's
        // input slot, and the button then confirms the add.
        Minecraft.getInstance().gameMode.handleContainerInput(archive, noteSlot, 0, ContainerInput.PICKUP, Minecraft.getInstance().player);
        Minecraft.getInstance().gameMode.handleContainerInput(archive, RavenArchiveMenu.INPUT, 0, ContainerInput.PICKUP, Minecraft.getInstance().player);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(archive, RavenArchiveMenu.CONFIRM_ADD);
        player.closeContainer();
        TestHost.tick(1);
        Map<String, Tag> before = snapshot();

        // The old player object belongs to the stopped server, so player is replaced with the one
        // the restarted world returns.
        player = TestHost.restart();

        // Map equality needs the same keys and equal tags. A block entity or raven that is missing
        // or new shows up as a different key set.
        assertEquals(before, snapshot());
        // Takes the first owned tower; the scene founds only one.
        RavenTowerRecord tower = RavenTowerSavedData.get(TestHost.server()).getOwnedTowers(player.getUUID()).get(0);
        assertEquals("Rookery", tower.getName());
        assertTrue(tower.containsRaven(raven.getUUID()) && tower.containsRaven(messenger.getUUID()));
        assertEquals(messenger.getUUID(), RavenCageSavedData.get(TestHost.server()).getAssignedRaven(TestHost.level(), CAGE));
        assertEquals(1, RavenPerchSavedData.get(TestHost.server()).getEntries(tower.getTowerId(), false).size());
        // The key generation after the restart must be 1.
        assertEquals(1, RavenTowerKeySavedData.get(TestHost.server()).generation(tower.getTowerId()));
        assertInstanceOf(TamedRavenEntity.class, TestHost.level().getEntity(raven.getUUID()));
        CourierRavenEntity back = assertInstanceOf(CourierRavenEntity.class, TestHost.level().getEntity(messenger.getUUID()));
        assertTrue(back.getItemBySlot(EquipmentSlot.BODY).is(MessengerArmorContent.ARMOR.get(MessengerArmorTier.IRON).get()));
        // Slot 0 of the archive's block entity holds the stored note; it is read back through its
        // heading.
        assertEquals("Orders", RavenNote.heading(((RavenFurnitureBlockEntity) TestHost.level().getBlockEntity(ARCHIVE)).getItem(0)));
    }

    /** Every mod saved data through its codec, every mod block entity and every raven, by a stable key. */
    private static Map<String, Tag> snapshot() {
        // A TreeMap keeps the keys sorted, so an assertion failure prints both captures in the
        // same order.
        Map<String, Tag> out = new TreeMap<>();
        ServerLevel level = TestHost.level();
        for (SavedDataType<?> type : DATA) {
            // computeIfAbsent creates the data when none exists, so every type in DATA yields an
            // entry even if nothing was stored.
            SavedData data = level.getDataStorage().computeIfAbsent(type);
            out.put("data " + type.id(), encode(type, data));
        }
        for (BlockEntity be : level.blockEntitiesView()) {
            // Only block entities whose type is registered under the mod's namespace are kept,
            // keyed by position.
            if (BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()).getNamespace().equals(RavensTower.MODID))
                out.put("block entity " + be.getBlockPos(), be.saveWithFullMetadata(level.registryAccess()));
        }
        for (Entity entity : level.getAllEntities()) {
            // Only ravens are captured. Each is saved into a fresh TagValueOutput and keyed by
            // UUID, which stays the same across the restart.
            if (!(entity instanceof AbstractRavenEntity)) continue;
            TagValueOutput tag = TagValueOutput.create();
            entity.save(tag);
            out.put("raven " + entity.getUUID(), tag.buildResult());
        }
        return out;
    }

    /**
     * The loop holds SavedDataType<?>, so the data is cast to T to reach the typed codec. The data
     * came from computeIfAbsent with the same type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends SavedData> Tag encode(SavedDataType<T> type, SavedData data) {
        return type.codec().encodeTag((T) data);
    }
}
