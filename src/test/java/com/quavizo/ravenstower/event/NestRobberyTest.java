package com.quavizo.ravenstower.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.block.entity.RavenNestBlockEntity;
import com.quavizo.ravenstower.entity.RavenEntity;
import com.quavizo.ravenstower.entity.ai.RavenGroup;
import com.quavizo.ravenstower.entity.ai.RavenStolenEggData;
import com.quavizo.ravenstower.item.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J19: breaking a nest drops its eggs marked for the group and starts revenge; a guarded egg is picked up with all the others or not at all. */
class NestRobberyTest {
    @Test
    void robbedEggsArePickedUpAllTogetherOrNotAtAll() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        RavenGroup group = colonyWithEggs(player, 2);
        BlockPos nest = group.getNestPos();
        int eggs = ((RavenNestBlockEntity) level.getBlockEntity(nest)).getEggCount();

        player.setPos(nest.getX() + 0.5, nest.getY() - 7, nest.getZ() + 3.5);
        assertTrue(player.gameMode.destroyBlock(nest));
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(nest).inflate(2), e -> true);
        assertEquals(eggs, drops.size());
        for (ItemEntity drop : drops) assertEquals(group.getGroupId(), RavenStolenEggData.getGroupId(drop.getItem()));
        assertTrue(group.hasRevengeTargets());

        // The inventory has room for one more egg of the clutch only, so touching one takes none.
        Inventory inventory = player.getInventory();
        ItemStack held = drops.get(0).getItem().copyWithCount(drops.get(0).getItem().getMaxStackSize() - 1);
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) inventory.setItem(slot, slot == 0 ? held : new ItemStack(Items.STONE));
        player.setPos(drops.get(0).position());
        TestHost.tick(2);
        assertTrue(drops.stream().allMatch(ItemEntity::isAlive));
        assertEquals(held.getMaxStackSize() - 1, inventory.getItem(0).getCount());

        // With room for all of them, touching one takes every egg of the clutch at once.
        for (int slot = 0; slot < 3; slot++) inventory.setItem(slot, ItemStack.EMPTY);
        player.setPos(drops.get(0).position());
        TestHost.tick(1);
        assertTrue(drops.stream().noneMatch(ItemEntity::isAlive));
        int carried = 0;
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++)
            if (group.getGroupId().equals(RavenStolenEggData.getGroupId(inventory.getItem(slot)))) carried += inventory.getItem(slot).getCount();
        assertEquals(eggs, carried);
        assertSame(player, group.getStolenEggCarrier());
    }

    /** Two wild ravens hatched beside a tree; the clock is moved on until their nest holds the given number of eggs. */
    private static RavenGroup colonyWithEggs(ServerPlayer player, int eggs) {
        ServerLevel level = player.level();
        for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        for (int y = 64; y <= 69; y++) level.setBlock(new BlockPos(8, y, 8), Blocks.OAK_LOG.defaultBlockState(), 3);
        for (int x = 7; x <= 9; x++) for (int z = 7; z <= 9; z++) level.setBlock(new BlockPos(x, 70, z), Blocks.OAK_LEAVES.defaultBlockState(), 3);
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), new BlockPos(4, 63, 4), Direction.UP);
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), new BlockPos(6, 63, 4), Direction.UP);
        level.setBlock(new BlockPos(200, 63, 200), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(200.5, 64, 200.5);
        RavenGroup group = level.getEntitiesOfClass(RavenEntity.class, new AABB(0, 60, 0, 10, 70, 10), r -> true).get(0).getRavenGroup();
        for (int t = 0; t < 60000; t++) {
            if (!group.isNesting() && !group.canBeginNesting(level.getGameTime())) level.setGameTime(level.getGameTime() + 48001);
            // A clutch too small hatches; its young are grown up at once so the next nesting comes sooner.
            for (RavenEntity young : level.getEntitiesOfClass(RavenEntity.class, new AABB(-24, 60, -24, 24, 90, 24), RavenEntity::isJuvenile))
                young.setJuvenileAge(RavenEntity.JUVENILE_GROWTH_TICKS - 1);
            TestHost.tick(1);
            if (group.hasNest() && level.getBlockEntity(group.getNestPos()) instanceof RavenNestBlockEntity nest && nest.getEggCount() >= eggs)
                return group;
        }
        throw new AssertionError("no clutch of " + eggs + " eggs");
    }
}
