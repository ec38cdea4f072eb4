/*
 * Places raven perches as the tower owner and checks what they accept: the support block set on
 * the block south of the perch, candles, a flame, a glass pane, and the owner menu with renaming.
 * It also checks how breaking removes the pane first and then the perch with its support. Every
 * perch is placed by using the item on top of the block below its spot. Each test begins with
 * BlockScene.startWithTower.
 */
package com.quavizo.ravenstower.block;

import static org.junit.jupiter.api.Assertions.*;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenPerchMenu;
import com.quavizo.ravenstower.network.RavenCageNamePayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J11: raven perch (support, pane, candles, light, owner menu, rename). */
class RavenPerchTest {
    private static final BlockPos PERCH = new BlockPos(3, 64, 3);

    @Test
    void ownerPlacesDecoratesOpensAndRenamesAPerch() {
        ServerPlayer player = BlockScene.startWithTower();
        ServerLevel level = player.level();
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_PERCH_ORNATE.get()), PERCH.below(), Direction.UP);
        assertTrue(level.getBlockState(PERCH).is(ModBlocks.RAVEN_PERCH_ORNATE.get()));
        assertTrue(level.getBlockState(PERCH.south()).is(ModBlocks.RAVEN_PERCH_SUPPORT.get()));
        RavenPerchBlockEntity perch = (RavenPerchBlockEntity) level.getBlockEntity(PERCH);

        // Four candles, then flint and steel lights the ornate perch.
        ItemStack candles = new ItemStack(Items.CANDLE);
        // One stack of four is used four times. Each use places one candle and takes one from the
        // stack, which ends empty.
        candles.setCount(4);
        for (int i = 0; i < 4; i++) TestHost.useOn(player, candles, PERCH, Direction.UP);
        assertEquals(4, perch.getPlacedCandleCount());
        assertTrue(candles.isEmpty());
        TestHost.useOn(player, new ItemStack(Items.FLINT_AND_STEEL), PERCH, Direction.UP);
        // Flint and steel on the ornate perch with candles gives the full light level of 15.
        assertEquals(15, level.getBlockState(PERCH).getLightEmission());
        // Sneaking with an empty hand puts it out, then takes the candles back.
        player.setShiftKeyDown(true);
        TestHost.useOn(player, ItemStack.EMPTY, PERCH, Direction.UP);
        assertFalse(level.getBlockState(PERCH).getValue(RavenPerchBlock.LIT));
        TestHost.useOn(player, ItemStack.EMPTY, PERCH, Direction.UP);
        player.setShiftKeyDown(false);
        assertEquals(0, perch.getPlacedCandleCount());
        // The candles are counted over every inventory slot, since they need not return to a
        // single stack.
        assertEquals(4, player.getInventory().items().stream().filter(s -> s.is(Items.CANDLE)).mapToInt(ItemStack::getCount).sum());

        TestHost.useOn(player, new ItemStack(Items.GLASS_PANE), PERCH, Direction.UP);
        assertTrue(perch.hasGlassPane());

        // The owner opens the perch menu and renames the perch once the tower has numbered it.
        TestHost.tick(20);
        // Plain use without sneaking opens the perch menu. The name is sent with the same payload
        // type the cage uses.
        TestHost.useOn(player, ItemStack.EMPTY, PERCH, Direction.UP);
        RavenPerchMenu menu = assertInstanceOf(RavenPerchMenu.class, player.containerMenu);
        BlockScene.send(new RavenCageNamePayload(menu.containerId, "Lookout"));
        assertEquals("Lookout", perch.getCustomPerchName());
        player.closeContainer();

        // Breaking breaks the pane first, then the perch with its support.
        player.gameMode.destroyBlock(PERCH);
        assertFalse(perch.hasGlassPane());
        assertTrue(level.getBlockState(PERCH).is(ModBlocks.RAVEN_PERCH_ORNATE.get()));
        player.gameMode.destroyBlock(PERCH);
        assertTrue(level.getBlockState(PERCH).isAir());
        assertTrue(level.getBlockState(PERCH.south()).isAir());
    }

    @Test
    void placementNeedsAFreeSupportSpot() {
        ServerPlayer player = BlockScene.startWithTower();
        ServerLevel level = player.level();
        // Stone where the support would go makes placement fail and leaves the item unused.
        level.setBlock(PERCH.south(), Blocks.STONE.defaultBlockState(), 3);
        ItemStack item = new ItemStack(ModItems.RAVEN_PERCH_BASIC.get());
        TestHost.useOn(player, item, PERCH.below(), Direction.UP);
        assertTrue(level.getBlockState(PERCH).isAir());
        assertEquals(1, item.getCount());
    }

    @Test
    void onlyTheOwnerOfAPlainPerchGetsAMenu() {
        ServerPlayer owner = BlockScene.startWithTower();
        TestHost.useOn(owner, new ItemStack(ModItems.RAVEN_PERCH_BASIC.get()), PERCH.below(), Direction.UP);
        // The reception perch sits three blocks east. Even its owner gets no menu from it, so the
        // inventory menu stays open.
        BlockPos reception = PERCH.east(3);
        TestHost.useOn(owner, new ItemStack(ModItems.RECEPTION_PERCH_BASIC.get()), reception.below(), Direction.UP);
        assertTrue(owner.level().getBlockState(reception.south()).is(ModBlocks.RAVEN_PERCH_SUPPORT.get()));
        BlockScene.use(owner, reception);
        assertSame(owner.inventoryMenu, owner.containerMenu);

        ServerPlayer other = TestHost.join("Other");
        other.setPos(0.5, 64, 0.5);
        // The stranger's use opens nothing, while the owner's use right after gets a
        // RavenPerchMenu.
        BlockScene.use(other, PERCH);
        assertSame(other.inventoryMenu, other.containerMenu);
        BlockScene.use(owner, PERCH);
        assertInstanceOf(RavenPerchMenu.class, owner.containerMenu);
    }

    @Test
    void decorationRules() {
        ServerPlayer player = BlockScene.startWithTower();
        ServerLevel level = player.level();
        // A basic perch takes no flame.
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_PERCH_BASIC.get()), PERCH.below(), Direction.UP);
        TestHost.useOn(player, new ItemStack(Items.FLINT_AND_STEEL), PERCH, Direction.UP);
        assertFalse(level.getBlockState(PERCH).getValue(RavenPerchBlock.LIT));

        // A pane set between two walls drops the candles it covers on a subtle reception perch.
        BlockPos reception = PERCH.west(4);
        level.setBlock(reception.east(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(reception.west(), Blocks.STONE.defaultBlockState(), 3);
        TestHost.useOn(player, new ItemStack(ModItems.RECEPTION_PERCH_SUBTLE.get()), reception.below(), Direction.UP);
        RavenPerchBlockEntity perch = (RavenPerchBlockEntity) level.getBlockEntity(reception);
        ItemStack candles = new ItemStack(Items.CANDLE);
        candles.setCount(5);
        // Five uses place only four candles.
        for (int i = 0; i < 5; i++) TestHost.useOn(player, candles, reception, Direction.UP);
        assertEquals(4, perch.getPlacedCandleCount());
        // Setting the pane between the walls leaves two of the four candles. Two candle item
        // entities then lie around the perch.
        TestHost.useOn(player, new ItemStack(Items.GLASS_PANE), reception, Direction.UP);
        assertTrue(perch.hasGlassPane());
        assertEquals(2, perch.getPlacedCandleCount());
        assertEquals(2, BlockScene.items(level, reception).stream().filter(e -> e.getItem().is(Items.CANDLE)).count());
    }
}
