/*
 * Mutable state of one courier trip: its stage, tower and seal ids, perch, flags and carried
 * items. Other courier code reads and writes the public fields directly. save and load persist it
 * through value output and input.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.entity.RavenProfession;

import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class RavenCourierJob {
    public CourierStage stage = CourierStage.IDLE;
    public UUID home, target, holder, seal, connection;
    public BlockPos perch;
    public boolean mobile, reached;
    public final RavenCourierInventory inventory;

    public RavenCourierJob() {
        this(() -> RavenProfession.MESSENGER);
    }

    public RavenCourierJob(Supplier<RavenProfession> profession) {
        inventory = new RavenCourierInventory(profession);
    }

    public RavenCourierJob(Supplier<RavenProfession> profession, IntSupplier capacity) {
        inventory = new RavenCourierInventory(profession, capacity);
    }

    public boolean active() { return stage != CourierStage.IDLE; }
    /**
     * Three stages count as waiting; all of them make a raven openable through waitingAt.
     */
    public boolean waiting() { return stage == CourierStage.WAITING_TOWER || stage == CourierStage.WAITING_MOBILE || stage == CourierStage.WAITING_HOME; }

    /**
     * UUIDs are stored as strings and null ones are omitted, as is a null perch. Items are copied
     * into a six-entry list matching STORAGE_SIZE.
     */
    public void save(ValueOutput output) {
        output.putString("stage", stage.name());
        output.putBoolean("mobile", mobile); output.putBoolean("reached", reached);
        put(output, "home", home); put(output, "target", target); put(output, "holder", holder);
        put(output, "seal", seal); put(output, "connection", connection);
        if (perch != null) output.store("perch", BlockPos.CODEC, perch);
        NonNullList<ItemStack> items = NonNullList.withSize(RavenCourierInventory.STORAGE_SIZE, ItemStack.EMPTY);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) items.set(slot, inventory.getItem(slot));
        ContainerHelper.saveAllItems(output.child("items"), items);
    }

    public void load(ValueInput input) {
        // A missing or unknown stage name loads as IDLE.
        try { stage = CourierStage.valueOf(input.getStringOr("stage", "IDLE")); } catch (IllegalArgumentException ignored) { stage = CourierStage.IDLE; }
        mobile = input.getBooleanOr("mobile", false); reached = input.getBooleanOr("reached", false);
        // Absent or malformed ids load as null.
        home = id(input, "home"); target = id(input, "target"); holder = id(input, "holder");
        seal = id(input, "seal"); connection = id(input, "connection");
        perch = input.read("perch", BlockPos.CODEC).orElse(null);
        NonNullList<ItemStack> items = NonNullList.withSize(RavenCourierInventory.STORAGE_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input.childOrEmpty("items"), items);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) inventory.setItem(slot, items.get(slot));
        // An active job with no home cannot be finished, so it drops back to IDLE; the loaded
        // items stay.
        if (active() && home == null) stage = CourierStage.IDLE;
    }

    private static void put(ValueOutput output, String key, UUID id) { if (id != null) output.putString(key, id.toString()); }
    private static UUID id(ValueInput input, String key) {
        // A missing key gives an empty string, which fails to parse and becomes null.
        try { return UUID.fromString(input.getStringOr(key, "")); } catch (IllegalArgumentException e) { return null; }
    }
}
