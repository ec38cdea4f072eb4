/*
 * Resolves wall seal model, texture and animation by seal variant. Model and texture use the
 * variant read from the render state, with BASIC as fallback, while the animation uses the block
 * entity's own getVariant(); all three paths share the wallseal_<asset name> stem. BREAK_STAGE and
 * PORTAL_RAVEN_GLOW are further render-state keys for seal data.
 */
package com.quavizo.ravenstower.client.model;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.entity.RavenWallSealBlockEntity;
import com.quavizo.ravenstower.tower.RavenSealVariant;

import net.minecraft.resources.Identifier;

public class RavenWallSealModel extends GeoModel<RavenWallSealBlockEntity> {
    public static final DataTicket<RavenSealVariant> VARIANT = DataTicket.create("ravens_tower_wallseal_variant",
            RavenSealVariant.class);
    public static final DataTicket<Integer> BREAK_STAGE = DataTicket.create("ravens_tower_wallseal_break_stage",
            Integer.class);
    public static final DataTicket<Boolean> PORTAL_RAVEN_GLOW = DataTicket.create("ravens_tower_wallseal_portal_raven_glow",
            Boolean.class);

    private RavenSealVariant getVariant(GeoRenderState renderState) {
        RavenSealVariant variant = renderState.getGeckolibData(VARIANT);
        return variant == null ? RavenSealVariant.BASIC : variant;
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/wallseal_" + getVariant(renderState).getAssetName());
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return Identifier.fromNamespaceAndPath("ravens_tower",
                "textures/block/wallseal_" + getVariant(renderState).getAssetName() + "_texture.png");
    }

    @Override
    public Identifier getAnimationResource(RavenWallSealBlockEntity animatable) {
        // Here the variant comes from the block entity rather than the render state, so the BASIC
        // fallback in getVariant does not apply to this path.
        return Identifier.fromNamespaceAndPath("ravens_tower",
                "block/wallseal_" + animatable.getVariant().getAssetName());
    }
}
