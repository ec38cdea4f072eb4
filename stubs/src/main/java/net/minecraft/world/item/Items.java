// Stand-in for Minecraft's Items: not the real class.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod and the stand-in use, each registered under minecraft:<name>. */
public final class Items {
    /**
     * In this stub air is a plain item; Minecraft registers it as the block item of the air block.
     */
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item NETHERITE_INGOT = register("netherite_ingot", Item::new, new Item.Properties().fireResistant());
    public static final Item DIAMOND = register("diamond");
    public static final Item LEATHER = register("leather");
    public static final Item WHEAT_SEEDS = register("wheat_seeds");
    public static final Item LEAD = register("lead");
    /**
     * Like every other non-block entry here, this is a plain Item; in Minecraft flint and steel,
     * the books, snowball, egg and splash potion have their own item classes, so using them does
     * nothing in this stub.
     */
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", Item::new, new Item.Properties().durability(64));
    public static final Item WRITABLE_BOOK = register("writable_book", Item::new, new Item.Properties().stacksTo(1));
    public static final Item WRITTEN_BOOK = register("written_book", Item::new, new Item.Properties().stacksTo(16));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", Item::new, new Item.Properties().stacksTo(1));
    // Thrown or shot at ravens to knock them down.
    public static final Item SNOWBALL = register("snowball", Item::new, new Item.Properties().stacksTo(16));
    public static final Item EGG = register("egg", Item::new, new Item.Properties().stacksTo(16));
    public static final Item ARROW = register("arrow");
    public static final Item SPLASH_POTION = register("splash_potion", Item::new, new Item.Properties().stacksTo(1));

    // Block items for the vanilla blocks the mod or its tests place.
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS);
    public static final Item GLASS_PANE = registerBlock(Blocks.GLASS_PANE);
    public static final Item CANDLE = registerBlock(Blocks.CANDLE);

    private Items() {
    }

    private static Item register(String name) {
        return register(name, Item::new, new Item.Properties());
    }

    /** Does nothing but makes sure the class (and so every item above) is initialized and registered. */
    public static void bootstrap() {
    }

    private static Item registerBlock(Block block) {
        String name = BuiltInRegistries.BLOCK.getKey(block).getPath();
        return register(name, properties -> new BlockItem(block, properties), new Item.Properties().useBlockDescriptionPrefix());
    }

    private static <T extends Item> T register(String name, Function<Item.Properties, T> factory, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        T item = factory.apply(properties.setId(ResourceKey.create(Registries.ITEM, id)));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
