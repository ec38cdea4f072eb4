/*
 * Declares the mod's items as suppliers on one deferred item register, using ravens_tower both for
 * the register and for each item's resource key. Most items go through small private helpers, one
 * per family: eggs, plain stackable items, block items for seals, cages and perches, and
 * per-variant small and mobile seals. A few one-off items are written inline. Static fields
 * initialise in source order when the class loads, so register() submits all of them before
 * ITEMS.register() runs. Block items and the spawn egg read their block or entity holder inside
 * the lambda, and two lookups fetch seal items back from the built-in item registry by id.
 */
package com.quavizo.ravenstower.item;

import com.quavizo.ravenstower.block.ModBlocks;
import com.quavizo.ravenstower.entity.ModEntities;
import com.quavizo.ravenstower.platform.DeferredHolder;
import com.quavizo.ravenstower.platform.DeferredRegister;
import com.quavizo.ravenstower.tower.RavenSealVariant;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;

public final class ModItems {
    /**
     * Item register for the mod namespace; every holder in this class comes from its
     * register(name, supplier) call.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(
            Registries.ITEM,
            "ravens_tower"
    );

    /**
     * ModEntities.RAVEN.get() runs inside the lambda, so the raven entity type must be obtainable
     * when this item is built, not when the field is initialised.
     */
    public static final DeferredHolder<Item, SpawnEggItem> RAVEN_SPAWN_EGG = ITEMS.register(
            "raven_spawn_egg",
            () -> new SpawnEggItem(new Item.Properties()
                    .setId(ResourceKey.create(
                            Registries.ITEM,
                            Identifier.fromNamespaceAndPath("ravens_tower", "raven_spawn_egg")
                    ))
                    .spawnEgg(ModEntities.RAVEN.get()))
    );

    /**
     * A plain item with no extra properties. ModCreativeTabs uses its default stack as the tab
     * icon and does not accept it into the tab's contents.
     */
    public static final DeferredHolder<Item, Item> MOD_CREATIVE_TAB = ITEMS.register(
            "mod_creative_tab",
            () -> new Item(new Item.Properties()
                    .setId(ResourceKey.create(
                            Registries.ITEM,
                            Identifier.fromNamespaceAndPath("ravens_tower", "mod_creative_tab")
                    )))
    );

    /**
     * stacksTo(1) gives each key its own slot. The holder is typed to RavenTowerKeyItem, so
     * callers get the subclass without a cast.
     */
    public static final DeferredHolder<Item, RavenTowerKeyItem> TOWER_KEY = ITEMS.register(
            "tower_key",
            () -> new RavenTowerKeyItem(new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", "tower_key")))
                    .stacksTo(1))
    );
    
    /**
     * Unlike TOWER_KEY, the holder is typed as plain Item although a RavenNoteItem is built, so
     * code that needs the subclass must cast the result of get().
     */
    public static final DeferredHolder<Item, Item> RAVEN_NOTE = ITEMS.register(
            "raven_note",
            () -> new RavenNoteItem(new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", "raven_note")))
                    .stacksTo(1))
    );

