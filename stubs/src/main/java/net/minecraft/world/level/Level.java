// Stand-in for Minecraft's Level: not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/// A dimension's contents: block states and block entities in maps by position (unset positions
/// are air), entities in a list, game time and day time. Every chunk counts as loaded.
public class Level implements LevelReader, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("the_nether"));
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);

    private static final int MAX_UPDATE_DEPTH = 512;
    private static final int WORLD_LIMIT = 30_000_000;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    protected final RandomSource random = RandomSource.create();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /// The y values of non-air blocks per column (packed x/z), for heightmap queries.
    private final Map<Long, NavigableSet<Integer>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    // ---- time and weather

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /// The time of day of the overworld's clock (0..23999 is one day).
    public long getOverworldClockTime() {
        return dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    public boolean isRainingAt(BlockPos pos) {
        // Only rain and the motion-blocking height are checked here; Minecraft also needs the
        // position to see the sky and a biome whose precipitation there is rain.
        return isRaining() && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    // ---- bounds

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getMaxY() {
        return dimensionType.minY() + dimensionType.height() - 1;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -WORLD_LIMIT && pos.getZ() >= -WORLD_LIMIT
                && pos.getX() < WORLD_LIMIT && pos.getZ() < WORLD_LIMIT;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, unlike Minecraft, which gives void air
        // there.
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, MAX_UPDATE_DEPTH);
    }

    /// Sets the state; replaces or keeps the block entity; runs removal side effects of the old
    /// block; notifies neighbours (UPDATE_NEIGHBORS) and lets them update their shape (unless
    /// UPDATE_KNOWN_SHAPE).
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos))
            return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state)
            return false;
        boolean blockChanged = old.getBlock() != state.getBlock();
        BlockEntity oldBe = blockEntities.get(pos);
        boolean dropBe = oldBe != null && (blockChanged || !state.hasBlockEntity());
        if (dropBe && !clientSide)
            oldBe.preRemoveSideEffects(pos, old);
        storeState(pos, state);
        if (dropBe) {
            blockEntities.remove(pos);
            oldBe.setRemoved();
        } else if (oldBe != null) {
            oldBe.setBlockState(state);
        }
        if (state.hasBlockEntity() && !blockEntities.containsKey(pos)
                && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = entityBlock.newBlockEntity(pos, state);
            if (be != null)
                setBlockEntity(be);
        }
        if (blockChanged && !clientSide && !old.isAir())
            afterRemoval(old, pos);
        if (blockChanged)
            state.onPlace(this, pos, old, false);
        if ((flags & Block.UPDATE_CLIENTS) != 0)
            sendBlockUpdated(pos, old, state, flags);
        // Each neighbour is told directly, inside this call; Minecraft queues these calls in its
        // neighbour updater, which caps how far chained updates can go.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                getBlockState(n).handleNeighborChanged(this, n, state.getBlock(), null, false);
            }
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0)
            updateNeighbourShapes(pos, state, flags, recursionLeft - 1);
        return true;
    }

    /// Hook for the server level: the old block's affectNeighborsAfterRemoval.
    protected void afterRemoval(BlockState old, BlockPos pos) {
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState ns = getBlockState(n);
            if (ns.isAir())
                continue;
            // In Minecraft a neighbour whose update turns to air is destroyed with drops unless
            // the suppress-drops flag is set; this stub drops nothing.
            BlockState updated = ns.updateShape(this, this, n, d.getOpposite(), pos, state, random);
            if (updated == ns)
                continue;
            // A neighbour whose shape update gives air is destroyed without drops.
            if (updated.isAir())
                setBlock(n, updated, (flags & ~Block.UPDATE_KNOWN_SHAPE) | Block.UPDATE_NEIGHBORS, recursionLeft);
            else
                setBlock(n, updated, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft);
        }
    }

    /// Puts a state back as it was saved: no block entity, no updates, no side effects.
    protected void restoreBlockState(BlockPos pos, BlockState state) {
        storeState(pos.immutable(), state);
    }

    private void storeState(BlockPos pos, BlockState state) {
        long column = ChunkPos.pack(pos.getX(), pos.getZ());
        if (state.isAir()) {
            blocks.remove(pos);
            NavigableSet<Integer> ys = columns.get(column);
            if (ys != null) {
                ys.remove(pos.getY());
                if (ys.isEmpty())
                    columns.remove(column);
            }
        } else {
            blocks.put(pos, state);
            columns.computeIfAbsent(column, k -> new TreeSet<>()).add(pos.getY());
        }
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // movedByPiston is ignored and the block always becomes air; Minecraft puts back the
        // position's fluid and passes the piston flag on.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir())
            return false;
        // Minecraft plays this break effect for every block but fire; here fire gets it too.
        levelEvent(2001, pos, Block.getId(state));
        if (dropBlock)
            Block.dropResources(state, this, pos);
        // The position becomes air even if the block held a fluid, which Minecraft's destroyBlock
        // keeps in place.
        boolean removed = setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        if (removed)
            gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(breaker, state));
        return removed;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity())
            return;
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity)
            old.setRemoved();
        onBlockEntityAdded(blockEntity);
    }

    /// Hook for the server level (fires the block entity load event).
    protected void onBlockEntityAdded(BlockEntity blockEntity) {
    }

    /// All block entities of the level (a copy).
    public List<BlockEntity> blockEntitiesView() {
        return new ArrayList<>(blockEntities.values());
    }

    /// All non-air block states of the level, by position (a copy; used by saving and searches).
    public Map<BlockPos, BlockState> blockStatesView() {
        return new HashMap<>(blocks);
    }

    /// The non-air block states in one chunk column.
    public Map<BlockPos, BlockState> blockStatesInChunk(ChunkPos chunk) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (Map.Entry<Long, NavigableSet<Integer>> column : columns.entrySet()) {
            ChunkPos c = ChunkPos.unpack(column.getKey());
            if (c.x() >> 4 != chunk.x() || c.z() >> 4 != chunk.z())
                continue;
            for (int y : column.getValue()) {
                BlockPos p = new BlockPos(c.x(), y, c.z());
                out.put(p, blocks.get(p));
            }
        }
        return out;
    }

    /**
     * Nothing is sent here; Minecraft's server level passes the change on to clients watching the
     * chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * The tick is dropped, so a block waiting for it is not ticked through this call; Minecraft
     * runs it after delay game ticks.
     */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        NavigableSet<Integer> ys = columns.get(ChunkPos.pack(x, z));
        if (ys != null) {
            for (int y : ys.descendingSet()) {
                BlockState state = blocks.get(new BlockPos(x, y, z));
                if (state == null)
                    continue;
                if (type == Heightmap.Types.WORLD_SURFACE)
                    return y + 1;
                // Blocking here means a non-empty collision shape or a fluid; Minecraft's
                // motion-blocking heightmaps use blocksMotion instead, which leaves out cobwebs,
                // for example.
                boolean blocking = !state.getCollisionShape(this, new BlockPos(x, y, z)).isEmpty()
                        || !state.getFluidState().isEmpty();
                if (!blocking)
                    continue;
                if (type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
                        && state.is(net.minecraft.tags.BlockTags.LEAVES))
                    continue;
                return y + 1;
            }
        }
        return getMinY();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // ---- collisions and rays

    /// The collision shapes (in world coordinates) of the blocks whose shapes meet the box.
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX - 1.0E-7) - 1, x1 = (int) Math.floor(box.maxX + 1.0E-7);
        int y0 = (int) Math.floor(box.minY - 1.0E-7) - 1, y1 = (int) Math.floor(box.maxY + 1.0E-7);
        int z0 = (int) Math.floor(box.minZ - 1.0E-7) - 1, z1 = (int) Math.floor(box.maxZ + 1.0E-7);
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 4 * blocks.size() + 4096) {
            // A large box: look through the stored blocks instead of every position.
            for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
                BlockPos p = e.getKey();
                if (p.getX() < x0 || p.getX() > x1 || p.getY() < y0 || p.getY() > y1 || p.getZ() < z0 || p.getZ() > z1)
                    continue;
                addCollision(out, e.getValue(), p, context, box);
            }
            return out;
        }
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState state = blocks.get(p);
                    if (state != null)
                        addCollision(out, state, p, context, box);
                }
        return out;
    }

    private void addCollision(List<VoxelShape> out, BlockState state, BlockPos p, CollisionContext context, AABB box) {
        VoxelShape shape = state.getCollisionShape(this, p, context);
        if (shape.isEmpty())
            return;
        VoxelShape moved = shape.move(p.getX(), p.getY(), p.getZ());
        for (AABB b : moved.toAabbs())
            if (b.intersects(box)) {
                out.add(moved);
                return;
            }
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Only block shapes count here; Minecraft's noCollision also checks colliding entities
        // and, for a non-null entity, the world border.
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    /// Steps along the ray block by block and gives the nearest hit of a block shape.
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // The ray is sampled at quarter-block steps, where Minecraft walks every block it crosses,
        // so a block the ray only grazes at a corner can be missed.
        int steps = Math.max(1, (int) Math.ceil(length * 4));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (!pos.equals(last)) {
                BlockState state = getBlockState(pos);
                VoxelShape shape = context.getBlockShape(state, this, pos);
                if (shape.isEmpty() && context.hitsFluids())
                    shape = context.getFluidShape(state);
                BlockHitResult hit = clipShape(shape, pos, from, to);
                if (hit != null)
                    return hit;
            }
            last = pos;
        }
        return BlockHitResult.miss(to, nearest(from.subtract(to)), BlockPos.containing(to.x, to.y, to.z));
    }

    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB box : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            Optional<Vec3> hit = box.clip(from, to);
            if (hit.isPresent() && (best == null || hit.get().distanceToSqr(from) < best.distanceToSqr(from))) {
                best = hit.get();
                bestBox = box;
            }
        }
        if (best == null)
            return null;
        return new BlockHitResult(best, faceOf(bestBox, best), pos, false);
    }

    private static Direction nearest(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az)
            return d.x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az)
            return d.y >= 0 ? Direction.UP : Direction.DOWN;
        return d.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static Direction faceOf(AABB box, Vec3 p) {
        double e = 1.0E-5;
        if (Math.abs(p.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved())
            return false;
        if (!entities.contains(entity)) {
            if (entity.level() != this)
                entity.setLevel(this);
            entities.add(entity);
        }
        return true;
    }

    /// Takes the entity out of the level's list (it stays as it is otherwise).
    public void removeEntityFromList(Entity entity) {
        entities.remove(entity);
    }

    public Entity getEntity(int id) {
        for (Entity e : entities)
            if (e.getId() == id)
                return e;
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities)
            if (e.getUUID().equals(uuid) && !e.isRemoved())
                return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities))
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(e))
                out.add(e);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities))
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t))
                    out.add(t);
            }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities)
            if (e instanceof Player p && !p.isRemoved())
                out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players())
            if (p.getUUID().equals(uuid))
                return p;
        return null;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, p -> true);
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> predicate) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player p : players()) {
            // Spectators are skipped whatever the predicate says; Minecraft leaves that to the
            // predicate and treats a null predicate as accepting every player.
            if (p.isSpectator() || !predicate.test(p))
                continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestDist) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    /// The level's entities (a copy), players included.
    public List<Entity> entitiesView() {
        return new ArrayList<>(entities);
    }

    // ---- inert: sounds, effects, game events

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume,
            float pitch) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) {
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
    }
}
