/*
 * Registers three keyboard bindings for commanding hunting ravens and drains their clicks every
 * client tick, sending one HunterCommandPayload per press. Attack and pickup send action 0 or 1
 * with the id of the entity HunterTargeting finds for that action, and send nothing if it finds
 * none. Recall sends action 2 without targeting.
 */
package com.quavizo.ravenstower.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.quavizo.ravenstower.hunter.HunterTargeting;
import com.quavizo.ravenstower.network.HunterCommandPayload;
import com.quavizo.ravenstower.platform.event.ClientTickEvent;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class HunterKeys {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("ravens_tower", "hunter"));
    /**
     * The default key is chosen by attackKey when the class initialises, so a later keyboard
     * layout change does not alter it.
     */
    private static final KeyMapping ATTACK = new KeyMapping("key.ravens_tower.hunter_attack",
            InputConstants.Type.KEYBOARD, attackKey(), CATEGORY, 0);
    private static final KeyMapping PICKUP = new KeyMapping("key.ravens_tower.hunter_pickup",
            InputConstants.Type.KEYBOARD, 27, CATEGORY, 0);
    private static final KeyMapping RECALL = new KeyMapping("key.ravens_tower.hunter_recall",
            InputConstants.Type.KEYBOARD, 6, CATEGORY, 0);

    public static void register() {
        KeyMappingHelper.registerKeyMapping(ATTACK);
        KeyMappingHelper.registerKeyMapping(PICKUP);
        KeyMappingHelper.registerKeyMapping(RECALL);
    }

    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The loop drains every queued click, so several presses in one tick each send a command.
        // Clicks made while a screen is open or without a player are still consumed and dropped.
        while (ATTACK.consumeClick()) {
            if (mc.player != null && mc.gui.screen() == null) send(mc, 0);
        }
        while (PICKUP.consumeClick()) {
            if (mc.player != null && mc.gui.screen() == null) send(mc, 1);
        }
        while (RECALL.consumeClick()) {
            // Recall skips targeting and always sends -1 as the target id.
            if (mc.player != null && mc.gui.screen() == null) mc.getConnection()
                    .send(new HunterCommandPayload(2, -1)
                            .toVanillaServerbound());
        }
    }

    private static void send(Minecraft mc, int action) {
        if (mc.level == null) return;
        Entity target = HunterTargeting.find(mc.player, action);
        if (target != null) mc.getConnection().send(
                new HunterCommandPayload(action, target.getId()).toVanillaServerbound());
    }

    /** Picks the key that is labelled "Y" on the current layout, falling back to 28. */
    private static int attackKey() {
        // Scans codes 4 to 29 and compares each display name case-insensitively with "y",
        // returning the first code that matches.
        for (int key = 4; key <= 29; key++) {
            String name = InputConstants.Type.KEYBOARD.getOrCreate(key).getDisplayName().getString();
            if ("y".equalsIgnoreCase(name)) return key;
        }
        return 28;
    }

    private HunterKeys() {}
}
