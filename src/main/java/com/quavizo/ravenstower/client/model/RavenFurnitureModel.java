/*
 * Picks the furniture model and texture from one asset name read from the render state under
 * ASSET, so a single model class serves every furniture piece. All pieces share the
 * raven_furniture_static animation file, and SOUL_FIRE_LIT is a further render-state key for
 * furniture data.
 */
package com.quavizo.ravenstower.client.model;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;

import net.minecraft.resources.Identifier;

public class RavenFurnitureModel extends GeoModel<RavenFurnitureBlockEntity> {
    public static final DataTicket<Boolean> SOUL_FIRE_LIT = DataTicket.create("ravens_tower_expedition_soul_fire_lit", Boolean.class);
    public static final DataTicket<String> ASSET = DataTicket.create("ravens_tower_furniture_asset", String.class);

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/" + renderState.getGeckolibData(ASSET));
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        // For asset name N the model is block/N and the texture textures/block/N_texture.png, so
        // both files must share that base name.
        return Identifier.fromNamespaceAndPath("ravens_tower", "textures/block/" + renderState.getGeckolibData(ASSET) + "_texture.png");
    }

    @Override
    public Identifier getAnimationResource(RavenFurnitureBlockEntity animatable) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/raven_furniture_static");
    }
}
