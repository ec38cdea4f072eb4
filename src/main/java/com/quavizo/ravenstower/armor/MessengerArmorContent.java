/*
 * Registers one messenger body-armor item per MessengerArmorTier, four in all, and keeps each in
 * ARMOR under its tier. Each item gets durability, a repair material and a flat armor bonus. It
 * also gets an equippable component limited to courier ravens, with dispenser and click-to-equip
 * disabled. NETHERIT is additionally fire resistant. register() must be called so the entries
 * collected in ITEMS are handed on for registration.
 */
package com.quavizo.ravenstower.armor;

import com.quavizo.ravenstower.entity.ModEntities;
import com.quavizo.ravenstower.platform.DeferredItem;
import com.quavizo.ravenstower.platform.DeferredRegister;

import java.util.EnumMap;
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

public final class MessengerArmorContent {
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("ravens_tower");
    public static final Map<MessengerArmorTier, DeferredItem<MessengerArmorItem>> ARMOR =
            new EnumMap<>(MessengerArmorTier.class);

    static {
        for (MessengerArmorTier tier : MessengerArmorTier.values()) {
            // For example, IRON yields "messenger_armor_iron". The same string is used as the
            // registry key set in props.
            String id = "messenger_armor_" + tier.id;
            // The whole item, including the ModEntities lookup, is built inside the supplier given
            // to ITEMS.
            ARMOR.put(tier, ITEMS.register(id, () -> new MessengerArmorItem(tier,
                    armorProperties(id, tier)
                    .component(DataComponents.EQUIPPABLE, Equippable
                            .builder(EquipmentSlot.BODY)
                            .setAllowedEntities(ModEntities.COURIER_RAVEN.get())
                            .setDispensable(false)
                            .setEquipOnInteract(false)
                            .build())
                    .attributes(ItemAttributeModifiers.builder()
                            .add(Attributes.ARMOR, new AttributeModifier(
                                    Identifier.fromNamespaceAndPath(
                                            "ravens_tower", "messenger_armor"),
                                    tier.protection,
                                    AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.BODY)
                            .build()))));
        }
    }

    /**
     * Adds durability and repair material to the base properties. fireResistant is applied for
     * NETHERIT only.
     */
    private static Item.Properties armorProperties(String id, MessengerArmorTier tier) {
        Item.Properties properties = props(id).durability(tier.durability).repairable(tier.repair);
        return tier == MessengerArmorTier.NETHERIT ? properties.fireResistant() : properties;
    }

    /**
     * Sets the item's resource key to the same "ravens_tower" id it is registered under.
     */
    private static Item.Properties props(String id) {
        return new Item.Properties().setId(ResourceKey.create(
                Registries.ITEM, Identifier.fromNamespaceAndPath("ravens_tower", id)));
    }

    public static void register() {
        ITEMS.register();
    }
}
