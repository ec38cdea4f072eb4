// Stand-in for GeckoLib's GeoItem: not the real interface.
package com.geckolib.animatable;

import com.geckolib.animatable.client.GeoRenderProvider;

import java.util.function.Consumer;

public interface GeoItem extends GeoAnimatable {
    /** Hands the item's render provider to the client; nothing by default. */
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
    }
}
