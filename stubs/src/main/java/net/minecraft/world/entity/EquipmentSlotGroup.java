// Stand-in for Minecraft's EquipmentSlotGroup: not the real enum.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

/** A set of equipment slots an item's attribute modifiers apply in. */
public enum EquipmentSlotGroup {
    BODY(EnumSet.of(EquipmentSlot.BODY));

    private final Set<EquipmentSlot> slots;

    EquipmentSlotGroup(Set<EquipmentSlot> slots) {
        this.slots = slots;
    }

    public boolean test(EquipmentSlot slot) {
        return slots.contains(slot);
    }
}
