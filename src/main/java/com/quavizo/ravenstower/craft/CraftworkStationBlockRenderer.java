/*
 * Draws the craftwork station block entity through GeckoLib with a cutout render type. While a
 * player is breaking the block, it also draws the crack overlay over the animated model.
 */
package com.quavizo.ravenstower.craft;

import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class CraftworkStationBlockRenderer<R extends BlockEntityRenderState & GeoRenderState> extends GeoBlockRenderer<CraftworkStationBlockEntity, R> {
    public CraftworkStationBlockRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new CraftworkStationBlockModel());
    }

    /**
     * Cutout drops fully transparent texels without blending, using the texture GeckoLib resolves
     * from the model.
     */
    @Override
    public RenderType getRenderType(R renderState, Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    /**
     * The model is first submitted normally. While the block is being broken, the same model is
     * submitted a second time into the destroy render type so the cracks follow its animated
     * shape.
     */
    @Override
    public void submitRenderTasks(RenderPassInfo<R> renderPassInfo, OrderedSubmitNodeCollector renderTasks, @Nullable RenderType renderType) {
        super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
        ModelFeatureRenderer.CrumblingOverlay crumblingOverlay = renderPassInfo.renderState().breakProgress;
        // breakProgress is null when no one is breaking the block, and then only the normal pass
        // is drawn.
        if (crumblingOverlay == null) return;
        // DESTROY_TYPES is indexed by crack stage, so the overlay texture advances as breaking
        // progresses.
        RenderType breakingRenderType = ModelBakery.DESTROY_TYPES.get(crumblingOverlay.progress());
        renderTasks.submitCustomGeometry(renderPassInfo.poseStack(), breakingRenderType, (pose, vertexConsumer) -> {
            PoseStack poseStack = renderPassInfo.poseStack();
            // The collector's pose is copied into a pushed entry and popped afterwards, so the
            // shared pose stack is unchanged for later rendering.
            poseStack.pushPose();
            poseStack.last().set(pose);
            // The decal generator projects the crack texture through the camera pose at scale 1.0,
            // giving the overlay the same texture mapping as on ordinary blocks.
            VertexConsumer breakingBuffer = new SheetedDecalTextureGenerator(vertexConsumer, crumblingOverlay.cameraPose(), 1.0F);
            renderPassInfo.renderPosed(() -> renderPassInfo.model().render(renderPassInfo, breakingBuffer, renderPassInfo.packedLight(), renderPassInfo.packedOverlay(), renderPassInfo.renderColor()));
            poseStack.popPose();
        });
    }
}
