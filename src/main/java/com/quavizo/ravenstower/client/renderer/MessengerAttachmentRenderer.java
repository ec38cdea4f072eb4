/*
 * Renders one static GeckoLib model, named by a model string and a texture string, as an
 * attachment at whatever pose the caller has set up. Names resolve under the ravens_tower
 * namespace, every instance uses the same static animation file, and the glass flag only chooses
 * translucent or cutout rendering.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class MessengerAttachmentRenderer
        extends GeoObjectRenderer<MessengerStaticVisual, Void, GeoRenderState> {

    public final MessengerStaticVisual visual = new MessengerStaticVisual();
    private final boolean glass;

    public MessengerAttachmentRenderer(String model, String texture, boolean glass) {
        super(new GeoModel<MessengerStaticVisual>() {
            @Override
            public Identifier getModelResource(GeoRenderState r) {
                // For model "messenger_armor_raven" this yields
                // ravens_tower:block/messenger_armor_raven; the texture name instead gets
                // "_texture.png" appended under textures/block/.
                return id("block/" + model);
            }

            @Override
            public Identifier getTextureResource(GeoRenderState r) {
                return id("textures/block/" + texture + "_texture.png");
            }

            @Override
            public Identifier getAnimationResource(MessengerStaticVisual v) {
                return id("block/messenger_armor_static");
            }
        });
        this.glass = glass;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("ravens_tower", path);
    }

    @Override
    public RenderType getRenderType(GeoRenderState state, Identifier texture) {
        return glass
                ? RenderTypes.entityTranslucent(texture)
                : RenderTypes.entityCutout(texture);
    }

    /**
     * Left empty so the base renderer applies no pose adjustment of its own, keeping the bone
     * transform set up by the calling layer.
     */
    @Override
    public void adjustRenderPose(RenderPassInfo<GeoRenderState> p) {
    }

}
