/*
 * Draws the vanilla block-breaking cracks over a perch's rod. It reads the break stage and the
 * model name from the render state, and picks the rod bone from the suffix of the model name. That
 * bone then gets a task that renders the model again with the crumbling texture for that stage.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.client.model.RavenPerchModel;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class RavenPerchCrackLayer<R extends BlockEntityRenderState & GeoRenderState> extends GeoRenderLayer<RavenPerchBlockEntity, Void, R> {
    public RavenPerchCrackLayer(final RavenPerchRenderer<R> renderer) {
        super(renderer);
    }

    public void addPerBoneRender(final RenderPassInfo<R> renderPassInfo, final BiConsumer<GeoBone, PerBoneRender<R>> boneRenderer) {
        // With no stage ticket the default is -1, which fails the range check below, so nothing is
        // drawn.
        final int stage = renderPassInfo.getOrDefaultGeckolibData(RavenPerchRenderer.BREAK_STAGE, -1);
        if (stage < 0 || stage > 9) {
            return;
        }

        final String modelName = renderPassInfo.getGeckolibData(RavenPerchModel.MODEL_NAME);
        if (modelName == null) {
            return;
        }

        // The variant is the text after the last underscore: "perch_x" gives "x" and the bone
        // "ravenrod x". A name with no underscore gives index -1, so substring(0) keeps the whole
        // name.
        final String variant = modelName.substring(modelName.lastIndexOf('_') + 1);
        final String rodBoneName = "ravenrod " + variant;

        renderPassInfo.model()
                .getBone(rodBoneName)
                .ifPresent(bone -> boneRenderer.accept(bone, (passInfo, parentBone, renderTasks) -> {
                    final RenderType renderType = RenderTypes.crumbling(Identifier.withDefaultNamespace("textures/block/destroy_stage_" + stage + ".png"));
                    renderTasks.submitCustomGeometry(passInfo.poseStack(), renderType, (pose, vertexConsumer) -> {
                        final var poseStack = passInfo.poseStack();
                        poseStack.pushPose();

                        // The finally block pops the pose even if render throws, which keeps the
                        // shared pose stack balanced.
                        try {
                            poseStack.last().set(pose);
                            poseStack.translate(-parentBone.pivotX() / 16.0, -parentBone.pivotY() / 16.0, -parentBone.pivotZ() / 16.0);
                            // A colour of -1 is opaque white, so the crack texture is not tinted.
                            passInfo.model().render(passInfo, vertexConsumer, passInfo.packedLight(), passInfo.packedOverlay(), -1);
                        } finally {
                            poseStack.popPose();
                        }
                    });
                }));
    }
}
