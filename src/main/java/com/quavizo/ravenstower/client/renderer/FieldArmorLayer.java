/*
 * Draws field armor attachments onto a GeckoLib model, one static armor model per bone, chosen by
 * a string stored on the render state under ARMOR. The constructor builds all renderers up front,
 * one group for each of the two roles and each FieldArmorTier, filed under a "role:tierId" key.
 * addPerBoneRender looks up the group for the current pass and hooks each armor piece onto the
 * model bone of the same name, skipping bones the model lacks. MessengerAttachmentRenderer does
 * the drawing.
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
import com.quavizo.ravenstower.armor.FieldArmorTier;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class FieldArmorLayer<T extends GeoAnimatable, R extends GeoRenderState>
        extends GeoRenderLayer<T, Void, R> {

    /**
     * Render-state key whose value must be exactly "cargo:<tier id>" or "hunter:<tier id>" to
     * match a built group; any other string makes the layer draw nothing for that pass.
     */
    public static final DataTicket<String> ARMOR =
            DataTicket.create("ravens_tower_field_armor", String.class);

    private final Map<String, Map<String, MessengerAttachmentRenderer>> renderers = new HashMap<>();

    public FieldArmorLayer(GeoRenderer<T, Void, R> renderer) {
        super(renderer);
        for (String role : List.of("cargo", "hunter"))
            for (FieldArmorTier tier : FieldArmorTier.values()) {
                Map<String, MessengerAttachmentRenderer> parts = new LinkedHashMap<>();
                // Cargo armor uses the single "armor" bone and hunter armor uses five bones; for
                // hunter and bone armor_body the renderer loads model
                // block/hunter_armor_attachment_armor_body and texture textures/block/hunter_<tier
                // id>_armor_texture.png.
                for (String bone : role.equals("cargo")
                        ? List.of("armor")
                        : List.of("armor_body",
                        "armor_wing_left",
                        "armor_innerwing_left",
                        "armorwing_right",
                        "armorinnerwing_right")) {
                    parts.put(bone, new MessengerAttachmentRenderer(
                            role + "_armor_attachment_" + bone,
                            role + "_" + tier.id + "_armor",
                            false
                    ));
                }
                renderers.put(role + ":" + tier.id, parts);
            }
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<R> pass,
                                 BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
        Map<String, MessengerAttachmentRenderer> parts =
                renderers.get(pass.getGeckolibData(ARMOR));
        if (parts == null) return;
        parts.forEach((name, armor) ->
                pass.model().getBone(name).ifPresent(bone ->
                        consumer.accept(bone, (p, b, tasks) ->
                                armor.performRenderPass(
                                        armor.visual, null,
                                        p.poseStack(), tasks,
                                        p.cameraState(), p.packedLight(), 0f))));
    }

}
