// Stand-in for Minecraft's BlockDestructionProgress: not the real class.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

/// How far one breaker has got mining one block (0..9).
public class BlockDestructionProgress implements Comparable<BlockDestructionProgress> {
    private final int id;
    private final BlockPos pos;
    private int progress;

    public BlockDestructionProgress(int id, BlockPos pos) {
        this.id = id;
        this.pos = pos;
    }

    public int getId() {
        return id;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamps to 0..9 here; Minecraft only caps values above 10 at 10.
        this.progress = Math.max(0, Math.min(9, progress));
    }

    @Override
    public int compareTo(BlockDestructionProgress other) {
        return progress != other.progress ? Integer.compare(progress, other.progress) : Integer.compare(id, other.id);
    }
}
