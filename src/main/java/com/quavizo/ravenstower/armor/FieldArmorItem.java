/*
 * Raven body-armor item that records the profession and tier it was built for. FieldArmorRules
 * reads both to decide whether its bonuses apply.
 */
package com.quavizo.ravenstower.armor;

import com.quavizo.ravenstower.entity.RavenProfession;

import net.minecraft.world.item.Item;

public final class FieldArmorItem extends Item {
    public final RavenProfession profession;
    public final FieldArmorTier tier;

    public FieldArmorItem(RavenProfession profession, FieldArmorTier tier, Properties properties) {
        super(properties);
        this.profession = profession;
        this.tier = tier;
    }
}
