// Stand-in for Minecraft's EntityRenderer: not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/** Draws an entity: fill a render state from it, then submit the state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** Fills the position (the stand-in does not interpolate between ticks). */
    public void extractRenderState(T entity, S renderState, float partialTick) {
        renderState.x = entity.getX();
        renderState.y = entity.getY();
        renderState.z = entity.getZ();
        renderState.outlineColor = 0;
    }

    public void submit(S renderState, PoseStack poseStack, SubmitNodeCollector renderTasks, CameraRenderState camera) {
    }
}
