/*
 * Renders the multi-block raven wall seal from its main block entity at double scale, with the
 * crack layer attached. Each frame, addRenderData stores the variant and a break stage gathered
 * from every seal part, so cracks on any part show across the whole model. preRenderPass shifts
 * the model by facing, and getRenderBoundingBox spans the main block and its upper-right part.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.quavizo.ravenstower.block.RavenWallSealBlock;
import com.quavizo.ravenstower.block.RavenWallSealPart;
import com.quavizo.ravenstower.block.entity.RavenWallSealBlockEntity;
import com.quavizo.ravenstower.client.model.RavenWallSealModel;

import java.util.SortedSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class RavenWallSealRenderer<R extends BlockEntityRenderState & GeoRenderState>
    extends GeoBlockRenderer<RavenWallSealBlockEntity, R> {

  public RavenWallSealRenderer(BlockEntityRendererProvider.Context context) {
    super(context, new RavenWallSealModel());
    withScale(2.0F);
    withRenderLayer(new RavenWallSealCrackLayer<>(this));

  }

  @Override
  public void preRenderPass(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
    super.preRenderPass(renderPassInfo, renderTasks);
    // Falls back to NORTH when no facing was stored. The shift is half a block toward the facing
    // plus half toward its counter-clockwise side: NORTH gives (-0.5, 0, -0.5), and EAST gives
    // (0.5, 0, -0.5).
    Direction direction = renderPassInfo.getOrDefaultGeckolibData(DIRECTION_FACING, Direction.NORTH);
    Direction rightDirection = direction.getCounterClockWise();

    renderPassInfo.poseStack().translate(
        rightDirection.getStepX() * 0.5 + direction.getStepX() * 0.5,
        0,
        rightDirection.getStepZ() * 0.5 + direction.getStepZ() * 0.5);
  }

  @Override
  public void addRenderData(
      RavenWallSealBlockEntity animatable,
      Void relatedObject,
      R renderState,
      float partialTick) {
    super.addRenderData(animatable, relatedObject, renderState, partialTick);
    renderState.addGeckolibData(RavenWallSealModel.VARIANT, animatable.getVariant());
    renderState.addGeckolibData(RavenWallSealModel.BREAK_STAGE, this.getSealBreakStage(animatable, renderState));
  }

  private int getSealBreakStage(RavenWallSealBlockEntity animatable, R renderState) {
    // Starts from this block's own vanilla progress, with a missing or out-of-range value treated
    // as -1, meaning no cracks.
    int breakProgress = renderState.breakProgress == null ? -1 : renderState.breakProgress.progress();
    if (breakProgress < 0 || breakProgress > 9) {
      breakProgress = -1;
    }

    Level level = animatable.getLevel();
    // Part blocks are only looked up through a client level. Otherwise only the main block's own
    // progress is returned.
    if (!(level instanceof ClientLevel clientLevel)) {
      return breakProgress;
    }

    BlockPos mainPos = animatable.getBlockPos();
    BlockState mainState = animatable.getBlockState();
    for (RavenWallSealPart value : RavenWallSealPart.values()) {
      BlockPos partPos = RavenWallSealBlock.getPartPos(mainPos, mainState, value);
      BlockState partState = clientLevel.getBlockState(partPos);
      // A position counts only if it holds this seal block with the expected PART and the main
      // block's FACING, so neighbouring blocks add no stage.
      if (!partState.is(mainState.getBlock())
          || partState.getValue(RavenWallSealBlock.PART) != value
          || partState.getValue(RavenWallSealBlock.FACING) != mainState.getValue(RavenWallSealBlock.FACING)) {
        continue;
      }

      // Progress is keyed by packed position and may hold several entries; the highest valid one
      // wins. For example, main -1 plus a part with stages 3 and 6 gives 6.
      SortedSet<BlockDestructionProgress> progresses = clientLevel.destructionProgress().get(partPos.asLong());
      if (progresses == null) {
        continue;
      }

      for (BlockDestructionProgress progress : progresses) {
        int candidate = progress.getProgress();
        if (candidate >= 0 && candidate <= 9) {
          breakProgress = Math.max(breakProgress, candidate);
        }
      }
    }
    return breakProgress;
  }

  public AABB getRenderBoundingBox(RavenWallSealBlockEntity animatable) {
    BlockPos mainPos = animatable.getBlockPos();
    BlockPos upperRightPos = RavenWallSealBlock.getPartPos(mainPos, animatable.getBlockState(), RavenWallSealPart.UPPER_RIGHT);
    // Both corner blocks are covered by adding 1 on the max side, and the box then grows 0.5 on
    // every side: main (0,64,0) and upper right (1,65,0) give (-0.5,63.5,-0.5) to (2.5,66.5,1.5).
    return new AABB(
            Math.min(mainPos.getX(), upperRightPos.getX()),
            Math.min(mainPos.getY(), upperRightPos.getY()),
            Math.min(mainPos.getZ(), upperRightPos.getZ()),
            Math.max(mainPos.getX(), upperRightPos.getX()) + 1,
            Math.max(mainPos.getY(), upperRightPos.getY()) + 1,
            Math.max(mainPos.getZ(), upperRightPos.getZ()) + 1)
        .inflate(0.5);
  }
}
