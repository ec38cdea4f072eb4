// Stand-in for GeckoLib's LoopType: not the real type.
package com.geckolib.animation.object;

public enum LoopType {
    PLAY_ONCE,
    LOOP
}
