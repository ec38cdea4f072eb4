/*
 * Builds a JSON snapshot of a raven's current display stats and reads single numbers back from
 * such snapshots. snapshot derives speed, attack timing, regeneration and range from profession,
 * armor tier, variant bonuses and artifacts. value returns 0.0 for a missing key or unparseable
 * input, which RavenProgress relies on when reading stored XP.
 */
package com.quavizo.ravenstower.progression;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavizo.ravenstower.armor.MessengerArmorRules;
import com.quavizo.ravenstower.armor.MessengerArmorTier;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.RavenVariantBonuses;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import net.minecraft.world.entity.ai.attributes.Attributes;

public final class RavenStats {
    public static String snapshot(TamedRavenEntity raven) {
        JsonObject json = new JsonObject(); json.addProperty("xp", raven.career().xp());
        json.addProperty("health", raven.getHealth()); json.addProperty("max_health", raven.getMaxHealth());
        // Profession scales base speed: cargo 0.8, hunting 0.9, any other 1.0.
        double base = raven.getProfession() == RavenProfession.CARGO ? 0.8 : raven.getProfession() == RavenProfession.HUNTING ? 0.9 : 1.0;
        double armor = 1.0; MessengerArmorTier tier = MessengerArmorRules.tier(raven);
        if (tier != null) armor += tier.speed;
        // For a messenger courier the multiplier is replaced: the travel multiplier while
        // cruising, otherwise only the tier bonus, and either is then scaled by career delivery
        // speed.
        if (raven instanceof CourierRavenEntity courier && raven.getProfession() == RavenProfession.MESSENGER) {
            armor = MessengerArmorRules.travelMultiplier(courier);
            if (!courier.courierController().isCruising()) armor = 1.0 + (tier == null ? 0.0 : tier.speed);
            armor *= raven.career().deliverySpeed();
        }
        // E.g. a cargo raven with no armor tier and a movement factor of 1 reports 5.612 × 0.8 =
        // 4.4896.
        json.addProperty("speed", 5.612 * base * RavenVariantBonuses.movementFactor(raven) * armor);
        json.addProperty("damage", raven.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // Bounds are 3 to 5 for hunters and 5 to 8 otherwise, divided by the variant attack rate,
        // so a rate of 2 halves them.
        json.addProperty("attack_min", (raven.getProfession() == RavenProfession.HUNTING ? 3 : 5) / RavenVariantBonuses.attackRate(raven));
        json.addProperty("attack_max", (raven.getProfession() == RavenProfession.HUNTING ? 5 : 8) / RavenVariantBonuses.attackRate(raven));
        json.addProperty("armor", raven.getAttributeValue(Attributes.ARMOR));
        json.addProperty("slots", raven instanceof CourierRavenEntity c ? c.courier().inventory.capacity() : 0);
        // Messenger healing ticks become seconds at 20 ticks per second; other professions report
        // a fixed 15.0.
        json.addProperty("regeneration", raven.getProfession() == RavenProfession.MESSENGER ? MessengerArmorRules.healingTicks(raven) / 20.0 : 15.0);
        json.addProperty("recovery", raven instanceof CourierRavenEntity c ? c.recovery().remaining() : 0);
        // Only hunters report a range: 12 plus their artifact range buff.
        json.addProperty("range", raven.getProfession() == RavenProfession.HUNTING ? 12 + RavenArtifacts.buffs(raven).range() : 0);
        return json.toString();
    }
    /**
     * Malformed JSON or a non-numeric value throws a RuntimeException, which is caught and yields
     * 0.0 like a missing key.
     */
    public static double value(String json, String key) { try { JsonObject o = JsonParser.parseString(json).getAsJsonObject(); return o.has(key) ? o.get(key).getAsDouble() : 0.0; } catch (RuntimeException e) { return 0.0; } }
    private RavenStats() {}
}
