/*
 * Shows medallion items held in a raven cage as small 3D models on the cage. While render data is
 * gathered, addRenderData turns the cage's first three artifact slots into a list of slot, model
 * and texture entries stored under ITEMS. At render time addPerBoneRender bakes each listed model
 * and draws it on the medallion bone for its slot. Only medallion items from the ravens_tower
 * namespace are shown, and the slot number links the two steps.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class RavenCageArtifactLayer<R extends BlockEntityRenderState & GeoRenderState>
        extends GeoRenderLayer<RavenCageBlockEntity, Void, R> {

    /**
     * Indexed by artifact slot: slot 0 draws on "medalion", slot 1 on "medalion2" and slot 2 on
     * "medalion3".
     */
    private static final String[] BONES = {"medalion", "medalion2", "medalion3"};

    public RavenCageArtifactLayer(RavenCageRenderer<R> renderer,
                                  BlockEntityRendererProvider.Context context) {
        super(renderer);
    }

    @Override
    public void addRenderData(RavenCageBlockEntity cage, Void relatedObject,
                              R renderState, float partialTick) {
        List<Artifact> items = new ArrayList<>(3);
        for (int slot = 0; slot < 3; slot++) {
            ItemStack stack = cage.getArtifacts().getItem(slot);
            if (stack.isEmpty()) continue;
            Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Skips empty slots and any item outside ravens_tower or without the medallion_
            // prefix, so other items in the slots never lead to model lookups.
            if (!itemId.getNamespace().equals("ravens_tower")
                    || !itemId.getPath().startsWith("medallion_")) {
                continue;
            }

            // An item ravens_tower:medallion_x maps to model ravens_tower:block/medallion_x and
            // texture ravens_tower:textures/block/medallion_x_texture.png.
            Identifier model = Identifier.fromNamespaceAndPath(
                    "ravens_tower", "block/" + itemId.getPath());
            Identifier texture = Identifier.fromNamespaceAndPath(
                    "ravens_tower", "textures/block/" + itemId.getPath() + "_texture.png");
            items.add(new Artifact(slot, model, texture));
        }
        // Written on every call, even with no medallions, in which case the render pass loops over
        // an empty list.
        renderState.addGeckolibData(ITEMS, new Artifacts(List.copyOf(items)));
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<R> pass,
                                 BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
        Artifacts items = pass.getOrDefaultGeckolibData(ITEMS, null);
        if (items == null) {
            return;
        }
        if (!pass.willRender()) {
            return;
        }

        for (Artifact item : items.items()) {
            // Skips models that resolve to the missing model, so a medallion item with no model
            // file draws nothing.
            BakedGeoModel model = getGeoModel().getBakedModel(item.model());
            if (model.isMissingno()) {
                continue;
            }
            pass.model().getBone(BONES[item.slot()]).ifPresent(bone -> consumer.accept(
                    bone, (p, b, tasks) -> tasks.submitCustomGeometry(
                            p.poseStack(),
                            RenderTypes.entityCutout(item.texture()),
                            (pose, vertices) -> {
                                PoseStack stack = p.poseStack();
                                stack.pushPose();
                                try {
                                    // The submitted pose replaces the top of the stack, and the
                                    // finally block pops it again so the stack stays balanced even
                                    // if rendering throws.
                                    stack.last().set(pose);
                                    GeoBone root = model.topLevelBones()[0];
                                    // Cancels the first top-level bone's pivot so the medallion's
                                    // own origin sits on the slot bone; a pivot of (8, 0, 8)
                                    // becomes a shift of (-0.5, 0, -0.5).
                                    stack.translate(-root.pivotX() / 16.0,
                                            -root.pivotY() / 16.0,
                                            -root.pivotZ() / 16.0);
                                    model.render(p, vertices, p.packedLight(),
                                            OverlayTexture.NO_OVERLAY, -1);
                                } finally {
                                    stack.popPose();
                                }
                            })));
        }
    }

    private record Artifact(int slot, Identifier model, Identifier texture) {
    }
    private record Artifacts(List<Artifact> items) {
    }
    private static final DataTicket<Artifacts> ITEMS =
            DataTicket.create("raven_cage_geo_artifacts", Artifacts.class);
}
