/*
 * Draws one messenger armor piece on a model's "armor" bone, picking a renderer built in advance
 * by the tier id stored under ARMOR in the render state. The display flag, fixed at construction,
 * switches every tier between the messenger_armor_attachment_display and messenger_armor_raven
 * models, while the texture still follows the tier.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.quavizo.ravenstower.armor.MessengerArmorTier;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class MessengerArmorLayer<T extends GeoAnimatable, R extends GeoRenderState>
        extends GeoRenderLayer<T, Void, R> {

    /**
     * Holds the bare tier id with no role prefix; an id that matches no MessengerArmorTier leaves
     * the layer inactive for that pass.
     */
    public static final DataTicket<String> ARMOR =
            DataTicket.create("ravens_tower_messenger_armor", String.class);

    private final Map<String, MessengerAttachmentRenderer> renderers = new HashMap<>();

    public MessengerArmorLayer(GeoRenderer<T, Void, R> renderer,
                               boolean display) {
        super(renderer);
        for (MessengerArmorTier t : MessengerArmorTier.values()) {
            renderers.put(t.id, new MessengerAttachmentRenderer(
                    "messenger_armor_" + (display
                            ? "attachment_display"
                            : "raven"),
                    "messenger_armor_" + t.id, false));
        }
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<R> pass,
                                 BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
        MessengerAttachmentRenderer armor =
                renderers.get(pass.getGeckolibData(ARMOR));
        if (armor == null) return;
        // If the model has no "armor" bone nothing is drawn; otherwise the attachment renders at
        // that bone's pose with partial tick 0 and no related object.
        pass.model().getBone("armor").ifPresent(bone ->
                consumer.accept(bone, (p, b, tasks) ->
                        armor.performRenderPass(armor.visual, null,
                                p.poseStack(), tasks,
                                p.cameraState(), p.packedLight(), 0f)));
    }

}
