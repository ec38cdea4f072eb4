/*
 * Resolves the GeckoLib model, texture and animation files for raven cage block entities. The cage
 * variant travels in the render state under the VARIANT ticket; model and texture paths are both
 * built from that variant's asset name, while every variant shares the one block/raven_cage
 * animation file.
 */
package com.quavizo.ravenstower.client.model;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.tower.RavenCageVariant;

import net.minecraft.resources.Identifier;

public class RavenCageModel extends GeoModel<RavenCageBlockEntity> {
    public static final DataTicket<RavenCageVariant> VARIANT = DataTicket.create("ravens_tower_cage_variant",
            RavenCageVariant.class);

    /**
     * Falls back to BASIC when the render state carries no variant, so both path builders below
     * always get a non-null variant to take an asset name from.
     */
    private RavenCageVariant getVariant(GeoRenderState renderState) {
        RavenCageVariant variant = renderState.getGeckolibData(VARIANT);
        return variant == null ? RavenCageVariant.BASIC : variant;
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/raven_cage_" + getVariant(renderState).getAssetName());
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return Identifier.fromNamespaceAndPath("ravens_tower",
                "textures/block/raven_cage_" + getVariant(renderState).getAssetName() + "_texture.png");
    }

    @Override
    public Identifier getAnimationResource(RavenCageBlockEntity animatable) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/raven_cage");
    }
}
