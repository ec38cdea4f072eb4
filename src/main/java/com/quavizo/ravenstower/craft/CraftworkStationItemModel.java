/*
 * Supplies GeckoLib with three fixed resource locations for the craftwork station item, so every
 * render state resolves to the same geometry, animation and texture.
 */
package com.quavizo.ravenstower.craft;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public final class CraftworkStationItemModel extends GeoModel<CraftworkStationItem> {
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("ravens_tower", "item/craftwork_station");
    /**
     * Points at the block-folder animation path, unlike MODEL, which reads from the item folder.
     */
    private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("ravens_tower", "block/craftwork_station");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("ravens_tower", "textures/block/craftwork_station.png");

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return MODEL;
    }

    @Override
    public Identifier getAnimationResource(CraftworkStationItem animatable) {
        return ANIMATION;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return TEXTURE;
    }
}
