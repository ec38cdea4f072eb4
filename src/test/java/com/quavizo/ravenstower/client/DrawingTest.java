/*
 * Builds scenes and checks what a client frame draws. One test fills a tower with the mod's block
 * entities and raven kinds and compares the extractor's rendered-object count with what the level
 * holds. One checks that the block outline is left off the mod's blocks and that the hotbar
 * disappears while the writing screen is open. One reads item tooltip keys and the creative tab's
 * contents. Scenes come from Scene, actions go through TestHost on the server player, and frames
 * are taken with extractFrame(0, 0) on the client Minecraft instance.
 */
package com.quavizo.ravenstower.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.armor.FieldArmorContent;
import com.quavizo.ravenstower.armor.FieldArmorTier;
import com.quavizo.ravenstower.armor.MessengerArmorContent;
import com.quavizo.ravenstower.armor.MessengerArmorTier;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.network.RavenChooseProfessionPayload;
import com.quavizo.ravenstower.network.RavenPayload;
import com.quavizo.ravenstower.block.ModBlocks;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.client.screen.RavenWritingScreen;
import com.quavizo.ravenstower.craft.CraftworkContent;
import com.quavizo.ravenstower.item.ModCreativeTabs;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenCageMenu;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J31: renderers and layers draw the mod's blocks and ravens; outline, hotbar, tooltips and the creative tab. */
class DrawingTest {
    /**
     * Sprite id of the vanilla hotbar, which is looked for among a frame's textures.
     */
    private static final Identifier HOTBAR = Identifier.withDefaultNamespace("hud/hotbar");

    /**
     * Uses a new one-item stack of the item on the top face of pos.
     */
    private static void use(ServerPlayer player, Item item, BlockPos pos) {
        TestHost.useOn(player, new ItemStack(item), pos, Direction.UP);
    }

