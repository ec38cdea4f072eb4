/*
 * Renders nest block entities, scaled by RavenNestPlacement.MODEL_SCALE, and adds an egg layer and
 * a crack layer. addRenderData copies each of the three egg slots into the render state, so
 * RavenNestEggLayer can decide per slot whether to draw an egg.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.RavenNestPlacement;
import com.quavizo.ravenstower.block.entity.RavenNestBlockEntity;
import com.quavizo.ravenstower.client.model.RavenNestModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public class RavenNestRenderer<R extends BlockEntityRenderState & GeoRenderState> extends GeoBlockRenderer<RavenNestBlockEntity, R> {
    public RavenNestRenderer(final BlockEntityRendererProvider.Context context) {
        super(context, new RavenNestModel());
        withScale(RavenNestPlacement.MODEL_SCALE);
        withRenderLayer(new RavenNestEggLayer<>(this));
        withRenderLayer(new RavenNestCrackLayer<>(this));
    }

    @Override
    public void addRenderData(final RavenNestBlockEntity nest, final Void relatedObject, final R renderState, final float partialTick) {
        super.addRenderData(nest, relatedObject, renderState, partialTick);
        final var egg = nest.getEggVariant(0);
        final var egg1 = nest.getEggVariant(1);
        final var egg2 = nest.getEggVariant(2);
        // A variant and its age are added only for an occupied slot. The egg layer treats a
        // missing variant ticket as an empty slot.
        if (egg != null) {
            renderState.addGeckolibData(RavenNestRenderData.EGG, egg);
            renderState.addGeckolibData(RavenNestRenderData.EGG_AGE, nest.getEggAge(0));
        }
        if (egg1 != null) {
            renderState.addGeckolibData(RavenNestRenderData.EGG_1, egg1);
            renderState.addGeckolibData(RavenNestRenderData.EGG_1_AGE, nest.getEggAge(1));
        }
        if (egg2 != null) {
            renderState.addGeckolibData(RavenNestRenderData.EGG_2, egg2);
            renderState.addGeckolibData(RavenNestRenderData.EGG_2_AGE, nest.getEggAge(2));
        }
    }
}
