/*
 * Runs short reaction animations for a tamed raven that has a profession, while it stands or rests
 * motionless at its tower. tick is meant to be called every game tick. If interaction becomes
 * impossible it clears all state. If an animation is queued it advances it. Otherwise, every 10
 * ticks, it scans for something to react to: a resting raven greets players who newly come into
 * view, a standing raven reacts to newly visible enemies before animals, and idle ambient
 * animations fill the gaps. queue only records a pending animation, and tickAnimation turns it
 * into a triggered animation on a named controller while holding the raven still.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.feline.Ocelot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class RavenTowerInteractions {
    private final AbstractRavenEntity raven;
    /**
     * UUIDs of players visible at the previous resting scan; a player counts as a new encounter
     * again only after leaving view and coming back.
     */
    private final Set<UUID> restingPlayers = new HashSet<>();
    private final Set<UUID> seenAnimals = new HashSet<>();
    private final Set<UUID> seenEnemies = new HashSet<>();
    /**
     * New resting encounters since the last greeting; encountersUntilReaction is the threshold,
     * where 0 means no threshold has been rolled yet.
     */
    private int restingEncounters;
    private int encountersUntilReaction;
    private long nextScanTick;
    /**
     * Starts at Long.MIN_VALUE so the first call to tick is never taken for a repeat within the
     * same game tick.
     */
    private long lastTick = Long.MIN_VALUE;
    private String animation;
    /**
     * Raven state captured at queue time; the animation is dropped as soon as the state differs.
     */
    private RavenState requiredState;
    private LivingEntity target;
    private int durationTicks;
    /**
     * False while an animation is queued but not yet triggered, for example while a standing raven
     * is still turning.
     */
    private boolean playing;
    private long animationUntil;
    /**
     * Game time by which a queued non-ambient animation must have started, 40 ticks after
     * queueing.
     */
    private long faceTargetUntil;
    /**
     * Long.MIN_VALUE means no ambient animation is scheduled yet.
     */
    private long nextAmbientTick = Long.MIN_VALUE;
    private boolean ambientAnimation;

    public RavenTowerInteractions(AbstractRavenEntity raven) {this.raven = raven;}

    public void cancel() {
        // The controller name is derived from the animation name, so the stop has to happen before
        // animation is cleared.
        if (this.playing && this.animation != null) this.raven.stopTriggeredAnim(this.controller(), this.animation);
        this.animation = null;
        this.requiredState = null;
        this.target = null;
        this.playing = false;
        this.animationUntil = 0L;
        this.ambientAnimation = false;
    }

    public void cancelIfIncompatible() {
        if (this.animation != null && (!this.canInteract()
            || this.raven.getRavenState() != this.requiredState || this.ambientAnimation && !this.canAmbient()))
            this.cancel();
    }

    private boolean canInteract() {
        RavenState state = this.raven.getRavenState();
        // Counts as grounded either by onGround or because the box shifted 0.04 blocks down
        // collides. It also needs horizontal speed under 0.01 blocks per tick (squared 1.0E-4) and
        // finished navigation.
        return this.raven.level() instanceof ServerLevel && this.raven.isAlive() && this.raven.isTamed()
            && !this.raven.isJuvenile() && this.raven.getProfession() != RavenProfession.NONE
            && !this.raven.isLeashed() && !this.raven.hasTowerAlarm()
            && !this.raven.isPerformingBreedingTask()
            && this.raven.getRequestedPerchCall() == null && this.raven.getRequestedCageCall() == null
            && (this.raven.onGround() || !this.raven.level().noCollision(this.raven,
                this.raven.getBoundingBox().move(0.0D, -0.04D, 0.0D)))
            && this.raven.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4D
            && this.raven.getNavigation().isDone()
            && (state == RavenState.STAND || state == RavenState.RESTING);
    }

    public void requestCageGreeting(Player player) {
        if (!this.canInteract() || !this.raven.isResting() || player == null || !player.isAlive()) return;
        // Replaces whatever was queued or playing, including an ambient animation.
        this.cancel();
        this.queue("tower_look_whos_here", 20, player);
    }

    private void queue(String animation, int durationTicks, LivingEntity target) {
        this.ambientAnimation = false;
        this.animation = animation;
        this.durationTicks = durationTicks;
        this.target = target;
        this.requiredState = this.raven.getRavenState();
        this.playing = false;
        this.faceTargetUntil = this.raven.level().getGameTime() + 40L;
    }

    public boolean tick() {
        long now = this.raven.level().getGameTime();
        // A repeated call in the same tick only reports whether an animation is pending and does
        // no further work.
        if (this.lastTick == now) return this.animation != null;
        this.lastTick = now;
        if (!this.canInteract()) {
            // Resetting the schedule makes the next ambient delay be rolled fresh. Clearing
            // restingPlayers makes every visible player a new encounter once interaction is
            // possible again.
            this.nextAmbientTick = Long.MIN_VALUE;
            this.cancel();
            this.restingPlayers.clear();
            return false;
        }
        if (this.animation != null) return this.tickAnimation(now);
        if (now < this.nextScanTick) return false;
        this.nextScanTick = now + 10L;
        // Encounter scans take priority, and an ambient animation is tried only when no encounter
        // reaction was queued.
        if (this.raven.isResting()) return this.scanRestingEncounters() || this.tickAmbient(now);
        // Standing clears the resting memory, so players already in view count as new encounters
        // when the raven rests again.
        this.restingPlayers.clear();
        return this.scanStandingEncounters() || this.tickAmbient(now);
    }

    private boolean canAmbient() {
        return this.raven instanceof CourierRavenEntity courier
            && (courier.getProfession() == RavenProfession.CARGO
            || courier.getProfession() == RavenProfession.MESSENGER
            || courier.getProfession() == RavenProfession.HUNTING)
            && !courier.needsCageRecovery() && !courier.courier().active()
            && !courier.expedition().active() && !courier.expedition().called()
            && this.canInteract();
    }

    private boolean tickAmbient(long now) {
        if (!this.canAmbient()) {this.nextAmbientTick = Long.MIN_VALUE; return false;}
        if (this.nextAmbientTick == Long.MIN_VALUE) {
            // The first eligible call only schedules the animation, 400 to 800 ticks ahead,
            // without playing anything.
            this.nextAmbientTick = now + 400L + this.raven.getRandom().nextInt(401);
            return false;
        }
        if (now < this.nextAmbientTick) return false;
        // Rescheduled before queueing, so consecutive ambient animations are 400 to 800 ticks
        // apart.
        this.nextAmbientTick = now + 400L + this.raven.getRandom().nextInt(401);
        boolean resting = this.raven.isResting();
        // Ambient animations target the raven itself, and tickAnimation skips all target checks
        // for them.
        this.queue(resting ? "tower_rest_look_around" : "tower_preening", resting ? 40 : 60, this.raven);
        this.ambientAnimation = true;
        return this.tickAnimation(now);
    }

    private boolean tickAnimation(long now) {
        // Cancels on a state change, on loss of ambient eligibility, or, for reactions, when the
        // target is dead, removed or in another level.
        if (this.raven.getRavenState() != this.requiredState
            || this.ambientAnimation && !this.canAmbient()
            || !this.ambientAnimation && (this.target == null || !this.target.isAlive()
            || this.target.isRemoved() || this.target.level() != this.raven.level())) {
            this.cancel();
            return false;
        }
        // Line of sight and the 40-tick window are checked only before triggering; once playing,
        // losing sight of the target does not stop the animation.
        if (!this.ambientAnimation && !this.playing && (now >= this.faceTargetUntil
            || !this.raven.getSensing().hasLineOfSight(this.target))) {
            this.cancel();
            return false;
        }
        this.holdPosition();
        if (!this.ambientAnimation) this.raven.getLookControl()
            .setLookAt(this.target, 30.0F, 30.0F);
        if (!this.playing) {
            // Standing ravens first turn toward the target before the animation starts.
            if (!this.ambientAnimation && this.requiredState == RavenState.STAND) {
                double dx = this.target.getX() - this.raven.getX();
                double dz = this.target.getZ() - this.raven.getZ();
                if (dx * dx + dz * dz > 1.0E-4D) {
                    // Converts the x/z offset to the game's yaw, where 0 faces +Z: a target at dx
                    // 0, dz 1 gives atan2 = 90 degrees, minus 90 gives yaw 0.
                    float wantedYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
                    float difference = Mth.wrapDegrees(wantedYaw - this.raven.getYRot());
                    this.raven.setYRot(this.raven.getYRot()
                        + Mth.clamp(difference, -20.0F, 20.0F));
                    this.raven.yBodyRot = this.raven.getYRot();
                    // The raven turns at most 20 degrees per tick, and the test uses the
                    // difference before turning. Starting 45 degrees off, it turns 20 and waits,
                    // then at 25 off turns 20 and waits, then at 5 off turns 5 and triggers.
                    if (Math.abs(difference) > 10.0F) return true;
                }
            }
            this.raven.triggerAnim(this.controller(), this.animation);
            this.playing = true;
            // Duration counts from the trigger tick, so turning time is not deducted from it.
            this.animationUntil = now + this.durationTicks;
        }
        if (now >= this.animationUntil) {
            this.cancel();
            return false;
        }
        return true;
    }

    private boolean scanRestingEncounters() {
        // Rolls a threshold of 2 to 5 new encounters before the next greeting.
        if (this.encountersUntilReaction == 0) this.encountersUntilReaction =
            2 + this.raven.getRandom().nextInt(4);
        Set<UUID> visibleNow = new HashSet<>();
        Player reactionTarget = null;
        // The box is grown by 4 blocks, and the filter then keeps only players within an exact
        // 4-block radius (squared 16) who are in line of sight.
        for (Player player : this.raven.level().getEntitiesOfClass(Player.class,
            this.raven.getBoundingBox().inflate(4.0D), candidate ->
                candidate.isAlive() && !candidate.isSpectator()
                    && this.raven.distanceToSqr(candidate) <= 16.0D
                    && this.raven.getSensing().hasLineOfSight(candidate))) {
            visibleNow.add(player.getUUID());
            if (!this.restingPlayers.contains(player.getUUID())) {
                this.restingEncounters++;
                // Only the first player to reach the threshold becomes the target; later new
                // players in the same scan still increase the count, but it is reset below.
                if (reactionTarget == null && this.restingEncounters >= this.encountersUntilReaction)
                    reactionTarget = player;
            }
        }
        this.restingPlayers.clear();
        // The remembered set is replaced with the current one, so players who left view are
        // forgotten.
        this.restingPlayers.addAll(visibleNow);
        if (reactionTarget == null) return false;
        this.restingEncounters = 0;
        this.encountersUntilReaction = 2 + this.raven.getRandom().nextInt(4);
        this.queue("tower_look_whos_here", 20, reactionTarget);
        return this.tickAnimation(this.raven.level().getGameTime());
    }

    private boolean scanStandingEncounters() {
        // FOLLOW_RANGE is used as the radius for spotting enemies and animals.
        double range = this.raven.getAttributeValue(Attributes.FOLLOW_RANGE);
        Set<UUID> animalsNow = new HashSet<>();
        Set<UUID> enemiesNow = new HashSet<>();
        LivingEntity newAnimal = null;
        LivingEntity newEnemy = null;
        for (LivingEntity other : this.raven.level().getEntitiesOfClass(LivingEntity.class,
            this.raven.getBoundingBox().inflate(range), candidate ->
                candidate != this.raven && candidate.isAlive() && !candidate.isRemoved()
                    && this.raven.distanceToSqr(candidate) <= range * range
                    && this.raven.getSensing().hasLineOfSight(candidate))) {
            if (other instanceof Enemy) {
                enemiesNow.add(other.getUUID());
                // Among newly visible enemies, the closest one wins; the same applies to animals
                // below. Cats, ocelots and wolves never count as animals.
                if (!this.seenEnemies.contains(other.getUUID()) && (newEnemy == null
                    || this.raven.distanceToSqr(other) < this.raven.distanceToSqr(newEnemy)))
                    newEnemy = other;
            } else if (other instanceof Animal && !(other instanceof Cat)
                && !(other instanceof Ocelot) && !(other instanceof Wolf)) {
                animalsNow.add(other.getUUID());
                if (!this.seenAnimals.contains(other.getUUID()) && (newAnimal == null
                    || this.raven.distanceToSqr(other) < this.raven.distanceToSqr(newAnimal)))
                    newAnimal = other;
            }
        }
        this.seenAnimals.clear();
        this.seenAnimals.addAll(animalsNow);
        this.seenEnemies.clear();
        this.seenEnemies.addAll(enemiesNow);
        // An enemy outranks an animal, and the spotting animation runs longer (60 ticks against
        // 40).
        if (newEnemy != null) this.queue("tower_spotting", 60, newEnemy);
        else if (newAnimal != null) this.queue("tower_curious", 40, newAnimal);
        else return false;
        return this.tickAnimation(this.raven.level().getGameTime());
    }

    private void holdPosition() {
        this.raven.getNavigation().stop();
        // Setting the wanted position to the current one at speed 0 stops the move control from
        // pushing the raven. Zeroing only horizontal velocity leaves falling intact.
        this.raven.getMoveControl().setWantedPosition(this.raven.getX(), this.raven.getY(), this.raven.getZ(), 0.0D);
        this.raven.setSpeed(0.0F);
        this.raven.setXxa(0.0F);
        this.raven.setZza(0.0F);
        Vec3 movement = this.raven.getDeltaMovement();
        this.raven.setDeltaMovement(0.0D, movement.y, 0.0D);
    }

    /**
     * Only tower_spotting uses its own controller; every other animation shares action_controller.
     */
    private String controller() {return "tower_spotting".equals(this.animation) ? "spotting_controller" : "action_controller";}
}
