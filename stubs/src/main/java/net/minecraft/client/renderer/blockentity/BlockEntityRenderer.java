// Stand-in for Minecraft's BlockEntityRenderer: not the real interface.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws a block entity: fill a render state from it, then submit the state. */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    /** Full-bright light, as the stand-in does no lighting. */
    int FULL_BRIGHT = 0xF000F0;

    S createRenderState();

    default void extractRenderState(T blockEntity, S renderState, float partialTick,
                                    ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        renderState.breakProgress = breakProgress;
        renderState.lightCoords = FULL_BRIGHT;
    }

    void submit(S renderState, PoseStack poseStack, SubmitNodeCollector renderTasks, CameraRenderState camera);

    default boolean shouldRenderOffScreen() {
        return false;
    }
}
