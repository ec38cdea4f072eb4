/*
 * Renders the raven cage block entity with GeckoLib, adding the artifact layer and then the crack
 * layer. Besides the model variant, addRenderData works out one break stage for the whole
 * multiblock cage. That stage is the highest valid destruction progress across the cage block and
 * each collision cell that belongs to it, so breaking any part cracks the full model.
 * RavenCageCrackLayer reads the stage from BREAK_STAGE.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.RavenCageBlock;
import com.quavizo.ravenstower.block.RavenCageCollision;
import com.quavizo.ravenstower.block.RavenCageCollisionBlock;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.client.model.RavenCageModel;

import java.util.SortedSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class RavenCageRenderer<R extends BlockEntityRenderState & GeoRenderState>
        extends GeoBlockRenderer<RavenCageBlockEntity, R> {

    /**
     * Holds -1 when nothing is being broken, otherwise a crack stage from 0 to 9.
     */
    public static final DataTicket<Integer> BREAK_STAGE =
            DataTicket.create("raven_cage_break_stage", Integer.class);

    public RavenCageRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new RavenCageModel());
        withScale(1f);
        withRenderLayer(new RavenCageArtifactLayer<>(this, context));
        withRenderLayer(new RavenCageCrackLayer<>(this));
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(RavenCageBlockEntity blockEntity) {
        // The cage's block cube grown by 4 on every side, giving a 9 by 9 by 9 box centred on the
        // block, large enough for the multiblock model.
        return new AABB(blockEntity.getBlockPos()).inflate(4d);
    }

    @Override
    public void addRenderData(RavenCageBlockEntity cage, Void relatedObject,
                              R renderState, float partialTick) {
        super.addRenderData(cage, relatedObject, renderState, partialTick);
        renderState.addGeckolibData(RavenCageModel.VARIANT, cage.getVariant());

        // Starts from the cage block's own break progress, with anything outside 0 to 9 treated as
        // none.
        int stage = renderState.breakProgress == null
                ? -1
                : renderState.breakProgress.progress();
        if (stage < 0 || stage > 9) {
            stage = -1;
        }
        // Neighbour progress is read from ClientLevel.destructionProgress, so outside a client
        // level only the cage's own stage counts.
        if (cage.getLevel() instanceof ClientLevel level) {
            Direction facing =
                    cage.getBlockState().getValue(RavenCageBlock.FACING);
            for (RavenCageCollision.Key cell : RavenCageCollision.cells()) {
                // Rotating by facing gives the world offset, while the check below compares the
                // unrotated cell, plus one on x and z, against the block's stored local
                // coordinates; cell (-1, 0, 0) therefore expects LOCAL_X 0, LOCAL_Y 0 and LOCAL_Z
                // 1.
                RavenCageCollision.Key offset =
                        RavenCageCollision.rotateCell(cell, facing);
                BlockPos pos = cage.getBlockPos().offset(offset.x(),
                        offset.y(), offset.z());
                BlockState state = level.getBlockState(pos);
                // Cells other than the cage itself must hold this cage's matching collision block
                if (!pos.equals(cage.getBlockPos())
                        && (!(state.getBlock()
                                instanceof RavenCageCollisionBlock)
                        || state.getValue(RavenCageCollisionBlock.FACING)
                                != facing
                        || state.getValue(RavenCageCollisionBlock.LOCAL_X)
                                != cell.x() + 1
                        || state.getValue(RavenCageCollisionBlock.LOCAL_Y)
                                != cell.y()
                        || state.getValue(RavenCageCollisionBlock.LOCAL_Z)
                                != cell.z() + 1)) {
                    continue;
                }

                SortedSet<BlockDestructionProgress> progresses =
                        level.destructionProgress().get(pos.asLong());
                if (progresses == null) {
                    continue;
                }
                // Each position can hold several progress entries; the highest in-range one wins,
                // so a cage at -1 with one cell at stage 5 and another at 2 ends at 5.
                for (BlockDestructionProgress progress : progresses) {
                    int candidate = progress.getProgress();
                    if (candidate >= 0 && candidate <= 9) {
                        stage = Math.max(stage, candidate);
                    }
                }
            }
        }
        renderState.addGeckolibData(BREAK_STAGE, stage);
    }
}
