/*
 * Builds the same scene twice: a CourierScene tower with a HUNTING courier raven for the starting
 * player, and a second joined player standing in it. A survival hit on the owner inside the tower
 * must set the raven's tower alarm on the attacker and lead to the attacker losing health. A
 * creative hit, or a hit far from the tower, must set none.
 */
package com.quavizo.ravenstower.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** J23: damage to the owner in the tower area makes the tower's ravens fight the attacker. */
class RavenTowerDefenceTest {
    @Test
    void ravensFightWhoeverHurtsTheOwnerInTheTower() {
        ServerPlayer owner = TestHost.start();
        CourierScene.tower(owner, 0, "Rookery");
        CourierRavenEntity raven = CourierScene.raven(owner, 0, RavenProfession.HUNTING);
        ServerPlayer intruder = TestHost.join("Intruder");
        intruder.setPos(2.5, 64, 6.5);
        TestHost.tick(40);

        intruder.attack(owner);
        // The alarm is checked with no tick in between, so it must be raised while the attack
        // itself is handled.
        assertTrue(raven.hasTowerAlarm());
        assertEquals(intruder, raven.getTowerAlarmTarget());
        float before = intruder.getHealth();
        // Stops at the first drop in the intruder's health, or after 300 ticks.
        for (int t = 0; t < 300 && intruder.getHealth() >= before; t++) TestHost.tick(1);
        assertTrue(intruder.getHealth() < before, "the raven did not fight the intruder");
    }

    @Test
    void creativeAttackersAndHitsOutsideTheTowerRaiseNoAlarm() {
        ServerPlayer owner = TestHost.start();
        CourierScene.tower(owner, 0, "Rookery");
        CourierRavenEntity raven = CourierScene.raven(owner, 0, RavenProfession.HUNTING);
        ServerPlayer intruder = TestHost.join("Intruder");
        intruder.setPos(2.5, 64, 6.5);
        TestHost.tick(40);

        intruder.setGameMode(GameType.CREATIVE);
        intruder.attack(owner);
        assertFalse(raven.hasTowerAlarm());
        intruder.setGameMode(GameType.SURVIVAL);
        // Back in survival, the same hit is repeated about 60 blocks away, so only the place
        // differs from the first case.
        owner.setPos(60.5, 64, 0.5);
        intruder.setPos(61.5, 64, 0.5);
        TestHost.tick(11);
        intruder.attack(owner);
        assertFalse(raven.hasTowerAlarm());
    }
}
