// Stand-in for GeckoLib's GeoBone: not the real class.
package com.geckolib.cache.model;

import java.util.List;

/** A named bone with its pivot in model pixels and its child bones. */
public record GeoBone(String name, float pivotX, float pivotY, float pivotZ, List<GeoBone> children) {
}
