/*
 * Stores a group UUID in an item stack's custom data component under a fixed key and reads it
 * back, so stacks from one stolen-egg group can be recognised later.
 */
package com.quavizo.ravenstower.entity.ai;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Metadata identifying the group of a stolen egg stack. */
public final class RavenStolenEggData {
    private static final String GROUP_ID = "RavensTowerStolenEggGroup";

    private RavenStolenEggData() {
    }

    public static void mark(ItemStack stack, UUID groupId) {
        if (stack == null || stack.isEmpty() || groupId == null) return;
        // Starts from empty custom data when the stack has none, and keeps any other keys already
        // stored there.
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY,
            data -> data.update(tag -> tag.store(GROUP_ID, UUIDUtil.CODEC, groupId)));
    }

    public static UUID getGroupId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        // Reads from a copy, and returns null when the key is missing or doesn't decode as a UUID.
        CompoundTag tag = data.copyTag();
        return tag.read(GROUP_ID, UUIDUtil.CODEC).orElse(null);
    }
}
