/*
 * Tracks a courier raven's rest after an expedition. begin sets a tick countdown from armor,
 * artifact and seal modifiers, and tick counts it down only while the raven is calm in its own
 * cage or inside its tower's area. save and load carry both counters across reloads. The same tick
 * also slowly heals a wounded raven while it is outside its cage. tick affects only cargo and
 * hunting ravens.
 */
package com.quavizo.ravenstower.cargo;

import com.quavizo.ravenstower.armor.FieldArmorRules;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.progression.RavenArtifacts;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenSealVariant;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ExpeditionRecovery {
    private final CourierRavenEntity raven;
    private int remaining;
    private int regeneration;

    public ExpeditionRecovery(CourierRavenEntity raven) {
        this.raven = raven;
    }

    /**
     * Scales a base of 6000 ticks, with negative multipliers clamped to zero. A multiplier of 0.65
     * gives 3900.
     */
    public static int duration(long expeditionTicks, double multiplier) {
        return (int) Math.ceil(6000.0 * Math.max(0.0, multiplier));
    }

    public void begin(long expeditionTicks) {
        // Armor contributes one minus its multiplier, and artifacts add their recovery bonus.
        // Armor at 0.9 with a 0.05 buff gives 0.15.
        double reduction = 1.0 - FieldArmorRules.recoveryMultiplier(raven) + RavenArtifacts.buffs(raven).recovery();
        if (raven.getProfession() == RavenProfession.CARGO && RavenArtifacts.seal(raven) == RavenSealVariant.LOAD) {
            // Continuing that example, a cargo raven with the LOAD seal reaches 0.35, so remaining
            // becomes ceil(6000 × 0.65) = 3900. A reduction of 1 or more gives 0, and no rest is
            // required.
            reduction += 0.20;
        }
        remaining = (int) Math.ceil(6000.0 * Math.max(0.0, 1.0 - reduction));
    }

    public boolean required() {
        return remaining > 0;
    }

    public int remaining() {
        return remaining;
    }

    public boolean inHomeCage() {
        // Only server-side ravens that are resting and on the ground count as caged.
        if (!(raven.level() instanceof ServerLevel level) || !raven.isResting() || !raven.onGround()) {
            return false;
        }
        RavenCageSavedData.Entry home = RavenCageSavedData.get(level.getServer()).getHomeCage(raven.getUUID());
        RavenCageBlockEntity cage = raven.getCageContaining();
        // The cage the raven is in must be its recorded home by both position and dimension, and
        // the saved data must still assign that cage to this raven.
        return home != null && cage != null && home.pos().equals(cage.getBlockPos())
                && home.dimension().equals(level.dimension().identifier().toString())
                && raven.getUUID().equals(RavenCageSavedData.get(level.getServer())
                .getAssignedRaven(level, home.pos()));
    }

    public void tick() {
        if (raven.getProfession() != RavenProfession.CARGO && raven.getProfession() != RavenProfession.HUNTING) {
            return;
        }
        // Any of these, including a running hurt animation, pauses both the rest countdown and the
        // slow healing.
        boolean combat = raven.hasTowerAlarm() || raven.getRevengeTarget() != null
                || raven.isAirAttackActive() || raven.hurtTime > 0;
        boolean cage = inHomeCage();
        boolean atTower = false;
        if (raven.level() instanceof ServerLevel level) {
            RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer()).getActiveTowerForRaven(raven);
            atTower = tower != null && tower.getDimension().equals(level.dimension())
                    && RavenTowerSavedData.isWithinTowerArea(tower, raven.getX(), raven.getY(), raven.getZ());
        }
        // Active courier or expedition work also pauses the countdown, so only idle time at home
        // counts.
        if (required() && (cage || atTower) && !combat && !raven.courier().active() && !raven.expedition().active()) {
            remaining--;
            // finishOwnCageRest is called only on the tick the countdown reaches zero while the
            // raven is at full health.
            if (remaining == 0 && raven.getHealth() >= raven.getMaxHealth()) {
                raven.finishOwnCageRest();
            }
        }
        // Outside the cage, slowly heal one point per 1200 peaceful ticks.
        if (!cage && !combat && raven.isAlive() && raven.getHealth() < raven.getMaxHealth()) {
            regeneration++;
            if (regeneration >= 1200) {
                regeneration = 0;
                raven.heal(1.0F);
            }
        } else {
            // Any interruption, including resting in the cage, restarts the 1200-tick wait.
            regeneration = 0;
        }
    }

    public void save(ValueOutput output) {
        output.putInt("remaining", remaining);
        output.putInt("regeneration", regeneration);
    }

    public void load(ValueInput input) {
        remaining = Math.max(0, input.getIntOr("remaining", 0));
        // Both values are clamped to the ranges tick produces: remaining is never negative and
        // regeneration stays below the 1200 heal threshold.
        regeneration = Math.max(0, Math.min(1199, input.getIntOr("regeneration", 0)));
    }
}