    @Test
    void everyBlockEntityAndRavenIsDrawnWithItsLayers() {
        ServerPlayer player = Scene.start();
        ServerLevel level = player.level();
        Scene.foundTower(player, "Rookery");
        AbstractRavenEntity messenger = Scene.tameRaven(player);
        AbstractRavenEntity hunter = Scene.tameRaven(player);
        Scene.tameRaven(player);
        // Scene.place takes an x and a z. The spawn egg adds the wild raven that the entity count
        // below includes.
        Scene.place(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), -3, -1);
        Scene.place(player, new ItemStack(ModItems.RAVENS_DESK.get()), -4, 2);
        // Once the tower has taken them in, at the desk the two ravens become a messenger and a hunter, and each gets its armour.
        TestHost.tick(25);
        TestHost.useOn(player, ItemStack.EMPTY, new BlockPos(-4, 64, 2), Direction.UP);
        // The desk menu id is needed by the profession payloads, which turn the first two tamed
        // ravens into a messenger and a hunter.
        int desk = assertInstanceOf(RavenDeskMenu.class, player.containerMenu).containerId;
        send(new RavenChooseProfessionPayload(desk, messenger.getUUID(), RavenProfession.MESSENGER.getId()));
        send(new RavenChooseProfessionPayload(desk, hunter.getUUID(), RavenProfession.HUNTING.getId()));
        player.closeContainer();
        TestHost.tick(21);
        wear(player, messenger, MessengerArmorContent.ARMOR.get(MessengerArmorTier.IRON).get());
        wear(player, hunter, FieldArmorContent.HUNTER.get(FieldArmorTier.IRON).get());
        Scene.place(player, new ItemStack(ModItems.RAVEN_CAGE_BASIC.get()), 0, 4);
        Scene.place(player, new ItemStack(ModItems.RAVEN_PERCH_ORNATE.get()), 6, 4);
        Scene.place(player, new ItemStack(ModItems.WRITING_DESK.get()), -6, -2);
        Scene.place(player, new ItemStack(ModItems.EXPEDITION_PERCH_ORNATE.get()), 8, -6);
        Scene.place(player, new ItemStack(ModItems.RAVEN_HATCH_BASIC_SMALL.get()), -8, -6);
        Scene.place(player, new ItemStack(CraftworkContent.ITEM.get()), 4, 9);
        BlockPos nest = new BlockPos(-8, 64, 8);
        level.setBlock(nest, ModBlocks.RAVEN_NEST.get().defaultBlockState(), 3);
        // Candles and flames on the desk, the perch, the writing desk and the expedition perch.
        for (BlockPos pos : List.of(new BlockPos(-4, 64, 2), new BlockPos(6, 64, 4), new BlockPos(-6, 64, -2))) use(player, Items.CANDLE, pos);
        for (BlockPos pos : List.of(new BlockPos(-4, 64, 2), new BlockPos(6, 64, 4), new BlockPos(8, 64, -6))) {
            use(player, Items.FLINT_AND_STEEL, pos);
            assertTrue(level.getBlockState(pos).getValue(BlockStateProperties.LIT), pos + " " + level.getBlockState(pos));
        }
        // A medallion in the cage, and the cage, the seal and the nest cracking under another player's pick.
        BlockPos cage = new BlockPos(-1, 64, 3);
        player.setShiftKeyDown(true);
        player.getInventory().setItem(1, new ItemStack(ModItems.MEDALLION_GOLD_SMALL.get()));
        TestHost.useOn(player, ItemStack.EMPTY, cage.above(), Direction.UP);
        player.setShiftKeyDown(false);
        int menu = assertInstanceOf(RavenCageMenu.class, player.containerMenu).containerId;
        Minecraft.getInstance().gameMode.handleContainerInput(menu, 4, 0, ContainerInput.QUICK_MOVE, Minecraft.getInstance().player);
        assertFalse(((RavenCageBlockEntity) level.getBlockEntity(cage)).getArtifacts().getItem(0).isEmpty());
        player.closeContainer();
        for (BlockPos pos : List.of(cage, Scene.SEAL, nest)) Minecraft.getInstance().level.destroyBlockProgress(7, pos, 5);
        // A thrown raven egg in flight.
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.RAVEN_EGG_COMMON.get()));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);

        // One frame is extracted so the level extractor holds its count of drawn objects.
        Minecraft.getInstance().extractFrame(0, 0);

        // Only block entities and entities whose type key has the ravens_tower namespace are
        // counted.
        long blockEntities = level.blockEntitiesView().stream().filter(DrawingTest::ours).count();
        long entities = StreamSupport.stream(level.getAllEntities().spliterator(), false).filter(DrawingTest::ours).count();
        assertEquals(9, blockEntities);
        assertEquals(5, entities);  // a wild, a tamed, a messenger and a hunting raven, and the egg
        // Five entities but four types, since the messenger and the hunter are both courier_raven.
        assertEquals(Set.of("raven", "tamed_raven", "courier_raven", "thrown_raven_egg"), StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(DrawingTest::ours).map(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath()).collect(Collectors.toSet()));
        // The frame's rendered-object count must equal the mod's block entities plus entities
        // found in the level.
        assertEquals(blockEntities + entities, Minecraft.getInstance().levelExtractor().renderedObjects());
    }

    private static void send(RavenPayload payload) {
        // The payload is converted to a vanilla serverbound packet and sent from the client
        // connection, as a screen would send it.
        Minecraft.getInstance().getConnection().send(payload.toVanillaServerbound());
    }

    /** The owner puts the armour on the raven (now a courier raven) by hand. */
    private static void wear(ServerPlayer player, AbstractRavenEntity raven, Item armour) {
        // The raven object from tameRaven is looked up again by UUID. After the profession change,
        // the entity under that UUID must be a CourierRavenEntity.
        Entity courier = player.level().getEntity(raven.getUUID());
        assertInstanceOf(CourierRavenEntity.class, courier);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(armour));
        // Using the armour on the raven by hand must put it into the raven's body slot.
        player.interactOn(courier, InteractionHand.MAIN_HAND);
        assertTrue(((CourierRavenEntity) courier).getItemBySlot(EquipmentSlot.BODY).is(armour));
    }

    private static boolean ours(BlockEntity be) {
        // Mod block entities are recognised by the ravens_tower namespace of their type's registry
        // key. The entity overload below does the same for entities.
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()).getNamespace().equals("ravens_tower");
    }

    private static boolean ours(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals("ravens_tower");
    }

    @Test
    void outlineHiddenOnTheModsBlocksAndHotbarHiddenWhileWriting() {
        ServerPlayer player = Scene.start();
        Scene.foundTower(player, "Rookery");
        Scene.place(player, new ItemStack(ModItems.WRITING_DESK.get()), -6, -2);
        Scene.place(player, new ItemStack(ModItems.RAVEN_CAGE_BASIC.get()), 0, 4);
        Minecraft minecraft = Minecraft.getInstance();
        // The seal, the writing desk, one of its part blocks, the cage and one of its collision cells show no outline; stone does.
        BlockPos cageCell = StreamSupport.stream(BlockPos.betweenClosed(new BlockPos(-4, 64, 0), new BlockPos(3, 67, 7)).spliterator(), false).map(BlockPos::immutable)
                .filter(p -> player.level().getBlockState(p).is(ModBlocks.RAVEN_CAGE_COLLISION.get())).findFirst().orElseThrow();
        for (BlockPos pos : List.of(Scene.SEAL, new BlockPos(-6, 64, -2), new BlockPos(-7, 64, -2), new BlockPos(-1, 64, 3), cageCell)) {
            // The crosshair hit is set by hand to the block's centre before each frame. The
            // failure message shows the block state that wrongly got an outline.
            minecraft.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            minecraft.extractFrame(0, 0);
            assertNull(minecraft.levelExtractor().outlinedBlock(), player.level().getBlockState(pos).toString());
        }
        // Plain stone in the floor is the control case and must be outlined.
        BlockPos stone = new BlockPos(2, 63, 2);
        minecraft.hitResult = new BlockHitResult(Vec3.atCenterOf(stone), Direction.UP, stone, false);
        minecraft.extractFrame(0, 0);
        assertEquals(stone, minecraft.levelExtractor().outlinedBlock());

        assertTrue(minecraft.extractFrame(0, 0).textures().contains(HOTBAR));
        // Using the writing desk with an empty hand opens the writing screen, and the next frame
        // must no longer draw the hotbar sprite.
        TestHost.useOn(player, ItemStack.EMPTY, new BlockPos(-6, 64, -2), Direction.UP);
        assertInstanceOf(RavenWritingScreen.class, minecraft.gui.screen());
        assertFalse(minecraft.extractFrame(0, 0).textures().contains(HOTBAR));
    }

    @Test
    void sealAndArtifactTooltipsAndTheCreativeTab() {
        TestHost.start();
        // The hunter seal adds two lines and the basic seal one. For artifacts only the first line
        // is checked, and the spawn egg adds none.
        assertEquals(List.of("tooltip.ravens_tower.wallseal.hunter", "tooltip.ravens_tower.wallseal.scope"),
                tooltipKeys(ModItems.WALLSEAL_HUNTER.get()));
        assertEquals(List.of("tooltip.ravens_tower.wallseal.basic"), tooltipKeys(ModItems.WALLSEAL_BASIC.get()));
        assertEquals("tooltip.ravens_tower.artifact.prismarin.big", tooltipKeys(ModItems.ARTEFAKT_PRISMARIN_BIG.get()).get(0));
        assertEquals("tooltip.ravens_tower.artifact.iron.small", tooltipKeys(ModItems.MEDALLION_IRON_SMALL.get()).get(0));
        assertEquals(List.of(), tooltipKeys(ModItems.RAVEN_SPAWN_EGG.get()));

        Set<Item> listed = ModCreativeTabs.RAVENS_TOWER_TAB.get().getDisplayItems().stream().map(ItemStack::getItem).collect(Collectors.toSet());
        // Mod item ids missing from the tab, found by checking every ravens_tower registry entry
        // against the tab's display items.
        Set<String> unlisted = BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals("ravens_tower"))
                .filter(id -> !listed.contains(BuiltInRegistries.ITEM.getValue(id))).map(Identifier::getPath).collect(Collectors.toSet());
        // Only the bound items (small and mobile seals, key, note) and the tab's icon stay out of the tab.
        assertEquals(Set.of("seal_basic", "seal_hunter", "seal_load", "seal_messenger", "mobile_seal_basic", "mobile_seal_hunter",
                "mobile_seal_load", "mobile_seal_messenger", "tower_key", "raven_note", "mod_creative_tab"), unlisted);
    }

    /** The keys of the lines the tooltip adds under the item's name. */
    private static List<String> tooltipKeys(Item item) {
        // skip(1) drops the line with the item's name. Contents that are not translatable fall
        // back to toString and so match no key.
        return Screen.getTooltipFromItem(Minecraft.getInstance(), new ItemStack(item)).stream().skip(1)
                .map(Component::getContents).map(c -> c instanceof TranslatableContents t ? t.getKey() : c.toString()).toList();
    }
}
