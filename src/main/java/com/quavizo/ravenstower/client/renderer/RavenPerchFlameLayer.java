/*
 * Adds flames above the perch's candles when the perch is lit and its model name does not end in
 * "_basic". Bones candle1 to candle4 get a flame only where the renderer stored a candle state at
 * the same index. Those flames go to RavenSmallFlame, which records a world position for particles
 * rather than drawing anything. Bone candle5 gets drawn geometry instead: a crossed-quad fire
 * sprite built by drawLargeFlame and submitted through that bone's pose.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.client.model.RavenPerchModel;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;

public class RavenPerchFlameLayer<R extends BlockEntityRenderState & GeoRenderState> extends GeoRenderLayer<RavenPerchBlockEntity, Void, R> {
    /**
     * Order matters: the first four entries line up with CANDLE_STATES indices 0 to 3, and index 4
     * is the one bone drawn as geometry.
     */
    private static final String[] CANDLE_BONES = {"candle1", "candle2", "candle3", "candle4", "candle5"};
    /**
     * The quad is 2 × 0.090 = 0.18 units wide and 0.25 tall in bone space, before the flame scale
     * is applied.
     */
    private static final float HALF_WIDTH = 0.090f;
    private static final float HEIGHT = 0.25f;
    /**
     * Packed light with block and sky light both at maximum, so the flame looks fully lit whatever
     * its surroundings.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    public RavenPerchFlameLayer(RavenPerchRenderer<R> renderer) {
        super(renderer);
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<R> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<R>> collector) {
        // A missing lit flag counts as unlit, so nothing is registered and RavenSmallFlame gets no
        // refresh for these bones.
        if (!renderPassInfo.getOrDefaultGeckolibData(RavenPerchModel.CANDLES_LIT, false)) return;
        String modelName = renderPassInfo.getGeckolibData(RavenPerchModel.MODEL_NAME);
        if (modelName == null || modelName.endsWith("_basic")) return;

        // Fixed to false here, so the sprite is always FIRE_0 and small flames are recorded as
        // non-soul.
        boolean soul = false;
        TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager().get(soul
                ? Sheets.BLOCKS_MAPPER.defaultNamespaceApply("soul_fire_0")
                : ModelBakery.FIRE_0);
        RenderType renderType = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        int litCandles = Math.clamp(renderPassInfo.getOrDefaultGeckolibData(RavenPerchModel.PLACED_CANDLE_COUNT, 0), 0, 4);

        for (int i = 0; i < CANDLE_BONES.length; i++) {
            if (i < 4) {
                // An empty slot gets no flame, and a missing or too-short state array is treated
                // the same way.
                var states = renderPassInfo.getGeckolibData(RavenPlacedCandleLayer.CANDLE_STATES);
                if (states == null || i >= states.length || states[i] == null) {
                    continue;
                }
            }
            String boneName = CANDLE_BONES[i];
            if (i < 4) {
                renderPassInfo.model().getBone(boneName).ifPresent(bone -> collector.accept(bone, (renderPass, geoBone, tasks) -> {
                    // Raises the recorded particle point 0.21875 units along the bone's local Y
                    // axis before RavenSmallFlame converts it to world space.
                    float flameOffset = 0.21875f;
                    RavenSmallFlame.submit(renderPass, boneName, soul, flameOffset);
                }));
                continue;
            }
            var flameScale = boneName.equals("candle5") ? 1.0f : 0.6f;
            renderPassInfo.model().getBone(boneName).ifPresent(bone -> collector.accept(bone, (renderPass, geoBone, tasks) -> {
                // The callback receives the captured pose, and copying it into a fresh PoseStack
                // lets the flame be scaled without altering the bone's own pose stack.
                tasks.submitCustomGeometry(renderPass.poseStack(), renderType, (pose, vertexConsumer) -> {
                    PoseStack ps = new PoseStack();
                    ps.last().set(pose);
                    ps.scale(flameScale, flameScale, flameScale);
                    drawLargeFlame(ps.last(), vertexConsumer, sprite);
                });
            }));
        }
    }

    /**
     * Emits two vertical quads that cross at the origin, one in the XY plane and one in the ZY
     * plane. Each is written twice, first with corners 0,1,2,3 and then 3,2,1,0, so it shows from
     * both sides; that is 16 vertices in all. Bottom corners take V1, so the sprite's top sits at
     * the quad's top.
     */
    static void drawLargeFlame(PoseStack.Pose pose, VertexConsumer vertexConsumer, TextureAtlasSprite sprite) {
        float[][] corners = {
                {-HALF_WIDTH, 0.0f},
                {HALF_WIDTH, 0.0f},
                {HALF_WIDTH, HEIGHT},
                {-HALF_WIDTH, HEIGHT}
        };
        for (int plane = 0; plane < 2; plane++) {
            for (int facing = 0; facing < 2; facing++) {
                for (int i = 0; i < corners.length; i++) {
                    int cornerIndex = facing == 0 ? i : 3 - i;
                    float px = corners[cornerIndex][0];
                    float y = corners[cornerIndex][1];
                    float x = plane == 0 ? px : 0.0f;
                    float z = plane == 0 ? 0.0f : px;
                    vertexConsumer.addVertex(pose, x, y, z)
                            .setColor(255, 255, 255, 255)
                            .setUv(cornerIndex == 1 || cornerIndex == 2 ? sprite.getU1() : sprite.getU0(),
                                    cornerIndex < 2 ? sprite.getV1() : sprite.getV0())
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(FULL_BRIGHT)
                            .setNormal(pose, plane == 0 ? 0.0f : 1.0f, 0.0f, plane == 0 ? 1.0f : 0.0f);
                }
            }
        }
    }
}
