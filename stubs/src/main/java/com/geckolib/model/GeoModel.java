// Stand-in for GeckoLib's GeoModel: not the real class.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

/** Names the model, texture and animation resources of an animatable and looks them up baked. */
public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract Identifier getModelResource(GeoRenderState renderState);

    public abstract Identifier getTextureResource(GeoRenderState renderState);

    public abstract Identifier getAnimationResource(T animatable);

    /** The baked model for the resource, or the bone-less missing model when it is not baked. */
    public BakedGeoModel getBakedModel(Identifier location) {
        BakedGeoModel model = GeckoLibResources.getBakedModels().cache().get(location);
        return model != null ? model : BakedGeoModel.missing();
    }

    /** The baked animation by name from the animatable's animation resource, or null. */
    public Animation getBakedAnimation(T animatable, String name) {
        BakedAnimations animations = GeckoLibResources.getBakedAnimations().cache().get(getAnimationResource(animatable));
        return animations == null ? null : animations.getAnimation(name);
    }
}
