/*
 * Rebuilds a map from entity id to outline colour on each client tick, and apply reads it while
 * render states are filled in. tick refills the map from the mark state of the local player's
 * hunting ravens. When at least one of those ravens is marking and no screen is open, tick also
 * gives the aimed entity a third colour unless that entity is already marked.
 */
package com.quavizo.ravenstower.client;

import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.hunter.HunterTargeting;
import com.quavizo.ravenstower.platform.event.ClientTickEvent;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Outlines the targets marked by the local player's hunting ravens and the currently aimed entity. */
public final class HunterTargetHighlights {
    private static final Map<Integer, Integer> COLORS = new HashMap<>();
    /**
     * Holds the level seen at the last tick. apply compares it by identity so that ids collected
     * in one level never colour entities of another after a world switch.
     */
    private static Object level;

    private HunterTargetHighlights() {}
    /** Rebuilds the outline colours from the ravens' mark state and the camera targeting. */
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Clearing first means an early return leaves no outlines at all.
        COLORS.clear();
        level = mc.level;
        if (mc.level == null || mc.player == null) return;
        boolean active = false;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof CourierRavenEntity raven
                && raven.getProfession() == RavenProfession.HUNTING
                && mc.player.getUUID().toString().equals(raven.hunterMarkOwner())
                && raven.hunterMarkMode() > 0) {
                active = true;
                // Mode 2 takes one colour and any other positive mode another. A negative target
                // id adds no colour but still counts as active, and a later raven marking the same
                // id overwrites the colour.
                if (raven.hunterMarkTarget() >= 0) COLORS.put(raven.hunterMarkTarget(),
                        raven.hunterMarkMode() == 2 ? -4625568 : -9594454);
            }
        }
        if (active && mc.gui.screen() == null) {
            // Tries the attack targeting first and falls back to pickup targeting.
            Entity aimed = HunterTargeting.find(mc.player, 0);
            if (aimed == null) aimed = HunterTargeting.find(mc.player, 1);
            // putIfAbsent lets a raven's mark colour win over the aim colour for the same entity.
            if (aimed != null) COLORS.putIfAbsent(aimed.getId(), -4611221);
        }
    }

    public static void apply(Entity entity, EntityRenderState state) {
        if (entity.level() != level) return;
        Integer color = COLORS.get(entity.getId());
        if (color == null) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // Outlines appear only for entities the player can see and has line of sight to, so marks
        // behind walls stay unhighlighted.
        if (player == null || entity.isInvisibleTo(player) || !player.hasLineOfSight(entity)) return;
        state.outlineColor = color;
    }
}
