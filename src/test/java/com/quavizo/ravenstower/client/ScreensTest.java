package com.quavizo.ravenstower.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.client.screen.RavenArchiveScreen;
import com.quavizo.ravenstower.client.screen.RavenCageNameScreen;
import com.quavizo.ravenstower.client.screen.RavenCageScreen;
import com.quavizo.ravenstower.client.screen.RavenCourierReceiveScreen;
import com.quavizo.ravenstower.client.screen.RavenDeskScreen;
import com.quavizo.ravenstower.client.screen.RavenExpeditionNameScreen;
import com.quavizo.ravenstower.client.screen.RavenExpeditionScreen;
import com.quavizo.ravenstower.client.screen.RavenPerchDestinationScreen;
import com.quavizo.ravenstower.client.screen.RavenPerchNameScreen;
import com.quavizo.ravenstower.client.screen.RavenPerchScreen;
import com.quavizo.ravenstower.client.screen.RavenTowerNameScreen;
import com.quavizo.ravenstower.client.screen.RavenWritingScreen;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.courier.CourierStage;
import com.quavizo.ravenstower.craft.CraftworkContent;
import com.quavizo.ravenstower.craft.CraftworkStationMenu;
import com.quavizo.ravenstower.craft.CraftworkStationScreen;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.item.RavenMobileSealItem;
import com.quavizo.ravenstower.item.RavenTowerKeyItem;
import com.quavizo.ravenstower.message.RavenNote;
import com.quavizo.ravenstower.tower.RavenExpeditionNames;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J30: each menu's screen opens and its buttons and fields send what they should. */
class ScreensTest {
    private static final BlockPos DESK = new BlockPos(-4, 64, 2);

    private static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    private static String key(Component text) {
        return text == null ? "" : text.getContents() instanceof TranslatableContents t ? t.getKey() : text.getString();
    }

    /** The shown widget whose label or tooltip is the given key or text. */
    private static AbstractWidget widget(String label) {
        for (GuiEventListener child : screen().children()) {
            if (child instanceof AbstractWidget w && w.visible
                    && (key(w.getMessage()).equals(label) || w.getTooltip() != null && key(w.getTooltip().message()).equals(label))) return w;
        }
        throw new AssertionError("no widget " + label + " on " + screen());
    }