    /**
     * Apart from the id, both artefakt items use default Properties, so they stack to the default
     * maximum of 64.
     */
    public static final DeferredHolder<Item, Item> ARTEFAKT_PRISMARIN_SMALL = ITEMS.register(
            "artefakt_prismarin_small",
            () -> new Item(new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", "artefakt_prismarin_small"))))
    );

    public static final DeferredHolder<Item, Item> ARTEFAKT_PRISMARIN_BIG = ITEMS.register(
            "artefakt_prismarin_big",
            () -> new Item(new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", "artefakt_prismarin_big"))))
    );

    private ModItems() {
    }

    /**
     * Referencing this method loads the class first, and Java runs static field initialisers in
     * textual order. The fields declared below this method are therefore still registered before
     * ITEMS.register() executes.
     */
    public static void register() {
        ITEMS.register();
    }

    /**
     * Using vanilla's rule saturation = nutrition × modifier × 2, the raw leg gives 2 hunger
     * points and 2 × 0.3 × 2 = 1.2 saturation.
     */
    public static final DeferredHolder<Item, Item> RAW_RAVEN_LEG = ITEMS.register(
            "raw_raven_leg",
            () -> new Item(new Item.Properties()
                    .setId(ResourceKey.create(
                            Registries.ITEM,
                            Identifier.fromNamespaceAndPath("ravens_tower", "raw_raven_leg")
                    ))
                    .stacksTo(64)
                    .food(new FoodProperties.Builder()
                            .nutrition(2)
                            .saturationModifier(0.3F)
                            .build()))
    );

    /**
     * By the same rule the cooked leg gives 6 × 0.6 × 2 = 7.2 saturation: three times the raw
     * leg's nutrition and six times its saturation.
     */
    public static final DeferredHolder<Item, Item> COOKED_RAVEN_LEG = ITEMS.register(
            "cooked_raven_leg",
            () -> new Item(new Item.Properties()
                    .setId(ResourceKey.create(
                            Registries.ITEM,
                            Identifier.fromNamespaceAndPath("ravens_tower", "cooked_raven_leg")
                    ))
                    .stacksTo(64)
                    .food(new FoodProperties.Builder()
                            .nutrition(6)
                            .saturationModifier(0.6F)
                            .build()))
    );

    /**
     * Each colour of egg has its own registry name but is built the same way as a RavenEggItem
     * through registerRavenEgg. The holder is typed Item, not RavenEggItem.
     */
    public static final DeferredHolder<Item, Item> RAVEN_EGG_COMMON = registerRavenEgg("raven_egg_common");
    public static final DeferredHolder<Item, Item> RAVEN_EGG_GREY = registerRavenEgg("raven_egg_grey");
    public static final DeferredHolder<Item, Item> RAVEN_EGG_EIS = registerRavenEgg("raven_egg_eis");
    public static final DeferredHolder<Item, Item> RAVEN_EGG_MIDNIGHT = registerRavenEgg("raven_egg_midnight");
    public static final DeferredHolder<Item, Item> RAVEN_EGG_LEGION = registerRavenEgg("raven_egg_legion");

    /**
     * The ModBlocks holder is passed in unresolved and is only read inside the item lambda, so
     * declaration order against ModBlocks does not matter here.
     */
    public static final DeferredHolder<Item, BlockItem> WALLSEAL_BASIC = registerWallSeal("wallseal_basic", ModBlocks.WALLSEAL_BASIC);
    public static final DeferredHolder<Item, BlockItem> WALLSEAL_HUNTER = registerWallSeal("wallseal_hunter", ModBlocks.WALLSEAL_HUNTER);
    public static final DeferredHolder<Item, BlockItem> WALLSEAL_LOAD = registerWallSeal("wallseal_load", ModBlocks.WALLSEAL_LOAD);
    public static final DeferredHolder<Item, BlockItem> WALLSEAL_MESSENGER = registerWallSeal("wallseal_messenger", ModBlocks.WALLSEAL_MESSENGER);

    /**
     * Medallions are plain Item instances with a stack limit of 64, created through
     * registerSimpleItem.
     */
    public static final DeferredHolder<Item, Item> MEDALLION_COPPER_SMALL = registerSimpleItem("medallion_copper_small");
    public static final DeferredHolder<Item, Item> MEDALLION_COPPER_BIG = registerSimpleItem("medallion_copper_big");
    public static final DeferredHolder<Item, Item> MEDALLION_DIAMOND_SMALL = registerSimpleItem("medallion_diamond_small");
    public static final DeferredHolder<Item, Item> MEDALLION_DIAMOND_BIG = registerSimpleItem("medallion_diamond_big");
    public static final DeferredHolder<Item, Item> MEDALLION_GOLD_SMALL = registerSimpleItem("medallion_gold_small");
    public static final DeferredHolder<Item, Item> MEDALLION_GOLD_BIG = registerSimpleItem("medallion_gold_big");
    public static final DeferredHolder<Item, Item> MEDALLION_IRON_SMALL = registerSimpleItem("medallion_iron_small");
    public static final DeferredHolder<Item, Item> MEDALLION_IRON_BIG = registerSimpleItem("medallion_iron_big");
    public static final DeferredHolder<Item, Item> MEDALLION_REDSTONE_SMALL = registerSimpleItem("medallion_redstone_small");
    public static final DeferredHolder<Item, Item> MEDALLION_REDSTONE_BIG = registerSimpleItem("medallion_redstone_big");

    /**
     * Cages differ from the other block items: they use RavenCageBlockItem rather than a plain
     * BlockItem.
     */
    public static final DeferredHolder<Item, BlockItem> RAVEN_CAGE_BASIC = registerRavenCage("raven_cage_basic", ModBlocks.RAVEN_CAGE_BASIC);
    public static final DeferredHolder<Item, BlockItem> RAVEN_CAGE_SUBTLE = registerRavenCage("raven_cage_subtle", ModBlocks.RAVEN_CAGE_SUBTLE);
    public static final DeferredHolder<Item, BlockItem> RAVEN_CAGE_ORNATE = registerRavenCage("raven_cage_ornate", ModBlocks.RAVEN_CAGE_ORNATE);

    /**
     * The name parameter is both the register key and the path of the item's resource key, so the
     * two always match. Changing the literal at a call site renames the item in both places.
     */
    private static DeferredHolder<Item, Item> registerRavenEgg(String name) {
        return ITEMS.register(
                name,
                () -> new RavenEggItem(new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", name)))
                        .stacksTo(64))
        );
    }

    /**
     * Perches, and further down the hatches, writing desk, archive and expedition perches, all go
     * through registerPerch. That helper builds a plain BlockItem, so it is not limited to
     * perches.
     */
    public static final DeferredHolder<Item, BlockItem> RAVEN_PERCH_BASIC = registerPerch("raven_perch_basic", ModBlocks.RAVEN_PERCH_BASIC);
    public static final DeferredHolder<Item, BlockItem> RAVEN_PERCH_SUBTLE = registerPerch("raven_perch_subtle", ModBlocks.RAVEN_PERCH_SUBTLE);
    public static final DeferredHolder<Item, BlockItem> RAVEN_PERCH_ORNATE = registerPerch("raven_perch_ornate", ModBlocks.RAVEN_PERCH_ORNATE);
    public static final DeferredHolder<Item, BlockItem> RECEPTION_PERCH_BASIC = registerPerch("reception_perch_basic", ModBlocks.RECEPTION_PERCH_BASIC);
    public static final DeferredHolder<Item, BlockItem> RECEPTION_PERCH_SUBTLE = registerPerch("reception_perch_subtle", ModBlocks.RECEPTION_PERCH_SUBTLE);
    public static final DeferredHolder<Item, BlockItem> RECEPTION_PERCH_ORNATE = registerPerch("reception_perch_ornate", ModBlocks.RECEPTION_PERCH_ORNATE);

    /**
     * stacksTo(64) restates the default limit explicitly. As in registerRavenEgg, name serves as
     * both the register key and the resource key path.
     */
    private static DeferredHolder<Item, Item> registerSimpleItem(String name) {
        return ITEMS.register(
                name,
                () -> new Item(new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", name)))
                        .stacksTo(64))
        );
    }

    /**
     * Same shape as registerPerch, but it builds RavenCageBlockItem, so cage-specific item
     * behaviour lives in that class. useBlockDescriptionPrefix makes the item take its translated
     * name from the block.
     */
    private static DeferredHolder<Item, BlockItem> registerRavenCage(String name, Supplier<? extends net.minecraft.world.level.block.Block> block) {
        return ITEMS.register(
                name,
                () -> new RavenCageBlockItem(
                        block.get(),
                        new Item.Properties()
                                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", name)))
                                .useBlockDescriptionPrefix()
                )
        );
    }

    /**
     * Builds a plain BlockItem the same way registerPerch does. block.get() runs only when the
     * item supplier runs, so the block holder must resolve before the item is constructed.
     */
    private static DeferredHolder<Item, BlockItem> registerWallSeal(String name, Supplier<? extends net.minecraft.world.level.block.Block> block) {
        return ITEMS.register(
                name,
                () -> new BlockItem(
                        block.get(),
                        new Item.Properties()
                                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", name)))
                                .useBlockDescriptionPrefix()
                )
        );
    }

    /**
     * There is one small seal for each RavenSealVariant constant used here, and each registry name
     * comes from the variant rather than a written literal.
     */
    public static final DeferredHolder<Item, RavenSmallSealItem> SEAL_BASIC = registerSmallSeal(RavenSealVariant.BASIC);
    public static final DeferredHolder<Item, RavenSmallSealItem> SEAL_HUNTER = registerSmallSeal(RavenSealVariant.HUNTER);
    public static final DeferredHolder<Item, RavenSmallSealItem> SEAL_LOAD = registerSmallSeal(RavenSealVariant.LOAD);
    public static final DeferredHolder<Item, RavenSmallSealItem> SEAL_MESSENGER = registerSmallSeal(RavenSealVariant.MESSENGER);

    private static DeferredHolder<Item, RavenSmallSealItem> registerSmallSeal(RavenSealVariant variant) {
        // The name is seal_ followed by the variant's getId(), so a variant whose id is x becomes
        // ravens_tower:seal_x. getSmallSeal rebuilds this same string, so the two must change
        // together.
        String name = "seal_" + variant.getId();
        return ITEMS.register(
                name,
                () -> new RavenSmallSealItem(
                        variant,
                        new Item.Properties()
                                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", name)))
                                .stacksTo(1)
                )
        );
    }

    /**
     * Finds the seal in the built-in item registry by the same seal_ id instead of reading a
     * holder field, so it handles any variant without a switch over the fields above.
     */
    public static RavenSmallSealItem getSmallSeal(RavenSealVariant variant) {
        // getOptional is empty for an unregistered id. orElse(null) turns that into null, which
        // then fails the instanceof test below.
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath("ravens_tower", "seal_" + variant.getId())).orElse(null);
        if (item instanceof RavenSmallSealItem seal) {
            return seal;
        }
        // Reached both when nothing is registered under the id and when the registered item is not
        // a RavenSmallSealItem. Callers get an exception, never null.
        throw new IllegalStateException("Seal variant unavailable without its add-on: " + variant.getId());
    }

    /**
     * Mobile seals mirror the small seals, with one stack-of-one item per variant under a separate
     * id prefix.
     */
    public static final DeferredHolder<Item, RavenMobileSealItem> MOBILE_SEAL_BASIC = registerMobileSeal(RavenSealVariant.BASIC);
    public static final DeferredHolder<Item, RavenMobileSealItem> MOBILE_SEAL_HUNTER = registerMobileSeal(RavenSealVariant.HUNTER);
    public static final DeferredHolder<Item, RavenMobileSealItem> MOBILE_SEAL_LOAD = registerMobileSeal(RavenSealVariant.LOAD);
    public static final DeferredHolder<Item, RavenMobileSealItem> MOBILE_SEAL_MESSENGER = registerMobileSeal(RavenSealVariant.MESSENGER);

    private static DeferredHolder<Item, RavenMobileSealItem> registerMobileSeal(RavenSealVariant variant) {
        // The mobile_seal_ prefix is rebuilt in getMobileSeal. If the two strings differ, that
        // lookup ends in its exception.
        String name = "mobile_seal_" + variant.getId();
        return ITEMS.register(
                name,
                () -> new RavenMobileSealItem(
                        variant,
                        new Item.Properties()
                                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", name)))
                                .stacksTo(1)
                )
        );
    }

    /**
     * Same lookup pattern as getSmallSeal: an absent id and an item of another type both end in
     * IllegalStateException.
     */
    public static RavenMobileSealItem getMobileSeal(RavenSealVariant variant) {
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath("ravens_tower", "mobile_seal_" + variant.getId())).orElse(null);
        if (item instanceof RavenMobileSealItem seal) {
            return seal;
        }
        throw new IllegalStateException("Mobile seal variant unavailable without its add-on: " + variant.getId());
    }

