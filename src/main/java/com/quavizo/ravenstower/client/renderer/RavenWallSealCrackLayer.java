/*
 * Draws the vanilla block-breaking crack texture over the wall seal model. RavenWallSealRenderer
 * stores the stage as BREAK_STAGE render data in addRenderData. This layer reads it back and
 * attaches one per-bone render to a single anchor bone, and that render redraws the whole model
 * with a crumbling render type.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.quavizo.ravenstower.block.entity.RavenWallSealBlockEntity;
import com.quavizo.ravenstower.client.model.RavenWallSealModel;

import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class RavenWallSealCrackLayer<R extends BlockEntityRenderState & GeoRenderState>
    extends GeoRenderLayer<RavenWallSealBlockEntity, Void, R> {

  public RavenWallSealCrackLayer(RavenWallSealRenderer<R> renderer) {
    super(renderer);
  }

  public void addPerBoneRender(
      RenderPassInfo<R> pass, BiConsumer<GeoBone, PerBoneRender<R>> perBoneRenderConsumer) {
    // -1 is the fallback when no stage was stored. With the range check, only stages 0 to 9 draw,
    // which matches the destroy_stage_0 to destroy_stage_9 texture names built below.
    int breakProgress = pass.getOrDefaultGeckolibData(RavenWallSealModel.BREAK_STAGE, -1);
    if (breakProgress < 0 || breakProgress > 9) {
      return;
    }
    // Bevorzugt den Siegel-Knochen; 'rahmen' als Fallback
    Optional<GeoBone> target = pass.model().getBone("wandsiegel_messenger")
        .or(() -> pass.model().getBone("rahmen"));
    // If neither bone exists, nothing is registered and no cracks appear.
    target.ifPresent(targetBone -> perBoneRenderConsumer.accept(targetBone, (renderPass, group, tasks) -> {
      RenderType crumbling = RenderTypes.crumbling(
          Identifier.withDefaultNamespace("textures/block/destroy_stage_" + breakProgress + ".png"));
      tasks.submitCustomGeometry(
          renderPass.poseStack(),
          crumbling,
          (pose, consumer) -> {
            PoseStack poseStack = renderPass.poseStack();
            poseStack.pushPose();
            // The supplied pose already carries the anchor bone's transform, and the pivot is
            // undone below so the full model lines up again. Pivots are in model pixels, so
            // dividing by 16 gives blocks: a pivotY of 8 moves the pose down 0.5.
            poseStack.last().set(pose);
            
            // Verschiebung um den Pivot des Knochens rückgängig machen
            poseStack.translate(-group.pivotX() / 16.0, -group.pivotY() / 16.0, -group.pivotZ() / 16.0);
            
            renderPass.model().render(renderPass, consumer, renderPass.packedLight(), renderPass.packedOverlay(), -1);
            // Popping restores the shared pose stack for whatever renders after this geometry.
            poseStack.popPose();
          });
    }));
  }
}
