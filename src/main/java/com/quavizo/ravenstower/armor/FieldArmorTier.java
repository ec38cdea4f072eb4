/*
 * Lists the field armor tiers in ordinal order, which is also the order CARGO and HUNTER iterate
 * in. Each tier sets armor points, durability and repair material. It also sets cargo slots and a
 * max-health bonus for cargo ravens, an attack multiplier for hunters, and a recovery reduction.
 */
package com.quavizo.ravenstower.armor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum FieldArmorTier {
    LEATHER("leather", 2, 80, 2, 1, 0.0, 0.10, Items.LEATHER),
    COPPER("copper", 3, 160, 3, 2, 0.05, 0.15, Items.COPPER_INGOT),
    IRON("iron", 4, 240, 4, 3, 0.10, 0.20, Items.IRON_INGOT),
    GOLD("gold", 3, 112, 4, 2, 0.10, 0.30, Items.GOLD_INGOT),
    DIAMOND("diamond", 6, 528, 5, 4, 0.15, 0.35, Items.DIAMOND),
    NETHERIT("netherit", 8, 592, 6, 6, 0.20, 0.40, Items.NETHERITE_INGOT);

    public final String id;
    public final int protection;
    public final int durability;
    public final int cargoSlots;
    public final int cargoHealth;
    /**
     * A fraction applied as ADD_MULTIPLIED_TOTAL. 0.0 on LEATHER means no attack modifier is added
     * at all.
     */
    public final double hunterDamage;
    /**
     * Subtracted from 1 in FieldArmorRules.recoveryMultiplier. For example, NETHERIT's 0.40 leaves
     * a 0.6 multiplier.
     */
    public final double recoveryReduction;
    public final Item repair;

    FieldArmorTier(String id, int protection, int durability, int cargoSlots,
            int cargoHealth, double hunterDamage, double recoveryReduction,
            Item repair) {
        this.id = id;
        this.protection = protection;
        this.durability = durability;
        this.cargoSlots = cargoSlots;
        this.cargoHealth = cargoHealth;
        this.hunterDamage = hunterDamage;
        this.recoveryReduction = recoveryReduction;
        this.repair = repair;
    }
}
