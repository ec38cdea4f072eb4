/*
 * Resolves perch model and texture from a name carried in the render state under MODEL_NAME; both
 * paths use that same base name, and every perch shares the raven_perch animation file.
 * CANDLES_LIT and PLACED_CANDLE_COUNT are render-state keys for perch data.
 */
package com.quavizo.ravenstower.client.model;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;

import net.minecraft.resources.Identifier;

public class RavenPerchModel extends GeoModel<RavenPerchBlockEntity> {
    public static final DataTicket<String> MODEL_NAME = DataTicket.create("ravens_tower_perch_model_name", String.class);
    public static final DataTicket<Boolean> CANDLES_LIT = DataTicket.create("ravens_tower_perch_candles_lit", Boolean.class);
    /**
     * Shares its ticket name string with RavenDeskModel.PLACED_CANDLE_COUNT.
     */
    public static final DataTicket<Integer> PLACED_CANDLE_COUNT = DataTicket.create("ravens_tower_placed_candle_count",
            Integer.class);

    /**
     * Defaults to raven_perch_basic when no name is set, giving block/raven_perch_basic and
     * textures/block/raven_perch_basic_texture.png.
     */
    private String getModelName(GeoRenderState renderState) {
        String name = renderState.getGeckolibData(MODEL_NAME);
        return name == null ? "raven_perch_basic" : name;
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/" + getModelName(renderState));
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "textures/block/" + getModelName(renderState) + "_texture.png");
    }

    @Override
    public Identifier getAnimationResource(RavenPerchBlockEntity animatable) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/raven_perch");
    }
}
