package com.quavizo.ravenstower.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.RavenNetherRoutes;
import com.quavizo.ravenstower.entity.RavenEntity;
import com.quavizo.ravenstower.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J24, J26: crossing a nether portal records the route that couriers and expedition ravens take after their owner. */
class NetherRouteTest {
    private static final BlockPos ENTRY = new BlockPos(40, 64, 8);

    @Test
    void playerCrossingNetherPortalRecordsOwnersRoute() {
        ServerPlayer player = TestHost.start();
        ServerLevel overworld = player.level();
        RavenEntity raven = wildRaven(player, 200, 200);
        portal(overworld);
        assertNull(RavenNetherRoutes.get(overworld).entry(raven, Level.NETHER, Vec3.ZERO, player.getUUID(), true));

        player.setPos(Vec3.atBottomCenterOf(ENTRY));
        TestHost.tick(81);
        ServerLevel nether = player.level();
        assertEquals(Level.NETHER, nether.dimension());
        assertTrue(nether.getBlockState(player.blockPosition()).is(Blocks.NETHER_PORTAL));
        // Far from any portal, the player's raven is sent to the portal its owner took.
        assertEquals(ENTRY, RavenNetherRoutes.get(overworld).entry(raven, Level.NETHER, player.position(), player.getUUID(), true));
    }

    @Test
    void ravenCrossingNetherPortalRecordsItsRouteToo() {
        ServerPlayer player = TestHost.start();
        ServerLevel overworld = player.level();
        RavenEntity far = wildRaven(player, 200, 200);
        RavenEntity walker = wildRaven(player, 100, 100);
        portal(overworld);

        walker.setPos(Vec3.atBottomCenterOf(ENTRY));
        TestHost.tick(2);
        assertEquals(Level.NETHER, walker.level().dimension());
        assertEquals(ENTRY, RavenNetherRoutes.get(overworld).entry(far, Level.NETHER, walker.position(), null, false));
    }

    /** A nether portal two blocks high on a stone block at ENTRY. */
    private static void portal(ServerLevel level) {
        level.setBlock(ENTRY.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(ENTRY, Blocks.NETHER_PORTAL.defaultBlockState(), 3);
        level.setBlock(ENTRY.above(), Blocks.NETHER_PORTAL.defaultBlockState(), 3);
    }

    /** The player hatches a wild raven with a spawn egg on a stone block at x, 63, z. */
    private static RavenEntity wildRaven(ServerPlayer player, int x, int z) {
        BlockPos ground = new BlockPos(x, 63, z);
        player.level().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), ground, Direction.UP);
        return player.level().getEntitiesOfClass(RavenEntity.class, new AABB(ground.above()).inflate(2), r -> true).get(0);
    }
}
