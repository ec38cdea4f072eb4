// Stand-in for GeckoLib's GeoRenderProvider: not the real interface.
package com.geckolib.animatable.client;

import com.geckolib.renderer.GeoItemRenderer;

public interface GeoRenderProvider {
    /** The item renderer this provider supplies; none by default. */
    default GeoItemRenderer<?> getGeoItemRenderer() {
        return null;
    }
}