    private static <T> List<T> widgets(Class<T> type) {
        return screen().children().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A frame is drawn, then a left click in the middle of the widget, then a tick. */
    private static void click(String label) {
        Minecraft.getInstance().extractFrame(0, 0);
        AbstractWidget w = widget(label);
        clickAt(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    private static void clickAt(double x, double y) {
        Minecraft.getInstance().clickMouse(x, y, 0);
        TestHost.tick(1);
    }

    /** The player steps up to the block and uses it with an empty hand. */
    private static void use(ServerPlayer player, BlockPos pos) {
        player.setPos(pos.getX() + 0.5, 64, pos.getZ() + 2.5);
        TestHost.useOn(player, ItemStack.EMPTY, pos, Direction.UP);
        TestHost.tick(1);
    }

    private static List<ItemStack> drops(ServerPlayer player) {
        return StreamSupport.stream(player.level().getAllEntities().spliterator(), false)
                .filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).getItem()).toList();
    }

    @Test
    void towerNameScreenSendsTheTypedName() {
        ServerPlayer player = Scene.start();
        TestHost.useOn(player, new ItemStack(ModItems.WALLSEAL_BASIC.get()), Scene.SEAL.north(), Direction.SOUTH);
        assertInstanceOf(RavenTowerNameScreen.class, screen());
        AbstractWidget confirm = widget("gui.ravens_tower.tower_name.confirm");
        assertFalse(confirm.active);
        widgets(EditBox.class).get(0).setValue("Crowhold");
        assertTrue(confirm.active);
        click("gui.ravens_tower.tower_name.confirm");
        assertNull(screen());
        assertEquals("Crowhold", RavenTowerSavedData.get(TestHost.server()).getOwnedTowers(player.getUUID()).get(0).getName());
    }

    @Test
    void towerNameScreenShowsWhyANameIsRefused() {
        ServerPlayer player = Scene.start();
        Scene.foundTower(player, "Rookery");
        for (int x = 38; x <= 42; x++) for (int y = 63; y <= 66; y++) player.level().setBlock(new BlockPos(x, y, -4), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(40.5, 64, 0.5);
        TestHost.useOn(player, new ItemStack(ModItems.WALLSEAL_BASIC.get()), new BlockPos(40, 64, -4), Direction.SOUTH);
        assertInstanceOf(RavenTowerNameScreen.class, screen());
        EditBox name = widgets(EditBox.class).get(0);
        name.setValue("   ");
        assertFalse(widget("gui.ravens_tower.tower_name.confirm").active);
        for (String[] refused : new String[][] {{"Rookery", "gui.ravens_tower.tower_name.name_taken"}, {"Rook\u0007", "gui.ravens_tower.tower_name.invalid_name"}}) {
            name.setValue(refused[0]);
            click("gui.ravens_tower.tower_name.confirm");
            assertInstanceOf(RavenTowerNameScreen.class, screen());
            assertTrue(Minecraft.getInstance().extractFrame(0, 0).strings().contains(refused[1]), refused[1]);
        }
    }

    @Test
    void deskScreenSetsAProfessionAndIssuesAMobileSealAndATowerKey() {
        ServerPlayer player = Scene.start();
        Scene.foundTower(player, "Rookery");
        AbstractRavenEntity raven = Scene.tameRaven(player);
        Scene.place(player, new ItemStack(ModItems.RAVENS_DESK.get()), DESK.getX(), DESK.getZ());
        TestHost.tick(25);
        use(player, DESK);
        assertInstanceOf(RavenDeskScreen.class, screen());
        // Management page: the raven is picked from the list and made a messenger.
        Minecraft.getInstance().extractFrame(0, 0);
        AbstractWidget listed = screen().children().stream().filter(c -> c.getClass().getSimpleName().equals("RavenListButton"))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow();
        clickAt(listed.getX() + listed.getWidth() / 2.0, listed.getY() + listed.getHeight() / 2.0);
        click("gui.ravens_tower.desk.choose_messenger");
        click("gui.ravens_tower.tower_name.confirm");
        TestHost.tick(21);
        assertEquals(RavenProfession.MESSENGER, assertInstanceOf(CourierRavenEntity.class, player.level().getEntity(raven.getUUID())).getProfession());
        // Tower page: a mobile seal, then a key through the key dialog.
        click("block.ravens_tower.ravens_desk");
        TestHost.tick(1);
        click("gui.ravens_tower.desk.issue_mobile_seal");
        click("gui.ravens_tower.keys.title");
        // Escape (key 41) closes only the key dialog; the desk stays open.
        Minecraft.getInstance().pressKey(41);
        assertInstanceOf(RavenDeskScreen.class, screen());
        click("gui.ravens_tower.keys.title");
        click("gui.ravens_tower.keys.issue");
        click("gui.ravens_tower.tower_name.confirm");
        List<ItemStack> drops = drops(player);
        assertTrue(drops.stream().anyMatch(s -> s.getItem() instanceof RavenMobileSealItem), drops.toString());
        assertTrue(drops.stream().anyMatch(s -> s.getItem() instanceof RavenTowerKeyItem), drops.toString());
    }

    @Test
    void cageAndPerchScreensRenameThroughTheirNameScreens() {
        ServerPlayer player = Scene.start();
        Scene.foundTower(player, "Rookery");
        Scene.place(player, new ItemStack(ModItems.RAVEN_CAGE_BASIC.get()), 0, 4);
        BlockPos cage = new BlockPos(-1, 64, 3);
        TestHost.tick(20);
        player.setShiftKeyDown(true);
        use(player, cage.above());
        player.setShiftKeyDown(false);
        assertInstanceOf(RavenCageScreen.class, screen());
        click("gui.ravens_tower.cage.rename");
        assertInstanceOf(RavenCageNameScreen.class, screen());
        widgets(EditBox.class).get(0).setValue("Loft");
        click("gui.ravens_tower.tower_name.confirm");
        assertEquals("Loft", ((RavenCageBlockEntity) player.level().getBlockEntity(cage)).getCustomCageName());
        screen().onClose();

        BlockPos perch = new BlockPos(6, 64, 4);
        Scene.place(player, new ItemStack(ModItems.RAVEN_PERCH_BASIC.get()), perch.getX(), perch.getZ());
        TestHost.tick(20);
        use(player, perch);
        assertInstanceOf(RavenPerchScreen.class, screen());
        click("N");
        assertInstanceOf(RavenPerchNameScreen.class, screen());
        widgets(EditBox.class).get(0).setValue("Lookout");
        click("gui.ravens_tower.tower_name.confirm");
        assertEquals("Lookout", ((RavenPerchBlockEntity) player.level().getBlockEntity(perch)).getCustomPerchName());
    }

    @Test
    void expeditionScreenRenamesItsPerch() {
        ServerPlayer player = Scene.start();
        Scene.foundTower(player, "Rookery");
        BlockPos perch = new BlockPos(8, 64, -6);
        Scene.place(player, new ItemStack(ModItems.EXPEDITION_PERCH_BASIC.get()), perch.getX(), perch.getZ());
        use(player, perch);
        assertInstanceOf(RavenExpeditionScreen.class, screen());
        click("N");
        assertInstanceOf(RavenExpeditionNameScreen.class, screen());
        widgets(EditBox.class).get(0).setValue("Far Reach");
        click("gui.ravens_tower.tower_name.confirm");
        RavenTowerRecord tower = RavenTowerSavedData.get(TestHost.server()).getOwnedTowers(player.getUUID()).get(0);
        assertEquals("Far Reach", RavenExpeditionNames.get(player.level()).displayName(player.level(), tower, perch, "expedition_perch_basic").getString());
    }

    @Test
    void writingScreenWritesANoteAndTheArchiveScreenStoresAndDeletesIt() {
        ServerPlayer player = Scene.start();
        Scene.foundTower(player, "Rookery");
        BlockPos writing = new BlockPos(-6, 64, -2);
        BlockPos archive = new BlockPos(-8, 64, 4);
        Scene.place(player, new ItemStack(ModItems.WRITING_DESK.get()), writing.getX(), writing.getZ());
        Scene.place(player, new ItemStack(ModItems.RAVENS_ARCHIVE.get()), archive.getX(), archive.getZ());
        use(player, writing);
        assertInstanceOf(RavenWritingScreen.class, screen());
        List<MultiLineEditBox> boxes = widgets(MultiLineEditBox.class);
        boxes.get(0).setValue("Orders");
        boxes.get(1).setValue("Fly north at dawn.");
        click("gui.ravens_tower.note.sign");
        click("gui.ravens_tower.note.finish");
        assertNull(screen());
        ItemStack note = drops(player).stream().filter(RavenNote::isNote).findFirst().orElseThrow();
        assertEquals("Orders", RavenNote.heading(note));
        assertEquals("Fly north at dawn.", RavenNote.text(note));
        assertEquals("Player", RavenNote.signature(note));

        player.getInventory().setItem(1, note.copy());
        use(player, archive);
        assertInstanceOf(RavenArchiveScreen.class, screen());
        Screen screen = screen();
        clickAt(screen.width / 2.0 - 60, screen.height - 11);   // picks the note up from hotbar slot 1
        clickAt(screen.width / 2.0, screen.height / 2.0);       // drops it on the archive
        TestHost.tick(1);
        click("gui.ravens_tower.note.confirm");
        RavenFurnitureBlockEntity furniture = (RavenFurnitureBlockEntity) player.level().getBlockEntity(archive);
        assertEquals(RavenNote.id(note), RavenNote.id(furniture.getItem(0)));
        // The stored note's tile sits in the list column (under the "<" arrow); its tooltip is the heading.
        int x = widget("<").getX() + 2;
        int y = 0;
        while (y < screen.height && !Minecraft.getInstance().extractFrame(x, y).tooltip().contains("Orders")) y++;
        clickAt(x, y);
        click("gui.ravens_tower.archive.delete");
        click("gui.ravens_tower.note.confirm");
        assertTrue(furniture.getItem(0).isEmpty());
    }

    @Test
    void craftworkScreenChoosesARecipeAndHandsOutTheResult() {
        ServerPlayer player = Scene.start();
        BlockPos station = new BlockPos(4, 64, 4);
        Scene.place(player, new ItemStack(CraftworkContent.ITEM.get()), station.getX(), station.getZ());
        player.getInventory().setItem(1, new ItemStack(Items.OAK_PLANKS).copyWithCount(2));
        player.getInventory().setItem(2, new ItemStack(Items.COPPER_INGOT).copyWithCount(2));
        use(player, station);
        Screen screen = assertInstanceOf(CraftworkStationScreen.class, screen());
        // The station's panel is 230 x 190, centred; slot and recipe positions are inside it.
        int left = (screen.width - 230) / 2, top = (screen.height - 190) / 2;
        clickAt(left + 34 + 18 + 8, top + 164 + 8);  // planks from hotbar slot 1
        clickAt(left + 16 + 8, top + 28 + 8);         // into the first input
        clickAt(left + 34 + 36 + 8, top + 164 + 8);  // copper from hotbar slot 2
        clickAt(left + 38 + 8, top + 28 + 8);         // into the second input
        CraftworkStationMenu menu = assertInstanceOf(CraftworkStationMenu.class, player.containerMenu);
        assertEquals(1, menu.getAvailableRecipes().size());
        clickAt(left + 74 + 9, top + 29 + 9);          // the one recipe in the grid
        clickAt(left + 196 + 8, top + 50 + 8);        // takes the result
        assertTrue(player.containerMenu.getCarried().is(ModItems.RAVEN_HATCH_BASIC_SMALL.get()), player.containerMenu.getCarried().toString());
        assertEquals(1, menu.getSlot(0).getItem().getCount());
        assertEquals(1, menu.getSlot(1).getItem().getCount());
    }

    @Test
    void perchDestinationAndCourierReceiveScreensSendTheRavenAndSendItHome() {
        ServerPlayer player = TestHost.start();
        BlockPos farSeal = CourierScene.tower(player, 40, "Far");
        BlockPos reception = CourierScene.place(player, ModItems.RECEPTION_PERCH_BASIC.get(), 45, 3);
        CourierScene.tower(player, 0, "Home");
        CourierRavenEntity raven = CourierScene.raven(player, 0, RavenProfession.MESSENGER);
        CourierScene.connect(player, new BlockPos(3, 64, 0), farSeal);
        CourierScene.standAt(player, 0);
        CourierScene.openPerch(player, 0);
        assertInstanceOf(RavenPerchScreen.class, screen());
        player.getInventory().setItem(0, new ItemStack(Items.WRITABLE_BOOK));
        CourierScene.click(player, 0, ContainerInput.PICKUP);
        CourierScene.click(player, 9, ContainerInput.PICKUP);
        TestHost.tick(21);

        click("gui.ravens_tower.perch.choose_target");
        assertInstanceOf(RavenPerchDestinationScreen.class, screen());
        click("Far");
        click("gui.ravens_tower.perch.send");
        assertEquals(CourierStage.OUTBOUND, raven.courier().stage);

        player.setPos(42.5, 64, 1.5);
        for (int i = 0; i < 2000 && raven.courier().stage == CourierStage.OUTBOUND; i++) TestHost.tick(1);
        use(player, reception);
        assertInstanceOf(RavenCourierReceiveScreen.class, screen());
        click("Rabe zurückschicken");
        assertEquals(CourierStage.RETURNING, raven.courier().stage);
        assertNull(screen());
    }
}
