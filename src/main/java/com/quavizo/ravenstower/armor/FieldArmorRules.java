/*
 * Decides how worn field armor affects a tamed raven, and whether its owner may swap or remove it.
 * tier() yields a tier only when the armor's profession matches the raven's, and cargoSlots and
 * recoveryMultiplier derive from that tier. interact screens the click, checks canChangeEquipment,
 * and on the server swaps the body slot and returns the old piece. It then calls equipmentChanged
 * so the tower saved data records the raven again.
 */
package com.quavizo.ravenstower.armor;

import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class FieldArmorRules {
    /**
     * Returns null for no field armor or a profession mismatch. For example, hunter armor on a
     * cargo raven gives null, so none of the tier bonuses apply.
     */
    public static FieldArmorTier tier(TamedRavenEntity raven) {
        ItemStack stack = raven.getItemBySlot(EquipmentSlot.BODY);
        return stack.getItem() instanceof FieldArmorItem armor
                && armor.profession == raven.getProfession() ? armor.tier : null;
    }

    public static int cargoSlots(CourierRavenEntity raven) {
        FieldArmorTier tier = tier(raven);
        // Unarmored or mismatched ravens keep a single cargo slot.
        return tier == null ? 1 : tier.cargoSlots;
    }

    public static double recoveryMultiplier(TamedRavenEntity raven) {
        FieldArmorTier tier = tier(raven);
        // For example, IRON with a 0.20 reduction gives 0.8, and no armor gives 1.0.
        return tier == null ? 1.0 : 1.0 - tier.recoveryReduction;
    }

    public static InteractionResult interact(TamedRavenEntity raven, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack old = raven.getItemBySlot(EquipmentSlot.BODY);
        boolean replace = held.getItem() instanceof FieldArmorItem;
        boolean remove = player.isShiftKeyDown() && held.isEmpty() && old.getItem() instanceof FieldArmorItem;
        // Null signals the click was neither an armor swap nor a shift-click removal with an empty
        // hand.
        if (!replace && !remove) return null;
        if (!canChangeEquipment(raven, player, held)) return InteractionResult.FAIL;
        // Only the server changes the slot and inventories. The client just returns SUCCESS.
        if (!raven.level().isClientSide()) {
            // The old stack is copied before setItemSlot replaces it, so it can still be handed
            // back afterwards.
            ItemStack previous = old.copy();
            raven.setItemSlot(EquipmentSlot.BODY, held.isEmpty() ? ItemStack.EMPTY : held.copyWithCount(1));
            raven.setDropChance(EquipmentSlot.BODY, 2.0F);
            equipmentChanged(raven);
            // Creative players keep the held piece. Otherwise one item is consumed, matching the
            // single item placed on the raven.
            if (!held.isEmpty() && !player.getAbilities().instabuild) held.shrink(1);
            // The previous armor goes to the inventory first. It is dropped at the player only if
            // addItem fails, for example when the inventory is full.
            if (!previous.isEmpty() && !player.addItem(previous)) {
                player.drop(previous, false, Prediction.SERVER_ONLY);
            }
        }
        return InteractionResult.SUCCESS;
    }

    public static boolean canChangeEquipment(
            TamedRavenEntity raven, Player player, ItemStack desired) {
        if (!desired.isEmpty() && !(desired.getItem() instanceof FieldArmorItem)) return false;
        // Only the owner of a tamed adult raven may change armor, and not while it is in revenge,
        // on tower alarm, or in an air attack.
        if (!raven.isTamed() || raven.isJuvenile()
                || !Objects.equals(player.getUUID(), raven.getRavenOwnerUUID())
                || raven.isInRevenge() || raven.hasTowerAlarm() || raven.isAirAttackActive()) return false;
        if (desired.getItem() instanceof FieldArmorItem armor
                && armor.profession != raven.getProfession()) return false;
        if (raven.getProfession() != RavenProfession.CARGO
                && raven.getProfession() != RavenProfession.HUNTING) return false;
        // Courier ravens cannot change armor during an active courier run or expedition.
        if (raven instanceof CourierRavenEntity courier) {
            if (courier.courier().active() || courier.expedition().active()) return false;
            // Removal passes an empty stack, which shrinks capacity to 1. For example, switching
            // to LEATHER (2 slots) requires every courier inventory slot from index 2 up to be
            // empty.
            int slots = desired.getItem() instanceof FieldArmorItem armor
                    ? armor.tier.cargoSlots : 1;
            // Cargo slots beyond the new capacity must be empty
            if (raven.getProfession() == RavenProfession.CARGO) {
                for (int i = slots; i < courier.courier().inventory.getContainerSize(); i++) {
                    if (!courier.courier().inventory.getItem(i).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Re-records the raven in the server's RavenTowerSavedData so the stored entry reflects the
     * new equipment. Nothing happens on a client level.
     */
    public static void equipmentChanged(TamedRavenEntity raven) {
        if (raven.level() instanceof ServerLevel level) {
            RavenTowerSavedData.get(level.getServer()).rememberTamedRaven(raven);
        }
    }

    /**
     * Caps current health at max health when it is higher. This can happen after a cargo
     * max-health bonus is removed.
     */
    public static void clampHealth(TamedRavenEntity raven) {
        if (!raven.level().isClientSide() && raven.getHealth() > raven.getMaxHealth()) {
            raven.setHealth(raven.getMaxHealth());
        }
    }
}
