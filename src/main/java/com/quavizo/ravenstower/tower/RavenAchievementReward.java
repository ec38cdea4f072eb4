package com.quavizo.ravenstower.tower;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * What claiming an achievement gives: item stacks, and unlock strings such as "recipe:...",
 * "xp:..." or "artifact:...". Claiming copies the stacks, so the lists here are never changed.
 */
public record RavenAchievementReward(List<ItemStack> items, List<String> unlockIds) {
}
