/*
 * Derives messenger raven stats from worn messenger armor: cargo capacity, healing interval in
 * ticks, and a cruising speed multiplier. The multiplier adds the tier's speed bonus and subtracts
 * a rain or thunder penalty scaled down by weather protection.
 */
package com.quavizo.ravenstower.armor;

import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import net.minecraft.world.entity.EquipmentSlot;

public final class MessengerArmorRules {
    /**
     * Non-messenger ravens always get null, so defaults apply even if they hold messenger armor.
     */
    public static MessengerArmorTier tier(TamedRavenEntity raven) {
        return raven.getProfession() == RavenProfession.MESSENGER
                ? MessengerArmorTier.of(raven.getItemBySlot(EquipmentSlot.BODY)) : null;
    }
    public static int capacity(CourierRavenEntity raven) {
        MessengerArmorTier tier = tier(raven); return tier == null ? 1 : tier.slots;
    }
    public static int healingTicks(TamedRavenEntity raven) {
        MessengerArmorTier tier = tier(raven); return tier == null ? 200 : tier.healingTicks;
    }
    public static double multiplier(MessengerArmorTier tier, boolean exposed, boolean thunder) {
        // For example, IRON in a thunderstorm gives 1.10 × (1 − 0.2 × 0.5) = 0.99. Rain with no
        // armor gives 0.9. NETHERIT's 1.0 weather protection removes the penalty entirely.
        double weather = exposed ? (thunder ? 0.2 : 0.1) : 0.0;
        return (1.0 + (tier == null ? 0 : tier.speed))
                * (1.0 - weather * (1.0 - (tier == null ? 0 : tier.weatherProtection)));
    }
    public static double travelMultiplier(CourierRavenEntity raven) {
        // Returns 1 unless the raven is a messenger that is currently cruising.
        if (raven.getProfession() != RavenProfession.MESSENGER || !raven.courierController().isCruising()) return 1;
        // Exposure depends on rain at the raven's own block, but thunder is checked level-wide.
        boolean exposed = raven.level().isRainingAt(raven.blockPosition());
        return multiplier(tier(raven), exposed, raven.level().isThundering());
    }
}
