/*
 * Two scenarios on a grass meadow. The first checks natural spawn placement, then hatches three
 * ravens and follows them through grouping, roaming and feeding, and resting once night falls. The
 * second hatches eggs one by one until a variant other than COMMON appears.
 */
package com.quavizo.ravenstower.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.entity.ai.RavenState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnPlacements;

import org.junit.jupiter.api.Test;

/** J15: wild ravens spawn (placement rule, spawn egg), get a variant, form a group, roam, feed and rest at night. */
class WildRavenTest {
    @Test
    void hatchedRavensGroupRoamFeedAndRestAtNight() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        RavenScene.meadow(level, 24);
        // The meadow spans x and z from -24 to 24 with grass at y 63. A spawn on top of it at y 64
        // passes, one inside the grass block at y 63 fails, and one at 30, 64, 30, beyond the
        // meadow, fails.
        assertTrue(SpawnPlacements.checkSpawnRules(ModEntities.RAVEN.get(), level, EntitySpawnReason.NATURAL, new BlockPos(0, 64, 0), RandomSource.create()));
        assertFalse(SpawnPlacements.checkSpawnRules(ModEntities.RAVEN.get(), level, EntitySpawnReason.NATURAL, new BlockPos(0, 63, 0), RandomSource.create()));
        assertFalse(SpawnPlacements.checkSpawnRules(ModEntities.RAVEN.get(), level, EntitySpawnReason.NATURAL, new BlockPos(30, 64, 30), RandomSource.create()));

        // Coordinates come in x, z pairs, so this hatches three ravens, at 4,4, 6,4 and 5,6.
        List<RavenEntity> ravens = RavenScene.hatchWild(player, 4, 4, 6, 4, 5, 6);
        assertEquals(3, ravens.size());
        // The spawn egg finishes each spawn: full health, and the hatchlings join one group.
        Set<Object> groups = new HashSet<>();
        for (RavenEntity raven : ravens) {
            assertEquals(raven.getMaxHealth(), raven.getHealth());
            assertNotNull(raven.getRavenGroup());
            groups.add(raven.getRavenGroup());
        }
        // Equal groups collapse in the set, so one entry means every hatchling reported the same
        // group, and that group must count all three.
        assertEquals(1, groups.size());
        assertEquals(3, ravens.get(0).getRavenGroup().size());

        boolean flew = false, fed = false, rested = false;
        // The flags build up over all ravens and ticks, so one raven may supply the flight and
        // another the feeding. The loop ends early once both are seen.
        for (int t = 0; t < 1200 && !(flew && fed); t++) {
            TestHost.tick(1);
            for (RavenEntity raven : ravens) {
                flew |= raven.getRavenState() == RavenState.FLYING;
                fed |= raven.isFeeding();
            }
        }
        assertTrue(flew, "no raven took off to roam");
        assertTrue(fed, "no raven fed on the meadow");

        // 14000 puts the day cycle into night, and any one raven then has up to 6000 ticks to
        // rest.
        level.setDayTime(14000);
        for (int t = 0; t < 6000 && !rested; t++) {
            TestHost.tick(1);
            rested = ravens.stream().anyMatch(RavenEntity::isResting);
        }
        assertTrue(rested, "the group did not rest at night");
    }

    @Test
    void spawnEggRollsTheVariant() {
        ServerPlayer player = TestHost.start();
        RavenScene.meadow(player.level(), 4);
        // COMMON is the unrolled default and comes up 36 times in 100: twenty eggs all giving it would be a broken roll.
        boolean rolled = false;
        for (int i = 0; i < 20 && !rolled; i++) {
            // Discarding each hatchling keeps it out of the next hatchWild result, which lists
            // only live ravens, so get(0) is the new one.
            RavenEntity raven = RavenScene.hatchWild(player, 0, 0).get(0);
            rolled = raven.getVariant() != RavenVariant.COMMON;
            raven.discard();
        }
        // With COMMON at 36 in 100, twenty COMMON rolls in a row have a chance of 0.36 to the 20th
        // power, about 1.3 in a billion.
        assertTrue(rolled);
    }
}
