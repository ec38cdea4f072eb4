/*
 * Adds small flames above lit candles on the writing desk furniture piece. It reads the candle
 * states stored under RavenPlacedCandleLayer's CANDLE_STATES key, maps slot i to bone
 * candles(i+1), and submits one or two flames per lit slot through RavenSmallFlame.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.client.model.RavenFurnitureModel;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class RavenWritingCandleFlameLayer<R extends BlockEntityRenderState & GeoRenderState>
    extends GeoRenderLayer<RavenFurnitureBlockEntity, Void, R> {

  public RavenWritingCandleFlameLayer(RavenFurnitureRenderer<R> renderer) {
    super(renderer);
  }

  public void addPerBoneRender(RenderPassInfo<R> pass, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
    if (!"writing_desk".equals(pass.getGeckolibData(RavenFurnitureModel.ASSET))) { return; }

    BlockState[] candles = pass.getGeckolibData(RavenPlacedCandleLayer.CANDLE_STATES);
    if (candles == null) { return; }

    // At most four slots are read, matching bones candles1 to candles4; null or unlit slots get no
    // flame.
    for (int candleIndex = 0; candleIndex < Math.min(4, candles.length); candleIndex++) {
      BlockState state = candles[candleIndex];
      if (state == null || !state.getValue(CandleBlock.LIT)) { continue; }

      int count = state.getValue(CandleBlock.CANDLES);
      String boneName = "candles" + (candleIndex + 1);
      pass.model().getBone(boneName).ifPresent(bone -> consumer.accept(bone, (candlePass, candleBone, tasks) -> {
        // One candle gets a single centred wick; any other count uses the two-wick layout.
        float[][] offsets = count == 1
            ? new float[][]{{0.0F, 0.5F, 0.0F}}
            : new float[][]{{-0.125F, 0.4375F, 0.0F}, {0.125F, 0.5F, -0.0625F}};

        for (int i = 0; i < offsets.length; i++) {
          PoseStack poseStack = candlePass.poseStack();
          poseStack.pushPose();
          // The single wick ends up 0.5 * 0.7 = 0.35 above the bone. The finally block pops the
          // pose even if submit throws, so the stack stays balanced.
          try {
            // Wick offsets are scaled by 0.7 to match the candle size.
            poseStack.translate(offsets[i][0] * 0.7F, offsets[i][1] * 0.7F, offsets[i][2] * 0.7F);
            // Each flame gets a distinct id from the bone name and wick index, for example
            // candles2_1.
            RavenSmallFlame.submit(candlePass, boneName + "_" + i, false, -0.04F);
          } finally {
            poseStack.popPose();
          }
        }
      }));
    }
  }
}
