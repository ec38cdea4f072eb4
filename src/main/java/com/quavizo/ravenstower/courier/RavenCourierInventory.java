/*
 * Six-slot container whose usable slots and accepted items depend on a profession supplier that is
 * read on every call, so a change of profession applies at once. Messengers hold notes and books,
 * one per slot, with at most one book. Cargo ravens hold any other item in stacks of up to 64.
 * Every other profession is refused all items.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.message.RavenNote;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RavenCourierInventory extends SimpleContainer {
    public static final int STORAGE_SIZE = 6;
    private final Supplier<RavenProfession> profession;
    private final IntSupplier capacity;

    /**
     * Defaults to a messenger with a capacity of one slot.
     */
    public RavenCourierInventory() {
        this(() -> RavenProfession.MESSENGER);
    }

    public RavenCourierInventory(Supplier<RavenProfession> profession) {
        this(profession, () -> 1);
    }

    public RavenCourierInventory(Supplier<RavenProfession> profession, IntSupplier capacity) {
        super(STORAGE_SIZE);
        this.profession = profession;
        this.capacity = capacity;
    }

    public boolean isCargo() {
        return profession.get() == RavenProfession.CARGO;
    }

    public int capacity() {
        // Clamped to 1..6 for cargo and 1..3 otherwise; a supplier value of 5 on a messenger gives
        // 3, and 0 gives 1.
        return Math.clamp(capacity.getAsInt(), 1, isCargo() ? STORAGE_SIZE : 3);
    }

    /** The capacity, widened to include any occupied slot beyond it. */
    public int visibleCapacity() {
        // Items left beyond the capacity (for example after it shrinks) stay visible. Capacity 1
        // with an item in slot 3 gives 4.
        int result = capacity();
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) result = Math.max(result, slot + 1);
        }
        return result;
    }

    public static boolean isMessageBook(ItemStack stack) {
        return stack.is(Items.WRITTEN_BOOK) || stack.is(Items.WRITABLE_BOOK)
                || stack.is(Items.ENCHANTED_BOOK);
    }

    public static boolean allowed(ItemStack stack) {
        return RavenNote.isNote(stack) || isMessageBook(stack);
    }

    public static boolean allowedCargo(ItemStack stack) {
        return !stack.isEmpty() && !stack.is(ModItems.RAVEN_NOTE.get()) && !isMessageBook(stack);
    }

    public boolean accepts(int slot, ItemStack stack) {
        RavenProfession current = profession.get();
        if (current != RavenProfession.MESSENGER && current != RavenProfession.CARGO) return false;
        if (slot < 0 || slot >= capacity() || !(isCargo() ? allowedCargo(stack) : allowed(stack))) {
            return false;
        }
        // The scan covers all six slots except the target one, so a book can still be replaced in
        // its own slot.
        if (!isCargo() && isMessageBook(stack)) {
            for (int other = 0; other < getContainerSize(); other++)
                if (other != slot && isMessageBook(getItem(other))) return false;
        }
        return true;
    }

    @Override public int getMaxStackSize() { return isCargo() ? 64 : 1; }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return accepts(slot, stack); }

    /**
     * Rejects items outside the capacity, stacks over either limit, and items that accepts would
     * refuse (including a second book). An empty inventory is not a valid shipment.
     */
    public boolean validShipment() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty() && (slot >= capacity()
                    || stack.getCount() > Math.min(getMaxStackSize(), stack.getMaxStackSize())
                    || !accepts(slot, stack))) return false;
        }
        return !isEmpty();
    }
}
