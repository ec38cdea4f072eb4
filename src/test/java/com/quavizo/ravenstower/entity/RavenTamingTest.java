/*
 * Takes one wild raven through taming in a single scenario. Seeds offered while it is unleashed
 * are refused. A lead is attached, and seeds are fed until the raven is tamed. After one tick the
 * level holds a TamedRavenEntity under the same UUID, owned by the player, which is unleashed and
 * must catch up once the player moves off.
 */
package com.quavizo.ravenstower.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J20: a leashed wild raven fed wheat seeds becomes a tamed raven that follows its owner. */
class RavenTamingTest {
    @Test
    void leashedRavenFedSeedsIsTamedAndFollowsOwner() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        RavenScene.meadow(level, 24);
        RavenEntity wild = RavenScene.hatchWild(player, 0, 0).get(0);
        // hatchWild leaves the player at 200.5, 200.5, so they are brought back within reach of
        // the raven.
        player.setPos(1.5, 64, 0.5);

        // Unleashed, the raven takes no seeds.
        ItemStack seeds = new ItemStack(Items.WHEAT_SEEDS);
        seeds.setCount(64);
        player.setItemSlot(EquipmentSlot.MAINHAND, seeds);
        player.interactOn(wild, InteractionHand.MAIN_HAND);
        assertEquals(64, seeds.getCount());
        assertFalse(wild.isTamed());

        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.LEAD));
        player.interactOn(wild, InteractionHand.MAIN_HAND);
        assertTrue(wild.isLeashed());
        player.setItemSlot(EquipmentSlot.MAINHAND, seeds);
        // Taming may take several feedings, so up to 60 are tried, stopping at the first that
        // tames.
        for (int i = 0; i < 60 && !wild.isTamed(); i++) player.interactOn(wild, InteractionHand.MAIN_HAND);
        assertTrue(wild.isTamed());
        assertTrue(seeds.getCount() < 64);
        assertEquals(null, wild.getRavenGroup());
        TestHost.tick(1);
        // The tamed form shows up only after a tick, so it is looked up by the wild raven's UUID
        // instead of reusing the wild reference.
        TamedRavenEntity tamed = assertInstanceOf(TamedRavenEntity.class, level.getEntity(wild.getUUID()));
        assertEquals(player.getUUID(), tamed.getRavenOwnerUUID());
        player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        player.interactOn(tamed, InteractionHand.MAIN_HAND);
        assertFalse(tamed.isLeashed());

        player.setPos(14.5, 64, 0.5);
        // The player is now 13 blocks from where they stood, and the raven gets up to 300 ticks to
        // come within 4.
        for (int t = 0; t < 300 && tamed.distanceTo(player) > 4; t++) TestHost.tick(1);
        assertTrue(tamed.distanceTo(player) <= 4, "the tamed raven stayed at " + tamed.position());
    }
}
