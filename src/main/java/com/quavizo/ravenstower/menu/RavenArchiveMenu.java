/*
 * A menu lists up to 32 archived notes from a furniture block entity, or from a local container on
 * the client, plus one input slot for a new note and the player's hotbar. All slots sit off-screen
 * and the archive rows refuse every transfer, so the archive only changes through server-side
 * requests. CONFIRM_ADD moves the incoming note into the first empty row, CANCEL_ADD returns it,
 * and deleteEntry removes a row whose note id matches. Each request needs a real block, this menu
 * still open and stillValid passing.
 */
package com.quavizo.ravenstower.menu;

import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.message.RavenNote;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The target inventory of Archive furniture remains the single source of truth. */
public final class RavenArchiveMenu extends AbstractContainerMenu {
	/**
	 * Slot indexes follow the adding order: 0 to 31 are archive rows, 32 is the incoming slot
	 * (INPUT), and 33 to 41 are the hotbar.
	 */
	public static final int CAPACITY = 32;
	public static final int INPUT = 32;
	public static final int CONFIRM_ADD = 1000;
	public static final int CANCEL_ADD = 1001;
	public static final int DELETE_BASE = 2000;
	private final Container archive;
	private final SimpleContainer incoming = new SimpleContainer(1);
	private final RavenFurnitureBlockEntity block;
	private final Player viewer;

	public RavenArchiveMenu(int containerId, Inventory inventory) {
		this(containerId, inventory, null);
	}

	public RavenArchiveMenu(int containerId, Inventory inventory, RavenFurnitureBlockEntity block) {
		super(ModMenus.RAVEN_ARCHIVE.get(), containerId);
		this.block = block;
		this.viewer = inventory.player;
		// The client constructor passes a null block and gets an empty container of the same size,
		// which menu sync then fills.
		this.archive = block == null ? new SimpleContainer(CAPACITY) : block;
		for (int i = 0; i < CAPACITY; i++) {
			// Archive rows are off-screen and accept neither placing nor taking, so the screen
			// reads them through note(row) and only the button requests change them.
			addSlot(new Slot(archive, i, -1000, -1000) {
				@Override public boolean mayPlace(ItemStack stack) { return false; }
				@Override public boolean mayPickup(Player player) { return false; }
			});
		}
		addSlot(new Slot(incoming, 0, -1000, -1000) {
			@Override public boolean mayPlace(ItemStack stack) { return RavenNote.isNote(stack); }
			// Only one note at a time can wait to be added.
			@Override public int getMaxStackSize() { return 1; }
		});
		// Only hotbar slots 0 to 8 are added, at 0,0 until positionHotbar moves them.
		for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 0, 0));
	}

	public ItemStack note(int row) { return row >= 0 && row < CAPACITY ? archive.getItem(row) : ItemStack.EMPTY; }
	public ItemStack incoming() { return incoming.getItem(0); }
	public void positionHotbar(int x, int y) {
		for (int c = 0; c < 9; c++) {
			Slot old = slots.get(CAPACITY + 1 + c);
			// Each hotbar slot is replaced by a new Slot over the same container slot with the old
			// menu index, placed 20 pixels per column; with x = 100, column 3 lands at 160.
			Slot fixed = new Slot(old.container, old.getContainerSlot(), x + c * 20, y);
			fixed.index = old.index;
			slots.set(CAPACITY + 1 + c, fixed);
		}
	}
	public int count() {
		int n = 0;
		for (int i = 0; i < CAPACITY; i++) if (!archive.getItem(i).isEmpty()) n++;
		return n;
	}
	@Override public boolean stillValid(Player player) {
		// The viewer must be the player who opened the menu, and a real block must still report
		// the asset ravens_archiv and pass its own stillValid.
		return viewer == player && (block == null || (block.asset().equals("ravens_archiv") && block.stillValid(player)));
	}

	@Override public boolean clickMenuButton(Player player, int id) {
		if (block == null || player.level().isClientSide() || player.containerMenu != this || !stillValid(player)) return false;
		// Cancelling gives the incoming note back to the player through clearContainer.
		if (id == CANCEL_ADD) { clearContainer(player, incoming); broadcastChanges(); return true; }
		if (id != CONFIRM_ADD || !RavenNote.isNote(incoming())) return false;
		// The note goes into the first empty row; when all 32 rows are full the method returns
		// false and the note stays in the incoming slot.
		for (int i = 0; i < CAPACITY; i++) if (archive.getItem(i).isEmpty()) {
			archive.setItem(i, incoming.removeItemNoUpdate(0));
			archive.setChanged();
			broadcastChanges();
			return true;
		}
		return false;
	}

	/** The ID check makes stale client rows delete nothing at the new index. */
	public boolean deleteEntry(Player player, int index, String id) {
		// Besides the same guards as the buttons, the index must be in range and the given id must
		// be non-empty and equal the note's current id.
		if (block == null || player.level().isClientSide() || player.containerMenu != this
				|| !stillValid(player) || index < 0 || index >= CAPACITY || id.isEmpty()
				|| !id.equals(RavenNote.id(archive.getItem(index)))) return false;
		archive.removeItemNoUpdate(index);
		archive.setChanged();
		broadcastChanges();
		return true;
	}
	/**
	 * On close, the server returns any note still waiting in the incoming slot to the player.
	 */
	@Override public void removed(Player player) { super.removed(player); if (!player.level().isClientSide()) clearContainer(player, incoming); }
	/**
	 * Shift-click moves nothing in this menu.
	 */
	@Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
