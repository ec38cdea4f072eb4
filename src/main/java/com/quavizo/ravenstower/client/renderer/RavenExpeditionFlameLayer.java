/*
 * Draws flames on two candle bones of the furniture model, but only when the render data names the
 * "expedition_perch_ornate" asset and marks soul fire as lit. RavenFurnitureRenderer.addRenderData
 * sets both values. The flame sprite is looked up once per pass. Each candle bone that exists gets
 * a per-bone task, and that task submits custom geometry built by
 * RavenPerchFlameLayer.drawLargeFlame.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.client.model.RavenFurnitureModel;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class RavenExpeditionFlameLayer<R extends BlockEntityRenderState & GeoRenderState> extends GeoRenderLayer<RavenFurnitureBlockEntity, Void, R> {
    public RavenExpeditionFlameLayer(final RavenFurnitureRenderer<R> renderer) {
        super(renderer);
    }

    public void addPerBoneRender(final RenderPassInfo<R> renderPassInfo, final BiConsumer<GeoBone, PerBoneRender<R>> boneRenderer) {
        // A missing lit ticket reads as false, so the layer stays empty unless the flag was set
        // explicitly. The asset check also stops any other furniture model from getting flames.
        if (!"expedition_perch_ornate".equals(renderPassInfo.getGeckolibData(RavenFurnitureModel.ASSET))
                || !renderPassInfo.getOrDefaultGeckolibData(RavenFurnitureModel.SOUL_FIRE_LIT, false)) {
            return;
        }

        // The sprite comes from the block atlas, and the render type below binds that same atlas
        // texture, so the sprite's UVs line up with what is drawn.
        final TextureAtlasSprite flame = Minecraft.getInstance()
                .getAtlasManager()
                .get(Sheets.BLOCKS_MAPPER.defaultNamespaceApply("fire_0"));
        final RenderType renderType = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);

        // If a bone name is missing from the model, ifPresent skips it without an error.
        for (final String boneName : new String[]{"candle5", "candle6"}) {
            renderPassInfo.model()
                    .getBone(boneName)
                    .ifPresent(bone -> boneRenderer.accept(bone, (layerPassInfo, parentBone, renderTasks) -> renderTasks.submitCustomGeometry(
                            layerPassInfo.poseStack(),
                            renderType,
                            (pose, vertexConsumer) -> RavenPerchFlameLayer.drawLargeFlame(pose, vertexConsumer, flame)
                    )));
        }
    }
}
