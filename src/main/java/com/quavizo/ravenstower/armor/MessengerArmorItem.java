/*
 * Messenger raven body-armor item holding its MessengerArmorTier. MessengerArmorTier.of reads the
 * tier back from a stack.
 */
package com.quavizo.ravenstower.armor;

import net.minecraft.world.item.Item;

public final class MessengerArmorItem extends Item {
    public final MessengerArmorTier tier;

    public MessengerArmorItem(MessengerArmorTier tier, Properties properties) {
        super(properties);
        this.tier = tier;
    }
}
