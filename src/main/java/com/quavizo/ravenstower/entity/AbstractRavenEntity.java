/*
 * Defines the shared contract for GeckoLib-animated raven mobs. Most state queries and transitions
 * (flight, landing, breeding, fleeing, revenge, taming, profession) are abstract, so every
 * concrete raven supplies them. Cage, perch, rest and tower-alarm hooks get inert defaults here
 * instead, returning null, false or 0, so callers can use them on any raven and read those values
 * as "nothing pending". Fixed tuning constants sit alongside these hooks, and ravens opt out of
 * distance-based despawning.
 */
package com.quavizo.ravenstower.entity;

import com.geckolib.animatable.GeoEntity;
import com.quavizo.ravenstower.entity.ai.RavenGroup;
import com.quavizo.ravenstower.entity.ai.RavenState;
import com.quavizo.ravenstower.entity.ai.RavenTowerDefense;
import com.quavizo.ravenstower.tower.RavenTowerRecord;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractRavenEntity extends Mob implements GeoEntity {
    public static final int MIN_FLIGHT_HEIGHT = 2;
    /**
     * 4.0 / 3.0 keeps the division in double arithmetic (about 1.333); written as 4 / 3 it would
     * be integer division and yield 1.
     */
    public static final double FLIGHT_SPEED_MULTIPLIER = 4.0 / 3.0;
    public static final double ADULT_GROUND_SPEED_MULTIPLIER = 0.5;
    public static final int MAX_FLIGHT_HEIGHT = 8;
    /**
     * 20 * 60 * 20 = 24000 ticks, which at the game's 20 ticks per second is 20 minutes.
     */
    public static final int JUVENILE_GROWTH_TICKS = 20 * 60 * 20;
    public static final double TAMED_OWNER_RECOGNITION_RANGE = 32.0;
    /**
     * Set above TAMED_FOLLOW_STOP_DISTANCE (6.0 against 3.0), leaving a 3.0 band between the two
     * thresholds.
     */
    public static final double TAMED_FOLLOW_START_DISTANCE = 6.0;
    public static final double TAMED_FOLLOW_STOP_DISTANCE = 3.0;

    protected AbstractRavenEntity(EntityType<? extends AbstractRavenEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Forwards to RavenEntity.createAttributes(), so both entry points yield the same attribute
     * set.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return RavenEntity.createAttributes();
    }

    public abstract RavenVariant getVariant();

    public abstract void setVariant(RavenVariant variant);

    public abstract boolean isJuvenile();

    public abstract void setJuvenile(boolean juvenile);

    public abstract int getJuvenileAge();

    public abstract void setJuvenileAge(int age);

    public abstract boolean isLookingUp();

    public abstract void setLookingUp(boolean lookingUp);

    public abstract boolean isFalling();

    public abstract boolean isFleeing();

    public abstract boolean isInRevenge();

    public abstract boolean isAirAttackActive();

    public abstract boolean isAirAttackRetreating();

    public abstract Vec3 getAirAttackRetreatTarget();

    public abstract boolean isResting();

    public abstract boolean isFeeding();

    public abstract boolean isTamed();

    public abstract RavenProfession getProfession();

    public abstract boolean isClasslessTamedRaven();

    public abstract boolean tryAssignProfession(UUID owner, RavenProfession profession);

    public abstract UUID getRavenOwnerUUID();

    public abstract Player getRecognizedRavenOwner();

    public abstract RavenGroup getRavenGroup();

    public abstract void setRavenGroup(RavenGroup group);

    public abstract boolean isPerformingBreedingTask();

    public abstract void setBreedingTaskGroup(RavenGroup group);

    public abstract BlockPos getBreedingSeatNest();

    public abstract void holdBreedingNestPosition(BlockPos nestPos);

    public abstract RavenGroup getBreedingTaskGroup();

    public abstract int getGroupSize();

    public abstract void enterIdleFlying();

    public abstract void flyToLandingColumn(double x, double y, double z, double speed);

    public abstract void moveVerticallyInIdleFlight(double targetY, double maxSpeed);

    public abstract boolean enterBreedingPose();

    public abstract void flyToBreedingNest(BlockPos target);

    public abstract boolean isAtBreedingNest(BlockPos target);

    public abstract void leaveBreedingNest(BlockPos target);

    public abstract void leaveBreedingPose();

    public abstract void enterStand();

    public abstract void enterWalk();

    public abstract void enterHop();

    public abstract void hopToward(BlockPos block);

    public abstract void triggerHopAnimation();

    public abstract void panicHopToward(BlockPos threatPos);

    public abstract boolean isThinWalkableCover(BlockState blockState);

    public abstract boolean isValidGroundSupport(BlockPos blockPos);

    public abstract double getLandingSurfaceY(BlockPos blockPos);

    public abstract boolean tryLeaveIndoorSpace();

    public abstract boolean canLandAt(BlockPos blockPos);

    public abstract boolean landAt(BlockPos blockPos);

    public abstract void leaveFeeding();

    public abstract void enterResting();

    public abstract void leaveResting();

    public abstract void setLandingInProgress(boolean value);

    public abstract boolean isLandingInProgress();

    public abstract void enterSwimming();

    public abstract void leaveWaterIntoFlight();

    public abstract double getSolidTerrainY(double x, double z);

    public abstract double getMinimumFlightY(double x, double z);

    public abstract double getMaximumFlightY(double x, double z);

    public abstract double clampFlightY(double x, double z, double desiredY);

    public abstract Vec3 findCollisionFreeFlightPosition(Vec3 target);

    public abstract boolean isNestMovementBlockedByLeash();

    public abstract void playHurtAnimation();

    public abstract Vec3 getEnvironmentalDamagePosition();

    public abstract void clearEnvironmentalEscapeRequest();

    public abstract void setFleeThreat(LivingEntity threat);

    public abstract LivingEntity getFleeThreat();

    public abstract void clearFleeThreat();

    public abstract void receiveGroupAlarm();

    public abstract boolean hasGroupAlarm();

    public abstract void clearGroupAlarm();

    public abstract void beginFleeing();

    public abstract void endFleeing();

    public abstract void leaveJuvenilePanicking();

    public abstract void endRevenge();

    public abstract LivingEntity getRevengeTarget();

    public abstract double getAirAttackDistance(LivingEntity target);

    public abstract void performAirAttack(LivingEntity target);

    public abstract Vec3 getLastKnownRevengePosition();

    public abstract void updateLastKnownRevengePosition(Vec3 position);

    public abstract void finishAirAttackRetreat();

    public abstract boolean isControlledAirState();

    public abstract void setFollowingTamedOwnerRoute(boolean followingOwner);

    public abstract Vec3 findTamedOwnerFlightPosition(Player owner);

    /**
     * Returning false regardless of the distance argument means a raven is never despawned for
     * being far from players.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * Redeclared abstract, so every concrete raven must give its own spawn cluster size instead of
     * inheriting Mob's.
     */
    public abstract int getMaxSpawnClusterSize();

    /**
     * Null is the base answer; callers must handle it unless a subclass overrides this.
     */
    public RavenState getRavenState() {
        return null;
    }

    /**
     * Does nothing here; the urgent flag only matters to overriding classes.
     */
    public void enterFlying(boolean urgent) {
    }

    /**
     * False reports that no landing happened, so callers branching on the result take their
     * failure path.
     */
    public boolean landAtWorkplace(Vec3 workplace) {
        return false;
    }

    public void enterFeeding() {
    }

    public boolean isSwimmingState() {
        return false;
    }

    public boolean isTakeoffBlocked() {
        return false;
    }

    /**
     * No-op by default, so a base raven stays in whatever movement state it had.
     */
    public void knockOutOfAir() {
    }

    public boolean hasEnvironmentalEscapeRequest() {
        return false;
    }

    public void enterJuvenilePanicking() {
    }

    public void beginRevenge(LivingEntity attacker) {
    }

    // Cage, perch, rest and tower interaction default to no-ops here;
    // concrete raven classes override them.
    public void requestCageCall(BlockPos cagePos) {
    }

    /**
     * Null means no cage call is pending; requestCageCall and clearRequestedCageCall are no-ops
     * here, so this stays null until a subclass stores requests.
     */
    public BlockPos getRequestedCageCall() {
        return null;
    }

    public void clearRequestedCageCall() {
    }

    public void requestPerchCall(BlockPos perch) {
    }

    /**
     * Same pattern as the cage call: with requestPerchCall a no-op, this default is always null.
     */
    public BlockPos getRequestedPerchCall() {
        return null;
    }

    public void clearRequestedPerchCall() {
    }

    public void setTowerMovementActive(boolean active) {
    }

    /**
     * Null is returned when no tower record bounds this raven's flight.
     */
    public RavenTowerRecord getTowerFlightBoundary() {
        return null;
    }

    public boolean wantsOwnCageRest() {
        return false;
    }

    public void beginOwnCageRest() {
    }

    /**
     * 0L pairs with wantsOwnCageRest returning false, so a base raven never has a rest deadline.
     */
    public long getOwnCageRestUntil() {
        return 0L;
    }

    public void finishOwnCageRest() {
    }

    public void beginTowerAlarm(RavenTowerDefense.Alarm alarm) {
    }

    public LivingEntity getTowerAlarmTarget() {
        return null;
    }

    /**
     * With beginTowerAlarm a no-op, this stays false and getTowerAlarmTarget stays null, so an
     * alarm handed to a base raven is dropped.
     */
    public boolean hasTowerAlarm() {
        return false;
    }

    public boolean isTowerDefender() {
        return false;
    }

    public void finishTowerAlarm() {
    }

    /**
     * False by default: only subclasses that override this take part in tower defence.
     */
    public boolean canRespondToTowerAlarm() {
        return false;
    }

    public boolean tickTowerInteractions() {
        return false;
    }

    public void requestCageGreeting(Player player) {
    }

    public void stopTowerMovementCommand() {
    }

    /**
     * Null means no cage position is known for this raven.
     */
    public BlockPos getKnownOwnCagePos() {
        return null;
    }
}
