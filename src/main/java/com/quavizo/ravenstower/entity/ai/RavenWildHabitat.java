package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Prüft, ob ein wilder Rabe eine Position nutzen darf: Zwischen ihr und der
 * Oberfläche darf nur Laub oder unterhalb von Laub liegendes Holz kollidieren.
 */
public final class RavenWildHabitat {
    private RavenWildHabitat() {
    }

    public static boolean canUse(AbstractRavenEntity raven, BlockPos pos) {
        // Tamed, leashed and juvenile ravens are not restricted.
        if (raven.isTamed() || raven.isLeashed() || raven.isJuvenile()) {
            return true;
        }
        Level level = raven.level();
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        // Scans from the topmost motion-blocking block down to just above pos. Pos itself is never
        // checked.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) - 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean passedThroughTree = false;
        for (int y = top; y > pos.getY(); y--) {
            cursor.set(pos.getX(), y, pos.getZ());
            BlockState state = level.getBlockState(cursor);
            if (state.is(BlockTags.LEAVES)) {
                passedThroughTree = true;
                continue;
            }
            // Logs are allowed only after leaves have appeared above them, i.e. a trunk below a
            // canopy. A log above all leaves still blocks.
            if (passedThroughTree && state.is(BlockTags.LOGS)) {
                continue;
            }
            if (!state.getCollisionShape(level, cursor).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Eine Position ist befliegbar, wenn sie nutzbar ist oder der Rabe selbst
     * gerade an einer nicht nutzbaren Stelle steht und von dort herausfinden muss.
     */
    public static boolean canNavigate(AbstractRavenEntity raven, BlockPos pos) {
        // While the raven itself stands on an unusable spot, every position counts as navigable so
        // it can get out.
        return canUse(raven, pos) || !canUse(raven, raven.blockPosition());
    }
}
