/*
 * Overlays the vanilla block-breaking crack texture on the whole raven cage model. It reads the
 * break stage that RavenCageRenderer stores under BREAK_STAGE. For a stage from 0 to 9 it redraws
 * the model with a crumbling render type, anchored at the "cage" bone.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class RavenCageCrackLayer<R extends BlockEntityRenderState & GeoRenderState>
        extends GeoRenderLayer<RavenCageBlockEntity, Void, R> {

    public RavenCageCrackLayer(RavenCageRenderer<R> renderer) {
        super(renderer);
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<R> pass,
                                 BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
        int stage = pass.getOrDefaultGeckolibData(RavenCageRenderer.BREAK_STAGE, -1);
        // The default -1 and anything past 9 mean no cracks; stage 3 selects
        // minecraft:textures/block/destroy_stage_3.png.
        if (stage < 0 || stage > 9) {
            return;
        }

        pass.model().getBone("cage").ifPresent(bone -> consumer.accept(
                bone, (p, cageBone, tasks) -> {
                    RenderType type = RenderTypes.crumbling(
                            Identifier.withDefaultNamespace(
                                    "textures/block/destroy_stage_" + stage + ".png"));
                    tasks.submitCustomGeometry(p.poseStack(), type,
                            (pose, vertices) -> {
                                PoseStack stack = p.poseStack();
                                stack.pushPose();
                                stack.last().set(pose);
                                // The model is redrawn from the cage bone's pose, so that bone's
                                // pivot, divided by 16, is subtracted to bring the model back to
                                // its own origin before drawing.
                                stack.translate(-cageBone.pivotX() / 16.0,
                                        -cageBone.pivotY() / 16.0,
                                        -cageBone.pivotZ() / 16.0);
                                // Draws the pass's whole model, not just the cage bone, so the
                                // crack texture covers every bone.
                                p.model().render(p, vertices, p.packedLight(), p.packedOverlay(), -1);
                                stack.popPose();
                            });
                }));
    }
}
