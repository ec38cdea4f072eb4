/*
 * Minimal GeoAnimatable with no animation controllers, giving each attachment renderer an object
 * to draw; its instance cache is created once, together with the object.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

public final class MessengerStaticVisual implements GeoAnimatable {

    private final AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

}
