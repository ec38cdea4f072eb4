package com.quavizo.ravenstower.entity;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.item.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** The scenes the raven tests share: a meadow and wild ravens hatched from spawn eggs, as a player does. */
final class RavenScene {
    private RavenScene() {
    }

    /** A grass meadow (top at y 64) of the given radius around the origin. */
    static void meadow(ServerLevel level, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        }
    }

    /** The player uses a raven spawn egg on the ground at each x, z (y 63) and then walks far away. */
    static List<RavenEntity> hatchWild(ServerPlayer player, int... xz) {
        List<RavenEntity> hatched = new ArrayList<>();
        for (int i = 0; i < xz.length; i += 2) {
            TestHost.useOn(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), new BlockPos(xz[i], 63, xz[i + 1]), Direction.UP);
            ravens(player.level()).stream().filter(r -> !hatched.contains(r)).forEach(hatched::add);
        }
        player.setPos(200.5, 64, 200.5);
        return hatched;
    }

    static List<RavenEntity> ravens(ServerLevel level) {
        return level.getEntitiesOfClass(RavenEntity.class, new net.minecraft.world.phys.AABB(-64, 0, -64, 64, 128, 64), r -> r.isAlive());
    }
}
