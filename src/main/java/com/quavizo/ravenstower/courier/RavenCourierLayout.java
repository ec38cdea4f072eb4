/*
 * Computes frame geometry for up to six courier slots across a canvas width, and moves menu slots
 * to the frame centres. Frames share a 44-pixel margin and 3-pixel gaps, are capped at 28 pixels
 * wide, and keep a 28:24 shape. Canvas 176 with 3 frames: (176-44-6)/3 = 42, capped to 28 wide and
 * 24 high, starting at x 43 with later frames every 31 pixels. With 6 frames: (176-44-15)/6 = 19
 * wide, round(16.29) = 16 high.
 */
package com.quavizo.ravenstower.courier;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class RavenCourierLayout {
    public static int frameWidth(int count, int canvas) {
        count = Math.clamp(count, 1, RavenCourierInventory.STORAGE_SIZE);
        return Math.min(28, (canvas - 44 - 3 * (count - 1)) / count);
    }

    public static int frameHeight(int count, int canvas) {
        return Math.round(frameWidth(count, canvas) * 24F / 28F);
    }

    public static int frameX(int index, int count, int canvas) {
        int width = frameWidth(count, canvas);
        return (canvas - count * width - 3 * (count - 1)) / 2 + index * (width + 3);
    }

    public static void position(AbstractContainerMenu menu, int first, int count, int canvas, int y) {
        count = Math.clamp(count, 1, RavenCourierInventory.STORAGE_SIZE);
        for (int slot = 0; slot < RavenCourierInventory.STORAGE_SIZE; slot++) {
            Slot old = menu.slots.get(first + slot);
            // Subtracting 8 centres the 16-pixel item square on the frame.
            int x = frameX(slot, count, canvas) + frameWidth(count, canvas) / 2 - 8;
            int renderedY = y + frameHeight(count, canvas) / 2 - 8;
            if (old.x == x && old.y == renderedY) continue;
            // Slot coordinates are final fields, so a moved slot is a new Slot that forwards
            // behaviour to the old one; it keeps the menu index and is not highlighted on hover.
            Slot moved = new Slot(old.container, old.getContainerSlot(), x, renderedY) {
                @Override public boolean isActive() { return old.isActive(); }
                public boolean isHighlightable() { return false; }
                @Override public boolean mayPlace(ItemStack stack) { return old.mayPlace(stack); }
                @Override public boolean mayPickup(Player player) { return old.mayPickup(player); }
                @Override public int getMaxStackSize() { return old.getMaxStackSize(); }
            };
            moved.index = old.index;
            menu.slots.set(first + slot, moved);
        }
    }

    private RavenCourierLayout() {}
}
