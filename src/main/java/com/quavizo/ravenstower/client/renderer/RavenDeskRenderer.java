/*
 * Renders the raven desk block entity with GeckoLib and copies the desk's candle data onto the
 * render state for its two layers. RavenDeskFlameLayer uses the lit flag, candle count and soul
 * flag. RavenPlacedCandleLayer is given the same six candle bones and reads the per-slot candle
 * block states.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.block.RavenDeskBlock;
import com.quavizo.ravenstower.block.entity.RavenDeskBlockEntity;
import com.quavizo.ravenstower.client.model.RavenDeskModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class RavenDeskRenderer<R extends BlockEntityRenderState & GeoRenderState>
        extends GeoBlockRenderer<RavenDeskBlockEntity, R> {

    public RavenDeskRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new RavenDeskModel());
        withRenderLayer(new RavenDeskFlameLayer<>(this));
        withRenderLayer(new RavenPlacedCandleLayer<>(this, 0.7f,
                "candle_1", "candle_2", "candle_3",
                "candle_4", "candle_5", "candle_6"));
    }

    @Override
    public AABB getRenderBoundingBox(RavenDeskBlockEntity desk) {
        // Relative to the block, the box spans -0.5 to 1.5 on x and z and -0.5 to 3.0 on y: the
        // unit cube is first stretched 1.5 upward, then grown 0.5 on every side.
        return new AABB(desk.getBlockPos())
                .expandTowards(0d, 1.5d, 0d)
                .inflate(0.5d);
    }

    @Override
    public void addRenderData(RavenDeskBlockEntity desk, Void relatedObject,
                              R renderState, float partialTick) {
        super.addRenderData(desk, relatedObject, renderState, partialTick);
        renderState.addGeckolibData(RavenDeskModel.CANDLES_LIT,
                desk.getBlockState().getValue(RavenDeskBlock.LIT));
        renderState.addGeckolibData(RavenDeskModel.PLACED_CANDLE_COUNT,
                desk.getPlacedCandleCount());
        // One entry per candle slot; an empty slot or an item that is not a CandleBlock leaves
        // null, otherwise the candle block's default state is stored.
        BlockState[] candleStates = new BlockState[6];
        for (int index = 0; index < candleStates.length; index++) {
            ItemStack stack = desk.getPlacedCandle(index);
            if (stack.isEmpty()) continue;

            Block block = Block.byItem(stack.getItem());
            if (block instanceof CandleBlock) {
                candleStates[index] = block.defaultBlockState();
            }
        }
        renderState.addGeckolibData(RavenPlacedCandleLayer.CANDLE_STATES, candleStates);
        // Soul candles are flagged whenever the desk has a dungeon portal position.
        renderState.addGeckolibData(RavenDeskModel.SOUL_CANDLES,
                desk.getDungeonPortalPos() != null);
    }

}
