/*
 * Typed holder for a block, bound once at registration and read afterwards through get.
 */
package com.quavizo.ravenstower.platform;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {
    DeferredBlock(Identifier id) { super(id); }
}
