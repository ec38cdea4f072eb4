/*
 * Typed holder for an item, bound once at registration and read afterwards through get.
 */
package com.quavizo.ravenstower.platform;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class DeferredItem<T extends Item> extends DeferredHolder<Item, T> {
    DeferredItem(Identifier id) { super(id); }
}
