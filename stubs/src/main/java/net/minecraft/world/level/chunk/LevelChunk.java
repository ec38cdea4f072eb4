// Stand-in for Minecraft's LevelChunk: not the real class.
// A view of one chunk column of a level.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /// The block entities in this chunk column, by position.
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        for (BlockEntity be : level.blockEntitiesView()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == pos.x() && p.getZ() >> 4 == pos.z())
                out.put(p, be);
        }
        return out;
    }
}
