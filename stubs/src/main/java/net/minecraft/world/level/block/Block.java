// Stand-in for Minecraft's Block: not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Imitates the game's Block with a much shorter drop path: playerDestroy charges hunger and calls
 * dropResources, which gives the block's own item through popResource instead of rolling a loot
 * table.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_KNOWN_SHAPE = 16;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /// Runs before a player's break removes the block; gives back the state that is removed.
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        spawnDestroyParticles(level, pos, state);
        level.gameEvent(player, GameEvent.BLOCK_DESTROY, pos);
        return state;
    }

    /// Runs after a player's break removed the block: drops the block's item unless it has no loot.
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
            BlockEntity blockEntity, ItemStack tool) {
        // Unlike the game, no mined-block statistic is awarded, and the tool and block entity are
        // ignored, so enchantments such as Silk Touch or Fortune change nothing here.
        player.causeFoodExhaustion(0.005F);
        dropResources(state, level, pos);
    }

    /// The stand-in's loot: the block's own item, unless the block has no loot table.
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (level instanceof ServerLevel && state.getBlock().properties().hasLootTable()) {
            Item item = state.getBlock().asItem();
            if (item != null)
                popResource(level, pos, new ItemStack(item));
        }
    }

    protected void spawnDestroyParticles(Level level, BlockPos pos, BlockState state) {
        level.levelEvent(2001, pos, getId(state));
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(asItem());
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public static Block byItem(Item item) {
        return item instanceof BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : state.id();
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /// Drops the stack as an item entity near the block's centre (server only).
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike the game, which also checks the block-drops game rule, this stub drops items
        // whatever the game rules say.
        if (level.isClientSide() || stack.isEmpty())
            return;
        double x = pos.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5;
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }

    public Identifier id() {
        if (properties.id() != null)
            return properties.id().identifier();
        return BuiltInRegistries.BLOCK.getKey(this);
    }

    public String getDescriptionId() {
        Identifier id = id();
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        Identifier id = id();
        return "Block{" + (id == null ? getClass().getSimpleName() : id.toString()) + "}";
    }
}
