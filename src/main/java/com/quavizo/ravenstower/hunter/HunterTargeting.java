/*
 * Provides the aiming helpers for hunter commands. find casts a 12-block ray along the player's
 * view and stops at the first collider block. It returns the nearest eligible entity whose box,
 * grown by 0.2, the ray reaches before that block. canAim repeats the test for one given entity,
 * and HunterController.command relies on it. eligible applies the attack and fetch rules and never
 * allows the player's own hunting ravens.
 */
package com.quavizo.ravenstower.hunter;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class HunterTargeting {
	private HunterTargeting() {}

	public static Entity find(Player player, int action) {
		// Only 0 (attack) and 1 (fetch) can be aimed; any other action returns null.
		if (action < 0 || action > 1) return null;
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle().scale(12);
		Vec3 end = eye.add(look);
		BlockHitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// best starts at the squared distance to the block hit, so entities behind a wall lose.
		double best = eye.distanceToSqr(block.getLocation());
		Entity selected = null;
		// Candidates are collected from the player's box stretched along the look vector and grown
		// by 1.
		for (Entity entity : player.level().getEntities(player, player.getBoundingBox().expandTowards(look).inflate(1), e -> eligible(player, e, action))) {
			AABB box = entity.getBoundingBox().inflate(0.2);
			Optional<Vec3> hit = box.clip(eye, end);
			// An eye already inside the box counts as distance 0 and beats anything else.
			double distance = box.contains(eye) ? 0 : hit.isPresent() ? eye.distanceToSqr(hit.get()) : Double.POSITIVE_INFINITY;
			if (distance < best) { best = distance; selected = entity; }
		}
		return selected;
	}

	public static boolean canAim(Player player, Entity entity, int action) {
		if (entity == null || entity.level() != player.level() || !eligible(player, entity, action)) return false;
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getLookAngle().scale(12));
		Optional<Vec3> hit = entity.getBoundingBox().inflate(0.2).clip(eye, end);
		// When this passes, either the eye is inside the box or hit is present, so hit.get() below
		// is only reached when a value exists.
		if (!entity.getBoundingBox().inflate(0.2).contains(eye) && hit.isEmpty()) return false;
		BlockHitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// The entity must be strictly closer than the block hit, comparing squared distances.
		return entity.getBoundingBox().inflate(0.2).contains(eye) || eye.distanceToSqr(hit.get()) < eye.distanceToSqr(block.getLocation());
	}

	private static boolean eligible(Player player, Entity entity, int action) {
		if (!entity.isAlive() || entity.isSpectator()) return false;
		// A raven counts as owned if the player is its owner, or if it is a courier whose hunter
		// mark owner string equals the player's UUID.
		boolean owned = entity instanceof TamedRavenEntity r && (player.getUUID().equals(r.getRavenOwnerUUID()) || entity instanceof CourierRavenEntity courier && player.getUUID().toString().equals(courier.hunterMarkOwner()));
		if (owned && ((TamedRavenEntity) entity).getProfession() == RavenProfession.HUNTING) return false;
		// An attack can target any living entity that is not owned. Players qualify only if they
		// are not in creative or spectator mode and the aiming player may harm them.
		if (action == 0) return entity instanceof LivingEntity && !owned && (!(entity instanceof Player p) || (!p.isCreative() && !p.isSpectator() && player.canHarmPlayer(p)));
		// Fetch targets must not be riding or carrying anything.
		if (entity.isPassenger() || entity.isVehicle()) return false;
		return entity instanceof ItemEntity item && !item.getItem().isEmpty() || entity instanceof AbstractRavenEntity || entity instanceof Animal && entity.getBbWidth() <= 0.55f && entity.getBbHeight() <= 0.75f;
	}
}
