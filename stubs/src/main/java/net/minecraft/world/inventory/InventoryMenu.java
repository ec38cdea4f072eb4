// Stand-in for Minecraft's InventoryMenu: not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu (container id 0). Slots: 0 the craft result and 1-4 the 2x2 grid (kept,
 * not crafted with), 5-8 armour (inventory 39 to 36), 9-35 the main inventory, 36-44 the hotbar,
 * 45 the offhand (inventory 40); armour and offhand only when the inventory has those slots.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    private static final int INV_SLOT_START = 9;
    private static final int USE_ROW_SLOT_END = 45;

    private final SimpleContainer craftSlots = new SimpleContainer(5);
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, CONTAINER_ID);
        this.owner = owner;
        addSlot(new Slot(craftSlots, 0, 154, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i + 1, 98 + i % 2 * 18, 18 + i / 2 * 18));
        int size = inventory.getContainerSize();
        for (int i = 0; i < 4; i++) addSlot(new Slot(size > 39 ? inventory : new SimpleContainer(40), 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        if (size > 40) addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Shift-click moves between the main inventory and the hotbar, and out of the other slots. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved;
        if (index < INV_SLOT_START) {
            moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false);
        } else if (index < 36) {
            moved = moveItemStackTo(stack, 36, USE_ROW_SLOT_END, false);
        } else if (index < USE_ROW_SLOT_END) {
            moved = moveItemStackTo(stack, INV_SLOT_START, 36, false);
        } else {
            moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false);
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == before.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Items left in the crafting grid go back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        if (player == owner) clearContainer(player, craftSlots);
    }
}
