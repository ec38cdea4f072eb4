// Stand-in for Minecraft's AbstractContainerMenu: not the real class.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * A menu: slots over containers, int data slots and the stack the player holds on the cursor.
 * On the server broadcastChanges sends what changed since the last call through the synchronizer.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("This menu has no menu type");
        return menuType;
    }

    /** True while the block at the access is still the given block and the player is within 8 blocks of it. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        // Minecraft checks the player's block interaction range plus 4 blocks instead; this stub
        // uses a fixed 8-block radius from the block's centre.
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 64.0, true);
    }

    protected static void checkContainerSize(Container container, int minSize) {
        int size = container.getContainerSize();
        if (size < minSize) {
            throw new IllegalArgumentException("Container size " + size + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        remoteDataSlots.add(0);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    // ---- sync with the client copy -------------------------------------------------------------

    /** Set by the server player when the menu opens; sends everything once. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends every slot, the carried stack and every data value, whether changed or not. */
    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>(slots.size());
        for (int i = 0; i < slots.size(); i++) {
            ItemStack copy = slots.get(i).getItem().copy();
            lastSlots.set(i, copy);
            items.add(copy.copy());
        }
        remoteCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < dataSlots.size(); i++) {
            data[i] = dataSlots.get(i).get();
            remoteDataSlots.set(i, data[i]);
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, items, carried.copy(), data);
    }

    /** Sends the slots, carried stack and data values that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (!matches(lastSlots.get(i), current)) {
                ItemStack copy = current.copy();
                lastSlots.set(i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy.copy());
            }
        }
        if (!matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            if (remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    /** Client side: one slot's stack as the server sent it. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        // The stateId is ignored here, while Minecraft's menu stores it as its current state id.
        getSlot(slot).set(stack);
    }

    /** Client side: every slot and the carried stack as the server sent them. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        // The stateId is ignored here too, unlike Minecraft, which records it.
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
    }

    /** Client side: one data value as the server sent it. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    private static boolean matches(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
    }

    // ---- the player's actions -------------------------------------------------------------------

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    /** A click on a slot (or outside, SLOT_CLICKED_OUTSIDE) with a mouse button or hotbar key. */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> pickup(slotIndex, button, player);
            case QUICK_MOVE -> quickMove(slotIndex, player);
            case SWAP -> swap(slotIndex, button, player);
            case THROW -> throwFrom(slotIndex, button, player);
            case PICKUP_ALL -> pickupAll(slotIndex, button, player);
            case CLONE, QUICK_CRAFT -> {
                // Creative copying and drag-splitting are not modelled.
            }
        }
    }

    private boolean validSlot(int slotIndex) {
        return slotIndex >= 0 && slotIndex < slots.size();
    }

    private void pickup(int slotIndex, int button, Player player) {
        if (button != 0 && button != 1) return;
        if (slotIndex == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                ItemStack dropped = button == 0 ? carried : carried.split(1);
                if (button == 0) carried = ItemStack.EMPTY;
                player.drop(dropped, true, Prediction.SERVER_ONLY);
            }
            return;
        }
        if (!validSlot(slotIndex)) return;
        Slot slot = slots.get(slotIndex);
        ItemStack inSlot = slot.getItem();
        ItemStack held = carried;
        // Minecraft first lets the held or clicked item override the click, as bundles do; this
        // stub has no such override.
        if (inSlot.isEmpty()) {
            if (!held.isEmpty()) carried = slot.safeInsert(held, button == 0 ? held.getCount() : 1);
        } else if (slot.mayPickup(player)) {
            if (held.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                carried = slot.safeTake(amount, Integer.MAX_VALUE, player);
            } else if (slot.mayPlace(held)) {
                if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                    carried = slot.safeInsert(held, button == 0 ? held.getCount() : 1);
                } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                    carried = inSlot;
                    slot.setByPlayer(held);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                ItemStack taken = slot.safeTake(inSlot.getCount(), held.getMaxStackSize() - held.getCount(), player);
                held.grow(taken.getCount());
            }
        }
        slot.setChanged();
    }

    private void quickMove(int slotIndex, Player player) {
        if (!validSlot(slotIndex)) return;
        Slot slot = slots.get(slotIndex);
        if (!slot.mayPickup(player)) return;
        ItemStack moved = quickMoveStack(player, slotIndex);
        while (!moved.isEmpty() && slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), moved)) {
            moved = quickMoveStack(player, slotIndex);
        }
    }

    private void swap(int slotIndex, int button, Player player) {
        if (!validSlot(slotIndex) || !(button >= 0 && button < 9 || button == 40)) return;
        Inventory inventory = player.getInventory();
        Slot slot = slots.get(slotIndex);
        ItemStack fromInventory = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (fromInventory.isEmpty() && inSlot.isEmpty()) return;
        if (fromInventory.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, inSlot);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, inSlot);
            }
        } else if (inSlot.isEmpty()) {
            if (slot.mayPlace(fromInventory)) {
                int max = slot.getMaxStackSize(fromInventory);
                if (fromInventory.getCount() > max) {
                    slot.setByPlayer(fromInventory.split(max));
                } else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(fromInventory);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(fromInventory)
                && fromInventory.getCount() <= slot.getMaxStackSize(fromInventory)) {
            inventory.setItem(button, inSlot);
            slot.setByPlayer(fromInventory);
            slot.onTake(player, inSlot);
        }
    }

    private void throwFrom(int slotIndex, int button, Player player) {
        if (!validSlot(slotIndex) || !carried.isEmpty()) return;
        Slot slot = slots.get(slotIndex);
        int amount = button == 0 ? 1 : slot.getItem().getCount();
        ItemStack taken = slot.safeTake(amount, Integer.MAX_VALUE, player);
        if (!taken.isEmpty()) player.drop(taken, true, Prediction.SERVER_ONLY);
    }

    private void pickupAll(int slotIndex, int button, Player player) {
        if (!validSlot(slotIndex)) return;
        Slot clickedSlot = slots.get(slotIndex);
        ItemStack held = carried;
        if (held.isEmpty() || clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
        int start = button == 0 ? 0 : slots.size() - 1;
        int step = button == 0 ? 1 : -1;
        // Partial stacks are gathered first, then full ones.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < slots.size() && held.getCount() < held.getMaxStackSize(); i += step) {
                Slot other = slots.get(i);
                ItemStack stack = other.getItem();
                if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, held) || !other.mayPickup(player)) continue;
                if (pass == 0 && stack.getCount() == stack.getMaxStackSize()) continue;
                ItemStack taken = other.safeTake(stack.getCount(), held.getMaxStackSize() - held.getCount(), player);
                held.grow(taken.getCount());
            }
        }
    }

    /**
     * Moves as much of the stack as fits into slots start (inclusive) to end (exclusive): first
     * onto matching stacks, then into empty slots. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int i = backwards ? end - 1 : start; !stack.isEmpty() && (backwards ? i >= start : i < end); i += backwards ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (target.isEmpty() || !ItemStack.isSameItemSameComponents(stack, target)) continue;
                int max = slot.getMaxStackSize(target);
                int room = max - target.getCount();
                if (room <= 0) continue;
                int amount = Math.min(room, stack.getCount());
                stack.shrink(amount);
                target.grow(amount);
                slot.setChanged();
                moved = true;
            }
        }
        for (int i = backwards ? end - 1 : start; !stack.isEmpty() && (backwards ? i >= start : i < end); i += backwards ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            int amount = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
            slot.setByPlayer(stack.split(amount));
            slot.setChanged();
            moved = true;
            break;
        }
        return moved;
    }

    /** The menu closes: the carried stack goes back to the player (or to the ground). */
    public void removed(Player player) {
        if (player instanceof ServerPlayer && !carried.isEmpty()) {
            if (player.isAlive() && !player.isRemoved()) {
                player.getInventory().placeItemBackInInventory(carried, Prediction.SERVER_ONLY);
            } else {
                player.drop(carried, false, Prediction.SERVER_ONLY);
            }
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives the container's items back to the player, or drops them if the player is gone. */
    protected void clearContainer(Player player, Container container) {
        boolean gone = !player.isAlive() || player.isRemoved();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (stack.isEmpty()) continue;
            if (gone) {
                player.drop(stack, false, Prediction.SERVER_ONLY);
            } else {
                player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
            }
        }
    }
}
