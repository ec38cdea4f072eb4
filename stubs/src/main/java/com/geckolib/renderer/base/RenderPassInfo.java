// Stand-in for GeckoLib's RenderPassInfo: not the real class.
package com.geckolib.renderer.base;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.CameraRenderState;

/** What one render pass of a model works with. */
public final class RenderPassInfo<R extends GeoRenderState> {
    private final R renderState;
    private final PoseStack poseStack;
    private final BakedGeoModel model;
    private final CameraRenderState cameraState;
    private final int packedLight;
    private final int packedOverlay;
    private final int renderColor;
    private final boolean willRender;

    public RenderPassInfo(R renderState, PoseStack poseStack, BakedGeoModel model, CameraRenderState cameraState,
                          int packedLight, int packedOverlay, int renderColor, boolean willRender) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.model = model;
        this.cameraState = cameraState;
        this.packedLight = packedLight;
        this.packedOverlay = packedOverlay;
        this.renderColor = renderColor;
        this.willRender = willRender;
    }

    public R renderState() {
        return renderState;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public BakedGeoModel model() {
        return model;
    }

    public CameraRenderState cameraState() {
        return cameraState;
    }

    public int packedLight() {
        return packedLight;
    }

    public int packedOverlay() {
        return packedOverlay;
    }

    public int renderColor() {
        return renderColor;
    }

    public boolean willRender() {
        return willRender;
    }

    public <D> D getGeckolibData(DataTicket<D> ticket) {
        return renderState.getGeckolibData(ticket);
    }

    public <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        D value = renderState.getGeckolibData(ticket);
        return value != null ? value : defaultValue;
    }

    /** Runs the task with its own push and pop of the pose stack. */
    public void renderPosed(Runnable task) {
        poseStack.pushPose();
        try {
            task.run();
        } finally {
            poseStack.popPose();
        }
    }
}
