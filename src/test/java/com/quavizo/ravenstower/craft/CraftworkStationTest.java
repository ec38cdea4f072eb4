/*
 * Tests the craftwork station menu: one helper builds a floor, places the station and opens it,
 * another fills inputs through client clicks, and each test checks the server menu's result slot.
 * A recipe matches only with each item in its own input, inputs stay stored in the station between
 * uses, and a locked recipe stays listed yet yields nothing until its achievement reward is
 * claimed at the desk.
 */
package com.quavizo.ravenstower.craft;

import static org.junit.jupiter.api.Assertions.*;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.network.RavenChooseProfessionPayload;
import com.quavizo.ravenstower.network.RavenClaimAchievementRewardPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J14: craftwork station (recipes synced on join, choose a recipe, take the result). */
class CraftworkStationTest {
    /**
     * Placed by using the station item on the stone floor block below it at y 63.
     */
    static final BlockPos STATION = new BlockPos(2, 64, 2);
    /** Menu slots: six inputs, the result, then inventory 9..35 and the hotbar. */
    static final int RESULT = 6, HOTBAR = 34;

    /**
     * Returns with the station's menu open, since the last step uses the placed station with an
     * empty hand.
     */
    static ServerPlayer startWithStation() {
        ServerPlayer player = TestHost.start();
        // A 7 by 7 stone floor at y 63; flag 3 updates neighbours and sends the change to clients.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) player.level().setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(0.5, 64, 0.5);
        TestHost.useOn(player, new ItemStack(CraftworkContent.ITEM.get()), STATION.below(), Direction.UP);
        TestHost.useOn(player, ItemStack.EMPTY, STATION, Direction.UP);
        return player;
    }

    /** Carries items from hotbar slot 1 and drops one into each of the given input slots. */
    static void fill(ServerPlayer player, Item item, int... inputs) {
        ItemStack stack = new ItemStack(item);
        stack.setCount(inputs.length);
        player.getInventory().setItem(1, stack);
        int id = player.containerMenu.containerId;
        var client = Minecraft.getInstance();
        // Menu slot HOTBAR + 1, 35, is hotbar slot 1; a left pickup puts the whole stack on the
        // cursor.
        client.gameMode.handleContainerInput(id, HOTBAR + 1, 0, ContainerInput.PICKUP, client.player);
        // Button 1 is a right click, laying one item per input; the stack was sized to the input
        // count, so inputs 0, 1, 4, 5 take four planks and leave the cursor empty.
        for (int input : inputs) client.gameMode.handleContainerInput(id, input, 1, ContainerInput.PICKUP, client.player);
    }

    @Test
    void chosenRecipeGivesItsResultAndConsumesTheInputs() {
        ServerPlayer player = startWithStation();
        assertFalse(CraftworkStationRecipeCache.getRecipes().isEmpty(), "recipes synced on join");
        CraftworkStationMenu menu = assertInstanceOf(CraftworkStationMenu.class, player.containerMenu);
        assertInstanceOf(CraftworkStationScreen.class, Minecraft.getInstance().gui.screen());

        // Planks go in twice, so inputs 0, 1, 4 and 5 hold two each while copper at 2 and 3 holds
        // one each.
        fill(player, Items.OAK_PLANKS, 0, 1, 4, 5);
        fill(player, Items.COPPER_INGOT, 2, 3);
        fill(player, Items.OAK_PLANKS, 0, 1, 4, 5);
        CraftworkStationMenu clientMenu = (CraftworkStationMenu) Minecraft.getInstance().player.containerMenu;
        assertEquals(1, clientMenu.getAvailableRecipes().size());
        // Button 0 picks the single recipe that the client menu lists.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, 0);
        assertTrue(menu.getSlot(RESULT).getItem().is(ModItems.RAVEN_CAGE_BASIC.get()));

        Minecraft.getInstance().gameMode.handleContainerInput(menu.containerId, RESULT, 0, ContainerInput.PICKUP, Minecraft.getInstance().player);
        assertTrue(menu.getCarried().is(ModItems.RAVEN_CAGE_BASIC.get()));
        // Taking the result uses one of each input: planks drop from 2 to 1 and the lone copper in
        // slot 2 is gone.
        assertEquals(1, menu.getSlot(0).getItem().getCount());
        assertTrue(menu.getSlot(2).getItem().isEmpty());
        assertEquals(1, menu.getSlot(5).getItem().getCount());
    }

