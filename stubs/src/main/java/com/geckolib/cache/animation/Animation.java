// Stand-in for GeckoLib's Animation: not the real class.
package com.geckolib.cache.animation;

/** A baked animation: its name and length in seconds. */
public record Animation(String name, double length) {
}
