/*
 * Declares every block of the mod as a static DeferredBlock handle on one register for the
 * "ravens_tower" namespace. Each handle is built from an id, a factory that takes block
 * properties, and a lambda that builds those properties. Static initializers run in source order,
 * so every registerBlock call, including RAVEN_CAGE_COLLISION at the bottom, happens when the
 * class first initializes, before register() hands BLOCKS on. Wall seals, cages and perches go
 * through private helpers that build the id from a prefix plus the variant's getId() value, while
 * hatches and furniture are spelled out one by one.
 */
package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.platform.DeferredBlock;
import com.quavizo.ravenstower.platform.DeferredRegister;
import com.quavizo.ravenstower.tower.RavenCageVariant;
import com.quavizo.ravenstower.tower.RavenSealVariant;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ModBlocks {
    /**
     * Single register that every field below is added to; the string is the namespace for all
     * their ids.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ravens_tower");

    /**
     * strength(1.0F, 0.5F) sets hardness 1 and blast resistance 0.5; noOcclusion stops the block
     * from hiding neighbouring faces or blocking light the way a full cube does.
     */
    public static final DeferredBlock<RavenNestBlock> RAVEN_NEST = BLOCKS.registerBlock(
            "raven_nest",
            RavenNestBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(1.0F, 0.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
    );

    /**
     * Hardness -1 makes the block unbreakable by mining, and the 3,600,000 resistance keeps
     * explosions from removing it. noTerrainParticles suppresses the particles shown when entities
     * run or land on it, and dynamicShape stops the game from caching its shape per state.
     */
    public static final DeferredBlock<RavenPerchSupportBlock> RAVEN_PERCH_SUPPORT = BLOCKS.registerBlock(
            "raven_perch_support",
            RavenPerchSupportBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(-1.0F, 3_600_000.0F)
                    .noOcclusion()
                    .noTerrainParticles()
                    .dynamicShape()
    );

    /**
     * Each wall seal field calls registerWallSeal once with its variant, so the four ids differ
     * only in the getId() suffix.
     */
    public static final DeferredBlock<RavenWallSealBlock> WALLSEAL_BASIC =
            registerWallSeal(RavenSealVariant.BASIC);
    public static final DeferredBlock<RavenWallSealBlock> WALLSEAL_HUNTER =
            registerWallSeal(RavenSealVariant.HUNTER);
    public static final DeferredBlock<RavenWallSealBlock> WALLSEAL_LOAD =
            registerWallSeal(RavenSealVariant.LOAD);
    public static final DeferredBlock<RavenWallSealBlock> WALLSEAL_MESSENGER =
            registerWallSeal(RavenSealVariant.MESSENGER);

    public static final DeferredBlock<RavenCageBlock> RAVEN_CAGE_BASIC =
            registerRavenCage(RavenCageVariant.BASIC);
    public static final DeferredBlock<RavenCageBlock> RAVEN_CAGE_SUBTLE =
            registerRavenCage(RavenCageVariant.SUBTLE);
    public static final DeferredBlock<RavenCageBlock> RAVEN_CAGE_ORNATE =
            registerRavenCage(RavenCageVariant.ORNATE);

    /**
     * The first three perches pass reception false and the last three pass true; registerPerch
     * turns that flag into the id prefix and also hands it to RavenPerchBlock.
     */
    public static final DeferredBlock<RavenPerchBlock> RAVEN_PERCH_BASIC =
            registerPerch(RavenCageVariant.BASIC, false);
    public static final DeferredBlock<RavenPerchBlock> RAVEN_PERCH_SUBTLE =
            registerPerch(RavenCageVariant.SUBTLE, false);
    public static final DeferredBlock<RavenPerchBlock> RAVEN_PERCH_ORNATE =
            registerPerch(RavenCageVariant.ORNATE, false);
    public static final DeferredBlock<RavenPerchBlock> RECEPTION_PERCH_BASIC =
            registerPerch(RavenCageVariant.BASIC, true);
    public static final DeferredBlock<RavenPerchBlock> RECEPTION_PERCH_SUBTLE =
            registerPerch(RavenCageVariant.SUBTLE, true);
    public static final DeferredBlock<RavenPerchBlock> RECEPTION_PERCH_ORNATE =
            registerPerch(RavenCageVariant.ORNATE, true);

    public static final DeferredBlock<RavenDeskBlock> RAVENS_DESK = BLOCKS.registerBlock(
            "ravens_desk",
            RavenDeskBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(2.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
    );

    /**
     * Each hatch passes a style string and a boolean that is false for the _small ids and true for
     * the _big ids; all six share identical properties.
     */
    public static final DeferredBlock<RavenHatchBlock> RAVEN_HATCH_BASIC_SMALL = BLOCKS.registerBlock(
            "raven_hatch_basic_small",
            properties -> new RavenHatchBlock("basic", false, properties),
            () -> BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.WOOD).noOcclusion().dynamicShape()
    );

    public static final DeferredBlock<RavenHatchBlock> RAVEN_HATCH_BASIC_BIG = BLOCKS.registerBlock(
            "raven_hatch_basic_big",
            properties -> new RavenHatchBlock("basic", true, properties),
            () -> BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.WOOD).noOcclusion().dynamicShape()
    );

    public static final DeferredBlock<RavenHatchBlock> RAVEN_HATCH_SUBTLE_SMALL = BLOCKS.registerBlock(
            "raven_hatch_subtle_small",
            properties -> new RavenHatchBlock("subtle", false, properties),
            () -> BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.WOOD).noOcclusion().dynamicShape()
    );

    public static final DeferredBlock<RavenHatchBlock> RAVEN_HATCH_SUBTLE_BIG = BLOCKS.registerBlock(
            "raven_hatch_subtle_big",
            properties -> new RavenHatchBlock("subtle", true, properties),
            () -> BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.WOOD).noOcclusion().dynamicShape()
    );

    public static final DeferredBlock<RavenHatchBlock> RAVEN_HATCH_ORNATE_SMALL = BLOCKS.registerBlock(
            "raven_hatch_ornate_small",
            properties -> new RavenHatchBlock("ornate", false, properties),
            () -> BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.WOOD).noOcclusion().dynamicShape()
    );

    public static final DeferredBlock<RavenHatchBlock> RAVEN_HATCH_ORNATE_BIG = BLOCKS.registerBlock(
            "raven_hatch_ornate_big",
            properties -> new RavenHatchBlock("ornate", true, properties),
            () -> BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.WOOD).noOcclusion().dynamicShape()
    );

    /**
     * strength(2.0F) with one argument sets hardness and blast resistance both to 2. Each
     * furniture block receives its own string, which is passed through to RavenFurnitureBlock.
     */
    public static final DeferredBlock<RavenFurnitureBlock> WRITING_DESK = BLOCKS.registerBlock(
            "writing_desk",
            properties -> new RavenFurnitureBlock("writing_desk", properties),
            () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).noOcclusion().dynamicShape()
    );

    public static final DeferredBlock<RavenFurnitureBlock> RAVENS_ARCHIVE = BLOCKS.registerBlock(
            "ravens_archive",
            properties -> new RavenFurnitureBlock("ravens_archiv", properties),
            () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).noOcclusion().dynamicShape()
    );

    /**
     * The three expedition perches differ only in their string and sound: WOOD, STONE and
     * DEEPSLATE_BRICKS. These are the same sounds that registerRavenCage picks for BASIC, SUBTLE
     * and ORNATE cages.
     */
    public static final DeferredBlock<RavenFurnitureBlock> EXPEDITION_PERCH_BASIC = BLOCKS.registerBlock(
            "expedition_perch_basic",
            properties -> new RavenFurnitureBlock("expedition_perch_basic", properties),
            () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).noOcclusion().dynamicShape()
    );

    public static final DeferredBlock<RavenFurnitureBlock> EXPEDITION_PERCH_SUBTLE = BLOCKS.registerBlock(
            "expedition_perch_subtle",
            properties -> new RavenFurnitureBlock("expedition_perch_subtle", properties),
            () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.STONE).noOcclusion().dynamicShape()
    );

    public static final DeferredBlock<RavenFurnitureBlock> EXPEDITION_PERCH_ORNATE = BLOCKS.registerBlock(
            "expedition_perch_ornate",
            properties -> new RavenFurnitureBlock("expedition_perch_ornate", properties),
            () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.DEEPSLATE_BRICKS).noOcclusion().dynamicShape()
    );

    /**
     * noLootTable means breaking this block drops nothing; no sound is set, so it keeps the
     * default from Properties.of().
     */
    public static final DeferredBlock<RavenFurniturePartBlock> RAVEN_FURNITURE_PART = BLOCKS.registerBlock(
            "raven_furniture_part",
            RavenFurniturePartBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(2.0F)
                    .noOcclusion()
                    .dynamicShape()
                    .noLootTable()
    );

    /**
     * The class holds only static members; the private constructor blocks instantiation.
     */
    private ModBlocks() {
    }

    /**
     * Calling this static method forces class initialization, so every field in this class has
     * already called registerBlock by the time BLOCKS.register() runs.
     */
    public static void register() {
        BLOCKS.register();
    }

    /**
     * The id is "wallseal_" followed by the variant's getId(); the factory lambda captures the
     * variant, so each block instance knows its seal type.
     */
    private static DeferredBlock<RavenWallSealBlock> registerWallSeal(RavenSealVariant variant) {
        return BLOCKS.registerBlock(
                "wallseal_" + variant.getId(),
                properties -> new RavenWallSealBlock(variant, properties),
                () -> BlockBehaviour.Properties.of()
                        .strength(1.0F)
                        .sound(SoundType.WOOD)
                        .noOcclusion()
        );
    }

    private static DeferredBlock<RavenCageBlock> registerRavenCage(RavenCageVariant variant) {
        return BLOCKS.registerBlock(
                "raven_cage_" + variant.getId(),
                properties -> new RavenCageBlock(variant, properties),
                () -> {
                    BlockBehaviour.Properties properties = BlockBehaviour.Properties.of()
                            .strength(1.0F);
                    // A switch expression over an enum with no default must name every constant to
                    // compile, so adding a RavenCageVariant constant forces a sound choice here.
                    SoundType sound = switch (variant) {
                        case BASIC -> SoundType.WOOD;
                        case SUBTLE -> SoundType.STONE;
                        case ORNATE -> SoundType.DEEPSLATE_BRICKS;
                    };
                    return properties.sound(sound).dynamicShape().noOcclusion();
                }
        );
    }

    private static DeferredBlock<RavenPerchBlock> registerPerch(RavenCageVariant variant, boolean reception) {
        // Example: registerPerch(SUBTLE, true) yields "reception_perch_" plus SUBTLE.getId(),
        // while false gives the "raven_perch_" prefix instead. The flag is also passed to the
        // block constructor.
        String id = (reception ? "reception_perch_" : "raven_perch_") + variant.getId();
        return BLOCKS.registerBlock(
                id,
                properties -> new RavenPerchBlock(variant, reception, properties),
                () -> BlockBehaviour.Properties.of()
                        .strength(2.0F)
                        .sound(SoundType.WOOD)
                        .noOcclusion()
        );
    }

    /**
     * Helper block that RavenCageBlock places into the cage's extra cells. Like the perch support
     * it cannot be mined and resists blasts, so survival mining and explosions cannot separate it
     * from the cage.
     */
    public static final DeferredBlock<RavenCageCollisionBlock> RAVEN_CAGE_COLLISION = BLOCKS.registerBlock(
            "raven_cage_collision",
            RavenCageCollisionBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(-1.0F, 3_600_000.0F)
                    .noOcclusion()
    );
}
