/*
 * Draws up to three eggs inside the nest, using a separate RavenEggModel. RavenNestRenderer sets
 * three variant tickets, and each is paired with one nest bone. A slot gets a per-bone task only
 * when its ticket is present and its bone exists. The task bakes the egg model, finds its "Egg"
 * bone, and renders the egg at half scale with a texture chosen by the variant.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.quavizo.ravenstower.block.entity.RavenNestBlockEntity;
import com.quavizo.ravenstower.client.model.RavenEggModel;
import com.quavizo.ravenstower.entity.RavenVariant;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public class RavenNestEggLayer<R extends BlockEntityRenderState & GeoRenderState> extends GeoRenderLayer<RavenNestBlockEntity, Void, R> {
    public RavenNestEggLayer(final RavenNestRenderer<R> renderer) {
        super(renderer);
    }

    /**
     * One egg model instance serves every egg slot, nest and frame.
     */
    private final RavenEggModel eggModel = new RavenEggModel();

    public void addPerBoneRender(final RenderPassInfo<R> renderPassInfo, final BiConsumer<GeoBone, PerBoneRender<R>> boneRenderer) {
        // Bone and ticket pairs: "Egg" with EGG, "Egg2" with EGG_1, and "Egg3" with EGG_2.
        addEggBone(renderPassInfo, boneRenderer, "Egg", RavenNestRenderData.EGG);
        addEggBone(renderPassInfo, boneRenderer, "Egg2", RavenNestRenderData.EGG_1);
        addEggBone(renderPassInfo, boneRenderer, "Egg3", RavenNestRenderData.EGG_2);
    }

    private void addEggBone(final RenderPassInfo<R> renderPassInfo, final BiConsumer<GeoBone, PerBoneRender<R>> boneRenderer, final String boneName, final DataTicket<?> egg) {
        // An absent ticket means the nest slot is empty, so no task is registered for it.
        if (renderPassInfo.getGeckolibData(egg) == null) {
            return;
        }

        renderPassInfo.model()
                .getBone(boneName)
                .ifPresent(bone -> boneRenderer.accept(bone, (eggRenderPass, parentBone, renderTasks) -> renderEgg(eggRenderPass, parentBone, renderTasks, egg)));
    }

    private void renderEgg(final RenderPassInfo<R> renderPassInfo, final GeoBone parentBone, final SubmitNodeCollector renderTasks, final DataTicket<?> egg) {
        // The ticket is read again when the task runs. The pattern match rejects both null and any
        // non-RavenVariant value.
        final Object eggRaw = renderPassInfo.getGeckolibData(egg);
        if (!(eggRaw instanceof RavenVariant variant)) {
            return;
        }

        // The model resource depends on the render state. A missingno model means the bake lookup
        // failed, so nothing is drawn.
        final var eggModel = this.eggModel.getBakedModel(this.eggModel.getModelResource(renderPassInfo.renderState()));
        if (eggModel.isMissingno()) {
            return;
        }
        final var eggBone = eggModel.getBone("Egg").orElse(null);
        if (eggBone == null) {
            return;
        }

        // The texture is picked per variant. Light, overlay and colour are read here, before the
        // lambda, and the lambda uses those values.
        final RenderType renderType = RenderTypes.entityCutout(this.eggModel.getTextureForVariant(variant));
        final int packedLight = renderPassInfo.packedLight();
        final int packedOverlay = renderPassInfo.packedOverlay();
        final int packedColor = renderPassInfo.renderColor();

        renderTasks.submitCustomGeometry(
                renderPassInfo.poseStack(),
                renderType,
                (pose, vertexConsumer) -> {
                    final var poseStack = renderPassInfo.poseStack();
                    poseStack.pushPose();
                    poseStack.last().set(pose);
                    // The scale comes before the translate, so the pivot offset is halved as well.
                    // A pivot Y of 16 pixels is -1 block in model units, which moves the egg by
                    // -0.5 block.
                    poseStack.scale(0.5f, 0.5f, 0.5f);
                    poseStack.translate(
                            -eggBone.pivotX() / 16.0,
                            -eggBone.pivotY() / 16.0,
                            -eggBone.pivotZ() / 16.0
                    );
                    eggModel.render(
                            renderPassInfo,
                            vertexConsumer,
                            packedLight,
                            packedOverlay,
                            packedColor
                    );
                    // Popping restores the shared pose stack for the tasks that follow.
                    poseStack.popPose();
                }
        );
    }
}
