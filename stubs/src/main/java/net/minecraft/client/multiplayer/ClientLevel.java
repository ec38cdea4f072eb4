// Stand-in for Minecraft's ClientLevel: not the real class.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The client's view of a level. In the one-process host it mirrors the server level of its
 * dimension (blocks, block entities, entities, time); it keeps its own block-breaking progress.
 */
public class ClientLevel extends Level {
    private final Level source;
    private final Long2ObjectMap<SortedSet<BlockDestructionProgress>> destructionProgress = new Long2ObjectOpenHashMap<>();
    private final List<BlockDestructionProgress> progressByBreaker = new ArrayList<>();

    public ClientLevel(Level source) {
        super(source.dimension(), source.dimensionType(), true);
        this.source = source;
    }

    /** The server level this client level shows. */
    public Level source() {
        return source;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return source.getBlockEntity(pos);
    }

    @Override
    public Entity getEntity(int id) {
        return source.getEntity(id);
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        // The server's copy of the excepted entity (the local player's own) is left out too.
        return source.getEntities(except, box,
                e -> (except == null || !e.getUUID().equals(except.getUUID())) && predicate.test(e));
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public long getDayTime() {
        return source.getDayTime();
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(source.entitiesView());
    }

    /** Break progress by position (BlockPos.asLong): each breaker's progress, highest last. */
    public Long2ObjectMap<SortedSet<BlockDestructionProgress>> destructionProgress() {
        return destructionProgress;
    }

    /** A breaker's progress on a block: 0 to 9 shows cracks, anything else removes them. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        BlockDestructionProgress old = null;
        for (BlockDestructionProgress entry : progressByBreaker) {
            if (entry.getId() == breakerId) old = entry;
        }
        if (old != null) {
            progressByBreaker.remove(old);
            SortedSet<BlockDestructionProgress> set = destructionProgress.get(old.getPos().asLong());
            if (set != null) {
                set.remove(old);
                if (set.isEmpty()) destructionProgress.remove(old.getPos().asLong());
            }
        }
        if (progress < 0 || progress > 9) return;
        BlockDestructionProgress entry = new BlockDestructionProgress(breakerId, pos.immutable());
        entry.setProgress(progress);
        progressByBreaker.add(entry);
        destructionProgress.computeIfAbsent(pos.asLong(), key -> new TreeSet<>()).add(entry);
    }
}