    /**
     * Written inline but equal to what registerPerch would build for this block: a plain BlockItem
     * that resolves ModBlocks.RAVENS_DESK when the supplier runs.
     */
    public static final DeferredHolder<Item, BlockItem> RAVENS_DESK = ITEMS.register(
            "ravens_desk",
            () -> new BlockItem(
                    com.quavizo.ravenstower.block.ModBlocks.RAVENS_DESK.get(),
                    new Item.Properties()
                            .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", "ravens_desk")))
                            .useBlockDescriptionPrefix()
            )
    );

    /**
     * Hatches come in a small and a big size for each style, each backed by its own block holder,
     * and all are built as plain block items through registerPerch.
     */
    public static final DeferredHolder<Item, BlockItem> RAVEN_HATCH_BASIC_SMALL = registerPerch("raven_hatch_basic_small", ModBlocks.RAVEN_HATCH_BASIC_SMALL);
    public static final DeferredHolder<Item, BlockItem> RAVEN_HATCH_BASIC_BIG = registerPerch("raven_hatch_basic_big", ModBlocks.RAVEN_HATCH_BASIC_BIG);
    public static final DeferredHolder<Item, BlockItem> RAVEN_HATCH_SUBTLE_SMALL = registerPerch("raven_hatch_subtle_small", ModBlocks.RAVEN_HATCH_SUBTLE_SMALL);
    public static final DeferredHolder<Item, BlockItem> RAVEN_HATCH_SUBTLE_BIG = registerPerch("raven_hatch_subtle_big", ModBlocks.RAVEN_HATCH_SUBTLE_BIG);
    public static final DeferredHolder<Item, BlockItem> RAVEN_HATCH_ORNATE_SMALL = registerPerch("raven_hatch_ornate_small", ModBlocks.RAVEN_HATCH_ORNATE_SMALL);
    public static final DeferredHolder<Item, BlockItem> RAVEN_HATCH_ORNATE_BIG = registerPerch("raven_hatch_ornate_big", ModBlocks.RAVEN_HATCH_ORNATE_BIG);

