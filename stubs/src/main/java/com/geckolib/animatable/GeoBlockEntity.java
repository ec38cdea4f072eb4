// Stand-in for GeckoLib's GeoBlockEntity: not the real interface.
package com.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
    /** Marks the named triggerable animation as playing on the named controller. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().manager().tryTriggerAnimation(controllerName, animName);
    }
}
