/*
 * GeckoLib model that hands back fixed resources whatever the render state or block entity. The
 * model and animation share one identifier, while the texture names a full png path.
 */
package com.quavizo.ravenstower.craft;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public final class CraftworkStationBlockModel extends GeoModel<CraftworkStationBlockEntity> {
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("ravens_tower", "block/craftwork_station");
    private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("ravens_tower", "block/craftwork_station");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("ravens_tower", "textures/block/craftwork_station.png");

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return MODEL;
    }

    @Override
    public Identifier getAnimationResource(CraftworkStationBlockEntity animatable) {
        return ANIMATION;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return TEXTURE;
    }
}
