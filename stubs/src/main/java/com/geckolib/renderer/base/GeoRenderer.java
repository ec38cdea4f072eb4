// Stand-in for GeckoLib's GeoRenderer: not the real interface.
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

/**
 * The shared steps of every Geo renderer: fill a render state, then run one render pass over the
 * baked model (pre-pass, pose, the model's own task, and the layers' per-bone tasks).
 */
public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    GeoModel<T> getGeoModel();

    List<GeoRenderLayer<T, O, R>> getRenderLayers();

    /** The model's uniform scale. */
    float getScale();

    default RenderType getRenderType(R renderState, Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    default void addRenderData(T animatable, O relatedObject, R renderState, float partialTick) {
    }

    default void preRenderPass(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
    }

    default void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
    }

    /** Submits the model itself with the pass's pose. */
    default void submitRenderTasks(RenderPassInfo<R> renderPassInfo, OrderedSubmitNodeCollector renderTasks,
                                   RenderType renderType) {
        if (renderType == null) return;
        renderTasks.submitCustomGeometry(renderPassInfo.poseStack(), renderType, (pose, vertices) ->
                renderPassInfo.model().render(renderPassInfo, vertices, renderPassInfo.packedLight(),
                        renderPassInfo.packedOverlay(), renderPassInfo.renderColor()));
    }

    /** Fills the render state from the animatable: controllers, own data, then each layer's. */
    default void fillRenderState(T animatable, O relatedObject, R renderState, float partialTick, boolean moving) {
        processControllers(animatable, moving);
        addRenderData(animatable, relatedObject, renderState, partialTick);
        for (GeoRenderLayer<T, O, R> layer : getRenderLayers()) {
            layer.addRenderData(animatable, relatedObject, renderState, partialTick);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void processControllers(T animatable, boolean moving) {
        Map<String, AnimationController<?>> controllers =
                animatable.getAnimatableInstanceCache().manager().getAnimationControllers();
        for (AnimationController controller : controllers.values()) {
            controller.process(animatable, moving);
        }
    }

    /** One render pass of the baked model named by the render state. */
    default void renderPass(R renderState, PoseStack poseStack, SubmitNodeCollector renderTasks,
                            CameraRenderState camera, int packedLight, int packedOverlay, int renderColor) {
        GeoModel<T> geoModel = getGeoModel();
        BakedGeoModel model = geoModel.getBakedModel(geoModel.getModelResource(renderState));
        poseStack.pushPose();
        try {
            RenderPassInfo<R> pass = new RenderPassInfo<>(renderState, poseStack, model, camera, packedLight,
                    packedOverlay, renderColor, !model.isMissingno());
            preRenderPass(pass, renderTasks);
            float scale = getScale();
            poseStack.scale(scale, scale, scale);
            adjustRenderPose(pass);
            submitRenderTasks(pass, renderTasks, getRenderType(renderState, geoModel.getTextureResource(renderState)));
            List<GeoBone> bones = new ArrayList<>();
            List<PerBoneRender<R>> tasks = new ArrayList<>();
            for (GeoRenderLayer<T, O, R> layer : getRenderLayers()) {
                layer.addPerBoneRender(pass, (bone, task) -> {
                    bones.add(bone);
                    tasks.add(task);
                });
            }
            for (int i = 0; i < tasks.size(); i++) {
                GeoBone bone = bones.get(i);
                poseStack.pushPose();
                try {
                    // This stub moves to the bone's rest pivot only, without its animated rotation
                    // or scale or its parent bones' transforms. GeckoLib poses each per-bone task
                    // at the bone's full animated transform.
                    poseStack.translate(bone.pivotX() / 16.0, bone.pivotY() / 16.0, bone.pivotZ() / 16.0);
                    tasks.get(i).submitRenderTask(pass, bone, renderTasks);
                } finally {
                    poseStack.popPose();
                }
            }
        } finally {
            poseStack.popPose();
        }
    }
}
