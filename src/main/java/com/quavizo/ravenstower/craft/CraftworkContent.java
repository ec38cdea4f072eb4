/*
 * Declares the craftwork station's block, block item, block entity type and menu type under the
 * "ravens_tower" namespace through deferred registers. The entries are suppliers built from
 * factories. The item and block entity factories call BLOCK.get(), so they depend on the block
 * entry. register() hands over the block register first, then the item, block entity and menu
 * registers, then the recipe type and serializer registers from ModRecipes.
 */
package com.quavizo.ravenstower.craft;

import com.quavizo.ravenstower.platform.DeferredRegister;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class CraftworkContent {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ravens_tower");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "ravens_tower");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ravens_tower");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "ravens_tower");

    /**
     * Strength 2.5 sets both hardness and blast resistance. noOcclusion keeps the block from
     * hiding the faces of neighbouring blocks.
     */
    public static final Supplier<CraftworkStationBlock> BLOCK = BLOCKS.registerBlock("craftwork_station", CraftworkStationBlock::new,
            () -> BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD).noOcclusion());
    /**
     * The item id is set explicitly to the same "craftwork_station" path under which the item is
     * registered.
     */
    public static final Supplier<CraftworkStationItem> ITEM = ITEMS.register("craftwork_station",
            () -> new CraftworkStationItem(BLOCK.get(), new Item.Properties().setId(ResourceKey.create(
                    Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", "craftwork_station")))));
    /**
     * The block entity type is valid only on the craftwork station block.
     */
    public static final Supplier<BlockEntityType<CraftworkStationBlockEntity>> BLOCK_ENTITY = ENTITIES.register("craftwork_station",
            () -> new BlockEntityType<>(CraftworkStationBlockEntity::new, Set.of(BLOCK.get())));
    public static final Supplier<MenuType<CraftworkStationMenu>> MENU = MENUS.register("craftwork_station",
            () -> new MenuType<>(CraftworkStationMenu::new, FeatureFlags.VANILLA_SET));

    /**
     * Must be called once during mod setup for any of the suppliers above to resolve.
     */
    public static void register() {
        BLOCKS.register();
        ITEMS.register();
        ENTITIES.register();
        MENUS.register();
        ModRecipes.RECIPE_TYPES.register();
        ModRecipes.RECIPE_SERIALIZERS.register();
    }

    private CraftworkContent() {
    }
}
