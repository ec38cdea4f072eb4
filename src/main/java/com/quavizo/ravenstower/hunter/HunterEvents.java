package com.quavizo.ravenstower.hunter;

import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.platform.event.LivingDeathEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * When a player dies, each hunting raven of theirs within 64 blocks that is on an active
 * expedition and attacking takes over the fight. If that raven's revenge target is a mob currently
 * targeting the dead player, the mob is switched to target the raven.
 */
public final class HunterEvents { public static void ownerDied(LivingDeathEvent event) { if (!(event.getEntity() instanceof ServerPlayer player)) return; for (CourierRavenEntity hunter : player.level().getEntitiesOfClass(CourierRavenEntity.class, player.getBoundingBox().inflate(64), r -> r.getProfession() == RavenProfession.HUNTING && r.expedition().active() && player.getUUID().equals(r.getRavenOwnerUUID()) && r.hunter().order() == HunterController.Order.ATTACK)) { LivingEntity opponent = hunter.getRevengeTarget(); if (opponent instanceof Mob mob && mob.getTarget() == player) mob.setTarget(hunter); } }
private HunterEvents() {}
}
