/*
 * Lists the four messenger armor tiers. Each sets protection, durability, cargo slots, a speed
 * bonus, weather protection, a healing interval in ticks and a repair material. of() maps a stack
 * back to its tier.
 */
package com.quavizo.ravenstower.armor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum MessengerArmorTier {
    LEATHER("leather", 2, 80, 1, 0.05, 0.25, 200, Items.LEATHER),
    IRON("iron", 4, 240, 2, 0.10, 0.50, 180, Items.IRON_INGOT),
    DIAMOND("diamond", 6, 528, 2, 0.15, 0.75, 160, Items.DIAMOND),
    NETHERIT("netherit", 8, 592, 3, 0.20, 1.00, 140, Items.NETHERITE_INGOT);
    public final String id;
    public final int protection;
    public final int durability;
    public final int slots;
    public final int healingTicks;
    public final double speed;
    public final double weatherProtection;
    public final Item repair;
    /**
     * The constructor takes speed, weather and healing right after slots, which is not the field
     * order. For LEATHER that means 0.05 speed, 0.25 weather protection and 200 ticks.
     */
    MessengerArmorTier(String id, int protection, int durability, int slots,
            double speed, double weather, int healing, Item repair) {
        this.id = id;
        this.protection = protection;
        this.durability = durability;
        this.slots = slots;
        this.speed = speed;
        this.weatherProtection = weather;
        this.healingTicks = healing;
        this.repair = repair;
    }
    /**
     * Returns null for any stack that is not messenger armor, including an empty stack.
     */
    public static MessengerArmorTier of(ItemStack stack) {
        return stack.getItem() instanceof MessengerArmorItem armor ? armor.tier : null;
    }
}
