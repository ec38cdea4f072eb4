/*
 * Carries the item stack and its tooltip line list, which handlers append to.
 */
package com.quavizo.ravenstower.platform.event;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public record ItemTooltipEvent(ItemStack getItemStack, List<Component> getToolTip) {
}
