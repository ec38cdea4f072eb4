// Stand-in for Minecraft's BlockDisplayContext: not the real class.
package net.minecraft.client.renderer.block.model;

/** Where a block model is shown; each created context is its own key. */
public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
