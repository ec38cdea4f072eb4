package com.quavizo.ravenstower.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J16: wild ravens flee a player and alarm their group, take revenge on a killer, and predators hunt them. */
class RavenThreatTest {
    @Test
    void approachedRavenFleesAndAlarmsGroupThenKillerMeetsRevenge() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        RavenScene.meadow(level, 24);
        // The third raven is out of the player's reach but in the same group.
        List<RavenEntity> ravens = RavenScene.hatchWild(player, 4, 4, 6, 4, 20, 4);
        TestHost.tick(5);
        RavenEntity first = ravens.get(0);
        RavenEntity far = ravens.get(2);
        assertEquals(first.getRavenGroup(), far.getRavenGroup());
        // A player in creative mode is no threat; in survival the same approach puts the raven to flight.
        player.setGameMode(GameType.CREATIVE);
        player.setPos(first.getX() + 2, 64, first.getZ());
        TestHost.tick(40);
        assertTrue(ravens.stream().noneMatch(RavenEntity::isFleeing));
        player.setGameMode(GameType.SURVIVAL);
        // The player comes up to the first raven from the side away from the far one, which the group may have drawn nearer.
        Vec3 away = first.position().subtract(far.position()).multiply(1, 0, 1).normalize();
        player.setPos(first.getX() + away.x * 6, 64, first.getZ() + away.z * 6);
        for (int t = 0; t < 40 && !first.isFleeing(); t++) TestHost.tick(1);
        assertTrue(first.isFleeing(), "the raven did not flee from the player");
        assertTrue(far.distanceTo(player) > 9);
        assertTrue(far.isFleeing() || far.hasGroupAlarm(), "the group was not alarmed");

        for (int hit = 0; hit < 40 && first.isAlive(); hit++) {
            player.attack(first);
            TestHost.tick(11);
        }
        assertTrue(!first.isAlive());
        TestHost.tick(2);
        for (RavenEntity other : ravens.subList(1, 3)) assertEquals(player, other.getRevengeTarget());
    }

    @Test
    void wolvesCatsAndOcelotsHuntRavens() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        RavenScene.meadow(level, 24);
        RavenScene.hatchWild(player, 4, 4);
        List<Mob> predators = List.of(EntityType.WOLF.create(level, EntitySpawnReason.SPAWN_ITEM_USE),
                EntityType.CAT.create(level, EntitySpawnReason.SPAWN_ITEM_USE), EntityType.OCELOT.create(level, EntitySpawnReason.SPAWN_ITEM_USE));
        int x = -8;
        for (Mob predator : predators) {
            predator.setPos(x += 4, 64, -4);
            level.addFreshEntity(predator);
        }
        for (int t = 0; t < 200 && !predators.stream().allMatch(p -> p.getTarget() != null); t++) TestHost.tick(1);
        for (Mob predator : predators) assertInstanceOf(RavenEntity.class, predator.getTarget(), predator.toString());
    }
}
