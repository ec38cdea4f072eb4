// Stand-in for Minecraft's ContainerHelper: not the real class.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private static final String ITEMS = "Items";

    private ContainerHelper() {
    }

    /** Splits up to count items off the stack at index. */
    public static ItemStack removeItem(List<ItemStack> stacks, int index, int count) {
        if (index < 0 || index >= stacks.size() || count <= 0 || stacks.get(index).isEmpty()) return ItemStack.EMPTY;
        return stacks.get(index).split(count);
    }

    /** Empties the slot at index and returns what it held. */
    public static ItemStack takeItem(List<ItemStack> stacks, int index) {
        if (index < 0 || index >= stacks.size()) return ItemStack.EMPTY;
        return stacks.set(index, ItemStack.EMPTY);
    }

    /** Writes each non-empty stack under its slot number, in an "Items" child. */
    public static ValueOutput saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        ValueOutput list = output.child(ITEMS);
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) list.store(Integer.toString(i), ItemStack.CODEC, stack);
        }
        return output;
    }

    /** Reads back what saveAllItems wrote; slots with nothing saved are left as they are. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        ValueInput list = input.childOrEmpty(ITEMS);
        for (int i = 0; i < items.size(); i++) {
            int slot = i;
            list.read(Integer.toString(i), ItemStack.CODEC).ifPresent(stack -> items.set(slot, stack));
        }
    }
}
