/*
 * Draws small flames above the raven desk's candles when the desk is lit. It reads the lit flag,
 * placed candle count and soul flag that RavenDeskRenderer stores on the render state. For each of
 * the first count candle bones it hands the bone name to RavenSmallFlame.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.quavizo.ravenstower.block.entity.RavenDeskBlockEntity;
import com.quavizo.ravenstower.client.model.RavenDeskModel;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public class RavenDeskFlameLayer<R extends BlockEntityRenderState & GeoRenderState>
        extends GeoRenderLayer<RavenDeskBlockEntity, Void, R> {

    private static final String[] CANDLE_BONES = {
            "candle_1", "candle_2", "candle_3",
            "candle_4", "candle_5", "candle_6"
    };
    private static final float HALF_WIDTH = 0.09f;
    private static final float HEIGHT = 0.25f;
    private static final int FULL_BRIGHT = 15728880;

    public RavenDeskFlameLayer(RavenDeskRenderer<R> renderer) {
        super(renderer);
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<R> pass,
                                 BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
        if (!pass.<Boolean>getOrDefaultGeckolibData(RavenDeskModel.CANDLES_LIT, false)) {
            return;
        }

        // The stored count is clamped to the six bones, so 9 lights all six and a negative count
        // lights none; flames go on candle_1 through candle_N in order.
        int candleCount = Math.clamp(pass.getOrDefaultGeckolibData(
                RavenDeskModel.PLACED_CANDLE_COUNT,
                0
        ), 0, CANDLE_BONES.length);
        for (int index = 0; index < candleCount; index++) {
            String boneName = CANDLE_BONES[index];
            pass.model().getBone(boneName).ifPresent(bone -> consumer.accept(
                            bone, (p, candleBone, tasks) -> RavenSmallFlame.submit(
                                    p, boneName,
                                    pass.getOrDefaultGeckolibData(RavenDeskModel.SOUL_CANDLES, false),
                                    0.30625f
                            )
                    )
            );
        }
    }
}
