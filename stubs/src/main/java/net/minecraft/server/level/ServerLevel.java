// Stand-in for Minecraft's ServerLevel: not the real class.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/// The server's level of one dimension. tick() runs scheduled block ticks, block entity tickers
/// and every entity (through tickNonPassenger). save()/load() keep the blocks, block entities,
/// entities and the DimensionDataStorage in the level's folder.
public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final String LEVEL_FILE = "level_contents.dat";

    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private PoiManager poiManager;
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, Path folder) {
        super(dimension, type, false);
        this.server = server;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(folder == null ? null : folder.resolve("data"));
        this.chunkSource = new ServerChunkCache(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        // Always the built-in registries here; Minecraft gives the server's registry access, which
        // includes data-pack entries.
        return RegistryAccess.BUILTIN;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public PoiManager getPoiManager() {
        if (poiManager == null)
            poiManager = new PoiManager(this);
        return poiManager;
    }

    @Override
    public long getOverworldClockTime() {
        ServerLevel overworld = server.overworld();
        return overworld == null || overworld == this ? dayTime : overworld.getDayTime();
    }

    // ---- entities

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) (List<?>) super.players().stream().filter(p -> p instanceof ServerPlayer).toList();
    }

    public Iterable<Entity> getAllEntities() {
        return entitiesView();
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        // Reports true for any chunk; Minecraft asks its entity manager whether that chunk's
        // entities are loaded.
        return true;
    }

    /// Adds the entity and fires ServerEntityEvents.ENTITY_LOAD (a mixin target).
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity))
            return false;
        if (!super.addFreshEntity(entity))
            return false;
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /// One tick of an entity that rides nothing, then of its passengers (a mixin target).
    public void tickNonPassenger(Entity entity) {
        entity.tick();
        for (Entity passenger : new ArrayList<>(entity.getPassengers()))
            tickPassenger(entity, passenger);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        // A passenger that was removed or whose vehicle changed is only skipped here; Minecraft
        // makes it stop riding.
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle)
            return;
        passenger.rideTick();
        for (Entity next : new ArrayList<>(passenger.getPassengers()))
            tickPassenger(passenger, next);
    }

    // ---- blocks

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Each call adds a tick, even a repeat for the same position and block; Minecraft ignores
        // a tick already scheduled there for that block.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(0, delay)));
    }

    @Override
    protected void afterRemoval(BlockState old, BlockPos pos) {
        old.affectNeighborsAfterRemoval(this, pos, false);
    }

    @Override
    protected void onBlockEntityAdded(BlockEntity blockEntity) {
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(blockEntity, this);
    }

    /// Particles are not simulated; gives back the count asked for.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Minecraft sends particle packets to nearby players and returns how many got them; here
        // nothing is sent.
        return count;
    }

    // ---- tick

    /// One tick: time, scheduled block ticks, block entity tickers, then every entity that rides
    /// nothing through tickNonPassenger; removed entities leave the list.
    public void tick() {
        gameTime++;
        // Day time advances on every tick here; Minecraft advances it only while the daylight
        // cycle game rule is on.
        dayTime++;
        runScheduledTicks();
        // Block entities tick before entities here; Minecraft ticks them after the entities.
        tickBlockEntities();
        for (Entity entity : entitiesView()) {
            if (entity.isRemoved() || entity.isPassenger())
                continue;
            tickNonPassenger(entity);
        }
        entities.removeIf(Entity::isRemoved);
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext();) {
            ScheduledTick t = it.next();
            if (t.due() <= gameTime) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block()))
                state.tick(this, t.pos(), random);
        }
    }

    private void tickBlockEntities() {
        for (BlockEntity be : blockEntitiesView()) {
            if (be.isRemoved() || getBlockEntity(be.getBlockPos()) != be)
                continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock entityBlock)
                tickOne(entityBlock, state, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(EntityBlock block, BlockState state, T be) {
        // The ticker is asked for on each tick; Minecraft gets it when the block entity is set or
        // its block changes and keeps it.
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null)
            ticker.tick(this, be.getBlockPos(), state, be);
    }

    // ---- saving

    /// Saves the DimensionDataStorage, and the blocks, block entities and entities (not players).
    public void save() {
        dataStorage.save();
        if (folder == null)
            return;
        CompoundTag root = new CompoundTag();
        root.putLong("GameTime", gameTime);
        root.putLong("DayTime", dayTime);
        CompoundTag blockTag = new CompoundTag();
        for (Map.Entry<BlockPos, BlockState> e : blockStatesView().entrySet())
            blockTag.put(Long.toString(e.getKey().asLong()), writeState(e.getValue()));
        root.put("Blocks", blockTag);
        CompoundTag beTag = new CompoundTag();
        for (BlockEntity be : blockEntitiesView())
            beTag.put(Long.toString(be.getBlockPos().asLong()), be.saveWithFullMetadata(registryAccess()));
        root.put("BlockEntities", beTag);
        CompoundTag entityTag = new CompoundTag();
        int n = 0;
        for (Entity entity : entitiesView()) {
            if (entity instanceof Player || entity.isRemoved() || entity.isPassenger())
                continue;
            TagValueOutput out = TagValueOutput.create();
            if (entity.save(out))
                entityTag.put(Integer.toString(n++), out.buildResult());
        }
        root.put("Entities", entityTag);
        try {
            Files.createDirectories(folder);
            // All of a level goes into one compressed file here, rewritten on each save; Minecraft
            // stores chunks in region files and entities in their own files.
            NbtIo.writeCompressed(root, folder.resolve(LEVEL_FILE));
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot save level " + dimension().identifier(), ex);
        }
    }

    /// Reads back what save() wrote, if there is a file.
    public void load() {
        if (folder == null || !Files.isRegularFile(folder.resolve(LEVEL_FILE)))
            return;
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(folder.resolve(LEVEL_FILE), NbtAccounter.unlimitedHeap());
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot load level " + dimension().identifier(), ex);
        }
        gameTime = root.getLongOr("GameTime", 0L);
        dayTime = root.getLongOr("DayTime", 0L);
        CompoundTag blockTag = root.getCompoundOrEmpty("Blocks");
        for (String key : blockTag.keySet()) {
            BlockState state = readState(blockTag.getCompoundOrEmpty(key));
            if (state != null)
                restoreBlockState(BlockPos.of(Long.parseLong(key)), state);
        }
        CompoundTag beTag = root.getCompoundOrEmpty("BlockEntities");
        for (String key : beTag.keySet()) {
            BlockPos pos = BlockPos.of(Long.parseLong(key));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), beTag.getCompoundOrEmpty(key),
                    registryAccess());
            if (be != null)
                setBlockEntity(be);
        }
        CompoundTag entityTag = root.getCompoundOrEmpty("Entities");
        for (String key : entityTag.keySet())
            EntityType.create(new TagValueInput(entityTag.getCompoundOrEmpty(key)), this, EntitySpawnReason.LOAD)
                    .ifPresent(this::addFreshEntity);
    }

    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        CompoundTag props = new CompoundTag();
        for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet())
            props.putString(e.getKey().getName(), nameOf(e.getKey(), e.getValue()));
        tag.put("Properties", props);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static BlockState readState(CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
        if (block == null)
            return null;
        BlockState state = block.defaultBlockState();
        CompoundTag props = tag.getCompoundOrEmpty("Properties");
        for (String name : props.keySet()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property != null)
                state = withValue(state, property, props.getStringOr(name, ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
