/*
 * Supplies fixed model, texture and animation paths for the raven desk and declares four
 * render-state tickets for desk data: portal raven glow, lit candles, placed candle count and soul
 * candles. None of the three resource lookups reads those tickets, so the files chosen are
 * identical for every desk.
 */
package com.quavizo.ravenstower.client.model;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.entity.RavenDeskBlockEntity;

import net.minecraft.resources.Identifier;

public class RavenDeskModel extends GeoModel<RavenDeskBlockEntity> {
    public static final DataTicket<Boolean> PORTAL_RAVEN_GLOW = DataTicket.create("ravens_tower_desk_portal_raven_glow",
            Boolean.class);
    public static final DataTicket<Boolean> CANDLES_LIT = DataTicket.create("ravens_tower_desk_candles_lit", Boolean.class);
    /**
     * Its ticket name string is identical to the one RavenPerchModel.PLACED_CANDLE_COUNT creates.
     */
    public static final DataTicket<Integer> PLACED_CANDLE_COUNT = DataTicket.create("ravens_tower_placed_candle_count",
            Integer.class);
    public static final DataTicket<Boolean> SOUL_CANDLES = DataTicket.create("ravens_tower_desk_soul_candles", Boolean.class);

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/ravens_desk");
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "textures/block/ravens_desk_texture.png");
    }

    @Override
    public Identifier getAnimationResource(RavenDeskBlockEntity animatable) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/ravens_desk");
    }
}
