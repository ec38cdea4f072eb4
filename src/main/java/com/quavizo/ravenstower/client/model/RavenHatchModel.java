/*
 * Chooses hatch model and animation by style, size and corner placement. Model and texture paths
 * come from plain name strings in the MODEL and TEXTURE tickets, while the animation file is
 * chosen from the block entity's hatch size and CORNER state.
 */
package com.quavizo.ravenstower.client.model;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.RavenHatchBlock;
import com.quavizo.ravenstower.block.entity.RavenHatchBlockEntity;

import net.minecraft.resources.Identifier;

public class RavenHatchModel extends GeoModel<RavenHatchBlockEntity> {
    public static final DataTicket<String> MODEL = DataTicket.create("raven_hatch_model", String.class);
    public static final DataTicket<String> TEXTURE = DataTicket.create("raven_hatch_texture", String.class);

    /**
     * With style basic: a non-corner small hatch gives raven_hatch_basic_small, a large corner
     * gives raven_hatch_basic_corner_big, and a small corner gives raven_hatch_small_corner_basic;
     * other styles in a small corner follow raven_hatch_<style>_small_corner instead.
     */
    public static String modelName(RavenHatchBlockEntity blockEntity) {
        RavenHatchBlock hatch = blockEntity.hatch();
        boolean corner = blockEntity.getBlockState().getValue(RavenHatchBlock.CORNER);
        if (!corner) return "raven_hatch_" + hatch.style + (hatch.large ? "_big" : "_small");
        if (hatch.large) return "raven_hatch_" + hatch.style + "_corner_big";
        return hatch.style.equals("basic") ? "raven_hatch_small_corner_basic"
                : "raven_hatch_" + hatch.style + "_small_corner";
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "block/" + renderState.getGeckolibData(MODEL));
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        // Unlike the model path, no _texture suffix is added; the TEXTURE value is the full file
        // stem.
        return Identifier.fromNamespaceAndPath("ravens_tower",
                "textures/block/" + renderState.getGeckolibData(TEXTURE) + ".png");
    }

    @Override
    public Identifier getAnimationResource(RavenHatchBlockEntity animatable) {
        // Animation depends only on size and corner, not style: a small corner hatch uses
        // block/raven_hatch_small_corner, a large straight one block/raven_hatch_big.
        return Identifier.fromNamespaceAndPath("ravens_tower",
                "block/raven_hatch_"
                        + (animatable.hatch().large ? "big" : "small")
                        + (animatable.getBlockState().getValue(RavenHatchBlock.CORNER) ? "_corner" : ""));
    }
}
