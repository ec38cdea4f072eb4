// Stand-in for Minecraft's LevelReader: not the real interface.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    int getMinY();

    int getMaxY();

    int getHeight(Heightmap.Types type, int x, int z);
}
