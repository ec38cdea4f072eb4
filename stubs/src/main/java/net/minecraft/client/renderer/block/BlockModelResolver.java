// Stand-in for Minecraft's block model resolver: not the real class.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/** Fills a block model render state for a block state. Air resolves to nothing. */
public class BlockModelResolver {
    public void update(BlockModelRenderState renderState, BlockState blockState, BlockDisplayContext displayContext) {
        if (blockState == null || blockState.isAir()) {
            renderState.clear();
            return;
        }
        renderState.setModel(blockState, displayContext);
    }
}
