// Stand-in for GeckoLib's GeoItemRenderer: not the real class.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Renders an item's Geo model. */
public class GeoItemRenderer<T extends Item & GeoAnimatable> implements GeoRenderer<T, Void, GeoRenderState> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T, Void, GeoRenderState>> layers = new ArrayList<>();

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T, Void, GeoRenderState>> getRenderLayers() {
        // Nothing ever adds to this list, so this stub always reports no render layers, whereas
        // GeckoLib's item renderer returns the layers added to it.
        return Collections.unmodifiableList(layers);
    }

    @Override
    public float getScale() {
        return 1f;
    }

    @Override
    public RenderType getRenderType(GeoRenderState renderState, Identifier texture) {
        return GeoRenderer.super.getRenderType(renderState, texture);
    }
}
