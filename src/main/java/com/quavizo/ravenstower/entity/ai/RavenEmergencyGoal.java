/*
 * Runs a raven's emergency behaviour as one AI goal that holds movement and look control: escaping
 * lava or other environmental damage, fleeing players and predators, guarding or escaping around a
 * nest, hunting a revenge target, and answering a tower alarm when tamed. canUse and
 * canContinueToUse choose the mode in a fixed priority order: leash, tamed tower alarm, juvenile,
 * environmental escape, falling or swimming, nesting defense, revenge, nest predator escape, then
 * plain flight. start sets up the chosen mode, and tick, run on every game tick, hands off to the
 * matching helper. Per-mode state lives in this goal's fields and is reset in stop, while revenge,
 * flee threats and alarms are held by the raven and its RavenGroup. Shared helpers pick flee,
 * wait, attack and landing points and check them against collisions, flight height limits, the
 * leash range, the nest radius and the tower flight route.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenVariantBonuses;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.feline.Ocelot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RavenEmergencyGoal extends Goal {

    /**
     * The raven this goal steers; every world query and movement request goes through it.
     */
    private final AbstractRavenEntity raven;

    /**
     * Threat being fled from, or for a tamed raven the tower alarm target; refreshed from the
     * raven's flee threat or from findDanger.
     */
    private LivingEntity danger;
    /**
     * Airborne flee destination, 16 blocks away from the threat and 4 blocks up with the height
     * clamped to the flight limits; the tower messenger escape reuses it for its own flight point.
     */
    private Vec3 fleeTarget;
    /**
     * True while the raven escapes by hopping on the ground because takeoff is blocked;
     * groundFleeTarget is then the hop destination.
     */
    private boolean hoppingFlee;
    private Vec3 groundFleeTarget;
    /**
     * Ticks left before the next panic hop; set to 8 after each hop, so a grounded raven hops at
     * most once every nine ticks.
     */
    private int groundHopCooldown;
    /**
     * Ticks left to search for a revenge target that is out of sight; drawn from 300-600 when a
     * search starts and lowered by one on each tick without sight.
     */
    private int revengeSearchTicks;
    /**
     * Kept as a double because the variant's attack rate drains it by a possibly fractional amount
     * each tick; it is raised after every strike.
     */
    private double attackCooldown;
    /**
     * Flank point behind and beside the revenge target that the raven reaches before diving; null
     * means a new flank is picked.
     */
    private Vec3 revengeAttackPosition;
    /**
     * Set once the raven is within 1.5 blocks of the flank point, after which it stops steering
     * there and moves in on the target.
     */
    private boolean revengeAttackApproach;
    /**
     * Hover point near the target used while the attack cooldown runs, replaced when
     * revengeWaitTicks runs out or the raven reaches it.
     */
    private Vec3 revengeWaitPosition;
    private int revengeWaitTicks;
    /**
     * Circling point around the nest during nesting defense; null makes the next tick draw a new
     * random spot.
     */
    private Vec3 nestingDefensePosition;
    /**
     * Position last seen changing and the ticks spent within a quarter block of it;
     * moveToDefenseFlightPosition uses the pair to abandon moves that make no progress.
     */
    private Vec3 defenseFlightProgressPosition;
    private int defenseFlightStuckTicks;
    /**
     * Stays true while the nest predator escape runs, which keeps shouldUseNestPredatorEscape true
     * until tickNestPredatorEscape finds the nest area clear.
     */
    private boolean nestPredatorEscape;
    private Vec3 nestPredatorEscapeTarget;
    /**
     * Keeps the goal running after the raven has left lava until tickLavaEscape reaches ground or
     * its 80-tick timer runs out.
     */
    private boolean lavaEscapeActive;
    private Vec3 lavaEscapeGroundTarget;
    private int lavaEscapeTicks;
    /**
     * Ticks until the next ground search; searches happen at most once every 20 ticks.
     */
    private int lavaEscapeSearchCooldown;
    /**
     * Marks that the current run is the leashed escape, so stop takes the leashed cleanup path and
     * skips the flee cleanup.
     */
    private boolean leashedEnvironmentalEscapeActive;
    private Vec3 leashedEnvironmentalEscapeTarget;
    /**
     * Ticks until the next target search or repath for the leashed escape, set to 10 after each.
     */
    private int leashedEnvironmentalEscapeRetryTicks;

    public RavenEmergencyGoal(AbstractRavenEntity raven) {
        this.raven = raven;
        // MOVE and LOOK keep other goals that use either flag from running at the same time as
        // this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Returning true makes tick run on every game tick, so all counters in this goal count real
     * ticks.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * A leashed wild adult may only move to escape environmental damage,
     * and only while it is neither falling nor swimming.
     */
    private boolean canEscapeEnvironmentOnLeash() {
        // Tamed and juvenile ravens never move on a leash; a wild adult only does so for a pending
        // environmental escape request while on the ground or in controlled flight.
        return !raven.isTamed()
                && !raven.isJuvenile()
                && raven.hasEnvironmentalEscapeRequest()
                && !raven.isFalling()
                && !raven.isSwimmingState();
    }

    @Override
    public boolean canUse() {
        // A leashed raven never flees or fights; only the environmental escape may run.
        if (raven.isLeashed()) {
            return canEscapeEnvironmentOnLeash();
        }
        // Tamed ravens only run this goal for a tower alarm they are able to answer, so none of
        // the wild checks below apply to them.
        if (raven.isTamed()) {
            return !raven.isLeashed()
                    && raven.hasTowerAlarm()
                    && raven.canRespondToTowerAlarm();
        }

        // Untamed juveniles never run this goal.
        if (raven.isJuvenile()) {
            return false;
        }

        // Environmental escape outranks every wild mode except a fall; lavaEscapeActive keeps it
        // chosen after the raven has left the lava.
        if (!raven.isFalling() && (raven.isInLava()
                || raven.hasEnvironmentalEscapeRequest()
                || this.lavaEscapeActive)) {
            return true;
        }

        // A falling or swimming raven takes part in none of the modes below.
        if (raven.isFalling()) {
            return false;
        }
        if (raven.isSwimmingState()) {
            return false;
        }

        // Nesting defense and revenge are driven by their own tick helpers and need no danger
        // entity.
        RavenGroup group = raven.getRavenGroup();
        if (group != null && group.isNestingDefense()) {
            return true;
        }
        if (raven.isInRevenge()) {
            return true;
        }

        // A flee threat set on the raven wins over scanning; otherwise findDanger looks within 8
        // blocks.
        this.danger = raven.getFleeThreat();
        if (this.danger == null) {
            this.danger = findDanger();
        }
        // While caring for the nest, a survival player or predator that does not count as a nest
        // predator danger is dropped, so the raven stays near the nest. Example: a wolf 7 blocks
        // away is 49 blocks squared, above the 25 limit, so it is ignored.
        if (isCaringForNest() && isNestEscapeThreat(this.danger) && !isNestPredatorDanger(this.danger)) {
            this.danger = null;
            raven.clearFleeThreat();
        }
        // Checked after the threat filter so a nest predator close enough still starts the escape.
        if (shouldUseNestPredatorEscape()) {
            return true;
        }
        // With nothing threatening the nest, the raven and group alarms are cleared and the goal
        // declines.
        if (isCaringForNest() && this.danger == null) {
            raven.clearGroupAlarm();
            if (group != null) {
                group.clearAlarmIfFinished();
            }
            return false;
        }
        // Plain flight runs for a danger entity or for a group alarm raised by another raven.
        return this.danger != null || raven.hasGroupAlarm();
    }

    @Override
    public boolean canContinueToUse() {
        // Repeats canUse's priority order but, unlike canUse, keeps the stored danger instead of
        // scanning again.
        if (raven.isLeashed()) {
            return canEscapeEnvironmentOnLeash();
        }
        if (raven.isTamed()) {
            return !raven.isLeashed()
                    && raven.hasTowerAlarm()
                    && raven.canRespondToTowerAlarm();
        }

        if (raven.isJuvenile()) {
            return false;
        }

        if (!raven.isFalling() && (raven.isInLava()
                || raven.hasEnvironmentalEscapeRequest()
                || this.lavaEscapeActive)) {
            return true;
        }

        if (raven.isFalling()) {
            return false;
        }

        if (raven.isSwimmingState()) {
            return false;
        }

        RavenGroup nestingGroup = raven.getRavenGroup();
        if (nestingGroup != null && nestingGroup.isNestingDefense()) {
            return true;
        }

        if (raven.isInRevenge()) {
            return true;
        }

        // While caring for the nest, the goal keeps running only as long as the predator escape
        // applies.
        if (isCaringForNest() && (this.danger == null || isNestEscapeThreat(this.danger))) {
            return shouldUseNestPredatorEscape();
        }

        // For a hopping flee the goal needs an alarm position from the flee threat or the group.
        // If takeoff is possible it keeps running so tick can switch to flight; otherwise it runs
        // until the raven is within 2 blocks horizontally of the ground target, e.g. offsets of
        // 1.5 and 1 give 3.25, which is not above 4, so it stops.
        if (this.hoppingFlee) {
            LivingEntity alarmThreat = raven.getFleeThreat();
            Vec3 alarmPos = alarmThreat != null ? alarmThreat.position() : null;
            if (alarmPos == null) {
                RavenGroup group = raven.getRavenGroup();
                if (group != null) {
                    alarmPos = group.getAlarmPosition();
                }
            }
            if (alarmPos == null) {
                return false;
            }

            if (!raven.isTakeoffBlocked()) {
                return true;
            }

            if (this.groundFleeTarget == null) {
                return false;
            }

            double dx = raven.getX() - this.groundFleeTarget.x;
            double dz = raven.getZ() - this.groundFleeTarget.z;
            return dx * dx + dz * dz > 4.0;
        }

        // An airborne flee lasts until navigation finishes its path.
        if (this.fleeTarget != null) {
            return !raven.getNavigation().isDone();
        }
        if (shouldUseNestPredatorEscape()) {
            return true;
        }
        return this.danger != null || raven.hasGroupAlarm();
    }

    @Override
    public void stop() {
        // Tamed ravens end revenge and fleeing only when neither swimming nor falling; the flee
        // threat and tower movement are cleared in every case.
        if (raven.isTamed()) {
            if (!raven.isSwimmingState() && !raven.isFalling()) {
                if (raven.isInRevenge() || raven.getRevengeTarget() != null) {
                    raven.endRevenge();
                }
                raven.endFleeing();
            }
            raven.clearFleeThreat();
            raven.stopTowerMovementCommand();
            this.danger = null;
            this.fleeTarget = null;
            this.revengeAttackPosition = null;
            this.revengeWaitPosition = null;
            this.revengeAttackApproach = false;
            this.defenseFlightProgressPosition = null;
            this.defenseFlightStuckTicks = 0;
            return;
        }
        // Lava escape state is dropped whenever a wild raven's goal stops, so the next run begins
        // with a fresh timer and search.
        this.lavaEscapeActive = false;
        this.lavaEscapeGroundTarget = null;
        this.lavaEscapeTicks = 0;
        this.lavaEscapeSearchCooldown = 0;

        // A leashed escape cleans up only its own state and halts all movement, leaving the flee
        // state alone.
        if (this.leashedEnvironmentalEscapeActive) {
            this.leashedEnvironmentalEscapeActive = false;
            this.leashedEnvironmentalEscapeTarget = null;
            this.leashedEnvironmentalEscapeRetryTicks = 0;
            this.stopLeashedEnvironmentalMovement();
            if (raven.onGround()) {
                raven.enterStand();
            }
            return;
        }
        this.nestPredatorEscape = false;
        this.nestPredatorEscapeTarget = null;
        this.defenseFlightProgressPosition = null;
        this.defenseFlightStuckTicks = 0;

        // While revenge is active the flee fields and alarms are left untouched, since the raven's
        // revenge continues beyond this run.
        if (raven.isInRevenge()) {
            return;
        }

        this.fleeTarget = null;
        this.danger = null;
        this.hoppingFlee = false;
        this.groundFleeTarget = null;
        // A swimming raven keeps its flee threat and alarms; only this goal's own fields are
        // cleared.
        if (raven.isSwimmingState()) {
            return;
        }
        raven.clearFleeThreat();
        raven.clearGroupAlarm();
        raven.endFleeing();
        // The group clears its alarm only if it considers the alarm finished.
        RavenGroup group = raven.getRavenGroup();
        if (group != null) {
            group.clearAlarmIfFinished();
        }
    }

    @Override
    public void start() {
        // The leashed target is chosen on the first tick, not here.
        if (raven.isLeashed() && raven.hasEnvironmentalEscapeRequest()) {
            this.leashedEnvironmentalEscapeActive = true;
            this.leashedEnvironmentalEscapeTarget = null;
            this.leashedEnvironmentalEscapeRetryTicks = 0;
            return;
        }

        // An escape that starts here gets 80 ticks to reach ground; the first tick runs a search
        // at once because the cooldown is zero.
        if (raven.isInLava() || raven.hasEnvironmentalEscapeRequest()) {
            this.lavaEscapeActive = true;
            this.lavaEscapeGroundTarget = null;
            this.lavaEscapeTicks = 80;
            this.lavaEscapeSearchCooldown = 0;
            return;
        }

        // A tower defender begins revenge on the alarm target, while other tamed ravens flee from
        // it as messengers.
        if (raven.isTamed() && raven.hasTowerAlarm()) {
            this.danger = raven.getTowerAlarmTarget();
            this.fleeTarget = null;
            this.revengeAttackPosition = null;
            this.revengeWaitPosition = null;
            this.defenseFlightProgressPosition = null;
            this.defenseFlightStuckTicks = 0;
            if (raven.isTowerDefender()) {
                raven.clearFleeThreat();
                raven.beginRevenge(this.danger);
            } else {
                raven.setFleeThreat(this.danger);
                raven.beginFleeing();
            }
            return;
        }

        RavenGroup nestingGroup = raven.getRavenGroup();
        // During nesting defense either the predator escape starts with an immediate first tick,
        // or flight state is cleared so tickNestingDefense picks a circling spot.
        if (nestingGroup != null && nestingGroup.isNestingDefense()) {
            if (shouldUseNestPredatorEscape()) {
                this.nestPredatorEscape = true;
                this.nestPredatorEscapeTarget = null;
                this.groundHopCooldown = 0;
                this.tickNestPredatorEscape();
                return;
            }
            this.fleeTarget = null;
            this.danger = null;
            this.hoppingFlee = false;
            this.groundFleeTarget = null;
            this.nestingDefensePosition = null;
            return;
        }

        // Revenge is already set on the raven and tickRevenge needs no setup.
        if (raven.isInRevenge()) {
            return;
        }

        if (shouldUseNestPredatorEscape()) {
            this.nestPredatorEscape = true;
            this.nestPredatorEscapeTarget = null;
            this.groundHopCooldown = 0;
            this.tickNestPredatorEscape();
            return;
        }

        this.fleeTarget = null;
        this.hoppingFlee = false;
        this.groundHopCooldown = 0;
        this.groundFleeTarget = null;

        // The group's alarm position is set to the danger so other ravens in the group can react
        // to the same place.
        if (this.danger != null) {
            RavenGroup group = raven.getRavenGroup();
            if (group != null) {
                group.setAlarmPosition(this.danger.position());
                group.alarm();
            }

            // Example: raven at (10, 64, 0) and danger at (7, 64, -4) give away (3, 0, 4), length
            // 5, scaled to (9.6, 0, 12.8), so the raw target is (19.6, 68, 12.8) before the height
            // clamp.
            Vec3 away = raven.position().subtract(this.danger.position());
            // When raven and danger are almost at the same spot the vector cannot be normalized,
            // so a random horizontal direction with components in [-0.5, 0.5) is used.
            if (away.lengthSqr() < 1.0E-4) {
                away = new Vec3(raven.getRandom().nextDouble() - 0.5, 0, raven.getRandom().nextDouble() - 0.5);
            }
            away = away.normalize().scale(16.0);

            Vec3 rawTarget = raven.position().add(away).add(0, 4.0, 0);
            this.fleeTarget = new Vec3(rawTarget.x, raven.clampFlightY(rawTarget.x, rawTarget.z, rawTarget.y), rawTarget.z);
            // A grounded raven that cannot take off hops instead, toward a point 16 blocks away
            // measured only horizontally.
            this.hoppingFlee = raven.isTakeoffBlocked() && raven.onGround();
            if (this.hoppingFlee) {
                Vec3 groundAway = raven.position().subtract(this.danger.position());
                groundAway = new Vec3(groundAway.x, 0, groundAway.z);
                if (groundAway.lengthSqr() < 1.0E-4) {
                    groundAway = new Vec3(raven.getRandom().nextDouble() - 0.5, 0, raven.getRandom().nextDouble() - 0.5);
                }
                this.groundFleeTarget = raven.position().add(groundAway.normalize().scale(16.0));
            }

            raven.beginFleeing();
        }
        // Navigation only starts when takeoff is possible; hops are driven from tick.
        if (!raven.isTakeoffBlocked() && this.fleeTarget != null) {
            raven.getNavigation().moveTo(this.fleeTarget.x, this.fleeTarget.y, this.fleeTarget.z, 1.5);
        }
    }

    @Override
    public void tick() {
        // A leashed raven only runs the leashed escape, whatever else is pending.
        if (raven.isLeashed()) {
            this.tickLeashedEnvironmentalEscape();
            return;
        }

        // tickLavaEscape returns true while it owns movement; tamed, juvenile, leashed and falling
        // ravens always get false.
        if (this.tickLavaEscape()) {
            return;
        }

        // A defender restarts revenge when the alarm target changes, dropping the old flank and
        // wait points; other tamed ravens run the messenger escape.
        if (raven.isTamed()) {
            if (!raven.hasTowerAlarm() || !raven.canRespondToTowerAlarm()) {
                return;
            }
            LivingEntity towerThreat = raven.getTowerAlarmTarget();
            if (raven.isTowerDefender()) {
                if (raven.getRevengeTarget() != towerThreat) {
                    this.revengeAttackPosition = null;
                    this.revengeWaitPosition = null;
                    raven.beginRevenge(towerThreat);
                }
                this.tickRevenge();
            } else {
                this.tickTowerMessengerEscape(towerThreat);
            }
            return;
        }

        RavenGroup nestingGroup = raven.getRavenGroup();
        // The nest predator escape outranks nesting defense but never interrupts revenge.
        if (!raven.isInRevenge() && shouldUseNestPredatorEscape()) {
            this.tickNestPredatorEscape();
            return;
        }
        if (raven.isInRevenge()) {
            this.tickRevenge();
            return;
        }
        if (nestingGroup != null && nestingGroup.isNestingDefense()) {
            this.tickNestingDefense();
            return;
        }
        // Outside the nest modes any leftover predator escape state is dropped.
        this.nestPredatorEscape = false;
        this.nestPredatorEscapeTarget = null;

        // Takeoff became possible during a hopping flee, so the raven switches to flight away from
        // the threat or, with no threat entity, from the group's alarm position; danger then stays
        // null in that case.
        if (this.hoppingFlee && !raven.isTakeoffBlocked()) {
            LivingEntity alarmThreat = raven.getFleeThreat();
            Vec3 alarmPos = alarmThreat != null ? alarmThreat.position() : null;
            if (alarmPos == null) {
                RavenGroup group = raven.getRavenGroup();
                if (group != null) {
                    alarmPos = group.getAlarmPosition();
                }
            }

            if (alarmPos != null) {
                this.hoppingFlee = false;
                this.groundFleeTarget = null;
                this.danger = alarmThreat;
                Vec3 away = raven.position().subtract(alarmPos);
                if (away.lengthSqr() < 1.0E-4) {
                    away = new Vec3(raven.getRandom().nextDouble() - 0.5, 0, raven.getRandom().nextDouble() - 0.5);
                }

                away = away.normalize().scale(16.0);
                Vec3 rawTarget = raven.position().add(away).add(0, 4.0, 0);
                this.fleeTarget = new Vec3(rawTarget.x,
                        raven.clampFlightY(rawTarget.x, rawTarget.z, rawTarget.y),
                        rawTarget.z);
                raven.beginFleeing();
                raven.getNavigation().moveTo(this.fleeTarget.x, this.fleeTarget.y, this.fleeTarget.z, 1.5);
                return;
            }
        }

        // Navigation is stopped so path following does not fight the hops; each hop aims at the
        // block containing the ground target.
        if (this.hoppingFlee && raven.isTakeoffBlocked() && raven.onGround()) {
            if (this.groundFleeTarget == null) {
                return;
            }

            raven.getNavigation().stop();
            if (this.groundHopCooldown > 0) {
                this.groundHopCooldown--;
                return;
            }

            raven.panicHopToward(net.minecraft.core.BlockPos.containing(this.groundFleeTarget));
            this.groundHopCooldown = 8;
            return;
        }

        // The danger is refreshed every tick from the flee threat or a new 8-block scan.
        this.danger = raven.getFleeThreat();
        if (this.danger == null) {
            this.danger = findDanger();
        }
        // With no danger entity the raven reacts only to a group alarm.
        if (this.danger == null) {
            if (!raven.hasGroupAlarm()) {
                return;
            }

            // Grounded without takeoff: a horizontal ground target away from the alarm position is
            // chosen once and kept for the rest of the hopping flee.
            if (raven.isTakeoffBlocked() && raven.onGround()) {
                RavenGroup group = raven.getRavenGroup();
                Vec3 alarmPos = group != null ? group.getAlarmPosition() : null;
                if (alarmPos == null) {
                    return;
                }

                if (!this.hoppingFlee || this.groundFleeTarget == null) {
                    Vec3 away = raven.position().subtract(alarmPos);
                    away = new Vec3(away.x, 0, away.z);
                    if (away.lengthSqr() < 1.0E-4) {
                        away = new Vec3(raven.getRandom().nextDouble() - 0.5, 0, raven.getRandom().nextDouble() - 0.5);
                    }
                    this.groundFleeTarget = raven.position().add(away.normalize().scale(16.0));
                    this.hoppingFlee = true;
                }

                raven.getNavigation().stop();
                if (this.groundHopCooldown > 0) {
                    this.groundHopCooldown--;
                    return;
                }

                raven.panicHopToward(net.minecraft.core.BlockPos.containing(this.groundFleeTarget));
                this.groundHopCooldown = 8;
                return;
            }

            // In the air the raven takes a new 16-block leg each time navigation finishes, so it
            // keeps moving as long as the alarm lasts.
            if (!raven.isFleeing()) {
                raven.beginFleeing();
            }
            if (raven.getNavigation().isDone()) {
                RavenGroup group = raven.getRavenGroup();
                Vec3 alarmPos = group != null ? group.getAlarmPosition() : null;
                Vec3 away;
                if (alarmPos != null) {
                    away = raven.position().subtract(alarmPos);
                    away = new Vec3(away.x, 0, away.z);
                } else {
                    // A random angle already gives a unit vector; the near-zero check below only
                    // matters when the raven sits right on the alarm position.
                    double angle = raven.getRandom().nextDouble() * Math.PI * 2;
                    away = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                }
                if (away.lengthSqr() < 1.0E-4) {
                    away = new Vec3(raven.getRandom().nextDouble() - 0.5, 0, raven.getRandom().nextDouble() - 0.5);
                }

                away = away.normalize().scale(16.0);
                Vec3 rawTarget = raven.position().add(away).add(0, 4.0, 0);
                this.fleeTarget = new Vec3(rawTarget.x,
                        raven.clampFlightY(rawTarget.x, rawTarget.z, rawTarget.y),
                        rawTarget.z);
                raven.getNavigation().moveTo(this.fleeTarget.x, this.fleeTarget.y, this.fleeTarget.z, 1.5);
            }
            return;
        }

        // 64 is 8 blocks squared: within that range, or when the danger is the raven's own flee
        // threat, the group alarm follows the danger and fleeing begins if takeoff is possible.
        double distance = raven.distanceToSqr(this.danger);
        if (raven.getFleeThreat() == this.danger || distance <= 64) {
            RavenGroup group = raven.getRavenGroup();
            if (group != null) {
                group.setAlarmPosition(this.danger.position());
            }

            Vec3 away = raven.position().subtract(this.danger.position());
            if (away.lengthSqr() < 1.0E-4) {
                away = new Vec3(raven.getRandom().nextDouble() - 0.5, 0, raven.getRandom().nextDouble() - 0.5);
            }

            if (!raven.isFleeing() && !raven.isTakeoffBlocked()) {
                raven.beginFleeing();
            }
        }
    }


    /**
     * Circles the nest, flying at the height of the nearest player standing
     * close to it, or above the nest when no player is there.
     */
    private void tickNestingDefense() {
        // Nothing happens once the group has left nesting defense; a lost nest position ends the
        // defense.
        RavenGroup group = raven.getRavenGroup();
        if (group == null || !group.isNestingDefense()) {
            return;
        }

        BlockPos nestPos = group.getNestPos();
        if (nestPos == null) {
            group.stopNestingDefense();
            return;
        }

        Vec3 nestCenter = Vec3.atCenterOf(nestPos);
        // Players are searched in a 6-by-6 column around the nest center, from the world's lowest
        // height up to NEST_DEFENSE_HEIGHT above the nest; creative and spectator players are left
        // out.
        java.util.List<Player> players = raven.level().getEntitiesOfClass(
                Player.class,
                new AABB(
                        nestCenter.x - 3.0,
                        raven.level().getMinY(),
                        nestCenter.z - 3.0,
                        nestCenter.x + 3.0,
                        nestPos.getY() + RavenGroup.NEST_DEFENSE_HEIGHT,
                        nestCenter.z + 3.0),
                player -> player.isAlive() && !player.isCreative() && !player.isSpectator());

        // Closeness is measured to the nest center, not to the raven.
        Player closestPlayer = null;
        double closestDistance = Double.MAX_VALUE;
        for (Player player : players) {
            double distance = player.position().distanceToSqr(nestCenter);
            if (distance < closestDistance) {
                closestDistance = distance;
                closestPlayer = player;
            }
        }

        // Example: with no player and a nest block at y 70, its center is 70.5 and the raven aims
        // for 72.5; with a player standing at y 68 it aims for 69.5.
        double targetY;
        if (closestPlayer != null) {
            targetY = closestPlayer.getY() + 1.5;
        } else {
            targetY = nestCenter.y + 2.0;
        }

        raven.enterFlying(false);

        // A new spot is drawn when there is none, when the raven is within 1.5 blocks of it (2.25
        // squared), or when navigation has finished.
        boolean needsNewSpot = nestingDefensePosition == null
                || raven.position().distanceToSqr(nestingDefensePosition) <= 2.25
                || raven.getNavigation().isDone();
        if (needsNewSpot) {
            // The spot lies on a random ring 2 to 5 blocks around the nest center.
            double angle = raven.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 2.0 + raven.getRandom().nextDouble() * 3.0;
            double x = nestPos.getX() + 0.5 + Math.cos(angle) * radius;
            double z = nestPos.getZ() + 0.5 + Math.sin(angle) * radius;
            BlockPos col = BlockPos.containing(x, raven.getY(), z);
            raven.level().getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    col);
            // The height is clamped to the raven's flight limits and then shifted to a
            // collision-free position.
            double y = raven.clampFlightY(x, z, targetY);
            nestingDefensePosition = raven.findCollisionFreeFlightPosition(
                    new Vec3(x, y, z));
            // With no free position found, the next tick tries another random spot.
            if (nestingDefensePosition == null) {
                return;
            }
        }

        // When the wanted height moves by more than a quarter block, for example as the player
        // climbs, the spot is re-placed at the new height.
        if (nestingDefensePosition != null) {
            double currentVigilY = raven.clampFlightY(
                    nestingDefensePosition.x,
                    nestingDefensePosition.z,
                    targetY);
            if (Math.abs(currentVigilY - nestingDefensePosition.y) > 0.25) {
                nestingDefensePosition = raven.findCollisionFreeFlightPosition(
                        new Vec3(
                                nestingDefensePosition.x,
                                currentVigilY,
                                nestingDefensePosition.z));
                if (nestingDefensePosition == null) {
                    nestingDefensePosition = null;
                    return;
                }
            }
        }

        // A refused or stuck move drops the spot so the next tick draws another.
        if (!moveToDefenseFlightPosition(nestingDefensePosition, 1.0)) {
            nestingDefensePosition = null;
        }
    }

    /**
     * Hunts the revenge target: waits out the attack cooldown nearby, then
     * approaches from behind the target and strikes. While defending a nest,
     * the chase stays within ten blocks of it.
     */
    private void tickRevenge() {
        LivingEntity target = raven.getRevengeTarget();
        RavenGroup group = raven.getRavenGroup();

        // Revenge on a creative or spectator player ends at once, through the group when there is
        // one so the group decides, otherwise on the raven alone.
        if (target instanceof Player playerTarget
                && (playerTarget.isCreative() || playerTarget.isSpectator())) {
            revengeAttackPosition = null;
            revengeAttackApproach = false;
            revengeWaitPosition = null;
            revengeWaitTicks = 0;
            revengeSearchTicks = 0;
            raven.getNavigation().stop();
            if (group != null) {
                group.stopRevengeAgainst(target);
            } else {
                raven.endRevenge();
            }
            return;
        }
        // Read once per tick; when true, wait points, flank points and dives are kept inside the
        // nest defense area.
        boolean nestingDefenseAttack =
                group != null && group.isNestingDefenseAttack();

        // Revenge ends on a dead or removed target, with all flank and wait state reset.
        if (target == null || !target.isAlive() || target.isRemoved()) {
            revengeAttackPosition = null;
            revengeAttackApproach = false;
            revengeWaitPosition = null;
            revengeWaitTicks = 0;

            // A player who dies while the group guards stolen eggs starts the
            // group's death-drop wait before revenge against them ends.
            RavenGroup searchGroup = raven.getRavenGroup();
            if (target instanceof Player player
                    && searchGroup != null
                    && searchGroup.isGuardingStolenEggs()) {
                searchGroup.beginStolenEggDeathDropWait(player);
                searchGroup.stopRevengeAgainst(player);
            } else if (searchGroup != null) {
                searchGroup.stopRevengeAgainst(target);
            } else {
                raven.endRevenge();
            }
            return;
        }

        // A target in another dimension ends revenge the same way.
        if (target.level() != raven.level()) {
            revengeAttackPosition = null;
            revengeAttackApproach = false;
            revengeWaitPosition = null;
            revengeWaitTicks = 0;
            if (group != null) {
                group.stopRevengeAgainst(target);
            } else {
                raven.endRevenge();
            }
            return;
        }

        // While an air attack is in progress movement is left to it.
        if (raven.isAirAttackActive()) {
            return;
        }

        // After a strike the raven flies back to its retreat point and ends the retreat within 1.5
        // blocks of it.
        if (raven.isAirAttackRetreating()) {
            Vec3 returnTarget = raven.getAirAttackRetreatTarget();
            if (returnTarget != null) {
                Vec3 safeReturn = returnTarget;
                if (nestingDefenseAttack) {
                    // Keep the retreat within the defended nest area.
                    safeReturn = clampToNestingDefenseArea(returnTarget, group);
                }
                if (!moveToDefenseFlightPosition(safeReturn, 1.25)) {
                    // The move was rejected; end the retreat instead.
                    raven.finishAirAttackRetreat();
                    return;
                }
                if (raven.position().distanceToSqr(safeReturn) <= 2.25) {
                    raven.finishAirAttackRetreat();
                }
                return;
            }
        }

        // Line of sight splits revenge into attacking and searching.
        boolean hasSight = raven.getSensing().hasLineOfSight(target);
        if (hasSight) {
            revengeSearchTicks = 0;
            // The last seen position is recorded so a later search starts there.
            raven.updateLastKnownRevengePosition(target.position());
            raven.enterFlying(false);

            // Cooldown phase: it drains by the variant's attack rate each tick, so with a rate of
            // 2.0 a cooldown of 40 lasts 20 ticks, during which the raven hovers near the target.
            if (attackCooldown > 0) {
                attackCooldown -= RavenVariantBonuses.attackRate(raven);
                revengeAttackPosition = null;
                revengeAttackApproach = false;

                // A new hover point is drawn when there is none, when its timer has run out, or
                // once the raven is within 1.5 blocks of it.
                if (revengeWaitPosition == null
                        || revengeWaitTicks <= 0
                        || raven.position().distanceToSqr(revengeWaitPosition) <= 2.25) {
                    // The point lies on a ring 4 to 8 blocks around the target, 2 to 5 blocks
                    // above its feet.
                    double angle = raven.getRandom().nextDouble() * Math.PI * 2.0;
                    double radius = 4.0 + raven.getRandom().nextDouble() * 4.0;
                    double waitX = target.getX() + Math.cos(angle) * radius;
                    double waitZ = target.getZ() + Math.sin(angle) * radius;
                    double waitY = target.getY() + 2.0
                            + raven.getRandom().nextDouble() * 3.0;
                    waitY = raven.clampFlightY(
                            waitX,
                            waitZ,
                            waitY);
                    revengeWaitPosition = clampToNestingDefenseArea(
                            new Vec3(waitX, waitY, waitZ),
                            group);
                    // Tamed ravens move to a new point every 15-35 ticks, wild ones every 60-80
                    // ticks.
                    revengeWaitTicks = raven.isTamed()
                            ? 15 + raven.getRandom().nextInt(21)
                            : 60 + raven.getRandom().nextInt(21);
                }

                revengeWaitTicks--;
                if (!moveToDefenseFlightPosition(
                        revengeWaitPosition,
                        1.0)) {
                    revengeWaitPosition = null;
                    revengeWaitTicks = 0;
                }
                return;
            }

            // Cooldown over, so the hover point is dropped and the attack sequence begins.
            revengeWaitPosition = null;
            revengeWaitTicks = 0;

            // The flank sits 4 blocks behind the target's horizontal facing, 2.5 blocks to a
            // random side and 1.5 up. Example: a target facing +z gives behind (0, 0, -4) and
            // right (-1, 0, 0), so with side 2.5 the offset is (-2.5, 1.5, -4).
            if (revengeAttackPosition == null) {
                Vec3 lookDirection = target.getLookAngle();
                Vec3 horizontalLook = new Vec3(lookDirection.x, 0, lookDirection.z);
                // A target looking straight up or down has no horizontal facing, so +z is used.
                if (horizontalLook.lengthSqr() < 1.0E-4) {
                    horizontalLook = new Vec3(0, 0, 1);
                }
                horizontalLook = horizontalLook.normalize();

                Vec3 behind = horizontalLook.scale(-4.0);
                Vec3 right = new Vec3(-horizontalLook.z, 0, horizontalLook.x);
                double side = raven.getRandom().nextBoolean() ? 2.5 : -2.5;

                Vec3 wanted = target.position()
                        .add(behind)
                        .add(right.scale(side))
                        .add(0, 1.5, 0);
                double clampedY = raven.clampFlightY(
                        wanted.x,
                        wanted.z,
                        wanted.y);
                revengeAttackPosition = clampToNestingDefenseArea(
                        new Vec3(wanted.x, clampedY, wanted.z),
                        group);
                revengeAttackApproach = false;
            }

            // The raven flies to the flank until within 1.5 blocks; a refused move discards the
            // flank so a new one is drawn next tick.
            if (!revengeAttackApproach) {
                double distanceToPosition = raven.position().distanceTo(revengeAttackPosition);
                if (distanceToPosition > 1.5) {
                    if (!moveToDefenseFlightPosition(
                            revengeAttackPosition,
                            1.15)) {
                        revengeAttackPosition = null;
                        revengeAttackApproach = false;
                    }
                    return;
                }
                revengeAttackApproach = true;
            }

            /*
             * Keep the Raven at the selected behind/side flank until the
             * target's facing points away from it, then attack.
             */
            Vec3 playerLook = target.getLookAngle();
            Vec3 playerToRaven = raven.position().subtract(target.position());
            playerLook = new Vec3(playerLook.x, 0, playerLook.z);
            playerToRaven = new Vec3(playerToRaven.x, 0, playerToRaven.z);
            if (playerLook.lengthSqr() > 1.0E-4 && playerToRaven.lengthSqr() > 1.0E-4) {
                // A dot product above 0.35 means the raven lies within about 70 degrees of the
                // target's horizontal facing.
                double facingDot = playerLook.normalize().dot(playerToRaven.normalize());
                // The target is looking toward the Raven; pick a new flank.
                if (facingDot > 0.35) {
                    revengeAttackPosition = null;
                    revengeAttackApproach = false;
                    return;
                }
            }

            // The dive aims one block above the target's feet: along the tower route for a tower
            // alarm, clamped to the nest area during a nest attack, and straight at the target
            // otherwise.
            if (raven.isTamed() && raven.hasTowerAlarm()) {
                Vec3 towerApproach = findTowerDefensePosition(
                        new Vec3(target.getX(), target.getY() + 1.0, target.getZ()));
                if (!moveToDefenseFlightPosition(
                        towerApproach,
                        1.6)) {
                    // The tower route refused to move; recompute next tick.
                    revengeAttackPosition = null;
                    revengeAttackApproach = false;
                    return;
                }
            } else if (nestingDefenseAttack) {
                Vec3 defenseApproach = clampToNestingDefenseArea(
                        new Vec3(
                                target.getX(),
                                target.getY() + 1.0,
                                target.getZ()),
                        group);
                raven.getNavigation().moveTo(
                        defenseApproach.x,
                        defenseApproach.y,
                        defenseApproach.z,
                        0,
                        1.6);
            } else {
                raven.getNavigation().moveTo(
                        target.getX(),
                        target.getY() + 1.0,
                        target.getZ(),
                        0,
                        1.6);
            }

            // Without a nest position the nest attack is ended by the group.
            if (nestingDefenseAttack) {
                BlockPos nest = group.getNestPos();
                if (nest == null) {
                    group.stopNestingDefenseAttack();
                    return;
                }
                double nestX = nest.getX() + 0.5;
                double nestZ = nest.getZ() + 0.5;
                double targetDx = target.getX() - nestX;
                double targetDz = target.getZ() - nestZ;
                if (targetDx * targetDx + targetDz * targetDz > 100.0) {
                    // Do not attack targets more than ten blocks from the nest.
                    revengeAttackApproach = false;
                    revengeAttackPosition = null;
                    revengeWaitPosition = null;
                    revengeWaitTicks = 0;
                    return;
                }
            }

            // The strike waits until the raven is within 1.6 of the target; until then the dive
            // continues on later ticks.
            double effectiveAirAttackDistance =
                    raven.getAirAttackDistance(target);
            if (effectiveAirAttackDistance > 1.6) {
                raven.clampFlightY(
                        target.getX(),
                        target.getZ(),
                        target.getY() + 1.0);
                return;
            }

            // Checked again right before striking so a target that left the ten-block area is
            // never hit.
            if (nestingDefenseAttack) {
                BlockPos nest = group.getNestPos();
                if (nest == null) {
                    group.stopNestingDefenseAttack();
                    return;
                }
                double nestX = nest.getX() + 0.5;
                double nestZ = nest.getZ() + 0.5;
                double targetDx = target.getX() - nestX;
                double targetDz = target.getZ() - nestZ;
                if (targetDx * targetDx + targetDz * targetDz > 100.0) {
                    revengeAttackApproach = false;
                    revengeAttackPosition = null;
                    revengeWaitPosition = null;
                    revengeWaitTicks = 0;
                    return;
                }
            }
            // Cooldown is added rather than assigned, so a leftover negative value carries over:
            // at -0.5 a roll of 17 leaves 16.5. Clearing the flank makes the next cycle start with
            // hovering.
            raven.performAirAttack(target);
            if (nestingDefenseAttack) {
                // 17-35 ticks while defending the nest.
                attackCooldown += 17 + raven.getRandom().nextInt(19);
            } else {
                // 35-70 ticks otherwise.
                attackCooldown += 35 + raven.getRandom().nextInt(36);
            }
            revengeAttackPosition = null;
            revengeAttackApproach = false;
        } else {
            // Without sight the flank is dropped, since the target may have moved.
            revengeAttackPosition = null;
            revengeAttackApproach = false;
            if (nestingDefenseAttack) {
                // Without sight, circle above the nest instead of searching.
                revengeSearchTicks = 0;
                revengeWaitPosition = null;
                revengeWaitTicks = 0;
                // The nest search point lies on a ring 2 to 5 blocks around the nest, 2 to 4
                // blocks above the nest block.
                BlockPos nest = group.getNestPos();
                if (nest == null) {
                    group.stopNestingDefenseAttack();
                    return;
                }
                double angle = raven.getRandom().nextDouble() * Math.PI * 2.0;
                double radius = 2.0 + raven.getRandom().nextDouble() * 3.0;
                double x = nest.getX() + 0.5 + Math.cos(angle) * radius;
                double z = nest.getZ() + 0.5 + Math.sin(angle) * radius;
                BlockPos col = BlockPos.containing(x, raven.getY(), z);
                raven.level().getHeightmapPos(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        col);
                double searchY = nest.getY() + 2.0 + raven.getRandom().nextDouble() * 2.0;
                searchY = raven.clampFlightY(x, z, searchY);
                raven.enterFlying(false);
                raven.getNavigation().moveTo(x, searchY, z, 1.0);
                return;
            }
            // A search lasts 300 to 600 ticks from the first tick without sight, and sight resets
            // it.
            if (revengeSearchTicks <= 0) {
                revengeSearchTicks = 300 + raven.getRandom().nextInt(301);
            }

            // On every tick without sight the raven heads for a new random point within 4 blocks
            // of the last known position, 3 to 6 blocks above the highest motion-blocking non-leaf
            // block there.
            Vec3 last = raven.getLastKnownRevengePosition();
            if (last != null) {
                raven.enterFlying(false);
                double searchX = last.x + raven.getRandom().nextInt(9) - 4;
                double searchZ = last.z + raven.getRandom().nextInt(9) - 4;

                BlockPos col = BlockPos.containing(searchX, raven.getY(), searchZ);
                BlockPos airPos = raven.level().getHeightmapPos(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col);

                double rawY = airPos.getY() + 3.0 + raven.getRandom().nextInt(4);
                double clampedY = raven.clampFlightY(searchX, searchZ, rawY);
                raven.getNavigation().moveTo(searchX, clampedY, searchZ, 1.0);
            }

            // When the search expires the group handles it if there is one; otherwise revenge
            // simply ends.
            revengeSearchTicks--;
            if (revengeSearchTicks <= 0) {
                if (group != null) {
                    group.onRavenRevengeSearchExpired(raven, target);
                } else {
                    raven.endRevenge();
                }
            }
        }
    }

    /**
     * Flies toward a defensive position if the way there is clear. Returns
     * false when the move is refused or the Raven has stopped making progress.
     */
    private boolean moveToDefenseFlightPosition(Vec3 requestedTarget,
            double speed) {
        // Tamed Ravens answering a tower alarm must stay on the tower route.
        if (raven.isTamed() && raven.hasTowerAlarm()) {
            // A step the tower route disallows, or a point not clear for flight, is refused
            // outright.
            if (!RavenTowerFlightRoute.isAllowedStep(
                    raven,
                    raven.position(),
                    requestedTarget)
                    || !RavenFlightClearance.isClearAt(raven, requestedTarget)) {
                return false;
            }
            Vec3 pos = raven.position();
            // Moving more than a quarter block (0.0625 squared) from the saved position counts as
            // progress and resets the stuck count.
            if (defenseFlightProgressPosition == null
                    || pos.distanceToSqr(defenseFlightProgressPosition)
                            > 0.0625) {
                defenseFlightProgressPosition = pos;
                defenseFlightStuckTicks = 0;
            } else {
                defenseFlightStuckTicks++;
                if (defenseFlightStuckTicks >= 60) {
                    // No progress for 60 ticks: stop the tower movement.
                    raven.stopTowerMovementCommand();
                    defenseFlightProgressPosition = null;
                    defenseFlightStuckTicks = 0;
                    return false;
                }
            }
            // Tower moves go through flyToLandingColumn, and true is returned without a path
            // check.
            raven.flyToLandingColumn(
                    requestedTarget.x,
                    requestedTarget.y,
                    requestedTarget.z,
                    speed);
            return true;
        }

        // Other ravens allow 40 ticks without progress before giving up.
        Vec3 pos = raven.position();
        if (defenseFlightProgressPosition == null
                || pos.distanceToSqr(defenseFlightProgressPosition) > 0.0625) {
            defenseFlightProgressPosition = pos;
            defenseFlightStuckTicks = 0;
        } else if (++defenseFlightStuckTicks >= 40) {
            // No progress for 40 ticks: give up on this move instead of
            // staying wedged against the same blocks.
            raven.getNavigation().stop();
            defenseFlightProgressPosition = null;
            defenseFlightStuckTicks = 0;
            return false;
        }
        // Only the raven's bounding box moved to the target is tested, not the space along the
        // way.
        Vec3 offset = requestedTarget.subtract(raven.position());
        boolean collisionFree = raven.level().noCollision(
                raven, raven.getBoundingBox().move(offset));
        if (!collisionFree) {
            defenseFlightProgressPosition = null;
            defenseFlightStuckTicks = 0;
            return false;
        }
        // Accuracy 0 asks navigation to end on the exact block; the result is returned so callers
        // drop targets that cannot be pathed to.
        boolean moved = raven.getNavigation().moveTo(
                requestedTarget.x,
                requestedTarget.y,
                requestedTarget.z,
                0,
                speed);
        if (!moved) {
            defenseFlightProgressPosition = null;
            defenseFlightStuckTicks = 0;
        }
        return moved;
    }

    /**
     * Picks the point closest to the wanted target that the tower route
     * allows and that is clear for flight; falls back to the current position.
     */
    private Vec3 findTowerDefensePosition(Vec3 wantedTarget) {
        Vec3 current = raven.position();
        // The wanted point is first cut back to the distance the tower route allows in one move.
        Vec3 cappedWanted = current.add(
                RavenTowerFlightRoute.limitMovement(
                        raven,
                        wantedTarget.subtract(current)));
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;

        // 48 candidates: the first is the capped point, 1 to 23 are jittered around it, and 24 to
        // 47 around the current position, each up to 3 blocks sideways and 1.5 up or down.
        for (int attempt = 0; attempt < 48; attempt++) {
            Vec3 candidate;
            if (attempt == 0) {
                candidate = cappedWanted;
            } else {
                Vec3 center = attempt < 24 ? cappedWanted : current;
                candidate = center.add(
                        raven.getRandom().nextDouble() * 6.0 - 3.0,
                        raven.getRandom().nextDouble() * 3.0 - 1.5,
                        raven.getRandom().nextDouble() * 6.0 - 3.0);
            }

            if (!RavenTowerFlightRoute.isAllowedStep(raven, current, candidate)
                    || !RavenFlightClearance.isClearAt(raven, candidate)) {
                continue;
            }

            // Candidates are scored by distance to the uncapped target, so the best valid point
            // leans toward it; with no valid candidate the raven stays where it is.
            double score = candidate.distanceToSqr(wantedTarget);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        return best != null ? best : current;
    }


    /**
     * Keeps attack and wait destinations within ten blocks of the defended
     * nest and moves them to a collision-free flight position.
     */
    private Vec3 clampToNestingDefenseArea(Vec3 target, RavenGroup group) {
        // A tower alarm overrides the nest area, using the tower route search instead.
        if (raven.isTamed() && raven.hasTowerAlarm()) {
            return findTowerDefensePosition(target);
        }
        // Outside a nest attack the target is only moved to a collision-free position, or kept as
        // is when none is found.
        if (group == null || !group.isNestingDefenseAttack()
                || group.getNestPos() == null) {
            Vec3 free = raven.findCollisionFreeFlightPosition(target);
            return free == null ? target : free;
        }
        BlockPos nest = group.getNestPos();
        double centerX = nest.getX() + 0.5;
        double centerZ = nest.getZ() + 0.5;
        double dx = target.x - centerX;
        double dz = target.z - centerZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double clampedX = target.x;
        double clampedZ = target.z;
        // Points beyond NEST_DEFENSE_RADIUS are pulled onto that circle along the same bearing; a
        // point twice the radius away is scaled by 0.5.
        if (distance > RavenGroup.NEST_DEFENSE_RADIUS) {
            double scale = RavenGroup.NEST_DEFENSE_RADIUS / distance;
            clampedX = centerX + dx * scale;
            clampedZ = centerZ + dz * scale;
        }
        // The height is clamped after the horizontal pull, since the flight limits depend on the
        // column.
        double y = raven.clampFlightY(clampedX, clampedZ, target.y);
        Vec3 clamped = new Vec3(clampedX, y, clampedZ);

        Vec3 adjusted = raven.findCollisionFreeFlightPosition(clamped);
        return adjusted != null ? adjusted : clamped;
    }

    /**
     * Returns the nearest living entity within 8 blocks of the raven's bounding box that counts as
     * a danger: survival players and predators, limited while caring for a nest to those that are
     * nest predator dangers.
     */
    private LivingEntity findDanger() {
        AABB area = raven.getBoundingBox().inflate(8.0);
        List<LivingEntity> nearby = raven.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                entity -> entity != raven && entity.isAlive()
        );

        LivingEntity closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : nearby) {
            boolean isDanger = false;
            if (entity instanceof Player player) {
                isDanger = !player.isCreative()
                        && !player.isSpectator()
                        && (!isCaringForNest() || isNestPredatorDanger(player));
            }
            if (isPredator(entity)) {
                isDanger = !isCaringForNest() || isNestPredatorDanger(entity);
            }
            if (!isDanger) continue;

            double distance = raven.distanceToSqr(entity);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = entity;
            }
        }

        return closest;
    }

    /**
     * Matched by type alone, so tamed wolves and cats count too, as do villagers.
     */
    private boolean isPredator(LivingEntity entity) {
        return entity instanceof Wolf
                || entity instanceof Cat
                || entity instanceof Ocelot
                || entity instanceof Villager;
    }

    /**
     * Predators and players in survival count as threats to a nest.
     */
    private boolean isNestEscapeThreat(LivingEntity entity) {
        return isPredator(entity)
                || (entity instanceof Player player
                && !player.isCreative()
                && !player.isSpectator());
    }

    /**
     * Nest care requires a nesting group, a known nest position and the raven being in the nest's
     * dimension.
     */
    private boolean isCaringForNest() {
        RavenGroup group = raven.getRavenGroup();
        return group != null
                && group.isNesting()
                && group.getNestPos() != null
                && group.isInNestDimension(raven);
    }

    /**
     * Returns the nearest nest predator danger within a 5-block box, or null when the raven is not
     * caring for a nest.
     */
    private LivingEntity findNestPredator() {
        if (!isCaringForNest()) return null;
        java.util.List<LivingEntity> predators = raven.level().getEntitiesOfClass(
                LivingEntity.class,
                raven.getBoundingBox().inflate(5.0),
                this::isNestPredatorDanger
        );
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity predator : predators) {
            double distance = raven.distanceToSqr(predator);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = predator;
            }
        }
        return best;
    }

    /**
     * A flee threat that is neither a predator nor a survival player rules out the nest escape.
     * Otherwise it applies while the escape is already running, while the stored danger qualifies,
     * or when a scan finds one.
     */
    private boolean shouldUseNestPredatorEscape() {
        if (!isCaringForNest()) return false;
        LivingEntity alarmThreat = raven.getFleeThreat();
        if (alarmThreat != null && !isNestEscapeThreat(alarmThreat)) {
            return false;
        }
        return this.nestPredatorEscape
                || isNestPredatorDanger(this.danger)
                || findNestPredator() != null;
    }

    /**
     * The nest area is 7 blocks horizontally around the nest center (49 squared); height is
     * ignored.
     */
    private boolean isBackInNestArea() {
        RavenGroup group = raven.getRavenGroup();
        Vec3 nest = Vec3.atCenterOf(group.getNestPos());
        double dx = raven.getX() - nest.x;
        double dz = raven.getZ() - nest.z;
        return dx * dx + dz * dz <= 49.0;
    }

    /**
     * Draws 16 points 2 to 7 blocks from the nest center, at least 2 blocks above it or at the
     * raven's height if higher, and keeps those that remain within 7 blocks after the
     * collision-free adjustment. It prefers the point farthest from the predator or, with none,
     * the nearest to the raven: squared distances 9 and 25 score -9 and -25, so the first wins.
     */
    private Vec3 findNestEscapeFlightTarget(LivingEntity predator) {
        RavenGroup group = raven.getRavenGroup();
        Vec3 nest = Vec3.atCenterOf(group.getNestPos());
        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        for (int i = 0; i < 16; i++) {
            double angle = raven.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 2.0 + raven.getRandom().nextDouble() * 5.0;
            double x = nest.x + Math.cos(angle) * radius;
            double z = nest.z + Math.sin(angle) * radius;
            double y = raven.clampFlightY(x, z, Math.max(nest.y + 2.0, raven.getY()));
            Vec3 candidate = raven.findCollisionFreeFlightPosition(new Vec3(x, y, z));
            if (candidate == null) continue;
            double dx = candidate.x - nest.x;
            double dz = candidate.z - nest.z;
            if (dx * dx + dz * dz > 49.0) continue;
            double score = predator == null
                    ? -raven.position().distanceToSqr(candidate)
                    : candidate.distanceToSqr(predator.position());
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Flies to a spot near the nest away from the predator, or hops there on
     * the ground when takeoff is blocked. Ends once no predator is near and
     * the Raven is back in the nest area.
     */
    private void tickNestPredatorEscape() {
        // A leashed raven abandons the escape and stops moving.
        if (raven.isLeashed()) {
            this.nestPredatorEscape = false;
            this.nestPredatorEscapeTarget = null;
            raven.getNavigation().stop();
            raven.endFleeing();
            return;
        }
        // The flag is set every tick so the escape keeps being chosen until the end condition
        // below is met.
        this.nestPredatorEscape = true;
        this.danger = findNestPredator();
        this.fleeTarget = null;
        this.hoppingFlee = false;
        this.groundFleeTarget = null;

        // The escape ends only when no predator is near and the raven is back within the nest
        // area; alarms are cleared at that point.
        if (this.danger == null && isBackInNestArea()) {
            this.nestPredatorEscape = false;
            this.nestPredatorEscapeTarget = null;
            raven.getNavigation().stop();
            raven.clearFleeThreat();
            raven.clearGroupAlarm();
            raven.endFleeing();
            raven.getRavenGroup().clearAlarmIfFinished();
            return;
        }

        // With takeoff blocked the raven hops toward the ground column under an escape point, only
        // if that column has valid support; the 8-tick cooldown restarts even when no hop was
        // made.
        if (raven.isTakeoffBlocked()) {
            raven.getNavigation().stop();
            raven.endFleeing();
            if (raven.isResting()) raven.leaveResting();
            if (raven.onGround()) {
                if (this.groundHopCooldown > 0) {
                    this.groundHopCooldown--;
                    return;
                }

                Vec3 target = findNestEscapeFlightTarget(this.danger);
                if (target != null) {
                    BlockPos stand = raven.level().getHeightmapPos(
                            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            BlockPos.containing(target));
                    if (raven.isValidGroundSupport(stand.below())) {
                        raven.panicHopToward(stand);
                    }
                }
                this.groundHopCooldown = 8;
            }
            return;
        }

        // A new escape point is drawn when there is none, when the raven is within one block of
        // it, or when navigation has finished.
        boolean reached = this.nestPredatorEscapeTarget != null
                && raven.position().distanceToSqr(this.nestPredatorEscapeTarget) <= 1.0;
        if (this.nestPredatorEscapeTarget == null || reached
                || raven.getNavigation().isDone()) {
            this.nestPredatorEscapeTarget = findNestEscapeFlightTarget(this.danger);
        }
        if (this.nestPredatorEscapeTarget == null) {
            raven.getNavigation().stop();
            return;
        }

        raven.beginFleeing();
        // A resting raven is marked as fleeing but given no movement this tick.
        if (raven.isResting()) return;
        if (!moveToDefenseFlightPosition(this.nestPredatorEscapeTarget, 1.6)) {
            this.nestPredatorEscapeTarget = null;
        }
    }

    /**
     * Only survival players and predators within 5 blocks (25 squared) can qualify. Players always
     * do. A predator does when the escape is running or it is the flee threat, or otherwise only
     * when its velocity points toward the raven: a wolf at the origin moving (0.2, 0, 0) with the
     * raven at (3, 0, 0) gives 0.6, a standing wolf gives 0.
     */
    private boolean isNestPredatorDanger(LivingEntity entity) {
        if (entity == null || !entity.isAlive() || !isNestEscapeThreat(entity)) return false;
        if (raven.distanceToSqr(entity) > 25.0) return false;
        if (entity instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        if (this.nestPredatorEscape || entity == raven.getFleeThreat()) {
            return true;
        }
        Vec3 towardRaven = raven.position().subtract(entity.position());
        return entity.getDeltaMovement().dot(towardRaven) > 1.0E-4;
    }


    /**
     * Clears navigation, pins the move target to the current position at speed 0 and zeroes all
     * input axes, so nothing keeps pulling the raven.
     */
    private void stopLeashedEnvironmentalMovement() {
        raven.getNavigation().stop();
        raven.getMoveControl().setWantedPosition(
                raven.getX(),
                raven.getY(),
                raven.getZ(),
                0.0);
        raven.setSpeed(0.0F);
        raven.setXxa(0.0F);
        raven.setYya(0.0F);
        raven.setZza(0.0F);
    }

    /** Whether a position stays inside the leash range and, when nesting, the nest area. */
    private boolean isWithinSafeLeashedEscapeArea(Vec3 desired) {
        Entity leashHolder = raven.getLeashHolder();
        if (leashHolder == null || leashHolder.level() != raven.level()) {
            return false;
        }

        // Example: an elastic distance of 6, holder width 0.6 and raven width 0.5 leave 3.9 blocks
        // between the two centers.
        double maxCenterDistance = raven.leashElasticDistance()
                - leashHolder.getBbWidth()
                - raven.getBbWidth()
                - 1.0;
        // A leash too short for any margin rejects every position.
        if (maxCenterDistance <= 0.0) {
            return false;
        }

        // The raven's bounding box center is shifted by the move, so the check uses the box the
        // raven would have at the destination.
        Vec3 desiredCenter = raven.getBoundingBox()
                .getCenter()
                .add(desired.subtract(raven.position()));
        if (desiredCenter.distanceToSqr(
                leashHolder.getBoundingBox().getCenter())
                > maxCenterDistance * maxCenterDistance) {
            return false;
        }

        // A nesting raven also has to stay within 7 blocks of the nest horizontally.
        if (isCaringForNest()) {
            Vec3 nest = Vec3.atCenterOf(raven.getRavenGroup().getNestPos());
            double dx = desired.x - nest.x;
            double dz = desired.z - nest.z;
            double maxNestRadius = 7.0;
            if (dx * dx + dz * dz > maxNestRadius * maxNestRadius) {
                return false;
            }
        }
        if (raven.isControlledAirState()) {
            // While hovering, stay at most one block above solid terrain.
            double solidY =
                    raven.getSolidTerrainY(desired.x, desired.z);
            // The 0.01 allows for rounding right at the one-block limit.
            if (desired.y > solidY + 1.0 + 0.01) {
                return false;
            }
        }

        return true;
    }

    /** Nearest safe landing spot within three blocks, away from the damage position. */
    private Vec3 findLeashedEnvironmentalEscapeTarget() {
        // Without a recorded damage position there is nothing to move away from.
        Vec3 harmfulPosition = raven.getEnvironmentalDamagePosition();
        if (harmfulPosition == null) {
            return null;
        }

        BlockPos origin = raven.blockPosition();
        boolean airborne = raven.isControlledAirState();
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;

        // Checks 147 foot positions: a 7-by-7 square around the raven, one block up, level and one
        // block down.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos feet = origin.offset(dx, dy, dz);
                    if (!raven.level().hasChunkAt(feet)
                            || !raven.isValidGroundSupport(feet.below())) {
                        continue;
                    }
                    BlockState support =
                            raven.level().getBlockState(feet.below());
                    BlockState body = raven.level().getBlockState(feet);
                    // The foot block must be air and the support must not be magma.
                    if (!body.isAir() || support.is(Blocks.MAGMA_BLOCK)) {
                        continue;
                    }

                    // An airborne raven aims one block above the landing surface, which keeps it
                    // within the hover height limit.
                    Vec3 candidate = new Vec3(
                            feet.getX() + 0.5,
                            raven.getLandingSurfaceY(feet)
                                    + (airborne ? 1.0 : 0.0),
                            feet.getZ() + 0.5);
                    // A candidate must be at least half a block (0.25 squared) from the damage
                    // position, inside the leash and nest limits, and free of collisions.
                    if (candidate.distanceToSqr(harmfulPosition) < 0.25
                            || !isWithinSafeLeashedEscapeArea(candidate)
                            || !raven.level().noCollision(
                                    raven,
                                    raven.getBoundingBox().move(
                                            candidate.subtract(raven.position())))) {
                        continue;
                    }

                    // The nearest candidate to the raven wins.
                    double score = candidate.distanceToSqr(raven.position());
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }
        }

        return best;
    }

    /** One step of a leashed Raven moving away from environmental damage. */
    private void tickLeashedEnvironmentalEscape() {
        // Marked active on every tick so stop takes the leashed cleanup path.
        this.leashedEnvironmentalEscapeActive = true;

        // Once the request is cleared the raven halts, and canContinueToUse ends the goal.
        if (!raven.hasEnvironmentalEscapeRequest()) {
            this.stopLeashedEnvironmentalMovement();
            return;
        }
        // A leashed raven that is neither on the ground nor in controlled flight does not steer.
        if (!raven.onGround() && !raven.isControlledAirState()) {
            this.stopLeashedEnvironmentalMovement();
            return;
        }

        if (this.leashedEnvironmentalEscapeRetryTicks > 0) {
            this.leashedEnvironmentalEscapeRetryTicks--;
        }

        Vec3 target = this.leashedEnvironmentalEscapeTarget;
        // A target that has left the allowed area, for example because the leash holder moved, is
        // dropped so a new search can run immediately.
        if (target != null && !isWithinSafeLeashedEscapeArea(target)) {
            this.stopLeashedEnvironmentalMovement();
            this.leashedEnvironmentalEscapeTarget = null;
            this.leashedEnvironmentalEscapeRetryTicks = 0;
            target = null;
        }
        // Searches happen at most once every 10 ticks, even when they find nothing.
        if (target == null && this.leashedEnvironmentalEscapeRetryTicks == 0) {
            target = findLeashedEnvironmentalEscapeTarget();
            this.leashedEnvironmentalEscapeTarget = target;
            this.leashedEnvironmentalEscapeRetryTicks = 10;
        }
        if (target == null) {
            this.stopLeashedEnvironmentalMovement();
            return;
        }

        // Within 0.4 blocks (0.16 squared) the escape is done: the request is cleared and
        // canContinueToUse ends the goal.
        if (raven.distanceToSqr(target) <= 0.16) {
            raven.clearEnvironmentalEscapeRequest();
            this.stopLeashedEnvironmentalMovement();
            if (raven.onGround()) {
                raven.enterStand();
            }
            return;
        }

        if (raven.isControlledAirState()) {
            raven.enterIdleFlying();
        } else {
            raven.enterWalk();
        }

        // The path is rebuilt when navigation finishes and every 10 ticks; a path with any node
        // outside the allowed area is rejected, which also drops the target.
        if (raven.getNavigation().isDone()
                || this.leashedEnvironmentalEscapeRetryTicks == 0) {
            Path path = raven.getNavigation().createPath(
                    BlockPos.containing(target), 0);
            boolean reachable = path != null && path.canReach();
            if (reachable) {
                for (int i = 0; i < path.getNodeCount(); i++) {
                    Vec3 pathStep = Vec3.atBottomCenterOf(path.getNodePos(i));
                    if (!isWithinSafeLeashedEscapeArea(pathStep)) {
                        reachable = false;
                        break;
                    }
                }
            }

            if (!reachable || !raven.getNavigation().moveTo(path, 0.8)) {
                this.stopLeashedEnvironmentalMovement();
                this.leashedEnvironmentalEscapeTarget = null;
            }
            this.leashedEnvironmentalEscapeRetryTicks = 10;
        }
    }

    /**
     * Samples random columns up to twelve blocks away for the nearest safe
     * landing spot: solid support, no fluid, fire or harmful plants, away from
     * the damage position and, when nesting, within the nest area.
     */
    private Vec3 findLavaEscapeGroundTarget() {
        BlockPos origin = raven.blockPosition();
        Vec3 harmfulPosition = raven.getEnvironmentalDamagePosition();
        RavenGroup group = raven.getRavenGroup();
        // Nest limits apply only while the raven is caring for a nest.
        Vec3 nestCenter = isCaringForNest()
                ? Vec3.atCenterOf(group.getNestPos()) : null;
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;

        // 64 random columns with offsets from -12 to 12 each way; every height from 8 above down
        // to 4 below is tested, so one column can give several candidates.
        for (int attempt = 0; attempt < 64; attempt++) {
            int dx = raven.getRandom().nextInt(25) - 12;
            int dz = raven.getRandom().nextInt(25) - 12;
            for (int y = 8; y >= -4; y--) {
                BlockPos pos = origin.offset(dx, y, dz);
                if (!raven.level().hasChunkAt(pos)) {
                    continue;
                }
                BlockState below = raven.level().getBlockState(pos.below());
                if (!raven.isValidGroundSupport(pos.below())
                        || below.is(Blocks.MAGMA_BLOCK)) {
                    continue;
                }
                BlockState body = raven.level().getBlockState(pos);
                if (!body.getFluidState().isEmpty()
                        || body.is(Blocks.FIRE)
                        || body.is(Blocks.SOUL_FIRE)
                        || body.is(Blocks.CACTUS)
                        || body.is(Blocks.SWEET_BERRY_BUSH)
                        || body.is(Blocks.WITHER_ROSE)) {
                    continue;
                }

                Vec3 target = new Vec3(pos.getX() + 0.5,
                        raven.getLandingSurfaceY(pos),
                        pos.getZ() + 0.5);
                // Candidates within 2 blocks (4 squared) of the damage position are skipped.
                if (harmfulPosition != null
                        && target.distanceToSqr(harmfulPosition) < 4.0) {
                    continue;
                }
                if (nestCenter != null) {
                    double nestDx = target.x - nestCenter.x;
                    double nestDz = target.z - nestCenter.z;
                    double nestRadius = 7.0;
                    if (nestDx * nestDx + nestDz * nestDz
                            > nestRadius * nestRadius) {
                        continue;
                    }
                }
                if (!raven.level().noCollision(
                        raven, raven.getBoundingBox().move(
                                target.subtract(raven.position())))) {
                    continue;
                }
                // The nearest passing candidate to the raven wins.
                double distance = target.distanceToSqr(raven.position());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = target;
                }
            }
        }
        return best;
    }

    /**
     * Moves a wild adult Raven out of lava or other environmental damage
     * toward safe ground. Returns true while the escape controls movement.
     */
    private boolean tickLavaEscape() {
        // Tamed, juvenile, leashed and falling ravens never run this escape and lose any active
        // one.
        if (raven.isTamed() || raven.isJuvenile()
                || raven.isLeashed()
                || raven.isFalling()) {
            this.lavaEscapeActive = false;
            return false;
        }

        // The timer refills on every tick spent in lava, so the 80 ticks count from leaving it; a
        // new request starts a fresh escape only when none is active.
        if (raven.isInLava()) {
            this.lavaEscapeActive = true;
            this.lavaEscapeTicks = 80;
        } else if (raven.hasEnvironmentalEscapeRequest()
                && !this.lavaEscapeActive) {
            this.lavaEscapeActive = true;
            this.lavaEscapeGroundTarget = null;
            this.lavaEscapeTicks = 80;
            this.lavaEscapeSearchCooldown = 0;
        }

        if (!this.lavaEscapeActive) {
            return false;
        }

        if (--this.lavaEscapeTicks <= 0) {
            // Give up on the escape after it times out.
            this.lavaEscapeActive = false;
            this.lavaEscapeGroundTarget = null;
            return false;
        }
        // Cancel any landing while escaping.
        raven.setLandingInProgress(false);

        // The first search happens on the first tick, and later ones every 20 ticks.
        if (this.lavaEscapeSearchCooldown > 0) {
            this.lavaEscapeSearchCooldown--;
        }
        if (this.lavaEscapeSearchCooldown == 0) {
            this.lavaEscapeGroundTarget = findLavaEscapeGroundTarget();
            this.lavaEscapeSearchCooldown = 20;
        }

        // Out of lava with a ground target, the request is cleared; the escape ends within one
        // block horizontally of the target.
        Vec3 ground = this.lavaEscapeGroundTarget;
        if (ground != null && !raven.isInLava()) {
            double dx = ground.x - raven.getX();
            double dz = ground.z - raven.getZ();
            raven.clearEnvironmentalEscapeRequest();
            if (dx * dx + dz * dz <= 1.0) {
                this.lavaEscapeActive = false;
                this.lavaEscapeGroundTarget = null;
                return false;
            }
        }

        // Without takeoff the raven walks there when grounded, or in mid-air is nudged 0.1 per
        // tick toward the target while its vertical velocity is kept.
        if (raven.isTakeoffBlocked()) {
            if (ground != null) {
                if (raven.onGround()) {
                    raven.enterWalk();
                    raven.getNavigation().moveTo(
                            ground.x, ground.y, ground.z, 1.0);
                } else {
                    Vec3 push = new Vec3(ground.x - raven.getX(),
                            0, ground.z - raven.getZ());
                    if (push.lengthSqr() > 1.0E-4) {
                        push = push.normalize().scale(0.10);
                        raven.setDeltaMovement(
                                push.x, raven.getDeltaMovement().y, push.z);
                    }
                }
            }
            return true;
        }

        // In lava the raven rises 0.3 per tick; if that space is blocked and a ground target
        // exists, it is pushed 0.18 sideways toward the target instead.
        raven.enterFlying(false);
        if (raven.isInLava()) {
            raven.getNavigation().stop();
            Vec3 lift = new Vec3(0, 0.30, 0);
            if (!raven.level().noCollision(
                    raven, raven.getBoundingBox().expandTowards(lift))
                    && ground != null) {
                Vec3 push = new Vec3(ground.x - raven.getX(),
                        0, ground.z - raven.getZ());
                if (push.lengthSqr() > 1.0E-4) {
                    lift = push.normalize().scale(0.18);
                }
            }
            raven.setDeltaMovement(lift);
            return true;
        }

        // Out of lava it flies to a collision-free point about 2 blocks above the target and lands
        // through the arrival check above.
        if (ground != null) {
            Vec3 above = new Vec3(
                    ground.x, ground.y + 2.0, ground.z);
            Vec3 safeTarget =
                    raven.findCollisionFreeFlightPosition(above);
            if (safeTarget != null) {
                raven.getNavigation().moveTo(
                        safeTarget.x, safeTarget.y, safeTarget.z, 1.25);
            }
        }
        return true;
    }

    /**
     * Flies a tamed messenger raven away from the tower threat along the tower flight route, or
     * holds it still when no allowed point is found.
     */
    private void tickTowerMessengerEscape(LivingEntity threat) {
        if (threat == null) {
            return;
        }
        // A new flee point is chosen when there is none, when within about 0.7 blocks of it (0.5
        // squared), and whenever the raven's tick count is a multiple of 60.
        if (this.fleeTarget == null
                || raven.position().distanceToSqr(this.fleeTarget) < 0.5
                || raven.tickCount % 60 == 0) {
            Vec3 best = null;
            double bestScore = raven.position().distanceToSqr(threat.position());
            // 32 candidates on a ring 4 to 8 blocks around the raven, from 1 block down to 2 up;
            // each must be in a loaded chunk, an allowed tower step and free of collisions.
            for (int i = 0; i < 32; i++) {
                double angle = raven.getRandom().nextDouble() * Math.PI * 2.0;
                double radius = 4.0 + raven.getRandom().nextDouble() * 4.0;
                Vec3 candidate = raven.position().add(
                        Math.cos(angle) * radius,
                        raven.getRandom().nextInt(4) - 1,
                        Math.sin(angle) * radius);
                if (!raven.level().hasChunkAt(BlockPos.containing(candidate))
                        || !RavenTowerFlightRoute.isAllowedStep(
                                raven,
                                raven.position(),
                                candidate)
                        || !raven.level().noCollision(
                                raven,
                                raven.getBoundingBox().move(
                                        candidate.subtract(raven.position())))) {
                    continue;
                }
                // Score is squared distance from the threat minus 0.15 times the squared distance
                // travelled, and it must beat the raven's current squared distance from the
                // threat. Example: 4 blocks from the threat gives 16; a candidate 8 from the
                // threat and 5 away scores 64 - 3.75 = 60.25.
                double score = candidate.distanceToSqr(threat.position())
                        - candidate.distanceToSqr(raven.position()) * 0.15;
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            this.fleeTarget = best;
        }

        // With no point found the raven is stopped in place, its velocity zeroed.
        if (this.fleeTarget == null) {
            raven.getNavigation().stop();
            raven.getMoveControl().setWantedPosition(
                    raven.getX(),
                    raven.getY(),
                    raven.getZ(),
                    0.0);
            raven.setDeltaMovement(Vec3.ZERO);
            return;
        }
        raven.flyToLandingColumn(
                this.fleeTarget.x,
                this.fleeTarget.y,
                this.fleeTarget.z,
                1.25);
        raven.beginFleeing();
    }
}
