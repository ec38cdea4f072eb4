/*
 * Renders the raven perch block entity with GeckoLib, then draws any placed glass pane as an
 * ordinary block model on top. addRenderData copies values from the block entity into render-state
 * data tickets: model name, lit flag, candle count, break stage, candle block states and the glass
 * state. The layers registered in the constructor read these tickets back while the model is
 * drawn. submit runs GeckoLib's pass first and the glass model second, and both use the same pose
 * stack.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.quavizo.ravenstower.block.RavenPerchBlock;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.client.RavenBlockModels;
import com.quavizo.ravenstower.client.model.RavenPerchModel;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class RavenPerchRenderer<R extends BlockEntityRenderState & GeoRenderState> extends GeoBlockRenderer<RavenPerchBlockEntity, R> {
    public static final DataTicket<Integer> BREAK_STAGE = DataTicket.create("ravens_tower_perch_break_stage", Integer.class);
    private static final DataTicket<BlockState> GLASS_STATE = DataTicket.create("ravens_tower_perch_glass_state", BlockState.class);
    private static final BlockDisplayContext GLASS_DISPLAY_CONTEXT = BlockDisplayContext.create();

    public RavenPerchRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new RavenPerchModel());
        // Layers are registered in this order: cracks, flames, then placed candles. The candles
        // are drawn at 0.49 scale on bones candle1 to candle4, matching the four slots filled in
        // addRenderData.
        withRenderLayer(new RavenPerchCrackLayer<>(this));
        withRenderLayer(new RavenPerchFlameLayer<>(this));
        withRenderLayer(new RavenPlacedCandleLayer<>(this, 0.49f,
                "candle1", "candle2", "candle3", "candle4"));
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(RavenPerchBlockEntity blockEntity) {
        // Inflating the block's own box by 3 in every direction gives a 7×7×7 block region around
        // the perch.
        return new AABB(blockEntity.getBlockPos()).inflate(3);
    }

    @Override
    public void addRenderData(RavenPerchBlockEntity animatable, Void relatedObject, R renderState, float partialTick) {
        super.addRenderData(animatable, relatedObject, renderState, partialTick);
        renderState.addGeckolibData(RavenPerchModel.MODEL_NAME, animatable.getModelName());
        renderState.addGeckolibData(RavenPerchModel.CANDLES_LIT, animatable.getBlockState().getValue(RavenPerchBlock.LIT));
        renderState.addGeckolibData(RavenPerchModel.PLACED_CANDLE_COUNT, animatable.getPlacedCandleCount());
        // No break progress, or a progress outside 0 to 9 (for example 10), is stored as -1.
        // Readers of BREAK_STAGE therefore see either a valid stage or -1.
        int breakStage = renderState.breakProgress == null ? -1 : renderState.breakProgress.progress();
        if (breakStage < 0 || breakStage > 9) breakStage = -1;
        renderState.addGeckolibData(BREAK_STAGE, breakStage);
        // Always four slots. A slot stays null when its stack is empty or its item's block is not
        // a CandleBlock, and both candle layers skip null slots.
        BlockState[] candleStates = new BlockState[4];
        for (int i = 0; i < candleStates.length; i++) {
            ItemStack candle = animatable.getPlacedCandle(i);
            if (candle.isEmpty()) continue;
            Block block = Block.byItem(candle.getItem());
            if (block instanceof CandleBlock) {
                candleStates[i] = block.defaultBlockState();
            }
        }
        renderState.addGeckolibData(RavenPlacedCandleLayer.CANDLE_STATES, candleStates);
        renderState.addGeckolibData(GLASS_STATE, animatable.getPlacedGlassPaneState());
    }

    @Override
    public void submit(R renderState, PoseStack poseStack, SubmitNodeCollector tasks, CameraRenderState camera) {
        super.submit(renderState, poseStack, tasks, camera);
        BlockState glassState = renderState.getGeckolibData(GLASS_STATE);
        // A missing or air glass state means there is no pane, so only the GeckoLib model is
        // drawn.
        if (glassState == null || glassState.isAir()) return;
        BlockModelRenderState model = new BlockModelRenderState();
        RavenBlockModels.resolver().update(model, glassState, GLASS_DISPLAY_CONTEXT);
        // Uses the render state's light and no overlay. It reuses the pose stack passed to submit,
        // so the pane shares the perch's transform.
        model.submit(poseStack, tasks, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
    }
}
