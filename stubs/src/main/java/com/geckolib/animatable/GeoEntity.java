// Stand-in for GeckoLib's GeoEntity: not the real interface.
package com.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
    /** Marks the named triggerable animation as playing on the named controller. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().manager().tryTriggerAnimation(controllerName, animName);
    }

    /** Stops the named triggered animation on the named controller, if it is the one playing. */
    default void stopTriggeredAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().manager().stopTriggeredAnimation(controllerName, animName);
    }
}
