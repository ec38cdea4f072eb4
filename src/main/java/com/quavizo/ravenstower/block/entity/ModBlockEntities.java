/*
 * Registers this mod's block entity types through a deferred register in the "ravens_tower"
 * namespace. Each holder's supplier builds a BlockEntityType that pairs a block entity constructor
 * with the set of blocks allowed to host it. The blocks are looked up inside those lambdas, so the
 * ModBlocks holders and the block registry are read only when a supplier runs, not when this class
 * loads. register() hands all entries to the deferred register in one call.
 */
package com.quavizo.ravenstower.block.entity;

import com.quavizo.ravenstower.block.ModBlocks;
import com.quavizo.ravenstower.block.RavenWallSealBlock;
import com.quavizo.ravenstower.platform.DeferredHolder;
import com.quavizo.ravenstower.platform.DeferredRegister;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ModBlockEntities {
    /**
     * Collects every type below; each register call returns a holder that the block entity classes
     * resolve through get().
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ravens_tower");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RavenNestBlockEntity>> RAVEN_NEST =
        BLOCK_ENTITY_TYPES.register("raven_nest", () -> new BlockEntityType<>(
            RavenNestBlockEntity::new,
            Set.of(ModBlocks.RAVEN_NEST.get())
        ));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RavenCageBlockEntity>> RAVEN_CAGE =
        BLOCK_ENTITY_TYPES.register("raven_cage", () -> new BlockEntityType<>(
            RavenCageBlockEntity::new,
            Set.of(
                ModBlocks.RAVEN_CAGE_BASIC.get(),
                ModBlocks.RAVEN_CAGE_SUBTLE.get(),
                ModBlocks.RAVEN_CAGE_ORNATE.get()
            )
        ));

    /**
     * The valid block set is not fixed: it is built by scanning the built-in block registry for
     * RavenWallSealBlock instances when the supplier runs. Blocks registered after that scan are
     * not included, and if none match, the set is empty.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RavenWallSealBlockEntity>> RAVEN_WALL_SEAL =
        BLOCK_ENTITY_TYPES.register("raven_wall_seal", () -> new BlockEntityType<>(
            RavenWallSealBlockEntity::new,
            Set.of(BuiltInRegistries.BLOCK.stream()
                .filter(RavenWallSealBlock.class::isInstance)
                .toArray(Block[]::new))
        ));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RavenDeskBlockEntity>> RAVENS_DESK =
        BLOCK_ENTITY_TYPES.register("ravens_desk", () -> new BlockEntityType<>(
            RavenDeskBlockEntity::new,
            Set.of(ModBlocks.RAVENS_DESK.get())
        ));

    /**
     * One type is shared by the raven perches and the reception perches across three variants, so
     * all six blocks create a RavenPerchBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RavenPerchBlockEntity>> RAVEN_PERCH =
        BLOCK_ENTITY_TYPES.register("raven_perch", () -> new BlockEntityType<>(
            RavenPerchBlockEntity::new,
            Set.of(
                ModBlocks.RAVEN_PERCH_BASIC.get(),
                ModBlocks.RAVEN_PERCH_SUBTLE.get(),
                ModBlocks.RAVEN_PERCH_ORNATE.get(),
                ModBlocks.RECEPTION_PERCH_BASIC.get(),
                ModBlocks.RECEPTION_PERCH_SUBTLE.get(),
                ModBlocks.RECEPTION_PERCH_ORNATE.get()
            )
        ));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RavenHatchBlockEntity>> RAVEN_HATCH =
        BLOCK_ENTITY_TYPES.register("raven_hatch", () -> new BlockEntityType<>(
            RavenHatchBlockEntity::new,
            Set.of(
                ModBlocks.RAVEN_HATCH_BASIC_SMALL.get(),
                ModBlocks.RAVEN_HATCH_BASIC_BIG.get(),
                ModBlocks.RAVEN_HATCH_SUBTLE_SMALL.get(),
                ModBlocks.RAVEN_HATCH_SUBTLE_BIG.get(),
                ModBlocks.RAVEN_HATCH_ORNATE_SMALL.get(),
                ModBlocks.RAVEN_HATCH_ORNATE_BIG.get()
            )
        ));

    /**
     * Set.of throws on duplicate elements, so each block may appear only once in any of these
     * lists.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RavenFurnitureBlockEntity>> RAVEN_FURNITURE =
        BLOCK_ENTITY_TYPES.register("raven_furniture", () -> new BlockEntityType<>(
            RavenFurnitureBlockEntity::new,
            Set.of(
                ModBlocks.WRITING_DESK.get(),
                ModBlocks.RAVENS_ARCHIVE.get(),
                ModBlocks.EXPEDITION_PERCH_BASIC.get(),
                ModBlocks.EXPEDITION_PERCH_SUBTLE.get(),
                ModBlocks.EXPEDITION_PERCH_ORNATE.get()
            )
        ));

    /**
     * Only static holders live here, so instances are not needed.
     */
    private ModBlockEntities() {
    }

    /**
     * Delegates to the deferred register's own register step.
     */
    public static void register() {
        BLOCK_ENTITY_TYPES.register();
    }

}
