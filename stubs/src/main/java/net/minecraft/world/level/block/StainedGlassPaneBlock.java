// Stand-in for Minecraft's StainedGlassPaneBlock: not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StainedGlassPaneBlock extends IronBarsBlock {
    private final String color;

    public StainedGlassPaneBlock(String color, BlockBehaviour.Properties properties) {
        super(properties);
        this.color = color;
    }
}
