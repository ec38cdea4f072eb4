/*
 * Registers twelve raven body-armor items, one for each FieldArmorTier in each of the cargo and
 * hunting professions, and indexes them by tier in CARGO and HUNTER. The static block passes ITEMS
 * a supplier for each item that builds its attributes and properties. Every piece gets a flat
 * armor bonus. Cargo pieces add max health, and hunter pieces add a total-multiplied attack bonus
 * when the tier has one. register() must be called so the entries collected in ITEMS are handed on
 * for registration.
 */
package com.quavizo.ravenstower.armor;

import com.quavizo.ravenstower.entity.ModEntities;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.platform.DeferredItem;
import com.quavizo.ravenstower.platform.DeferredRegister;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

public final class FieldArmorContent {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ravens_tower");
    public static final Map<FieldArmorTier, DeferredItem<FieldArmorItem>> CARGO =
            new EnumMap<>(FieldArmorTier.class);
    public static final Map<FieldArmorTier, DeferredItem<FieldArmorItem>> HUNTER =
            new EnumMap<>(FieldArmorTier.class);

    static {
        for (RavenProfession profession : List.of(RavenProfession.CARGO, RavenProfession.HUNTING)) {
            for (FieldArmorTier tier : FieldArmorTier.values()) {
                // The registry name joins profession, tier id and suffix. For example, CARGO with
                // LEATHER gives "cargo_leather_armor", and HUNTING with IRON gives
                // "hunter_iron_armor".
                String id = (profession == RavenProfession.CARGO ? "cargo" : "hunter")
                        + "_" + tier.id + "_armor";
                // Attribute and property building runs inside this supplier whenever the register
                // invokes it, not directly in the loop. That includes the ModEntities lookups.
                DeferredItem<FieldArmorItem> item = ITEMS.register(id, () -> {
                    ItemAttributeModifiers.Builder attrs = ItemAttributeModifiers.builder()
                            .add(Attributes.ARMOR, new AttributeModifier(
                                    key("field_armor_protection"), tier.protection,
                                    AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.BODY);
                    // All tiers use the same modifier ids. Hunter tiers with hunterDamage 0, which
                    // is only LEATHER, get armor alone. For IRON, ADD_MULTIPLIED_TOTAL with 0.10
                    // raises final attack damage by 10%.
                    if (profession == RavenProfession.CARGO) {
                        attrs.add(Attributes.MAX_HEALTH, new AttributeModifier(
                                key("cargo_armor_health"), tier.cargoHealth,
                                AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.BODY);
                    } else if (tier.hunterDamage > 0) {
                        attrs.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                                key("hunter_armor_damage"), tier.hunterDamage,
                                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.BODY);
                    }
                    net.minecraft.world.item.Item.Properties props = new net.minecraft.world.item.Item.Properties()
                            .setId(ResourceKey.create(Registries.ITEM, key(id)))
                            .durability(tier.durability)
                            .repairable(tier.repair)
                            .attributes(attrs.build())
                            .component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.BODY)
                                    .setAllowedEntities(ModEntities.TAMED_RAVEN.get(), ModEntities.COURIER_RAVEN.get())
                                    .setDispensable(false)
                                    .setEquipOnInteract(false)
                                    .build());
                    // NETHERIT is the only fire-resistant field armor tier.
                    if (tier == FieldArmorTier.NETHERIT) props.fireResistant();
                    return new FieldArmorItem(profession, tier, props);
                });
                (profession == RavenProfession.CARGO ? CARGO : HUNTER).put(tier, item);
            }
        }
    }

    /**
     * Builds an identifier in the "ravens_tower" namespace. It is used for both item keys and
     * attribute modifier ids.
     */
    private static Identifier key(String path) {
        return Identifier.fromNamespaceAndPath("ravens_tower", path);
    }

    public static void register() {
        ITEMS.register();
    }
}
