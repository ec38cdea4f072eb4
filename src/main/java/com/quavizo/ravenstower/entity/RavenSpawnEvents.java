package com.quavizo.ravenstower.entity;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class RavenSpawnEvents {
    private RavenSpawnEvents() {
    }

    /**
     * Call only after ModEntities.register(). Wild ravens spawn on the ground in packs of 2 to 6
     * across the overworld's biomes; the heightmap ignores leaves, so a pack can start below a
     * tree canopy.
     */
    public static void registerSpawnPlacements() {
        SpawnPlacements.register(ModEntities.RAVEN.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, RavenSpawnEvents::canSpawn);
        BiomeModifications.addSpawn(BiomeSelectors.foundInOverworld(), MobCategory.CREATURE, ModEntities.RAVEN.get(), 10, 2, 6);
    }

    /**
     * The block below must have a sturdy top face and the spawn cell itself must not collide.
     */
    private static boolean canSpawn(EntityType<RavenEntity> type, ServerLevelAccessor level,
                                    EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        return ground.isFaceSturdy(level, below, Direction.UP)
                && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
