// Stand-in for Minecraft's BlockModelRenderState: not the real class.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.state.BlockState;

/** A block model ready to draw: the block state it shows and where. Empty until resolved. */
public class BlockModelRenderState {
    private static final RenderType BLOCK_TYPE = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    private BlockState blockState;
    private BlockDisplayContext displayContext;

    public BlockModelRenderState() {
    }

    /** Set by the resolver. */
    public void setModel(BlockState blockState, BlockDisplayContext displayContext) {
        this.blockState = blockState;
        this.displayContext = displayContext;
    }

    public void clear() {
        blockState = null;
        displayContext = null;
    }

    public boolean isEmpty() {
        return blockState == null;
    }

    /** Submits the model with the pose; an empty state submits nothing. Emits no vertices. */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, int packedOverlay,
                       int outlineColor) {
        if (isEmpty()) return;
        collector.submitCustomGeometry(poseStack, BLOCK_TYPE, (pose, vertices) -> {
        });
    }
}
