/*
 * Maps raven egg rendering to GeckoLib resources for nest block entities. Model and animation are
 * constants, and getTextureResource answers with the common egg texture on every call; the
 * per-variant egg textures are only reachable through getTextureForVariant, which takes a
 * RavenVariant directly instead of reading the render state.
 */
package com.quavizo.ravenstower.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.entity.RavenNestBlockEntity;
import com.quavizo.ravenstower.entity.RavenVariant;

import net.minecraft.resources.Identifier;

public class RavenEggModel extends GeoModel<RavenNestBlockEntity> {
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("ravens_tower", "block/raven_egg");
    private static final Identifier COMMON = texture("raven_egg_common.png");
    private static final Identifier GREY = texture("raven_egg_grey.png");
    private static final Identifier EIS = texture("raven_egg_eis.png");
    private static final Identifier MIDNIGHT = texture("raven_egg_midnight.png");
    private static final Identifier LEGION = texture("raven_egg_legion.png");

    /**
     * Prefixes textures/block/ in the ravens_tower namespace, so raven_egg_grey.png becomes
     * ravens_tower:textures/block/raven_egg_grey.png.
     */
    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "textures/block/" + name);
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return MODEL;
    }

    private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("ravens_tower", "block/raven_egg");

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return COMMON;
    }

    @Override
    public Identifier getAnimationResource(RavenNestBlockEntity animatable) {
        return ANIMATION;
    }

    /**
     * A null variant yields the common texture. The switch has no default, so it names every
     * RavenVariant constant; adding a constant stops this from compiling until a case is added.
     */
    public Identifier getTextureForVariant(RavenVariant variant) {
        if (variant == null) return COMMON;
        return switch (variant) {
            case COMMON -> COMMON;
            case GREY -> GREY;
            case EIS -> EIS;
            case MIDNIGHT -> MIDNIGHT;
            case LEGION -> LEGION;
        };
    }
}
