/*
 * Drives a juvenile raven while its group has a nest and the raven is in the nest's dimension.
 * Each tick it lets the group tick, clamps the raven inside the nest, then runs one of four modes.
 * A panicking raven gets a random push toward the nest area every 10 ticks. Otherwise the goal
 * alternates a resting phase with an active phase of equal length, and the active phase is either
 * standing still or a chain of short hops. Each hop first turns the raven toward a random target,
 * then moves it along its facing for 10 ticks.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.block.RavenNestPlacement;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class RavenJuvenileGoal extends Goal {

    /**
     * A phase lasts MIN_ACTIVITY_TICKS plus 0 to EXTRA_ACTIVITY_TICKS inclusive, so 40 to 120
     * ticks.
     */
    private static final int MIN_ACTIVITY_TICKS = 40;
    private static final int EXTRA_ACTIVITY_TICKS = 80;

    /**
     * Length of one hop once the HOP state is entered; hops keep chaining within a hopping phase
     * until activityTicks runs out.
     */
    private static final int HOP_TICKS = 10;

    /**
     * Horizontal blocks per tick for hops and panic pushes, so a full 10-tick hop covers at most 1
     * block.
     */
    private static final double HOP_SPEED = 0.10D;

    private final AbstractRavenEntity raven;

    /**
     * Ticks left in the current phase; counted down in every mode except panic, including the
     * turning step before a hop.
     */
    private int activityTicks;
    private int hopTicks;
    /**
     * Point picked by startHop at the raven's current height; null when no hop is pending or
     * running.
     */
    private Vec3 hopTarget;

    /*
     * While true, the raven turns toward the hop target before the HOP
     * state begins.
     */
    private boolean preparingHop;

    /*
     * Whether the current activity is resting.
     */
    private boolean resting;

    /**
     * start and stop never reset this, so the rest and active alternation carries over when the
     * goal restarts. It starts true so the first phase is rest, which sets pairedPhaseTicks before
     * any active phase reads it.
     */
    private boolean nextPhaseResting = true;
    /**
     * True only during an active phase that chains hops.
     */
    private boolean activeHopping;

    /**
     * Drawn when a rest phase begins and reused for the active phase after it, so both halves of a
     * pair last the same time.
     */
    private int pairedPhaseTicks;

    /*
     * Ticks until the next random move while PANICKING.
     */
    private int panicMoveTicks;

    public RavenJuvenileGoal(AbstractRavenEntity raven) {
        this.raven = raven;
        // Claiming MOVE and LOOK keeps other goals with those flags from steering or turning the
        // raven while this one runs.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // canContinueToUse reuses this check, so the goal stops as soon as the raven grows up,
        // loses its group or nest, or leaves the nest's dimension.
        if (!raven.isJuvenile()) {
            return false;
        }

        RavenGroup group = raven.getRavenGroup();
        if (group == null) {
            return false;
        }

        return group.getNestPos() != null && group.isInNestDimension(raven);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking on every game tick keeps the countdowns and movement impulses at one step per
        // game tick.
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        preparingHop = false;
        hopTarget = null;
        raven.getNavigation().stop();
        raven.setNoGravity(false);
        stopHorizontalMovement();
        activityTicks = 0;
        hopTicks = 0;
        resting = false;
        panicMoveTicks = 0;

        keepInsideNest();
        chooseNextActivity();
    }

    @Override
    public void stop() {
        preparingHop = false;
        hopTarget = null;
        raven.getNavigation().stop();
        stopHorizontalMovement();

        // Leaves the goal's own RESTING and HOP states so the raven is not left lying down or
        // mid-hop when another goal takes over.
        if (raven.getRavenState() == RavenState.RESTING) {
            raven.leaveResting();
        }

        if (raven.getRavenState() == RavenState.HOP) {
            raven.enterStand();
        }

        activityTicks = 0;
        hopTicks = 0;
        resting = false;
        panicMoveTicks = 0;
    }

    @Override
    public void tick() {
        RavenGroup group = raven.getRavenGroup();
        if (group == null) {
            return;
        }

        group.tick(raven);

        // Clamping runs before any mode, so every mode works from a position inside the nest.
        keepInsideNest();

        if (raven.getRavenState() == RavenState.PANICKING) {
            preparingHop = false;
            hopTarget = null;
            raven.getNavigation().stop();

            // start leaves this at 0, so the first panicking tick pushes at once and later pushes
            // come every 10 ticks.
            panicMoveTicks--;

            if (panicMoveTicks <= 0) {
                movePanickingInsideNest();
                panicMoveTicks = 10;
            }

            return;
        }

        if (preparingHop) {
            // Turning is paid from the phase's ticks; if the phase runs out first, the hop is
            // dropped and the next phase begins.
            if (activityTicks <= 0) {
                preparingHop = false;
                hopTarget = null;
                chooseNextActivity();
                return;
            }

            activityTicks--;
            // startHop already faced the target, so this usually enters HOP on the first preparing
            // tick; if the raven has drifted, it re-aims and tries again next tick.
            beginPreparedHop();
            return;
        }

        if (raven.getRavenState() == RavenState.HOP) {
            updateHopMovement();

            activityTicks--;
            hopTicks--;

            // Each finished hop drops back to STAND; while phase ticks remain in a hopping phase,
            // a new hop toward a fresh random point is prepared at once.
            if (hopTicks <= 0) {
                stopHorizontalMovement();
                raven.enterStand();

                if (activityTicks <= 0) {
                    chooseNextActivity();
                } else if (activeHopping) {
                    startHop();
                }
            }

            return;
        }

        if (resting) {
            // If something took the raven out of RESTING, it is put back through STAND; if RESTING
            // cannot be re-entered, the phase carries on as standing.
            if (raven.getRavenState() != RavenState.RESTING) {
                raven.enterStand();
                raven.enterResting();

                if (raven.getRavenState() != RavenState.RESTING) {
                    startStand();
                    return;
                }
            }

            stopHorizontalMovement();

            activityTicks--;

            if (activityTicks <= 0) {
                if (raven.getRavenState() == RavenState.RESTING) {
                    raven.leaveResting();
                }

                resting = false;
                chooseNextActivity();
            }

            return;
        }

        // Standing mode, also reached when a hop could not be prepared; a hopping phase retries
        // startHop here on each tick.
        stopHorizontalMovement();

        activityTicks--;

        if (activityTicks <= 0) {
            chooseNextActivity();
        } else if (activeHopping) {
            startHop();
        }
    }

    private void chooseNextActivity() {
        // Example: a rest phase draws 75 ticks, then the next call keeps activityTicks at 75 for a
        // stand or hop phase chosen by a coin flip, and the call after that draws a new duration.
        if (nextPhaseResting) {
            pairedPhaseTicks = randomActivityDuration();
            nextPhaseResting = false;
            activeHopping = false;
            startResting();
            // Overrides the duration startResting set, so the rest half lasts pairedPhaseTicks
            // too.
            activityTicks = pairedPhaseTicks;
        } else {
            nextPhaseResting = true;
            activeHopping = !raven.getRandom().nextBoolean();
            if (activeHopping) {
                startHop();
            } else {
                startStand();
            }
            activityTicks = pairedPhaseTicks;
        }
    }

    private void startResting() {
        if (raven.getRavenState() == RavenState.HOP) {
            stopHorizontalMovement();
            raven.enterStand();
        }

        // RESTING is only attempted from STAND, so any other state is turned into STAND first.
        if (raven.getRavenState() != RavenState.STAND) {
            raven.enterStand();
        }

        raven.enterResting();

        // If the entity refuses RESTING, the phase falls back to standing with the same duration.
        if (raven.getRavenState() != RavenState.RESTING) {
            startStand();
            return;
        }

        resting = true;
        activityTicks = randomActivityDuration();
    }

    private void startStand() {
        if (raven.getRavenState() == RavenState.RESTING) {
            raven.leaveResting();
        }

        if (raven.getRavenState() != RavenState.STAND) {
            raven.enterStand();
        }

        stopHorizontalMovement();
        resting = false;
        // At least one tick remains, so the next countdown reaches zero and picks a new phase
        // instead of stalling.
        activityTicks = Math.max(1, activityTicks);
    }

    /*
     * Prepares a hop toward a random point around the nest center.
     */
    private void startHop() {
        if (raven.getRavenState() == RavenState.RESTING) {
            raven.leaveResting();
        }

        if (raven.getRavenState() != RavenState.STAND) {
            raven.enterStand();
        }

        RavenGroup group = raven.getRavenGroup();
        if (group == null) {
            startStand();
            return;
        }

        BlockPos nest = group.getNestPos();
        if (nest == null) {
            startStand();
            return;
        }

        // Targets fall in a square of half-side juvenileRadius around the block centre; with
        // radius 1.5 and the nest at x 10, targetX lies in [9.0, 12.0).
        double centerX = nest.getX() + 0.5D;
        double centerZ = nest.getZ() + 0.5D;

        double targetX = centerX + (raven.getRandom().nextDouble() * 2.0D - 1.0D)
                * RavenNestPlacement.juvenileRadius(raven);
        double targetZ = centerZ + (raven.getRandom().nextDouble() * 2.0D - 1.0D)
                * RavenNestPlacement.juvenileRadius(raven);

        Vec3 toTarget = new Vec3(
                targetX - raven.getX(),
                0.0D,
                targetZ - raven.getZ());

        // A target within 0.01 blocks gives no heading, so the raven stands instead.
        if (toTarget.lengthSqr() < 0.0001D) {
            startStand();
            return;
        }

        hopTarget = new Vec3(targetX, raven.getY(), targetZ);
        stopHorizontalMovement();
        faceHopTarget();
        preparingHop = true;
        resting = false;
    }

    /*
     * Pushes a panicking juvenile horizontally toward a random point
     * around the nest center.
     */
    private void movePanickingInsideNest() {
        preparingHop = false;
        hopTarget = null;

        RavenGroup group = raven.getRavenGroup();
        if (group == null) {
            return;
        }

        BlockPos nest = group.getNestPos();
        if (nest == null) {
            return;
        }

        // Uses the same square as startHop, but pushes the raven straight at the target without
        // turning it or entering HOP.
        double centerX = nest.getX() + 0.5D;
        double centerZ = nest.getZ() + 0.5D;

        double targetX = centerX + (raven.getRandom().nextDouble() * 2.0D - 1.0D)
                * RavenNestPlacement.juvenileRadius(raven);
        double targetZ = centerZ + (raven.getRandom().nextDouble() * 2.0D - 1.0D)
                * RavenNestPlacement.juvenileRadius(raven);

        Vec3 toTarget = new Vec3(
                targetX - raven.getX(),
                0.0D,
                targetZ - raven.getZ());

        if (toTarget.lengthSqr() < 0.0001D) {
            return;
        }

        // The push is always exactly HOP_SPEED horizontally, and the existing vertical velocity is
        // kept.
        toTarget = toTarget.normalize().scale(HOP_SPEED);

        raven.setDeltaMovement(
                toTarget.x,
                raven.getDeltaMovement().y,
                toTarget.z);
    }

    private int randomActivityDuration() {
        return MIN_ACTIVITY_TICKS + raven.getRandom().nextInt(EXTRA_ACTIVITY_TICKS + 1);
    }

    private void keepInsideNest() {
        RavenGroup group = raven.getRavenGroup();
        if (group == null || group.getNestPos() == null) {
            return;
        }

        RavenNestPlacement.constrainJuvenile(raven, group.getNestPos());
    }

    private void stopHorizontalMovement() {
        // Vertical velocity is kept so gravity and landing are unaffected.
        raven.setDeltaMovement(0.0D, raven.getDeltaMovement().y, 0.0D);
    }

    private void updateHopMovement() {
        if (hopTarget == null) {
            stopHorizontalMovement();
            return;
        }

        Vec3 toTarget = new Vec3(
                hopTarget.x - raven.getX(),
                0.0D,
                hopTarget.z - raven.getZ());

        double distance = toTarget.length();
        if (distance < 0.0001D) {
            stopHorizontalMovement();
            return;
        }

        // Uses the game's yaw convention, where yaw 0 faces +Z and yaw -90 faces +X.
        double yawRadians = Math.toRadians(raven.getYRot());

        Vec3 forward = new Vec3(
                -Math.sin(yawRadians),
                0.0D,
                Math.cos(yawRadians));

        Vec3 targetDirection = toTarget.normalize();

        // A dot below 0.99 means more than about 8 degrees off target, and the raven then holds
        // still rather than hop sideways.
        if (forward.dot(targetDirection) < 0.99D) {
            stopHorizontalMovement();
            return;
        }

        // Clamping to the remaining distance stops the last tick from overshooting; 0.04 blocks
        // left gives a 0.04 step.
        double speed = Math.min(HOP_SPEED, distance);

        raven.setDeltaMovement(
                forward.x * speed,
                raven.getDeltaMovement().y,
                forward.z * speed);
    }

    private void faceHopTarget() {
        if (hopTarget == null) {
            return;
        }

        double dx = hopTarget.x - raven.getX();
        double dz = hopTarget.z - raven.getZ();

        if (dx * dx + dz * dz < 0.0001D) {
            return;
        }

        // atan2(-dx, dz) inverts the forward vector used by the hop: a target one block toward +X
        // (dx 1, dz 0) gives -90 degrees, whose forward is (1, 0, 0).
        float yawDeg = (float) Math.toDegrees(Math.atan2(-dx, dz));

        raven.setYRot(yawDeg);
        // Body and head are set as well, so the whole model turns at once instead of easing toward
        // the new yaw.
        raven.yBodyRot = yawDeg;
        raven.setYHeadRot(yawDeg);
    }

    private void beginPreparedHop() {
        stopHorizontalMovement();

        if (hopTarget == null) {
            preparingHop = false;
            return;
        }

        Vec3 toTarget = new Vec3(
                hopTarget.x - raven.getX(),
                0.0D,
                hopTarget.z - raven.getZ());

        if (toTarget.lengthSqr() < 0.0001D) {
            preparingHop = false;
            hopTarget = null;
            return;
        }

        double yawRadians = Math.toRadians(raven.getYRot());
        Vec3 forward = new Vec3(
                -Math.sin(yawRadians),
                0.0D,
                Math.cos(yawRadians));

        if (forward.dot(toTarget.normalize()) < 0.99D) {
            faceHopTarget();
            return;
        }

        preparingHop = false;
        // If the raven refuses HOP, the target is dropped and the phase continues as standing.
        raven.enterHop();

        if (raven.getRavenState() != RavenState.HOP) {
            hopTarget = null;
            startStand();
            return;
        }

        // The first movement impulse is applied on the same tick as the state change.
        hopTicks = HOP_TICKS;
        updateHopMovement();
    }
}
