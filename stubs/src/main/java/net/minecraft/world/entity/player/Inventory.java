// Stand-in for Minecraft's Inventory: not the real class.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/// A player's items: slots 0-8 the hotbar, 9-35 the rest, 36-39 armour (feet to head), 40 the
/// off hand.
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public static final int SLOT_ARMOR_START = 36;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8)
            throw new IllegalArgumentException("Hotbar slot out of range: " + slot);
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public void setSelectedItem(ItemStack stack) {
        items.set(selected, stack);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items)
            if (!s.isEmpty())
                return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0)
            return ItemStack.EMPTY;
        ItemStack taken = s.split(amount);
        if (s.isEmpty())
            items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (slot >= 0 && slot < items.size())
            items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size())
            items.set(slot, stack);
    }

    /**
     * Does nothing in this stub, while Minecraft's Inventory counts each change here.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player && player.isAlive();
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++)
            items.set(i, ItemStack.EMPTY);
    }

    /// Merges the stack into matching stacks (the selected slot first), then into the first empty
    /// main slots. The stack shrinks by what was taken; true when all of it was taken.
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty())
            return false;
        if (slot >= 0) {
            if (!getItem(slot).isEmpty())
                return false;
            ItemStack copy = stack.copy();
            stack.setCount(0);
            items.set(slot, copy);
            return true;
        }
        // Unlike Minecraft's Inventory, merging here never tries the off-hand slot 40, and a
        // creative player gets no special case: a stack that finds no room is left with the
        // caller, where Minecraft empties it and reports success.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                // Merging tries the selected slot first; a free slot is the first empty one.
                int index = pass == 1 ? i : i == 0 ? selected : (i == selected ? 0 : i);
                ItemStack here = items.get(index);
                if (pass == 0) {
                    if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                        int room = Math.min(here.getMaxStackSize(), getMaxStackSize()) - here.getCount();
                        int moved = Math.min(room, stack.getCount());
                        if (moved > 0) {
                            here.grow(moved);
                            stack.shrink(moved);
                        }
                    }
                } else if (here.isEmpty()) {
                    int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                    items.set(index, stack.split(moved));
                }
            }
        }
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
        if (!stack.isEmpty())
            player.drop(stack, false, prediction);
    }

    public NonNullList<ItemStack> items() {
        return items;
    }
}
