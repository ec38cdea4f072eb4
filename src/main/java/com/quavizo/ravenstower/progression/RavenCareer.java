/*
 * Tracks one tamed raven's experience and the trip counters that earn it. startDelivery and
 * startExpedition reset their counters and record the starting position and dimension. On the
 * server, tick adds the distance moved since the previous tick to whichever trip is running, for
 * tamed adult ravens with a profession. delivered and finishExpedition turn those totals into XP
 * through RavenLevels and report them to RavenProgress, while combat adds capped kill XP during
 * expeditions. Every 20 ticks, tick reapplies attribute modifiers scaled by level and artifact
 * buffs, and save and load persist every counter, clamping what they read.
 */
package com.quavizo.ravenstower.progression;

import com.quavizo.ravenstower.courier.CourierStage;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.tower.RavenSealVariant;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class RavenCareer {
    private final TamedRavenEntity raven;
    private int xp;
    /**
     * Key for the cached seal variant; a different tower passed to cachedSeal resets the cache.
     */
    private String sealTower = "";
    private String artifactCage = "";
    private RavenSealVariant sealVariant = RavenSealVariant.BASIC;
    /**
     * Position on the previous counted tick; null after load, so the first tick measures zero
     * distance.
     */
    private Vec3 last;
    private String dimension = "";
    /**
     * XP earned from combat in the current expedition, capped at 50 and reset by startExpedition.
     */
    private int combatXp;
    private long activeTicks;
    private double expeditionDistance;
    private double deliveryDistance;
    private boolean deliveryActive;
    private boolean deliveryAwarded;
    private boolean expeditionTracked;
    /**
     * Set when a tracked expedition enters the nether, then passed to RavenProgress on success.
     */
    private boolean nether;
    /**
     * Non-empty courier slots counted at delivery start; load clamps this to 0..6.
     */
    private int cargoOccupied;
    private int deliveryUnits;
    private boolean sealSpeed;
    private RavenArtifacts.Buffs artifacts = new RavenArtifacts.Buffs(0, 0, 0, 0, 0, 0);

    public RavenCareer(TamedRavenEntity raven) { this.raven = raven; }

    public int xp() { return xp; }

    public int level() { return RavenLevels.level(xp); }

    public void addXp(int amount) {
        // Widening to long saturates at Integer.MAX_VALUE instead of wrapping, and non-positive
        // amounts are ignored, so xp never decreases here.
        if (amount > 0) xp = (int) Math.min(Integer.MAX_VALUE, (long) xp + amount);
    }

    /**
     * A new cage discards the cached buffs so the old cage's values are not applied; rebinding the
     * same cage keeps them.
     */
    public void bindArtifactCage(String cage) {
        if (!artifactCage.equals(cage)) {
            artifactCage = cage;
            artifacts = new RavenArtifacts.Buffs(0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * When the tower changes, the key is updated and BASIC is returned until cacheSeal stores the
     * variant for the new tower.
     */
    public RavenSealVariant cachedSeal(String tower) {
        if (!sealTower.equals(tower)) {
            sealTower = tower;
            sealVariant = RavenSealVariant.BASIC;
        }
        return sealVariant;
    }

    public void cacheSeal(RavenSealVariant variant) { this.sealVariant = variant; }

    public RavenArtifacts.Buffs cachedArtifacts() { return artifacts; }

    public void cacheArtifacts(RavenArtifacts.Buffs buffs) { this.artifacts = buffs; }

    /**
     * The 3% boost applies only while a delivery is active and the messenger seal check in
     * startDelivery passed.
     */
    public double deliverySpeed() { return deliveryActive && sealSpeed ? 1.03D : 1; }

    public void stopDelivery() { deliveryActive = false; sealSpeed = false; }

    public int deliveredUnits() { return deliveryUnits; }

    public void startDelivery() {
        // The seal bonus is decided once here and holds for the whole delivery, even if profession
        // or seal change later.
        sealSpeed = raven.getProfession() == RavenProfession.MESSENGER
                && RavenArtifacts.seal(raven) == RavenSealVariant.MESSENGER;
        deliveryActive = true;
        deliveryAwarded = false;
        deliveryDistance = 0;
        cargoOccupied = 0;
        deliveryUnits = 0;
        if (raven instanceof CourierRavenEntity courier) {
            // Snapshots the cargo: two slots holding 16 and 5 items give cargoOccupied 2 and
            // deliveryUnits 21.
            for (int i = 0; i < courier.courier().inventory.capacity(); i++) {
                if (!courier.courier().inventory.getItem(i).isEmpty()) {
                    cargoOccupied++;
                    deliveryUnits += courier.courier().inventory.getItem(i).getCount();
                }
            }
        }
        // Recording position and dimension here makes the first tick measure from the starting
        // point.
        last = raven.position();
        dimension = raven.level().dimension().identifier().toString();
    }

    public void delivered() {
        // Ignores calls with no delivery started or one already rewarded, so a delivery pays out
        // at most once; deliveryActive stays true until stopDelivery.
        if (!deliveryActive || deliveryAwarded) return;
        deliveryAwarded = true;
        addXp(RavenLevels.deliveryXp(deliveryDistance));
        RavenProgress.delivery(raven, deliveryDistance, cargoOccupied);
    }

    public void startExpedition() {
        expeditionTracked = true;
        activeTicks = 0;
        expeditionDistance = 0;
        combatXp = 0;
        nether = false;
        last = raven.position();
        dimension = raven.level().dimension().identifier().toString();
    }

    public void finishExpedition(boolean success) {
        // Tracking is cleared on every call, so failure or death ends the expedition without
        // reward and repeat calls do nothing.
        if (!expeditionTracked) return;
        expeditionTracked = false;
        if (success && raven.isAlive()) {
            addXp(RavenLevels.expeditionXp(activeTicks));
            RavenProgress.expedition(raven, activeTicks, expeditionDistance, nether);
        }
    }

    public void combat(int amount, boolean boss) {
        if (!(raven instanceof CourierRavenEntity courier)) return;
        if (!courier.expedition().active() || !raven.isAlive()) return;
        // Caps total combat XP per expedition at 50: with 45 already earned and amount 20, reward
        // is 5; once at 50, reward is not positive and no XP is added, but RavenProgress.combat
        // still runs.
        int reward = Math.min(amount, 50 - combatXp);
        if (reward > 0) {
            addXp(reward);
            combatXp += reward;
        }
        RavenProgress.combat(raven, boss);
    }

    public void tick() {
        // Skips client levels, untamed or juvenile ravens and ravens without a profession, so no
        // distance accumulates for them.
        if (raven.level().isClientSide() || !raven.isTamed() || raven.isJuvenile()
                || raven.getProfession() == RavenProfession.NONE) return;
        Vec3 pos = raven.position();
        String dim = raven.level().dimension().identifier().toString();
        // Distance is zero after load (last null) or on the tick the dimension changes, so portal
        // jumps never count as travel.
        double distance = last == null || !dim.equals(dimension) ? 0 : pos.distanceTo(last);
        // Nether is detected only on the tick the dimension changes while an expedition is
        // tracked.
        if (!dim.equals(dimension) && expeditionTracked && dim.equals("minecraft:the_nether")) nether = true;
        if (raven instanceof CourierRavenEntity courier) {
            // Only the outbound leg adds to delivery distance, and only until the reward is given.
            if (deliveryActive && !deliveryAwarded && courier.courier().stage == CourierStage.OUTBOUND)
                deliveryDistance += distance;
            // Counts only ticks where the raven follows, is not paused, leashed, resting or
            // feeding, and moves more than 0.01 blocks; activeTicks is therefore moving time, not
            // elapsed time.
            if (expeditionTracked && courier.expedition().following() && !courier.expedition().pausedForCage()
                    && !raven.isLeashed() && !raven.isResting() && !raven.isFeeding() && distance > 0.01) {
                activeTicks++;
                expeditionDistance += distance;
            }
        }
        last = pos;
        dimension = dim;
        // Once every 20 ticks: reapplies stats, updates progress and records the raven in tower
        // saved data.
        if (raven.tickCount % 20 == 0) {
            applyStats();
            RavenProgress.update(raven);
            RavenTowerSavedData.get(((ServerLevel) raven.level()).getServer()).rememberTamedRaven(raven);
        }
    }

    /**
     * Modifiers get fixed ravens_tower ids, so each call replaces the previous value; zero removes
     * the modifier, and an unchanged modifier is not re-added.
     */
    private void modifier(Holder<Attribute> attribute, String name, double value, AttributeModifier.Operation operation) {
        AttributeInstance instance = raven.getAttribute(attribute);
        if (instance == null) return;
        Identifier id = Identifier.fromNamespaceAndPath("ravens_tower", name);
        if (value == 0) {
            instance.removeModifier(id);
            return;
        }
        AttributeModifier mod = new AttributeModifier(id, value, operation);
        if (!mod.equals(instance.getModifier(id))) instance.addOrReplacePermanentModifier(mod);
    }

    public void applyStats() {
        // Cargo and hunting ravens get a fixed base attack damage of 3.0 before the multiplier
        // below applies.
        if (raven.getProfession() == RavenProfession.CARGO || raven.getProfession() == RavenProfession.HUNTING)
            raven.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3.0);
        RavenArtifacts.Buffs buffs = RavenArtifacts.buffs(raven);
        raven.syncCareerRange(12 + buffs.range());
        // Level bonus fraction: level 3 gives factor 1.03, so level is 0.03 and a base max health
        // of 10 gains 0.3.
        double level = RavenLevels.factor(raven) - 1;
        modifier(Attributes.MAX_HEALTH, "career_health", raven.getAttribute(Attributes.MAX_HEALTH).getBaseValue()
                * level, AttributeModifier.Operation.ADD_VALUE);
        modifier(Attributes.MAX_HEALTH, "artifact_health", buffs.health(), AttributeModifier.Operation.ADD_VALUE);
        // Damage multiplies base by level plus artifact damage, plus 0.05 for a hunting raven
        // carrying the hunter seal.
        modifier(Attributes.ATTACK_DAMAGE, "career_damage", level + buffs.damage() + (raven.getProfession()
                == RavenProfession.HUNTING && RavenArtifacts.seal(raven) == RavenSealVariant.HUNTER ? 0.05D : 0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // The same id is reused for flying speed, which is a separate attribute, so the two
        // modifiers do not collide.
        modifier(Attributes.MOVEMENT_SPEED, "career_speed", level + buffs.speed(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(Attributes.FLYING_SPEED, "career_speed", level + buffs.speed(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public void save(ValueOutput out) {
        out.putInt("xp", xp);
        out.putString("seal_tower", sealTower);
        out.putString("seal_variant", sealVariant.name());
        out.putString("artifact_cage", artifactCage);
        out.putString("dimension", dimension);
        out.putBoolean("seal_speed", sealSpeed);
        out.putInt("combat_xp", combatXp);
        out.putLong("active_ticks", activeTicks);
        out.putDouble("expedition_distance", expeditionDistance);
        out.putDouble("delivery_distance", deliveryDistance);
        out.putBoolean("delivery_active", deliveryActive);
        out.putBoolean("delivery_awarded", deliveryAwarded);
        out.putBoolean("expedition_tracked", expeditionTracked);
        out.putBoolean("nether", nether);
        out.putInt("cargo_occupied", cargoOccupied);
        out.putInt("delivery_units", deliveryUnits);
        // Buffs are stored field by field; load rebuilds them in the constructor's order.
        out.putDouble("artifact_recovery", artifacts.recovery());
        out.putDouble("artifact_speed", artifacts.speed());
        out.putInt("artifact_health", artifacts.health());
        out.putDouble("artifact_rate", artifacts.rate());
        out.putDouble("artifact_damage", artifacts.damage());
        out.putInt("artifact_range", artifacts.range());
    }

    public void load(ValueInput in) {
        sealTower = in.getStringOr("seal_tower", "");
        artifactCage = in.getStringOr("artifact_cage", "");
        try {
            // An unknown or malformed variant name falls back to BASIC instead of failing the
            // load.
            sealVariant = RavenSealVariant.valueOf(in.getStringOr("seal_variant", "BASIC"));
        } catch (IllegalArgumentException ex) {
            sealVariant = RavenSealVariant.BASIC;
        }
        // A missing dimension defaults to the raven's current level.
        dimension = in.getStringOr("dimension", raven.level().dimension().identifier().toString());
        xp = Math.max(0, in.getIntOr("xp", 0));
        sealSpeed = in.getBooleanOr("seal_speed", false);
        combatXp = Math.clamp(in.getIntOr("combat_xp", 0), 0, 50);
        activeTicks = Math.max(0, in.getLongOr("active_ticks", 0L));
        expeditionDistance = Math.max(0, in.getDoubleOr("expedition_distance", 0));
        deliveryDistance = Math.max(0, in.getDoubleOr("delivery_distance", 0));
        deliveryActive = in.getBooleanOr("delivery_active", false);
        deliveryAwarded = in.getBooleanOr("delivery_awarded", false);
        expeditionTracked = in.getBooleanOr("expedition_tracked", false);
        nether = in.getBooleanOr("nether", false);
        cargoOccupied = Math.clamp(in.getIntOr("cargo_occupied", 0), 0, 6);
        // When delivery_units is absent, the occupied slot count is used as the unit count.
        deliveryUnits = Math.max(0, in.getIntOr("delivery_units", cargoOccupied));
        artifacts = new RavenArtifacts.Buffs(in.getDoubleOr("artifact_recovery", 0), in.getDoubleOr("artifact_speed", 0),
                in.getIntOr("artifact_health", 0), in.getDoubleOr("artifact_rate", 0),
                in.getDoubleOr("artifact_damage", 0), in.getIntOr("artifact_range", 0));
        // Clearing last makes the first tick after load count zero distance.
        last = null;
    }
}
