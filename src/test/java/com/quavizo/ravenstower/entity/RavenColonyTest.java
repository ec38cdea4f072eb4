package com.quavizo.ravenstower.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.block.ModBlocks;
import com.quavizo.ravenstower.entity.ai.RavenGroup;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J18: a group builds a nest in a tree, lays eggs, the eggs hatch and the juveniles grow up. */
class RavenColonyTest {
    @Test
    void groupNestsLaysEggsThatHatchAndJuvenilesGrowUp() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        RavenScene.meadow(level, 24);
        for (int y = 64; y <= 69; y++) level.setBlock(new BlockPos(8, y, 8), Blocks.OAK_LOG.defaultBlockState(), 3);
        for (int x = 7; x <= 9; x++) {
            for (int z = 7; z <= 9; z++) level.setBlock(new BlockPos(x, 70, z), Blocks.OAK_LEAVES.defaultBlockState(), 3);
        }
        List<RavenEntity> parents = RavenScene.hatchWild(player, 4, 4, 6, 4);
        RavenGroup group = parents.get(0).getRavenGroup();
        assertFalse(group.isNesting());

        // A new group nests a day or two after it forms; the world's clock is moved past that.
        RavenEntity juvenile = null;
        for (int t = 0; t < 20000 && juvenile == null; t++) {
            if (!group.isNesting() && !group.canBeginNesting(level.getGameTime())) level.setGameTime(level.getGameTime() + 48001);
            TestHost.tick(1);
            if (group.hasNest()) assertTrue(level.getBlockState(group.getNestPos()).is(ModBlocks.RAVEN_NEST.get()));
            juvenile = RavenScene.ravens(level).stream().filter(RavenEntity::isJuvenile).findFirst().orElse(null);
        }
        assertTrue(juvenile != null, "no egg hatched");
        assertEquals(group, juvenile.getRavenGroup());
        assertTrue(level.getBlockState(group.getNestPos().below()).is(Blocks.OAK_LEAVES));
        assertTrue(List.of(parents.get(0).getVariant(), parents.get(1).getVariant()).contains(juvenile.getVariant()));
        float juvenileMaxHealth = juvenile.getMaxHealth();

        // A juvenile grows up after a day (24000 ticks) of its own age; most of it is skipped here.
        juvenile.setJuvenileAge(RavenEntity.JUVENILE_GROWTH_TICKS - 20);
        TestHost.tick(25);
        assertFalse(juvenile.isJuvenile());
        assertEquals(juvenileMaxHealth + 6.0F, juvenile.getMaxHealth());
        assertInstanceOf(RavenEntity.class, level.getEntity(juvenile.getUUID()));
    }
}