    public static final DeferredHolder<Item, BlockItem> WRITING_DESK = registerPerch("writing_desk", ModBlocks.WRITING_DESK);
    public static final DeferredHolder<Item, BlockItem> RAVENS_ARCHIVE = registerPerch("ravens_archive", ModBlocks.RAVENS_ARCHIVE);
    public static final DeferredHolder<Item, BlockItem> EXPEDITION_PERCH_BASIC = registerPerch("expedition_perch_basic", ModBlocks.EXPEDITION_PERCH_BASIC);
    public static final DeferredHolder<Item, BlockItem> EXPEDITION_PERCH_SUBTLE = registerPerch("expedition_perch_subtle", ModBlocks.EXPEDITION_PERCH_SUBTLE);
    public static final DeferredHolder<Item, BlockItem> EXPEDITION_PERCH_ORNATE = registerPerch("expedition_perch_ornate", ModBlocks.EXPEDITION_PERCH_ORNATE);

    /**
     * General block item helper: the item's id path equals name, and block.get() is deferred into
     * the lambda, so the block must already be constructed when the item is.
     */
    private static DeferredHolder<Item, BlockItem> registerPerch(String name, Supplier<? extends net.minecraft.world.level.block.Block> block) {
        return ITEMS.register(
                name,
                () -> new BlockItem(
                        block.get(),
                        new Item.Properties()
                                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", name)))
                                .useBlockDescriptionPrefix()
                )
        );
    }
}
