// Stand-in for GeckoLib's GeckoLibResources: not the real class.
package com.geckolib.cache;

import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.model.BakedGeoModel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The baked resource caches. The stand-in loads no asset, so they start empty. */
public final class GeckoLibResources {
    private static final Cache<BakedAnimations> ANIMATIONS = new Cache<>(new HashMap<>());
    private static final Cache<BakedGeoModel> MODELS = new Cache<>(new HashMap<>());

    private GeckoLibResources() {
    }

    public static Cache<BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    public static Cache<BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    public record Cache<V>(Map<Identifier, V> cache) {
    }
}
