/*
 * Draws vanilla block models, such as candles, attached to named GeckoLib bones. The owning
 * renderer stores an array of block states under CANDLE_STATES, and the state at index i is drawn
 * at bone boneNames[i]. Each model is resolved once, when bones are collected, and is submitted
 * later inside that bone's transform.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.quavizo.ravenstower.client.RavenBlockModels;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RavenPlacedCandleLayer<T extends BlockEntity & GeoAnimatable, R extends BlockEntityRenderState & GeoRenderState> extends GeoRenderLayer<T, Void, R> {
    private final float candleScale;
    public static final DataTicket<BlockState[]> CANDLE_STATES = DataTicket.create("ravens_tower_placed_candle_states", BlockState[].class);
    private static final BlockDisplayContext DISPLAY_CONTEXT = BlockDisplayContext.create();
    private final String[] boneNames;

    public RavenPlacedCandleLayer(GeoBlockRenderer<T, R> renderer, float candleScale, String... boneNames) {
        super(renderer);
        this.candleScale = candleScale;
        // Copied so later changes to the caller's array cannot change the bone mapping.
        this.boneNames = boneNames.clone();
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<R> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<R>> collector) {
        BlockState[] candleStates = renderPassInfo.getGeckolibData(CANDLE_STATES);
        if (candleStates == null) return;
        // Only indices present in both arrays are used. For example, six states with four bone
        // names draw at most four models.
        int count = Math.min(candleStates.length, boneNames.length);
        for (int i = 0; i < count; i++) {
            BlockState state = candleStates[i];
            if (state == null) continue;
            BlockModelRenderState model = new BlockModelRenderState();
            RavenBlockModels.resolver().update(model, state, DISPLAY_CONTEXT);
            renderPassInfo.model().getBone(boneNames[i]).ifPresent(bone -> collector.accept(bone, (renderPass, geoBone, tasks) -> {
                PoseStack poseStack = renderPass.poseStack();
                // Pushing here and popping in finally keep the bone's pose stack balanced even if
                // submit throws, so the scale and shift never leak to later bones.
                poseStack.pushPose();
                try {
                    poseStack.scale(candleScale, candleScale, candleScale);
                    // Block models span 0 to 1 on each axis, so shifting half a block on X and Z
                    // centres the model on the bone. Because the scale is applied first, the shift
                    // is in scaled units.
                    poseStack.translate(-0.5, 0, -0.5);
                    model.submit(poseStack, tasks, renderPass.renderState().lightCoords, OverlayTexture.NO_OVERLAY, 0);
                } finally {
                    poseStack.popPose();
                }
            }));
        }
    }
}
