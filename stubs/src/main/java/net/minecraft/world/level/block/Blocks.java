// Stand-in for Minecraft's Blocks: not the real class.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FluidState;

/// The vanilla blocks the mod names (and a few the tests build with), each a distinct block
/// registered under minecraft:<name>. Tag membership for block tags is kept here too.
public final class Blocks {
    /**
     * The game reads block tags from data packs; here each tag is just this map's set, filled by
     * the static block, so a tag holds only the blocks listed there (logs holds the oak log
     * alone).
     */
    private static final Map<Identifier, Set<Block>> TAGS = new HashMap<>();

    public static final Block AIR = register("air", Block::new,
            BlockBehaviour.Properties.of().air().noCollision().replaceable().noLootTable());
    public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new,
            BlockBehaviour.Properties.of().strength(0.6F).sound(SoundType.GRASS));
    public static final Block DIRT = register("dirt", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block PODZOL = register("podzol", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block FARMLAND = register("farmland", p -> new ShapedBlock(Block.box(0, 0, 0, 16, 15, 16), p),
            BlockBehaviour.Properties.of().strength(0.6F));
    /**
     * Several blocks that the game builds from their own classes, such as magma, grass, berry
     * bush, wither rose and fire, are plain Block here, so they have none of the game's damage,
     * growth or spreading.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new,
            BlockBehaviour.Properties.of().strength(0.5F).lightLevel(s -> 3));
    public static final Block CACTUS = register("cactus", p -> new ShapedBlock(Block.box(1, 0, 1, 15, 16, 15), p),
            BlockBehaviour.Properties.of().strength(0.4F));
    public static final Block SHORT_GRASS = register("short_grass", Block::new,
            BlockBehaviour.Properties.of().noCollision().replaceable().instabreak().sound(SoundType.GRASS));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Block::new,
            BlockBehaviour.Properties.of().noCollision().sound(SoundType.GRASS));
    public static final Block WITHER_ROSE = register("wither_rose", Block::new,
            BlockBehaviour.Properties.of().noCollision().instabreak().sound(SoundType.GRASS));
    public static final Block LEAF_LITTER = register("leaf_litter", Block::new,
            BlockBehaviour.Properties.of().noCollision().replaceable().instabreak());
    /**
     * The game's snow has a layer count that changes its height; this one is always a single
     * layer, 2/16 of a block high.
     */
    public static final Block SNOW = register("snow", p -> new ShapedBlock(Block.box(0, 0, 0, 16, 2, 16), p),
            BlockBehaviour.Properties.of().replaceable().strength(0.1F));
    public static final Block MOSS_CARPET = register("moss_carpet", p -> new ShapedBlock(Block.box(0, 0, 0, 16, 1, 16), p),
            BlockBehaviour.Properties.of().strength(0.1F));
    public static final Block PALE_MOSS_CARPET = register("pale_moss_carpet",
            p -> new ShapedBlock(Block.box(0, 0, 0, 16, 1, 16), p), BlockBehaviour.Properties.of().strength(0.1F));
    public static final Block WHITE_CARPET = register("white_carpet", p -> new ShapedBlock(Block.box(0, 0, 0, 16, 1, 16), p),
            BlockBehaviour.Properties.of().strength(0.1F));
    public static final Block FIRE = register("fire", Block::new,
            BlockBehaviour.Properties.of().noCollision().replaceable().instabreak().lightLevel(s -> 15).noLootTable());
    public static final Block SOUL_FIRE = register("soul_fire", Block::new,
            BlockBehaviour.Properties.of().noCollision().replaceable().instabreak().lightLevel(s -> 10).noLootTable());
    public static final Block WATER = register("water", p -> new LiquidBlock(FluidState.WATER, p),
            BlockBehaviour.Properties.of().noCollision().replaceable().strength(100.0F).noLootTable());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(FluidState.LAVA, p),
            BlockBehaviour.Properties.of().noCollision().replaceable().strength(100.0F).lightLevel(s -> 15).noLootTable());
    public static final Block OBSIDIAN = register("obsidian", Block::new, BlockBehaviour.Properties.of().strength(50.0F, 1200.0F));
    public static final Block NETHER_PORTAL = register("nether_portal", NetherPortalBlock::new,
            BlockBehaviour.Properties.of().noCollision().strength(-1.0F).lightLevel(s -> 11).noLootTable());
    public static final Block WHEAT = register("wheat", CropBlock::new,
            BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block GLASS_PANE = register("glass_pane", IronBarsBlock::new,
            BlockBehaviour.Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion());
    /**
     * The game's candle gives light only when lit, three per candle; here the light is a fixed 3.
     */
    public static final Block CANDLE = register("candle", CandleBlock::new,
            BlockBehaviour.Properties.of().strength(0.1F).noOcclusion().lightLevel(s -> 3));
    public static final Block OAK_LOG = register("oak_log", Block::new,
            BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new,
            BlockBehaviour.Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD));
    public static final Block OAK_LEAVES = register("oak_leaves", Block::new,
            BlockBehaviour.Properties.of().strength(0.2F).sound(SoundType.GRASS).noOcclusion());

    static {
        tag("logs", OAK_LOG);
        tag("planks", OAK_PLANKS);
        tag("leaves", OAK_LEAVES);
        tag("wool_carpets", WHITE_CARPET);
    }

    private Blocks() {
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Block block = factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id)));
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }

    private static void tag(String name, Block... blocks) {
        TAGS.computeIfAbsent(Identifier.withDefaultNamespace(name), k -> new HashSet<>()).addAll(Set.of(blocks));
    }

    /// Whether the block is in the block tag (tags are sets kept by the stand-in).
    public static boolean isInTag(Block block, TagKey<Block> tag) {
        Set<Block> members = TAGS.get(tag.location());
        return members != null && members.contains(block);
    }

    /// A plain block with one fixed shape.
    private static final class ShapedBlock extends Block {
        private final net.minecraft.world.phys.shapes.VoxelShape shape;

        ShapedBlock(net.minecraft.world.phys.shapes.VoxelShape shape, BlockBehaviour.Properties properties) {
            super(properties);
            this.shape = shape;
        }

        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(
                net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
                net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
            return shape;
        }
    }
}
