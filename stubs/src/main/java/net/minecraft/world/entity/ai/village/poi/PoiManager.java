// Stand-in for Minecraft's PoiManager: not the real class.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A level's points of interest: the nether portal blocks it holds, found when asked. */
public class PoiManager {
    private static final Holder<PoiType> NETHER_PORTAL = new KeyedHolder(PoiTypes.NETHER_PORTAL);

    private final ServerLevel level;

    public PoiManager(ServerLevel level) {
        this.level = level;
    }

    public Stream<PoiRecord> getInChunk(Predicate<Holder<PoiType>> filter, ChunkPos chunk, Occupancy occupancy) {
        List<PoiRecord> records = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> entry : level.blockStatesInChunk(chunk).entrySet()) {
            if (entry.getValue().is(Blocks.NETHER_PORTAL)) records.add(new PoiRecord(entry.getKey(), NETHER_PORTAL));
        }
        return records.stream().filter(r -> filter.test(r.getPoiType()));
    }

    public enum Occupancy {
        ANY
    }

    /** A holder that knows its key; its value is a PoiType named after the key. */
    private record KeyedHolder(ResourceKey<PoiType> key) implements Holder<PoiType> {
        @Override
        public PoiType value() {
            return new PoiType(key.identifier().toString());
        }

        @Override
        public Optional<ResourceKey<PoiType>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
