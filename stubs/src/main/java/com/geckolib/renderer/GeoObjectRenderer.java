// Stand-in for GeckoLib's GeoObjectRenderer: not the real class.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Renders a Geo model for any object, e.g. inside another renderer's bone task. */
public class GeoObjectRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> implements GeoRenderer<T, O, R> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T, O, R>> layers = new ArrayList<>();

    public GeoObjectRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T, O, R>> getRenderLayers() {
        // Nothing ever adds to this list, so this stub always reports no render layers, whereas
        // GeckoLib's object renderer returns those added to it and runs each during a render pass.
        return Collections.unmodifiableList(layers);
    }

    @Override
    public float getScale() {
        return 1f;
    }

    @Override
    public RenderType getRenderType(R renderState, Identifier texture) {
        return GeoRenderer.super.getRenderType(renderState, texture);
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
    }

    /** Fills a fresh render state from the object and runs one render pass with the given pose. */
    @SuppressWarnings("unchecked")
    public void performRenderPass(T animatable, O relatedObject, PoseStack poseStack, SubmitNodeCollector renderTasks,
                                  CameraRenderState camera, int packedLight, float partialTick) {
        R renderState = (R) new GeoRenderState.Plain();
        fillRenderState(animatable, relatedObject, renderState, partialTick, false);
        renderPass(renderState, poseStack, renderTasks, camera, packedLight, OverlayTexture.NO_OVERLAY, -1);
    }
}
