/*
 * Renders the craftwork station item through GeckoLib using the model defined alongside it.
 */
package com.quavizo.ravenstower.craft;

import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class CraftworkStationItemRenderer extends GeoItemRenderer<CraftworkStationItem> {
    public CraftworkStationItemRenderer() {
        super(new CraftworkStationItemModel());
    }

    @Override
    public RenderType getRenderType(GeoRenderState renderState, Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }
}
