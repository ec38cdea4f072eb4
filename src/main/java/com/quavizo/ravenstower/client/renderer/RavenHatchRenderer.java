/*
 * Renders hatch block entities through GeckoLib with a translucent render type. Each frame it puts
 * a model name and a texture name into the render state, and RavenHatchModel's tickets carry them.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.RavenHatchBlock;
import com.quavizo.ravenstower.block.entity.RavenHatchBlockEntity;
import com.quavizo.ravenstower.client.model.RavenHatchModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

public class RavenHatchRenderer<R extends BlockEntityRenderState & GeoRenderState> extends GeoBlockRenderer<RavenHatchBlockEntity, R> {
    public RavenHatchRenderer(final BlockEntityRendererProvider.Context context) {
        super(context, new RavenHatchModel());
    }

    @Override
    public RenderType getRenderType(final R renderState, final Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    public AABB getRenderBoundingBox(final RavenHatchBlockEntity blockEntity) {
        // inflate(1.0) turns the block into a 3x3x3 box from pos-1 to pos+2. expandTowards then
        // raises the top by one block, making the box 3 wide and 4 tall.
        return new AABB(blockEntity.getBlockPos()).inflate(1.0).expandTowards(0.0, 1.0, 0.0);
    }

    @Override
    public void addRenderData(final RavenHatchBlockEntity blockEntity, final Void relatedObject, final R renderState, final float partialTick) {
        super.addRenderData(blockEntity, relatedObject, renderState, partialTick);
        renderState.addGeckolibData(RavenHatchModel.MODEL, RavenHatchModel.modelName(blockEntity));
        // The texture name is built from the hatch style, the size and the corner flag. For
        // example, style S, large, with CORNER true gives "raven_hatch_S_big_corner_texture", and
        // small without a corner gives "raven_hatch_S_small_texture".
        renderState.addGeckolibData(
                RavenHatchModel.TEXTURE,
                "raven_hatch_" + blockEntity.hatch().style + (blockEntity.hatch().large ? "_big" : "_small")
                        + (blockEntity.getBlockState().getValue(RavenHatchBlock.CORNER) ? "_corner" : "") + "_texture"
        );
    }
}
