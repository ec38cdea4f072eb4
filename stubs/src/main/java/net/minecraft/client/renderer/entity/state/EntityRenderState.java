// Stand-in for Minecraft's EntityRenderState: not the real class.
package net.minecraft.client.renderer.entity.state;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.HashMap;
import java.util.Map;

/** What an entity renderer draws from, filled once per frame. */
public class EntityRenderState implements GeoRenderState {
    public double x;
    public double y;
    public double z;
    /** Outline colour, 0 for none. */
    public int outlineColor;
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
