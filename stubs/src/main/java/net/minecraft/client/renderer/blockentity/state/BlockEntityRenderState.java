// Stand-in for Minecraft's BlockEntityRenderState: not the real class.
package net.minecraft.client.renderer.blockentity.state;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;

/** What a block entity renderer draws from, filled once per frame. */
public class BlockEntityRenderState implements GeoRenderState {
    /** The block's break progress, or null when nobody is breaking it. */
    public ModelFeatureRenderer.CrumblingOverlay breakProgress;
    public int lightCoords;
    private final Map<DataTicket<?>, Object> geckolibData = new HashMap<>();

    @Override
    public <D> void addGeckolibData(DataTicket<D> ticket, D data) {
        geckolibData.put(ticket, data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D> D getGeckolibData(DataTicket<D> ticket) {
        return (D) geckolibData.get(ticket);
    }
}
