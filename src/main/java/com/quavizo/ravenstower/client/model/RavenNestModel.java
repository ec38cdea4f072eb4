/*
 * Gives the wild raven nest a fixed model and texture. Its animation path, block/raven_egg, is the
 * same file RavenEggModel uses, so edits to that animation file affect both nest and egg renders.
 */
package com.quavizo.ravenstower.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.entity.RavenNestBlockEntity;

import net.minecraft.resources.Identifier;

public class RavenNestModel extends GeoModel<RavenNestBlockEntity> {
    /**
     * Both paths are built once as constants and returned on every call.
     */
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("ravens_tower", "block/wild_raven_nest");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("ravens_tower","textures/block/wild_raven_nest.png");

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return MODEL;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return TEXTURE;
    }

    @Override
    public Identifier getAnimationResource(RavenNestBlockEntity animatable) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/raven_egg");
    }
}
