/*
 * Runs a per-raven order state machine for hunting ravens. command applies the owner's attack,
 * fetch and recall orders after range, aim and validity checks. assist watches the owner's
 * last-hurt timestamps and joins fights the owner starts or is pulled into. tickMovement drives
 * the current order each tick and returns whether it handled the raven's movement. maintenance
 * cancels orders when the expedition ends or the raven cannot carry. Targets that are recalled go
 * into an ignored set, so assist will not pick them again until start clears it; save and load
 * persist the whole state.
 */
package com.quavizo.ravenstower.hunter;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.entity.ai.RavenFlightClearance;
import com.quavizo.ravenstower.progression.RavenArtifacts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class HunterController {
	/**
	 * FOLLOW is the idle state. FETCH turns into DELIVER once something has been picked up.
	 */
	public enum Order { FOLLOW, ATTACK, FETCH, DELIVER }
	/**
	 * ownerAttackTick and ownerHurtTick hold the last owner timestamps seen, with -1 meaning not
	 * yet sampled. cargo holds at most two fetched stacks, and ignored holds the UUIDs of recalled
	 * targets.
	 */
	private final CourierRavenEntity raven; private Order order = Order.FOLLOW; private UUID targetId; private int ownerAttackTick = -1, ownerHurtTick = -1; private final Set<UUID> ignored = new HashSet<>(); private final List<ItemStack> cargo = new ArrayList<>(); private long orderStarted; public static final double COMMAND_RANGE = 12.0;
	public HunterController(CourierRavenEntity raven) { this.raven = raven; } public Order order() { return order; }
	/**
	 * Clears the ignored set and samples the owner's timestamps now, so combat from before the
	 * expedition does not trigger assist.
	 */
	public void start(ServerPlayer p) { ignored.clear(); ownerAttackTick = p.getLastHurtMobTimestamp(); ownerHurtTick = p.getLastHurtByMobTimestamp(); }
	/**
	 * The client reads a synced value. The server computes 12 plus the artifact range buff.
	 */
	public double commandRange() { return this.raven.level().isClientSide() ? this.raven.syncedCareerRange() : COMMAND_RANGE + RavenArtifacts.buffs(this.raven).range(); }
	/**
	 * target() casts the level to ServerLevel, so it can only be called on the server.
	 */
	private long now() { return raven.level().getGameTime(); } private ServerPlayer owner() { return raven.expedition().owner(); } private Entity target() { return targetId == null ? null : ((ServerLevel) raven.level()).getEntity(targetId); }
	/**
	 * A null entity fails the instanceof check and returns false; assist depends on this for a
	 * null candidate. Rejects the owner, creative or spectator players and the owner's other tamed
	 * ravens. Any other player is valid only if the owner is present and may harm them.
	 */
	public boolean validAttack(Entity e) {
		if (!(e instanceof LivingEntity living) || !living.isAlive() || e == raven || e.level() != raven.level() || e.isRemoved()) return false;
		if (e instanceof Player p && (p.isCreative() || p.isSpectator() || p.getUUID().equals(raven.getRavenOwnerUUID()))) return false;
		if (e instanceof TamedRavenEntity r && Objects.equals(r.getRavenOwnerUUID(), raven.getRavenOwnerUUID())) return false;
		ServerPlayer p = owner(); return !(e instanceof Player other) || (p != null && p.canHarmPlayer(other));
	}
	/**
	 * Allows non-empty item drops, any raven, and small animals at most 0.55 wide and 0.75 tall.
	 * Players, riders and carriers are excluded.
	 */
	public boolean validPickup(Entity e) {
		if (e == null || e == raven || !e.isAlive() || e.level() != raven.level() || e.isPassenger() || e.isVehicle() || e.isRemoved()) return false;
		if (e instanceof ItemEntity item) return !item.getItem().isEmpty();
		if (!(e instanceof LivingEntity) || e instanceof Player) return false;
		return e instanceof AbstractRavenEntity || (e instanceof Animal && e.getBbWidth() <= 0.55f && e.getBbHeight() <= 0.75f);
	}
	// action: 0 = attack, 1 = fetch, 2 = recall
	public boolean command(ServerPlayer player, int action, Entity entity) {
		// A recall (2) only needs an active expedition. Attack and fetch need the raven to be
		// following and in the same level. In every case the sender must be the living owner.
		if (raven.getProfession() != RavenProfession.HUNTING || !(action == 2 ? raven.expedition().active() : raven.expedition().following()) || !player.isAlive() || !player.getUUID().equals(raven.getRavenOwnerUUID()) || (action != 2 && player.level() != raven.level())) return false;
		if (action == 2) { recall(); return true; }
		// Range is measured from the player's eye to the target's bounding box, in squared terms:
		// a range of 12 allows up to 144.
		if (action < 0 || action > 1 || entity == null || entity.getBoundingBox().distanceToSqr(player.getEyePosition()) > commandRange() * commandRange() || !HunterTargeting.canAim(player, entity, action)) return false;
		if (action == 0 && !validAttack(entity) || action == 1 && !validPickup(entity)) return false;
		// recall() ends the previous order and drops its cargo first. The new target is then taken
		// out of ignored so assist can still act on it.
		recall(); ignored.remove(entity.getUUID()); targetId = entity.getUUID(); order = action == 0 ? Order.ATTACK : Order.FETCH; orderStarted = now();
		if (order == Order.ATTACK) raven.beginRevenge((LivingEntity) entity); return true;
	}
	/**
	 * Re-samples the owner's timestamps, so hits that landed during the cancelled order do not
	 * start assist right away.
	 */
	public void recall() { if (targetId != null) ignored.add(targetId); raven.endRevenge(); dropCargo(); targetId = null; order = Order.FOLLOW; ServerPlayer p = owner(); if (p != null) { ownerAttackTick = p.getLastHurtMobTimestamp(); ownerHurtTick = p.getLastHurtByMobTimestamp(); } }
	/**
	 * Does nothing while the raven is carrying. The first call with -1 only samples the
	 * timestamps. If both timestamps changed, the mob that hurt the owner wins, because it is
	 * checked second. The candidate must be valid, not ignored, and within 32 blocks (1024
	 * squared).
	 */
	private void assist() { if (order == Order.FETCH || order == Order.DELIVER) return; ServerPlayer p = owner(); if (p == null || !p.isAlive() || p.level() != raven.level() || !raven.expedition().following()) return; LivingEntity candidate = null; if (ownerAttackTick < 0) { ownerAttackTick = p.getLastHurtMobTimestamp(); ownerHurtTick = p.getLastHurtByMobTimestamp(); return; } if (p.getLastHurtMobTimestamp() != ownerAttackTick) { ownerAttackTick = p.getLastHurtMobTimestamp(); candidate = p.getLastHurtMob(); } if (p.getLastHurtByMobTimestamp() != ownerHurtTick) { ownerHurtTick = p.getLastHurtByMobTimestamp(); candidate = p.getLastHurtByMob(); } if (!validAttack(candidate) || ignored.contains(candidate.getUUID()) || raven.distanceToSqr(candidate) > 32 * 32) return; if (!candidate.getUUID().equals(targetId)) { dropCargo(); raven.endRevenge(); } targetId = candidate.getUUID(); order = Order.ATTACK; raven.beginRevenge(candidate); }
	public void maintenance() {
		if (raven.getProfession() != RavenProfession.HUNTING) return;
		// An ended expedition cancels any order except the idle one.
		if (!raven.expedition().active() && order != Order.FOLLOW) recall();
		// Fetch and deliver orders are cancelled while the raven is leashed, falling or blocked
		// from taking off.
		if ((raven.isLeashed() || raven.isFalling() || raven.isTakeoffBlocked()) && (order == Order.FETCH || order == Order.DELIVER)) recall();
		updateMark();
	}
	/**
	 * The mark mode is 0 with no expedition, 1 while following, 2 while attacking and 3 while
	 * fetching or delivering. An entity id is sent only for modes 2 and 3 with a living target;
	 * otherwise -1 is sent.
	 */
	private void updateMark() { Entity marked = target(); int mode = !raven.expedition().active() ? 0 : order == Order.ATTACK ? 2 : (order == Order.FETCH || order == Order.DELIVER ? 3 : 1); raven.updateHunterMark(marked != null && marked.isAlive() && mode > 1 ? marked.getId() : -1, mode); }
	public boolean delivering() { return order == Order.DELIVER; }
	public boolean tickMovement() {
		assist();
		if (order == Order.ATTACK) {
			// An invalid target is dropped without being added to ignored, unlike in recall().
			Entity e = target(); if (!validAttack(e)) { targetId = null; order = Order.FOLLOW; raven.endRevenge(); return false; }
			LivingEntity target = (LivingEntity) e;
			// While a strike is in progress the raven is not steered.
			if (raven.isAirAttackActive()) return true;
			if (raven.isAirAttackRetreating()) {
				Vec3 retreat = raven.getAirAttackRetreatTarget();
				if (retreat == null || raven.position().distanceToSqr(retreat) < 1.0) raven.finishAirAttackRetreat();
				else move(retreat);
				return true;
			}
			// Approach from behind the target, at about two thirds of its height.
			Vec3 approach = target.position().subtract(target.getLookAngle().multiply(1.4, 0.0, 1.4)).add(0.0, target.getBbHeight() * 0.7, 0.0);
			// Once within an air-attack distance of 2.0 the raven strikes; otherwise it keeps
			// closing in.
			if (raven.getAirAttackDistance(target) <= 2.0) raven.performAirAttack(target);
			else move(approach);
			return true;
		}
		if (order == Order.FETCH) {
			// The fetch gives up after 1200 game ticks, or when the target stops being pickable.
			Entity e = target(); if (!validPickup(e) || now() - orderStarted > 20 * 60) { recall(); return false; }
			// The raven must come within 1.5 blocks before picking up.
			if (raven.distanceToSqr(e) > 1.5 * 1.5) { move(e.position().add(0, 0.3, 0)); return true; }
			raven.triggerAnim("action_controller", "hunter_pick_up");
			if (e instanceof ItemEntity item) {
				// Sweeps drops within 2 blocks of the target's box, sorted by highest equipment
				// priority and then by nearest. It takes at most two stacks and discards their
				// entities.
				List<ItemEntity> nearby = raven.level().getEntitiesOfClass(ItemEntity.class, item.getBoundingBox().inflate(2), i -> i.isAlive() && !i.getItem().isEmpty());
				nearby.sort(Comparator.comparingInt((ItemEntity i) -> equipmentPriority(i.getItem())).reversed().thenComparingDouble(raven::distanceToSqr));
				for (ItemEntity drop : nearby) { if (cargo.size() >= 2) break; cargo.add(drop.getItem().copy()); drop.discard(); }
			} else if (!e.startRiding(raven, true, true)) { recall(); return false; }
			order = Order.DELIVER; return true;
		}
		if (order == Order.DELIVER) {
			ServerPlayer p = owner();
			// If the owner is gone, any cargo is dropped where the raven is.
			if (p == null || !p.isAlive()) { dropCargo(); targetId = null; order = Order.FOLLOW; return false; }
			if (p.level() != raven.level()) { dropCargo(); targetId = null; order = Order.FOLLOW; return false; }
			// The raven aims 3 blocks above the owner. If that point is blocked and no alternate
			// exists, it reports handled movement without moving, which makes it wait.
			Vec3 delivery = p.position().add(0, 3, 0);
			if (!RavenFlightClearance.isClearAt(raven, delivery)) {
				Vec3 alternate = raven.findTamedOwnerFlightPosition(p); if (alternate == null) return true; delivery = alternate;
			}
			Vec3 offset = raven.position().subtract(delivery);
			// Arrival means within 0.75 blocks horizontally and 0.5 vertically.
			if (offset.horizontalDistanceSqr() > 0.75 * 0.75 || Math.abs(offset.y) > 0.5) { move(delivery); return true; }
			// Any part of a stack that does not fit in the inventory is dropped at the owner.
			for (ItemStack stack : cargo) if (!stack.isEmpty()) { ItemStack remaining = stack.copy(); if (!p.addItem(remaining) && !remaining.isEmpty()) p.drop(remaining, false, Prediction.SERVER_ONLY); }
			cargo.clear(); for (Entity passenger : List.copyOf(raven.getPassengers())) passenger.stopRiding(); targetId = null; order = Order.FOLLOW; return true;
		}
		return false;
	}
	/**
	 * Returns 0 for anything that is not equippable and not a weapon. Otherwise it returns 100
	 * plus a tier found by substring of the item id, checked in the order shown: a diamond sword
	 * scores 150, a golden helmet 120 and a leather helmet 110.
	 */
	public static int equipmentPriority(ItemStack s) {
		String id = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
		boolean equipment = s.has(DataComponents.EQUIPPABLE) || s.has(DataComponents.WEAPON);
		if (!equipment) return 0;
		return 100 + (id.contains("netherite") ? 60 : id.contains("diamond") ? 50 : id.contains("iron") ? 40 : id.contains("chainmail") ? 30 : id.contains("gold") ? 20 : 10);
	}
	private void move(Vec3 p) { raven.expedition().moveForHunter(p); }
	/**
	 * Only runs on the server. Cargo spawns at the raven and any carried passenger is released.
	 */
	public void dropCargo() { if (!(raven.level() instanceof ServerLevel level)) return; for (ItemStack item : cargo) if (!item.isEmpty()) raven.spawnAtLocation(level, item); cargo.clear(); for (Entity passenger : List.copyOf(raven.getPassengers())) passenger.stopRiding(); }
	/**
	 * The target is written only when set, so load reads a missing target as null.
	 */
	public void save(ValueOutput out) { out.putString("order", order.name()); if (targetId != null) out.store("target", UUIDUtil.CODEC, targetId); out.putLong("started", orderStarted); out.store("items", ItemStack.CODEC.listOf(), cargo); out.store("ignored", UUIDUtil.CODEC.listOf(), List.copyOf(ignored)); out.putInt("owner_attack", ownerAttackTick); out.putInt("owner_hurt", ownerHurtTick); }
	/**
	 * An unknown order name falls back to FOLLOW. Missing timestamps load as -1, so assist samples
	 * them again before reacting.
	 */
	public void load(ValueInput in) { try { order = Order.valueOf(in.getStringOr("order", "FOLLOW")); } catch (IllegalArgumentException e) { order = Order.FOLLOW; } targetId = in.read("target", UUIDUtil.CODEC).orElse(null); orderStarted = in.getLongOr("started", 0); cargo.clear(); cargo.addAll(in.read("items", ItemStack.CODEC.listOf()).orElse(List.of())); ignored.clear(); ignored.addAll(in.read("ignored", UUIDUtil.CODEC.listOf()).orElse(List.of())); ownerAttackTick = in.getIntOr("owner_attack", -1); ownerHurtTick = in.getIntOr("owner_hurt", -1); }
}
