/*
 * Follows a hunting raven's combat credit from a wound in the field to the XP shown in the desk's
 * stats, and pins the level and XP reward curves at their boundary values. The first test repeats
 * HunterKeysTest's aim-and-click by hand. It then ticks in bounded loops until each expected
 * change in the prey has happened.
 */
package com.quavizo.ravenstower.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J28: a hunting raven that wounded a victim the owner killed earns combat XP, shown in its desk stats. */
class CareerTest {
    @Test
    void huntingRavenEarnsCombatCreditShownAtTheDesk() {
        ServerPlayer player = TestHost.start();
        CourierRavenEntity hunter = CourierScene.startExpedition(player, RavenProfession.HUNTING);
        CourierScene.walk(player, 28.5);
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), new BlockPos(31, 63, 0), Direction.UP);
        RavenEntity prey = player.level().getEntitiesOfClass(RavenEntity.class, player.getBoundingBox().inflate(6), r -> true).get(0);
        CourierScene.hold(player, new ItemStack(Items.LEAD));
        player.interactOn(prey, InteractionHand.MAIN_HAND);

        Vec3 d = prey.getBoundingBox().getCenter().subtract(player.getEyePosition()).normalize();
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) Math.toDegrees(-Math.asin(d.y)));
        // 28 is the key code HunterKeysTest presses as ATTACK; the ticks in the loop below handle
        // the click.
        KeyMapping.click(InputConstants.Type.KEYBOARD.getOrCreate(28));
        for (int i = 0; i < 400 && prey.getHealth() == prey.getMaxHealth(); i++) TestHost.tick(1);
        assertTrue(prey.getHealth() < prey.getMaxHealth(), "the hunter hit its target");
        // A wound alone earns nothing; XP stays 0 while the victim lives.
        assertEquals(0, hunter.career().xp());

        // With an empty hand the owner attacks bare-handed each tick, for at most 400 ticks, until
        // the prey dies.
        CourierScene.hold(player, ItemStack.EMPTY);
        for (int i = 0; i < 400 && prey.isAlive(); i++) {
            player.attack(prey);
            TestHost.tick(1);
        }
        assertFalse(prey.isAlive());
        assertEquals(1, hunter.career().xp(), "credit for the wound, though the owner made the kill");

        // The player walks back before the desk at (3, 64, 0) is opened; twenty ticks pass before
        // the raven entries are read.
        CourierScene.walk(player, 2.5);
        CourierScene.clickWhenReady(player);
        RavenDeskMenu desk = CourierScene.openDesk(player, new BlockPos(3, 64, 0));
        TestHost.tick(20);
        RavenDeskRavenEntry entry = desk.getRavenEntries().get(0);
        assertEquals(1, RavenStats.value(entry.stats(), "xp"));
    }

    @Test
    void levelsAndXpRewardsFollowTheirThresholdsAndCaps() {
        TestHost.start();
        // Levels step up at 500 and reach 5 by 5000, where they stop: 499 is level 1, 500 and 1499
        // are 2, 4999 is 4, and even Integer.MAX_VALUE stays at 5.
        assertEquals(List.of(1, 2, 2, 4, 5, 5), List.of(RavenLevels.level(499), RavenLevels.level(500), RavenLevels.level(1499),
                RavenLevels.level(4999), RavenLevels.level(5000), RavenLevels.level(Integer.MAX_VALUE)));
        // Delivery XP has a floor of 10, which a negative input of -5 gets; 250 gives 35, and the
        // top is 100.
        assertEquals(List.of(10, 35, 100), List.of(RavenLevels.deliveryXp(-5), RavenLevels.deliveryXp(250), RavenLevels.deliveryXp(5000)));
        // Expedition XP is 0 at 2399 and 10 at 3000, and is capped at 100 however large the input.
        assertEquals(List.of(0, 10, 100), List.of(RavenLevels.expeditionXp(2399), RavenLevels.expeditionXp(3000), RavenLevels.expeditionXp(100000)));
    }
}
