/*
 * Renders furniture block entities through GeckoLib with a translucent render type and three extra
 * layers. addRenderData copies the asset name, a four-slot candle state array and the soul-fire
 * flag into the render state. RavenExpeditionFlameLayer reads the asset name and soul-fire flag,
 * and RavenPlacedCandleLayer is keyed by the candle array's ticket.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.RavenFurnitureBlock;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.client.model.RavenFurnitureModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class RavenFurnitureRenderer<R extends BlockEntityRenderState & GeoRenderState>
        extends GeoBlockRenderer<RavenFurnitureBlockEntity, R> {

    public RavenFurnitureRenderer(final BlockEntityRendererProvider.Context context) {
        super(context, new RavenFurnitureModel());
        withRenderLayer(new RavenExpeditionFlameLayer<>(this));
        withRenderLayer(new RavenPlacedCandleLayer<>(this, 0.7F, "candles1", "candles2", "candles3", "candles4"));
        withRenderLayer(new RavenWritingCandleFlameLayer<>(this));
    }

    public AABB getRenderBoundingBox(final RavenFurnitureBlockEntity blockEntity) {
        // Inflating the one-block box by 3 on every side gives a 7x7x7 box centred on the block,
        // so model parts reaching past the block are not culled early.
        return new AABB(blockEntity.getBlockPos()).inflate(3.0);
    }

    @Override
    public RenderType getRenderType(final R renderState, final Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    @Override
    public void addRenderData(final RavenFurnitureBlockEntity blockEntity, final Void relatedObject, final R renderState, final float partialTick) {
        super.addRenderData(blockEntity, relatedObject, renderState, partialTick);
        renderState.addGeckolibData(RavenFurnitureModel.ASSET, blockEntity.asset());
        // The array always has four entries. A slot stays null when it is empty, when its item is
        // not a CandleBlock, or when the asset is not "writing_desk". The array is stored in every
        // case, so the layer always finds the ticket.
        final BlockState[] candles = new BlockState[4];
        if (blockEntity.asset().equals("writing_desk")) {
            for (int i = 0; i < candles.length; i++) {
                final ItemStack candleStack = blockEntity.candle(i);
                if (candleStack.isEmpty()) {
                    continue;
                }
                final Block candleBlock = Block.byItem(candleStack.getItem());
                if (candleBlock instanceof CandleBlock) {
                    // The stack count becomes the CANDLES value, for example 3 candles in a slot
                    // gives a three-candle state. LIT copies the furniture block's own LIT
                    // property, so all placed candles light together.
                    candles[i] = candleBlock.defaultBlockState()
                            .setValue(CandleBlock.CANDLES, candleStack.getCount())
                            .setValue(CandleBlock.LIT, blockEntity.getBlockState().getValue(RavenFurnitureBlock.LIT));
                }
            }
        }
        renderState.addGeckolibData(RavenPlacedCandleLayer.CANDLE_STATES, candles);
        // True only for the ornate expedition perch while its block state is LIT. Every other
        // asset stores false.
        renderState.addGeckolibData(
                RavenFurnitureModel.SOUL_FIRE_LIT,
                blockEntity.asset().equals("expedition_perch_ornate") && blockEntity.getBlockState().getValue(RavenFurnitureBlock.LIT)
        );
    }
}
