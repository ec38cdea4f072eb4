/*
 * Backs the perch menu that lets a tower owner inspect and command the raven assigned to a
 * furniture perch. On the server, broadcastChanges runs update, which finds the assigned raven,
 * packs its id, profession, recovery time and expedition flags into seven synced data values, and
 * asks the raven to come to the perch; the client menu has no perch and reads only those values.
 * One slot reads and writes the raven's body armor directly, followed by nine hotbar slots. Button
 * 0 starts or ends an expedition, and closing the menu releases the expedition call.
 */
package com.quavizo.ravenstower.menu;

import com.quavizo.ravenstower.armor.FieldArmorItem;
import com.quavizo.ravenstower.armor.FieldArmorRules;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.cargo.RavenExpeditionAssignments;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.tower.RavenExpeditionNames;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class RavenExpeditionMenu extends AbstractContainerMenu {
	private final RavenFurnitureBlockEntity perch;
	private final Player viewer;
	/**
	 * Value layout: 0 and 3 are the low and high 16 bits of entity id plus one, 1 expedition
	 * active, 2 ready, 4 perch has an assignment, 5 profession id, 6 recovery seconds.
	 */
	private final SimpleContainerData data = new SimpleContainerData(7);
	/**
	 * Keeps the call-accepted message to one per opened menu.
	 */
	private boolean recallAnnounced;

	public RavenExpeditionMenu(int id, Inventory inventory) {
		// Client-side construction: with no perch, assignedRaven is null and update returns early,
		// so all state arrives through the synced data.
		this(id, inventory, null);
	}

	public RavenExpeditionMenu(int id, Inventory inventory, RavenFurnitureBlockEntity perch) {
		super(ModMenus.RAVEN_EXPEDITION.get(), id);
		this.perch = perch;
		this.viewer = inventory.player;
		addDataSlots(data);
		// Forwards to the raven's BODY slot when an assigned raven is found; otherwise, as on the
		// client, it behaves as an ordinary one-slot container.
		SimpleContainer equipment = new SimpleContainer(1) {
			@Override public ItemStack getItem(int slot) {
				TamedRavenEntity r = assignedRaven();
				return r == null ? super.getItem(slot) : r.getItemBySlot(EquipmentSlot.BODY);
			}

			@Override public void setItem(int slot, ItemStack stack) {
				TamedRavenEntity r = assignedRaven();
				if (r == null) { super.setItem(slot, stack); return; }
				r.setItemSlot(EquipmentSlot.BODY, stack);
				r.setDropChance(EquipmentSlot.BODY, 2.0F);
				// Lets the armor rules react to the new stack before the container is marked
				// changed.
				FieldArmorRules.equipmentChanged(r);
				setChanged();
			}

			// Splits the stack read from the raven and writes the remainder back through setItem,
			// so removals also run the equipment hooks.
			@Override public ItemStack removeItem(int slot, int amount) {
				ItemStack current = getItem(slot);
				ItemStack result = current.split(amount);
				setItem(slot, current);
				return result;
			}

			@Override public ItemStack removeItemNoUpdate(int slot) {
				ItemStack result = getItem(slot);
				setItem(slot, ItemStack.EMPTY);
				return result;
			}

			@Override public boolean isEmpty() {
				return getItem(0).isEmpty();
			}
		};
		addSlot(new Slot(equipment, 0, 80, 107) {
			// The client has no raven object, so it predicts from synced flags; the server checks
			// the real raven, menu validity and FieldArmorRules.
			private boolean canChange(ItemStack desired) {
				TamedRavenEntity r = assignedRaven();
				return viewer.level().isClientSide()
					? hasAssignedRaven() && !expeditionActive()
					: r != null && stillValid(viewer)
						&& FieldArmorRules.canChangeEquipment(r, viewer, desired);
			}

			@Override public boolean mayPlace(ItemStack stack) {
				return stack.getItem() instanceof FieldArmorItem item
					&& item.profession == assignedProfession()
					&& canChange(stack);
			}

			// Taking the armor leaves the slot empty, so the change is checked against EMPTY.
			@Override public boolean mayPickup(Player player) {
				return player == viewer && canChange(ItemStack.EMPTY);
			}

			// The slot is shown only for CARGO or HUNTING ravens.
			@Override public boolean isActive() {
				return hasAssignedRaven()
					&& (assignedProfession() == RavenProfession.CARGO || assignedProfession() == RavenProfession.HUNTING);
			}

			@Override public int getMaxStackSize() { return 1; }
			@Override public boolean isHighlightable() { return false; }
		});
		for (int i = 0; i < 9; i++) {
			addSlot(new Slot(inventory, i, i * 20, 0) {
				@Override public boolean isHighlightable() { return false; }
			});
		}
		// Fills the data values before the first sync to the client.
		update();
	}

	private TamedRavenEntity assignedRaven() {
		if (perch == null || !(perch.getLevel() instanceof ServerLevel level)) return null;
		UUID id = RavenExpeditionAssignments.get(level).assigned(level, perch.getBlockPos());
		return id != null && level.getEntity(id) instanceof TamedRavenEntity r ? r : null;
	}

	/** Client-safe entity id; -1 means the perch has no assigned raven. */
	public int ravenEntityId() {
		// Example: entity id 70000 is stored as 70001, 0x11171, giving value 0 = 0x1171 and value
		// 3 = 0x1; recombined that is 70001, minus one is 70000. A stored 0 yields -1.
		return ((data.get(3) & 0xffff) << 16 | (data.get(0) & 0xffff)) - 1;
	}

	public int recoverySeconds() {
		return data.get(6);
	}

	public boolean expeditionActive() {
		return data.get(1) == 1;
	}

	public boolean ready() {
		return data.get(2) == 1;
	}

	public BlockPos getPerchPos() {
		return perch == null ? null : perch.getBlockPos();
	}

	public boolean hasAssignedRaven() {
		return data.get(4) == 1;
	}

	public RavenProfession assignedProfession() {
		return RavenProfession.byId(data.get(5));
	}

	/**
	 * Renames only while this menu is open and valid, with a stripped name of 1 to 30 characters,
	 * and only for the owner of the active tower holding the perch.
	 */
	public void renamePerch(ServerPlayer player, String value) {
		if (player.containerMenu != this || !stillValid(player) || perch == null
				|| !(perch.getLevel() instanceof ServerLevel level)) return;
		String name = value.strip();
		if (name.isEmpty() || name.length() > 30) return;
		RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer())
			.findActiveTowerContaining(level.dimension(), perch.getBlockPos());
		if (tower == null || !tower.getOwnerId().equals(player.getUUID())) return;
		RavenExpeditionNames.get(level).rename(level, tower, perch.getBlockPos(), name);
		player.closeContainer();
	}

	private void update() {
		if (perch == null || !(perch.getLevel() instanceof ServerLevel level)) return;
		TamedRavenEntity r = assignedRaven();
		// Adds one so zero can mean no raven; the id is split into two 16-bit halves.
		int entity = r == null ? 0 : r.getId() + 1;
		data.set(0, entity & 0xffff);
		data.set(3, entity >>> 16 & 0xffff);
		CourierRavenEntity cargo = r instanceof CourierRavenEntity c
			&& (c.getProfession() == RavenProfession.CARGO || c.getProfession() == RavenProfession.HUNTING) ? c : null;
		// Converts remaining recovery ticks to seconds, rounding up: 21 ticks gives (21 + 19) / 20
		// = 2.
		data.set(6, cargo == null ? 0 : (cargo.recovery().remaining() + 19) / 20);
		data.set(1, cargo != null && cargo.expedition().active() ? 1 : 0);
		// Uses the assignment record, not the loaded entity, so this can be 1 while ravenEntityId
		// is -1 because the raven is not found in the level.
		data.set(4, RavenExpeditionAssignments.get(level).assigned(level, perch.getBlockPos()) != null ? 1 : 0);
		data.set(5, r == null ? 0 : r.getProfession().getId());
		boolean owned = viewer.isAlive() && r != null && r.isAlive()
			&& viewer.getUUID().equals(r.getRavenOwnerUUID());
		// The viewer must own the living raven, and it must not need recovery, be leashed, have a
		// tower alarm or be in revenge.
		if (owned && (!(r instanceof CourierRavenEntity c) || !c.recovery().required())
				&& !r.isLeashed() && !r.hasTowerAlarm() && !r.isInRevenge()) {
			// During an expedition the raven is recalled through the expedition, unless its
			// courier task is active.
			if (cargo != null && cargo.expedition().active()) {
				if (!cargo.courier().active()) {
					cargo.expedition().call(perch.getBlockPos());
					announceRecall();
				}
			} else if (!(r instanceof CourierRavenEntity c) || !c.courier().active()) {
				r.requestPerchCall(perch.getBlockPos());
				if (!recallAnnounced && perch.getBlockPos().equals(r.getRequestedPerchCall()))
					announceRecall();
			}
		}
		// Ready also requires the expedition to be ready at this perch, with no active courier
		// task unless the expedition is returning.
		data.set(2, owned && cargo != null && !cargo.recovery().required()
			&& cargo.expedition().readyAt(perch.getBlockPos()) && !r.isLeashed() && !r.hasTowerAlarm()
			&& !r.isInRevenge() && (!cargo.courier().active() || cargo.expedition().returning()) ? 1 : 0);
	}

	private void announceRecall() {
		if (recallAnnounced) return;
		recallAnnounced = true;
		if (viewer instanceof ServerPlayer serverPlayer)
			serverPlayer.sendSystemMessage(Component.translatable("message.ravens_tower.call.accepted")
				.withStyle(ChatFormatting.BLUE), true);
	}

	@Override public void broadcastChanges() {
		// Refreshing first lets super send the new values in the same broadcast.
		update();
		super.broadcastChanges();
	}

	@Override public ItemStack quickMoveStack(Player player, int index) {
		// Shift-clicking moves nothing.
		return ItemStack.EMPTY;
	}

	/**
	 * On the client (no perch) only the viewer's identity and life are checked; the server also
	 * needs the perch reachable and the tower containing it owned by the player.
	 */
	@Override public boolean stillValid(Player player) {
		if (player != viewer || !player.isAlive()) return false;
		if (perch == null) return true;
		if (!perch.stillValid(player) || !(perch.getLevel() instanceof ServerLevel level)) return false;
		RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer())
			.findActiveTowerContaining(level.dimension(), perch.getBlockPos());
		return tower != null && tower.getOwnerId().equals(player.getUUID());
	}

	@Override public boolean clickMenuButton(Player player, int id) {
		// ready() reads the flag set by the latest update on the server.
		if (id != 0 || perch == null || player.containerMenu != this || !(player instanceof ServerPlayer serverPlayer)
				|| !stillValid(player) || !ready()) return false;
		TamedRavenEntity assigned = assignedRaven();
		if (!(assigned instanceof CourierRavenEntity r) || (r.getProfession() != RavenProfession.CARGO && r.getProfession() != RavenProfession.HUNTING)) return false;
		// Toggles: an active expedition is ended, an inactive one started; the menu closes only on
		// success.
		boolean success = r.expedition().active()
			? r.expedition().end(serverPlayer, perch.getBlockPos())
			: r.expedition().start(serverPlayer, perch.getBlockPos());
		if (success) serverPlayer.closeContainer();
		return success;
	}

	@Override public void removed(Player player) {
		TamedRavenEntity r = assignedRaven();
		// Drops the expedition call tied to this perch when the menu closes.
		if (r != null && perch != null && r instanceof CourierRavenEntity c)
			c.expedition().releaseCall(perch.getBlockPos());
		super.removed(player);
	}

	/**
	 * Replaces slots 1 to 9 with copies at new coordinates, keeping each container slot and menu
	 * index, because a slot's position is passed to its constructor.
	 */
	public void positionHotbar(int x, int y) {
		for (int i = 0; i < 9; i++) {
			Slot old = slots.get(i + 1);
			Slot slot = new Slot(old.container, old.getContainerSlot(), x + i * 20, y) {
				@Override public boolean isHighlightable() { return false; }
			};
			slot.index = old.index;
			slots.set(i + 1, slot);
		}
	}
}
