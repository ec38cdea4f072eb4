/*
 * Expires and warns about mobile seal items held by players or lying on the ground, on the server,
 * every 20 overworld ticks. For a player it checks each inventory slot, the offhand, the carried
 * cursor stack and each slot of the open menu. Expired seals are emptied and the player is told
 * which tower's seal was used up. Seals close to expiry get one warning each at 20, 10 and 5
 * minutes, remembered as a bit mask on the stack. Any change resyncs the player's menus.
 */
package com.quavizo.ravenstower.event;

import com.quavizo.ravenstower.item.RavenMobileSealItem;
import com.quavizo.ravenstower.platform.event.PlayerTickEvent;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class RavenMobileSealEvents {
    private RavenMobileSealEvents() {}

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        // The overworld's game time is the clock for both the 20-tick cadence and expiry, whatever
        // dimension the player is in.
        long now = level.getServer().overworld().getGameTime();
        if (now % 20L != 0L) return;
        boolean changed = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            changed |= checkPlayerStack(player, player.getInventory().getItem(slot), now);
        }
        changed |= checkPlayerStack(player, player.getOffhandItem(), now);
        changed |= checkPlayerStack(player, player.containerMenu.getCarried(), now);
        // Open-menu slots are only checked for expiry, not for warnings; stacks already emptied
        // above are skipped by the isEmpty test.
        for (var slot : player.containerMenu.slots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty() || !(stack.getItem() instanceof RavenMobileSealItem) || !RavenMobileSealItem.isExpired(stack, now)) continue;
            var data = stack.get(DataComponents.CUSTOM_DATA);
            String tower = data == null ? "" : data.copyTag().getString("RavenTowerName").orElse("");
            slot.set(ItemStack.EMPTY);
            slot.setChanged();
            changed = true;
            player.sendSystemMessage(Component.translatable("message.ravens_tower.mobile_seal.used_up", tower).withStyle(style -> style.withColor(0x465DCC)));
        }
        if (changed) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            if (player.containerMenu != player.inventoryMenu) player.containerMenu.broadcastChanges();
        }
    }

    private static boolean checkPlayerStack(ServerPlayer player, ItemStack stack, long now) {
        if (stack.isEmpty() || !(stack.getItem() instanceof RavenMobileSealItem)) return false;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        String tower = data == null ? "" : data.copyTag().getString("RavenTowerName").orElse("");
        long remaining = RavenMobileSealItem.getRemainingTicks(stack, now);
        if (remaining == 0L) {
            // Setting the count to 0 empties the stack in place, which works wherever it lives,
            // including the offhand and the carried stack.
            stack.setCount(0);
            player.sendSystemMessage(Component.translatable("message.ravens_tower.mobile_seal.used_up", tower).withStyle(style -> style.withColor(0x465DCC)));
            return true;
        }
        // Bits 1, 2 and 4 mark the 20-, 10- and 5-minute warnings as sent; 24000, 12000 and 6000
        // ticks are those minutes at 20 ticks a second. A later warning also sets the earlier
        // bits, so a seal first seen with 4 minutes left gets only the 5-minute message. Example:
        // 10000 ticks left with mask 1 sends the 10-minute warning and stores 3.
        int warnings = data == null ? 0 : data.copyTag().getInt("RavenMobileSealWarnings").orElse(0);
        int minutes;
        if (remaining <= 6_000L && (warnings & 4) == 0) {
            minutes = 5;
            warnings |= 1 | 2 | 4;
        } else if (remaining <= 12_000L && (warnings & 2) == 0) {
            minutes = 10;
            warnings |= 1 | 2;
        } else if (remaining <= 24_000L && (warnings & 1) == 0) {
            minutes = 20;
            warnings |= 1;
        } else {
            return false;
        }
        // The lambda needs an effectively final copy of the mask.
        int updatedWarnings = warnings;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("RavenMobileSealWarnings", updatedWarnings));
        player.sendSystemMessage(Component.translatable("message.ravens_tower.mobile_seal.warning", tower, minutes).withStyle(style -> style.withColor(0x465DCC)));
        return true;
    }

    public static void onItemTick(ItemEntity item) {
        if (!(item.level() instanceof ServerLevel level) || !(item.getItem().getItem() instanceof RavenMobileSealItem)) return;
        long now = level.getServer().overworld().getGameTime();
        // Dropped seals are discarded once expired, on the same 20-tick cadence.
        if (now % 20L == 0L && RavenMobileSealItem.isExpired(item.getItem(), now)) item.discard();
    }
}