    @Test
    void inputsMatchByPositionOnlyAndStayInTheStation() {
        ServerPlayer player = startWithStation();
        CraftworkStationMenu menu = (CraftworkStationMenu) player.containerMenu;
        // Same six items as the recipe, but planks at 0, 1, 2, 5 and copper at 3, 4.
        fill(player, Items.OAK_PLANKS, 0, 1, 2, 5);
        fill(player, Items.COPPER_INGOT, 3, 4);
        assertFalse(menu.hasAvailableRecipes(), "the right items in the wrong places");
        player.closeContainer();

        // The inputs wait in the station and drop when it is broken.
        TestHost.useOn(player, ItemStack.EMPTY, STATION, Direction.UP);
        assertTrue(player.containerMenu.getSlot(3).getItem().is(Items.COPPER_INGOT));
        player.closeContainer();
        player.gameMode.destroyBlock(STATION);
        // Breaking the station drops all six inputs, four planks and two copper ingots, counted
        // within 2 blocks.
        assertEquals(6, player.level().getEntitiesOfClass(ItemEntity.class, new AABB(STATION).inflate(2)).stream()
                .filter(e -> e.getItem().is(Items.OAK_PLANKS) || e.getItem().is(Items.COPPER_INGOT))
                .mapToInt(e -> e.getItem().getCount()).sum());
    }

    @Test
    void aLockedRecipeGivesNothingUntilItsAchievementIsClaimed() {
        ServerPlayer player = TestHost.start();
        CourierScene.tower(player, 0, "Rookery");
        BlockPos desk = CourierScene.place(player, ModItems.RAVENS_DESK.get(), 3, 0);
        UUID[] ravens = {CourierScene.tame(player), CourierScene.tame(player), CourierScene.tame(player)};
        TestHost.useOn(player, new ItemStack(CraftworkContent.ITEM.get()), STATION.below(), Direction.UP);
        CourierScene.use(player, STATION);
        CraftworkStationMenu menu = (CraftworkStationMenu) player.containerMenu;
        fill(player, Items.OAK_LOG, 0);
        fill(player, Items.IRON_INGOT, 1);
        assertEquals(1, menu.getAvailableRecipes().size(), "a locked recipe is still listed");
        assertTrue(menu.getSlot(RESULT).getItem().isEmpty());
        assertFalse(menu.getSlot(RESULT).mayPickup(player));

        // Three ravens with three professions earn the achievement whose reward unlocks the recipe.
        RavenDeskMenu deskMenu = CourierScene.openDesk(player, desk);
        RavenProfession[] professions = {RavenProfession.MESSENGER, RavenProfession.CARGO, RavenProfession.HUNTING};
        // Each of the three tamed ravens gets a different profession, sent with the desk menu's
        // id.
        for (int i = 0; i < 3; i++) CourierScene.send(new RavenChooseProfessionPayload(deskMenu.containerId, ravens[i], professions[i].getId()));
        TestHost.tick(41);
        CourierScene.send(new RavenClaimAchievementRewardPayload(deskMenu.containerId, "professions"));
        player.closeContainer();

        CourierScene.use(player, STATION);
        menu = (CraftworkStationMenu) player.containerMenu;
        // The log and iron left in the station now give the subtle perch without being filled
        // again.
        assertTrue(menu.getSlot(RESULT).getItem().is(ModItems.RAVEN_PERCH_SUBTLE.get()));
    }
}
