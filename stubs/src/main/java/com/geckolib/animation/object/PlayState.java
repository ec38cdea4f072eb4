// Stand-in for GeckoLib's PlayState: not the real type.
package com.geckolib.animation.object;

public enum PlayState {
    CONTINUE,
    STOP
}
