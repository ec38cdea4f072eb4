/*
 * Draws the vanilla block-breaking cracks over the nest while it is being mined. Once the render
 * state carries a break stage from 0 to 9, a task is added on the "nest" bone. That task renders
 * the whole nest model again with the crumbling render type and that stage's destroy texture.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.quavizo.ravenstower.block.entity.RavenNestBlockEntity;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class RavenNestCrackLayer<R extends BlockEntityRenderState & GeoRenderState>
        extends GeoRenderLayer<RavenNestBlockEntity, Void, R> {

    public RavenNestCrackLayer(final RavenNestRenderer<R> renderer) {
        super(renderer);
    }

    public void addPerBoneRender(final RenderPassInfo<R> renderPassInfo, final BiConsumer<GeoBone, PerBoneRender<R>> boneRenderer) {
        // breakProgress is null whenever the nest is not being broken, and then nothing is added.
        if (renderPassInfo.renderState().breakProgress == null) {
            return;
        }
        final int stage = renderPassInfo.renderState().breakProgress.progress();
        // Only the ten stage textures destroy_stage_0 to destroy_stage_9 are used. Any stage
        // outside that range is skipped.
        if (stage < 0 || stage > 9) {
            return;
        }

        renderPassInfo.model()
                .getBone("nest")
                .ifPresent(bone -> boneRenderer.accept(bone, (renderPass, parentBone, renderTasks) -> {
                    final RenderType renderType = RenderTypes.crumbling(Identifier.withDefaultNamespace("textures/block/destroy_stage_" + stage
                            + ".png"));
                    renderTasks.submitCustomGeometry(
                            renderPass.poseStack(),
                            renderType,
                            (pose, vertexConsumer) -> {
                                final var poseStack = renderPass.poseStack();
                                // The shared pose stack is pushed, loaded with the pose given to
                                // this callback, then moved back by the bone pivot. Pivots are in
                                // pixels, so dividing by 16 gives blocks: a pivot of (8, 0, 8)
                                // becomes (-0.5, 0, -0.5).
                                poseStack.pushPose();
                                poseStack.last().set(pose);
                                poseStack.translate(
                                        -parentBone.pivotX() / 16.0,
                                        -parentBone.pivotY() / 16.0,
                                        -parentBone.pivotZ() / 16.0
                                );
                                renderPass.model()
                                        .render(
                                                renderPass,
                                                vertexConsumer,
                                                renderPass.packedLight(),
                                                renderPass.packedOverlay(),
                                                -1
                                        );
                                // Popping restores the shared pose stack for the tasks that run
                                // after this one.
                                poseStack.popPose();
                            }
                    );
                }));
    }
}
