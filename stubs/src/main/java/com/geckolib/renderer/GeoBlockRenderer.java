// Stand-in for GeckoLib's GeoBlockRenderer: not the real class.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Renders a block entity's Geo model. */
public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable, R extends BlockEntityRenderState & GeoRenderState>
        implements BlockEntityRenderer<T, R>, GeoRenderer<T, Void, R> {
    /** The block's horizontal facing, when its state has one. */
    public static final DataTicket<Direction> DIRECTION_FACING = DataTicket.create("block_facing", Direction.class);

    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T, Void, R>> layers = new ArrayList<>();
    private float scale = 1f;

    public GeoBlockRenderer(BlockEntityRendererProvider.Context context, GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T, Void, R>> getRenderLayers() {
        return Collections.unmodifiableList(layers);
    }

    @Override
    public float getScale() {
        return scale;
    }

    public GeoBlockRenderer<T, R> withScale(float scale) {
        this.scale = scale;
        return this;
    }

    public GeoBlockRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        layers.add(layer);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public R createRenderState() {
        return (R) new BlockEntityRenderState();
    }

    @Override
    public void extractRenderState(T blockEntity, R renderState, float partialTick,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, renderState, partialTick, breakProgress);
        fillRenderState(blockEntity, null, renderState, partialTick, false);
    }

    /** Adds the block's position and facing. */
    @Override
    public void addRenderData(T animatable, Void relatedObject, R renderState, float partialTick) {
        BlockPos pos = animatable.getBlockPos();
        renderState.addGeckolibData(DataTickets.POSITION, new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
        Direction facing = facing(animatable.getBlockState());
        if (facing != null) renderState.addGeckolibData(DIRECTION_FACING, facing);
    }

    private static Direction facing(BlockState state) {
        if (state == null) return null;
        try {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        } catch (RuntimeException noSuchProperty) {
            return null;
        }
    }

    public AABB getRenderBoundingBox(T blockEntity) {
        return new AABB(blockEntity.getBlockPos());
    }

    @Override
    public RenderType getRenderType(R renderState, Identifier texture) {
        return GeoRenderer.super.getRenderType(renderState, texture);
    }

    /**
     * This stub only centres the model. GeckoLib's block renderer also turns the model to the
     * block's facing, while here the facing is only stored as render data and never applied to the
     * pose.
     */
    @Override
    public void preRenderPass(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
        // Block models are drawn from the block's centre on X and Z.
        renderPassInfo.poseStack().translate(0.5, 0, 0.5);
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<R> renderPassInfo, OrderedSubmitNodeCollector renderTasks,
                                  RenderType renderType) {
        GeoRenderer.super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return false;
    }

    @Override
    public void submit(R renderState, PoseStack poseStack, SubmitNodeCollector renderTasks, CameraRenderState camera) {
        renderPass(renderState, poseStack, renderTasks, camera, renderState.lightCoords, OverlayTexture.NO_OVERLAY, -1);
    }
}
