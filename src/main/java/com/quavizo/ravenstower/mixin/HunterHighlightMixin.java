/*
 * Hooks the client's entity renderer so that HunterTargetHighlights can change an entity's render
 * state after the renderer has filled it in.
 */
package com.quavizo.ravenstower.mixin;

import com.quavizo.ravenstower.client.HunterTargetHighlights;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The hook sits on the EntityRenderer base class, and the injected handler casts nothing, because
 * it receives the entity and the state as arguments.
 */
@Mixin(EntityRenderer.class)
public abstract class HunterHighlightMixin {
    /**
     * Runs once the render state is filled, so the target outline colour is set last.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void raven$highlight(Entity entity, EntityRenderState state, float partialTick, CallbackInfo callback) {
        // Both the live entity and its render state are passed on, so the highlight can be decided
        // from the entity and written into the state.
        HunterTargetHighlights.apply(entity, state);
    }
}
