/*
 * Implements the raven mob both as a wild flock bird and as a player-owned tower raven with a
 * profession. A synced RavenState chooses which navigation and move-control pair is active and
 * which looping GeckoLib animation plays. State changes go through setRavenState, mostly from the
 * enter/leave methods, which first swap movement systems, toggle gravity and trigger a one-shot
 * transition on the action controller. On the server, tick runs group joining and the group's own
 * tick before the base tick, then a fixed chain of helpers for growth, movement sync, leash
 * limits, flight-band physics, falling, air attacks and cage healing. Every server-side move is
 * filtered in move() by habitat, flight floor, descent, leash and tower-route limits, using the
 * height band from getMinimumFlightY and getMaximumFlightY.
 */
package com.quavizo.ravenstower.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.quavizo.ravenstower.RavensTower;
import com.quavizo.ravenstower.armor.FieldArmorRules;
import com.quavizo.ravenstower.armor.MessengerArmorRules;
import com.quavizo.ravenstower.block.RavenCageBlock;
import com.quavizo.ravenstower.block.RavenCageCollision;
import com.quavizo.ravenstower.block.RavenCageCollisionBlock;
import com.quavizo.ravenstower.block.RavenDeskBlock;
import com.quavizo.ravenstower.block.RavenNestPlacement;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.cargo.RavenExpeditionAssignments;
import com.quavizo.ravenstower.entity.ai.RavenEmergencyGoal;
import com.quavizo.ravenstower.entity.ai.RavenFlightClearance;
import com.quavizo.ravenstower.entity.ai.RavenFoodAndRestGoal;
import com.quavizo.ravenstower.entity.ai.RavenGroundSeparation;
import com.quavizo.ravenstower.entity.ai.RavenGroup;
import com.quavizo.ravenstower.entity.ai.RavenGroupRegistry;
import com.quavizo.ravenstower.entity.ai.RavenJuvenileGoal;
import com.quavizo.ravenstower.entity.ai.RavenState;
import com.quavizo.ravenstower.entity.ai.RavenTamedGoal;
import com.quavizo.ravenstower.entity.ai.RavenTowerAttention;
import com.quavizo.ravenstower.entity.ai.RavenTowerDefense;
import com.quavizo.ravenstower.entity.ai.RavenTowerFlightRoute;
import com.quavizo.ravenstower.entity.ai.RavenTowerIdleGoal;
import com.quavizo.ravenstower.entity.ai.RavenTowerInteractions;
import com.quavizo.ravenstower.entity.ai.RavenWildHabitat;
import com.quavizo.ravenstower.entity.ai.TamedRavenFlightControl;
import com.quavizo.ravenstower.entity.ai.TamedRavenGroundControl;
import com.quavizo.ravenstower.progression.RavenCareer;
import com.quavizo.ravenstower.sound.ModSounds;
import com.quavizo.ravenstower.tower.RavenActivitySavedData;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenPerchSavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Holds two navigation/move-control pairs and swaps them to match the current state. Gameplay
 * decisions run only where the level is a server level; the client reads the synced data fields to
 * choose animations and bounding-box size.
 */
public class TamedRavenEntity extends AbstractRavenEntity implements GeoEntity {
    /**
     * Blocks of clearance kept above terrain for the usual minimum flight height, and the height
     * above the owner that owner-follow positions start from.
     */
    public static final int MIN_FLIGHT_HEIGHT = 2;
    /**
     * Scales vertical speed in moveVerticallyInIdleFlight: a requested cap of 0.08 becomes about
     * 0.107 blocks per tick.
     */
    public static final double FLIGHT_SPEED_MULTIPLIER = 4.0 / 3.0;
    /**
     * getSpeed applies this halving only to adults standing or walking on the ground, not to
     * flight, swimming or falling.
     */
    public static final double ADULT_GROUND_SPEED_MULTIPLIER = 0.5;

    /**
     * When set during an airborne state, the main animation controller shows idle flying and
     * move() caps each horizontal step at the remaining distance to the move-control target;
     * enforceMovementPhysics resets it whenever the raven is not in an airborne state.
     */
    private static final EntityDataAccessor<Boolean> DATA_SHORT_IDLE_FLIGHT =
            SynchedEntityData.defineId(TamedRavenEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced so the client can show the look-up pose; setLookingUp writes it and may trigger the
     * matching transition.
     */
    private static final EntityDataAccessor<Boolean> DATA_LOOKING_UP =
            SynchedEntityData.defineId(TamedRavenEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced tamed flag; on load it is set only when an owner UUID string parses, so a tamed flag
     * without a usable owner loads as wild.
     */
    private static final EntityDataAccessor<Boolean> DATA_TAMED =
            SynchedEntityData.defineId(TamedRavenEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Profession id; onSyncedDataUpdated refreshes dimensions on arrival because cargo ravens use
     * a larger box.
     */
    private static final EntityDataAccessor<Integer> DATA_PROFESSION =
            SynchedEntityData.defineId(TamedRavenEntity.class, EntityDataSerializers.INT);
    /**
     * Server-side owner id, not synced; written to save data only while tamed.
     */
    @Nullable
    private UUID ravenOwnerUUID;
    /**
     * Blocks above terrain for the usual maximum flight height; also the height of the ceiling
     * search column in getTamedCeilingY.
     */
    public static final int MAX_FLIGHT_HEIGHT = 8;
    /**
     * Growth duration in ticks: the age is clamped to 0..24000 and reaching 24000 calls
     * becomeAdult, which at 20 ticks per second is twenty minutes of loaded time.
     */
    public static final int JUVENILE_GROWTH_TICKS = 24000;

    /**
     * Nest the raven is currently seated on; set by enterBreedingPose, cleared by
     * leaveBreedingNest or by setBreedingTaskGroup(null), and checked by holdBreedingNestPosition
     * before snapping.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_BREEDING_NEST =
            SynchedEntityData.defineId(TamedRavenEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /**
     * Stored as the enum ordinal; getRavenState falls back to STAND for any index outside the
     * enum.
     */
    private static final EntityDataAccessor<Integer> DATA_RAVEN_STATE =
            SynchedEntityData.defineId(TamedRavenEntity.class, EntityDataSerializers.INT);
    /**
     * Variant id; setVariant also reapplies RavenVariantBonuses.
     */
    private static final EntityDataAccessor<Integer> DATA_RAVEN_VARIANT =
            SynchedEntityData.defineId(TamedRavenEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_JUVENILE =
            SynchedEntityData.defineId(TamedRavenEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Growth age in ticks, clamped by setJuvenileAge.
     */
    private static final EntityDataAccessor<Integer> DATA_JUVENILE_AGE =
            SynchedEntityData.defineId(TamedRavenEntity.class, EntityDataSerializers.INT);

    /**
     * Active tower alarm, or null; while set it replaces the tower flight boundary, restricts
     * valid attack targets and scales revenge damage. hasTowerAlarm clears it once the alarm
     * yields no target for this raven.
     */
    @Nullable
    private RavenTowerDefense.Alarm towerDefenseAlarm;

    public static final double TAMED_OWNER_RECOGNITION_RANGE = 32.0;
    public static final double TAMED_FOLLOW_START_DISTANCE = 6.0;
    public static final double TAMED_FOLLOW_STOP_DISTANCE = 3.0;

    /**
     * Tower used as flight boundary while tower movement is active; getTowerFlightBoundary prefers
     * the alarm's tower over this.
     */
    @Nullable
    private RavenTowerRecord towerFlightBoundary;
    /**
     * Route helper bound to this raven for tower flights; stopTowerMovementCommand clears it, and
     * its static limitMovement filters every server-side move.
     */
    private final RavenTowerFlightRoute towerFlightRoute = new RavenTowerFlightRoute(this);
    /**
     * Tower idle interactions; cancelled when tower movement stops or an alarm begins, and checked
     * for compatibility every server tick.
     */
    private final RavenTowerInteractions towerInteractions = new RavenTowerInteractions(this);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Wild group membership; setRavenGroup keeps the group's member list in step and refuses any
     * non-null group for a tamed raven.
     */
    private RavenGroup ravenGroup;
    /**
     * Set by hurtServer for non-player attackers and by receiveGroupAlarm; tickFalling uses it to
     * start fleeing after landing.
     */
    private boolean groupAlarm;
    /**
     * Current threat to flee from; getFleeThreat drops it lazily once it is dead or removed.
     */
    private LivingEntity fleeThreat;
    /**
     * Where the last non-living damage happened; valid only until environmentalEscapeUntil.
     */
    private Vec3 environmentalDamagePosition;
    /**
     * Game time at which the environmental escape request expires, 80 ticks after the damage.
     */
    private long environmentalEscapeUntil;
    /**
     * Group whose egg-laying task this raven performs; independent of ravenGroup.
     */
    private RavenGroup breedingTaskGroup;
    /**
     * Counts down each server tick; tryJoinNearbyGroup runs when it reaches zero and it is reset
     * to 40.
     */
    private int groupJoinCooldown;
    /**
     * Revenge target; tick re-enters revenge each tick while it is alive and the raven is able to
     * take off.
     */
    private LivingEntity revengeTarget;
    private Vec3 lastKnownRevengePosition;
    /**
     * Target of the running air attack; only hit if it is still the revenge target and passes
     * isValidRevengeAirAttackTarget.
     */
    private LivingEntity airAttackTarget;
    /**
     * Ticks into the current air attack: the hit is tried at 5 and the attack ends at 10.
     */
    private int airAttackTicks;
    /**
     * Game time before which cargo and hunting ravens may not start another air attack.
     */
    private long professionNextAirAttackTick;
    private boolean airAttackActive;
    /**
     * Non-null while the raven flies away after an attack; finishAirAttackRetreat clears it.
     */
    private Vec3 airAttackRetreatTarget;
    /**
     * Set only by knockOutOfAir; causeFallDamage deals damage only while it is set.
     */
    private boolean fallingFromProjectile;
    /**
     * While true, move() and enforceMovementPhysics skip the flight-floor clamp and the descent
     * limit so the raven can sink onto a surface.
     */
    private boolean landingInProgress;
    /**
     * While true, the flight floor drops to 0.05 above terrain for unleashed ravens and
     * landing-column flights use the moving-owner route.
     */
    private boolean followingTamedOwnerRoute;
    /**
     * Set when a juvenile grows up at an active nest; tickLeavingNestAfterGrowth reports to the
     * group once the raven has flown off.
     */
    private boolean leavingNestAfterGrowth = false;
    private RavenGroup growthNestGroup = null;
    /**
     * Perch and cage calls are exclusive: requesting one clears the other.
     */
    private BlockPos requestedPerchCall;
    private BlockPos requestedCageCall;
    /**
     * Set by setTowerMovementActive; routes landing-column flights through the tower route and
     * disables the flight-floor clamp.
     */
    private boolean towerMovementActive;
    private GroundPathNavigation groundNavigation;
    private FlyingPathNavigation flyingNavigation;
    private MoveControl<TamedRavenEntity> groundMoveControl;
    private FlyingMoveControl<TamedRavenEntity> flyingMoveControl;
    /**
     * Exit cell chosen by tryLeaveIndoorSpace; reset to null whenever the raven is already in
     * usable habitat.
     */
    private BlockPos wildExitTarget;
    /**
     * Earliest game time for the next exit search, 40 ticks after the previous one.
     */
    private long nextWildExitSearch;

    /**
     * Halves the speed the move control set while an adult stands or walks on the ground; for
     * example a requested 0.25 becomes 0.125. Airborne, swimming, falling and juvenile ravens keep
     * the full value.
     */
    @Override
    public float getSpeed() {
        return (float) (super.getSpeed() * (onGround() && !isJuvenile() && !isControlledAirState()
                && !isSwimmingState() && !isFalling() ? ADULT_GROUND_SPEED_MULTIPLIER : 1.0));
    }

    /**
     * Scales the base flying speed by combatFlightMultiplier while in any airborne state; ground
     * states use the base value.
     */
    @Override
    protected float getFlyingSpeed() {
        return (float) (super.getFlyingSpeed() * (isControlledAirState() ? combatFlightMultiplier() : 1.0));
    }

    /**
     * Returns 3.125 during revenge, or for a wild raven fleeing near its group's active nest in
     * the nest's dimension; && binds tighter than ||, so the nest checks apply only to the fleeing
     * branch. Nest defense without those cases gives 2.0, anything else 1.0.
     */
    private double combatFlightMultiplier() {
        if (isInRevenge()
                || !isTamed() && isFleeing() && ravenGroup != null && ravenGroup.isNesting()
                && ravenGroup.getNestPos() != null && ravenGroup.isInNestDimension(this)) {
            return 3.125;
        }
        return ravenGroup != null && (ravenGroup.isNestingDefense() || ravenGroup.isNestingDefenseAttack())
                ? 2.0 : 1.0;
    }

    /**
     * Builds both movement pairs with habitat-filtered node evaluators and starts on the ground
     * pair, matching the STAND default.
     */
    public TamedRavenEntity(EntityType<? extends TamedRavenEntity> entityType, Level level) {
        super(entityType, level);
        // Ground navigation whose node evaluator reports BLOCKED for any cell
        // RavenWildHabitat.canNavigate rejects, so walking paths never enter those cells.
        this.groundNavigation = new GroundPathNavigation(this, level) {
            @Override
            protected PathFinder createPathFinder(int maxVisitedNodes) {
                this.nodeEvaluator = new WalkNodeEvaluator() {
                    @Override
                    public PathType getPathTypeOfMob(
                            PathfindingContext context,
                            int x,
                            int y,
                            int z,
                            Mob mob
                    ) {
                        return RavenWildHabitat.canNavigate(TamedRavenEntity.this, new BlockPos(x, y, z))
                                ? super.getPathTypeOfMob(context, x, y, z, mob) : PathType.BLOCKED;
                    }
                };
                return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
            }
        };
        // Paths may float on water; doors are off here, and tick turns door passing on each tick
        // for tamed ravens.
        this.groundNavigation.setCanFloat(true);
        this.groundNavigation.setCanOpenDoors(false);

        // Flying navigation with the same habitat filter plus a stricter follower for wild ravens
        // indoors.
        this.flyingNavigation = new FlyingPathNavigation(this, level) {
            @Override
            protected void followThePath() {
                // Outside buildings the base follower runs unchanged; indoors a node counts as
                // reached only within 0.15 blocks (0.0225 is 0.15 squared), so the raven tracks
                // each node closely.
                if (!isWildInsideBuilding()) {
                    super.followThePath();
                    return;
                }
                if (this.path == null || this.path.isDone()) {
                    return;
                }

                Vec3 target = this.path.getNextEntityPos(this.mob);
                if (this.mob.position().distanceToSqr(target) < 0.0225) {
                    this.path.advance();
                }
                // Keeps the base class's stuck detection running under the replacement follower.
                doStuckDetection(this.mob.position());
            }

            @Override
            protected PathFinder createPathFinder(int maxVisitedNodes) {
                this.nodeEvaluator = new FlyNodeEvaluator() {
                    @Override
                    public PathType getPathTypeOfMob(
                            PathfindingContext context,
                            int x,
                            int y,
                            int z,
                            Mob mob
                    ) {
                        return RavenWildHabitat.canNavigate(TamedRavenEntity.this, new BlockPos(x, y, z))
                                ? super.getPathTypeOfMob(context, x, y, z, mob) : PathType.BLOCKED;
                    }
                };
                return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
            }

            // Re-issuing the same unfinished path only updates the speed, so callers that request
            // an identical route every tick keep their progress instead of restarting from the
            // first node.
            @Override
            public boolean moveTo(@Nullable Path path, double speedModifier) {
                if (path != null && this.path != null && path.sameAs(this.path) && !isDone()) {
                    this.speedModifier = speedModifier;
                    return true;
                }
                return super.moveTo(path, speedModifier);
            }
        };
        // Same float and door settings as the ground pair.
        this.flyingNavigation.setCanFloat(true);
        this.flyingNavigation.setCanOpenDoors(false);

        this.groundMoveControl = new TamedRavenGroundControl(this);
        this.flyingMoveControl = new TamedRavenFlightControl(this);
        this.navigation = this.groundNavigation;
        this.moveControl = this.groundMoveControl;
    }

    @Override
    public RavenVariant getVariant() {
        return RavenVariant.byId(this.entityData.get(DATA_RAVEN_VARIANT));
    }

    /**
     * Reapplies variant bonuses after storing the id, so loading or rerolling a variant also
     * refreshes its stat effects.
     */
    @Override
    public void setVariant(RavenVariant variant) {
        this.entityData.set(DATA_RAVEN_VARIANT, variant.getId());
        RavenVariantBonuses.apply(this);
    }

    @Override
    public boolean isJuvenile() {
        return this.entityData.get(DATA_JUVENILE);
    }

    /**
     * Also resets max health: juveniles get 4; adults get 6 if a tamed messenger, 8 if hunting,
     * otherwise 10. Current health is cut down only when becoming juvenile (an adult at 10 drops
     * to 4); growing up keeps the current health under the raised maximum.
     */
    @Override
    public void setJuvenile(boolean juvenile) {
        this.entityData.set(DATA_JUVENILE, juvenile);
        this.refreshDimensions();

        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            double adultMaxHealth =
                    isTamed() && getProfession() == RavenProfession.MESSENGER
                            ? 6.0
                            : getProfession() == RavenProfession.HUNTING ? 8.0 : 10.0;
            maxHealth.setBaseValue(juvenile ? 4.0 : adultMaxHealth);
            if (juvenile) {
                this.setHealth(Math.min(this.getHealth(), this.getMaxHealth()));
            }
        }
    }

    /**
     * The client recalculates its bounding box when profession or juvenile flag arrives, because
     * getDefaultDimensions depends on both.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_PROFESSION.equals(key) || DATA_JUVENILE.equals(key)) {
            this.refreshDimensions();
        }
    }

    /**
     * Juveniles are 0.35 wide by 0.45 tall whatever their profession; cargo adults are 0.56 by
     * 0.76; everyone else uses the entity type's size.
     */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        if (isJuvenile()) {
            return EntityDimensions.scalable(0.35F, 0.45F);
        }
        return getProfession() == RavenProfession.CARGO
                ? EntityDimensions.scalable(0.56F, 0.76F)
                : super.getDefaultDimensions(pose);
    }

    @Override
    public int getJuvenileAge() {
        return this.entityData.get(DATA_JUVENILE_AGE);
    }

    /**
     * Clamps to 0..JUVENILE_GROWTH_TICKS: -5 stores 0 and 30000 stores 24000.
     */
    @Override
    public void setJuvenileAge(int age) {
        this.entityData.set(DATA_JUVENILE_AGE, Math.max(0, Math.min(age, JUVENILE_GROWTH_TICKS)));
    }

    private RavenVariant rollVariant() {
        return RavenVariant.rollSpawn(this.getRandom());
    }

    /**
     * Synced range value defaulting to 12, pushed by syncCareerRange so clients can read it
     * through syncedCareerRange.
     */
    private static final EntityDataAccessor<Integer> CAREER_RANGE =
            SynchedEntityData.defineId(TamedRavenEntity.class, EntityDataSerializers.INT);

    public void syncCareerRange(int range) {
        this.entityData.set(CAREER_RANGE, range);
    }

    public int syncedCareerRange() {
        return this.entityData.get(CAREER_RANGE);
    }

    /**
     * Career progression object bound to this raven; ticked after the base tick and saved under
     * the "RavenCareer" child.
     */
    private final RavenCareer career = new RavenCareer(this);

    public RavenCareer career() {
        return this.career;
    }

    /**
     * Defaults describe a fresh wild adult: untamed, no profession, standing, common variant, age
     * 0.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CAREER_RANGE, 12);
        builder.define(DATA_SHORT_IDLE_FLIGHT, false);
        builder.define(DATA_LOOKING_UP, false);
        builder.define(DATA_TAMED, false);
        builder.define(DATA_PROFESSION, RavenProfession.NONE.getId());
        builder.define(DATA_BREEDING_NEST, Optional.empty());
        builder.define(DATA_RAVEN_STATE, RavenState.STAND.ordinal());
        builder.define(DATA_RAVEN_VARIANT, RavenVariant.COMMON.getId());
        builder.define(DATA_JUVENILE, false);
        builder.define(DATA_JUVENILE_AGE, 0);
    }

    /**
     * Owner is written only for tamed ravens. The group's persistent state goes into this raven's
     * own record along with its id, so every loaded member can rebuild the shared group.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        career.save(output.child("RavenCareer"));
        output.putLong("CageRestDecisionDay", cageRestDecisionDay);
        output.putBoolean("DaytimeCageRestPending", daytimeCageRestPending);
        output.putBoolean("CageRecoveryRest", cageRecoveryRest);
        output.putLong("LastNightCageRestDay", lastNightCageRestDay);
        output.putLong("OwnCageRestUntil", ownCageRestUntil);
        output.putBoolean("RavenTamed", this.isTamed());
        output.putInt("RavenProfession", this.getProfession().getId());
        if (this.isTamed() && this.ravenOwnerUUID != null) {
            output.putString("RavenOwnerUUID", this.ravenOwnerUUID.toString());
        }
        output.putInt("RavenVariant", this.getVariant().getId());
        output.putBoolean("RavenJuvenile", this.isJuvenile());
        output.putInt("RavenJuvenileAge", this.getJuvenileAge());
        if (this.ravenGroup != null) {
            this.ravenGroup.savePersistentState(output);
            output.putString("RavenGroupId", this.ravenGroup.getGroupId().toString());
            output.putLong("RavenGroupNextNestingTime", this.ravenGroup.getNextNestingTime());
        }
    }

    /**
     * Restores cage-rest bookkeeping, then taming, variant, juvenile flag and age, and only then
     * the profession, so applyProfessionHealth sees the final tamed and juvenile values. Healing
     * progress always restarts at zero.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.career.load(input.childOrEmpty("RavenCareer"));
        // Missing fields become Long.MIN_VALUE, which never matches a real day, so the daily rest
        // roll and night rest run again.
        this.cageRestDecisionDay = input.getLong("CageRestDecisionDay").orElse(Long.MIN_VALUE);
        this.daytimeCageRestPending = input.getBooleanOr("DaytimeCageRestPending", false);
        this.cageRecoveryRest = input.getBooleanOr("CageRecoveryRest", false);
        this.cageHealingTicks = 0;
        this.lastNightCageRestDay = input.getLong("LastNightCageRestDay").orElse(Long.MIN_VALUE);
        this.ownCageRestUntil = input.getLong("OwnCageRestUntil").orElse(0L);
        // Tamed status is cleared first and set only inside the successful UUID parse; a missing
        // or malformed owner string leaves the raven wild.
        this.ravenOwnerUUID = null;
        this.entityData.set(DATA_TAMED, false);
        if (input.getBooleanOr("RavenTamed", false)) {
            input.getString("RavenOwnerUUID").ifPresent(value -> {
                try {
                    this.ravenOwnerUUID = UUID.fromString(value);
                    this.entityData.set(DATA_TAMED, true);
                } catch (IllegalArgumentException ignored) {
                    this.ravenOwnerUUID = null;
                }
            });
        }
        input.getInt("RavenVariant").ifPresent(id -> this.setVariant(RavenVariant.byId(id)));
        this.setJuvenile(input.getBooleanOr("RavenJuvenile", false));
        input.getInt("RavenJuvenileAge").ifPresent(this::setJuvenileAge);
        // Profession is restored only for tamed ravens; wild ones always load as NONE.
        RavenProfession profession = this.isTamed()
                ? RavenProfession.byId(input.getInt("RavenProfession")
                .orElse(RavenProfession.NONE.getId()))
                : RavenProfession.NONE;
        this.entityData.set(DATA_PROFESSION, profession.getId());
        this.applyProfessionHealth();

        // Tamed ravens leave any group and are marked persistent; the group fields in save data
        // are ignored for them.
        if (this.isTamed()) {
            this.setRavenGroup(null);
            this.setPersistenceRequired();
            return;
        }

        // Members saved with the same group id resolve through RavenGroupRegistry.getOrCreate, and
        // each one replays the saved group state and next nesting time. A malformed id leaves the
        // raven groupless, and shouldRemoveLoadedTravelMember can detach it right after joining.
        input.getString("RavenGroupId").ifPresent(value -> {
            try {
                UUID groupId = UUID.fromString(value);
                RavenGroup group = RavenGroupRegistry.getOrCreate(groupId);
                group.restorePersistentState(input);
                input.getLong("RavenGroupNextNestingTime").ifPresent(group::restoreNextNestingTime);
                this.setRavenGroup(group);
                if (group.shouldRemoveLoadedTravelMember(this)) {
                    this.setRavenGroup(null);
                }
            } catch (IllegalArgumentException ignored) {
            }
        });
    }

    /**
     * Ravens never despawn because of distance from players.
     */
    @Override
    public boolean removeWhenFarAway(double distanceSquared) {
        return false;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 6;
    }

    /**
     * Resets the freshly spawned raven to a standing, grounded, motionless state with a rolled
     * variant and full health before any group logic.
     */
    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            EntitySpawnReason spawnReason,
            @Nullable SpawnGroupData groupData
    ) {
        SpawnGroupData spawnData = super.finalizeSpawn(level, difficulty, spawnReason, groupData);
        setRavenState(RavenState.STAND);
        useGroundMovement();
        this.setNoGravity(false);
        this.setDeltaMovement(Vec3.ZERO);
        this.navigation.stop();
        this.setVariant(rollVariant());
        this.setHealth(this.getMaxHealth());

        // Natural and chunk-generation spawns of one pack share the spawn group data: the first
        // raven creates a RavenSpawnGroupData holding a new RavenGroup and the rest reuse it.
        if (spawnReason == EntitySpawnReason.NATURAL || spawnReason == EntitySpawnReason.CHUNK_GENERATION) {
            RavenSpawnGroupData data = groupData instanceof RavenSpawnGroupData existing
                    ? existing
                    : new RavenSpawnGroupData();
            this.setRavenGroup(data.group);
            return data;
        }

        // Other spawn reasons try to join a nearby group at once, then wait 40 ticks before the
        // periodic retry in tick.
        if (!this.level().isClientSide() && !this.isJuvenile()) {
            this.tryJoinNearbyGroup();
            this.groupJoinCooldown = 40;
        }
        return spawnData;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FLYING_SPEED, 0.5)
                .add(Attributes.ATTACK_DAMAGE, 2.0);
    }

    /**
     * The base Mob constructor installs this plain ground navigation; the constructor then
     * replaces it with the habitat-filtered groundNavigation.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation navigation = new GroundPathNavigation(this, level);
        navigation.setCanFloat(true);
        navigation.setCanOpenDoors(false);
        return navigation;
    }

    /**
     * Lower numbers take priority in the goal selector: emergency at 0, tower idle and juvenile at
     * 1, tamed at 2, food and rest at 3.
     */
    @Override
    protected void registerGoals() {
        super.registerGoals();

        this.goalSelector.addGoal(1, new RavenTowerIdleGoal(this));
        this.goalSelector.addGoal(2, new RavenTamedGoal(this));
        this.goalSelector.addGoal(0, new RavenEmergencyGoal(this));
        this.goalSelector.addGoal(3, new RavenFoodAndRestGoal(this));
        this.goalSelector.addGoal(1, new RavenJuvenileGoal(this));
    }

    /**
     * Juvenile loops and transitions; only the three loops are chosen by the main controller, the
     * rest are triggered on the action controller.
     */
    private static final RawAnimation JUVENILE_STAND_IDLE = RawAnimation.begin().thenLoop("stand_idle");
    private static final RawAnimation JUVENILE_HOP = RawAnimation.begin().thenLoop("hop");
    private static final RawAnimation JUVENILE_RESTING_IDLE = RawAnimation.begin().thenLoop("resting_idle");
    private static final RawAnimation JUVENILE_INTO_RESTING =
            RawAnimation.begin().thenPlay("idle_stand_into_resting_idle");
    private static final RawAnimation JUVENILE_OUT_OF_RESTING =
            RawAnimation.begin().thenPlay("resting_idle_into_stand_idle");
    private static final RawAnimation JUVENILE_INTO_PANIC =
            RawAnimation.begin().thenPlay("idle_stand_into_paniking").thenLoop("paniking");
    private static final RawAnimation JUVENILE_OUT_OF_PANIC =
            RawAnimation.begin().thenPlay("paniking_into_idle_stand");
    private static final RawAnimation JUVENILE_RESTING_INTO_PANIC =
            RawAnimation.begin().thenPlay("resting_idle_into_stand_idle")
                    .thenPlay("idle_stand_into_paniking")
                    .thenLoop("paniking");
    private static final RawAnimation JUVENILE_HURT =
            RawAnimation.begin().thenPlay("hurt_baby_raven");

    private static final RawAnimation STAND_IDLE = RawAnimation.begin().thenLoop("stand_idle");
    private static final RawAnimation STAND_IDLE_INTO_LOOK_UP =
            RawAnimation.begin().thenPlay("stand_idle_into_look_up").thenLoop("look_up");
    private static final RawAnimation LOOK_UP_INTO_STAND_IDLE =
            RawAnimation.begin().thenPlay("look_up_into_stand_idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation FLYING = RawAnimation.begin().thenLoop("flying");
    private static final RawAnimation IDLE_FLYING = RawAnimation.begin().thenLoop("idle_flying");
    private static final RawAnimation RESTING_IDLE = RawAnimation.begin().thenLoop("resting_idle");
    private static final RawAnimation PICKING_FOOD_GROUND = RawAnimation.begin().thenLoop("picking_food_ground");
    private static final RawAnimation FALLING = RawAnimation.begin().thenLoop("falling");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("swim");

    private static final RawAnimation STAND_IDLE_INTO_SWIMM =
            RawAnimation.begin().thenPlay("stand_idle_into_swimm");
    private static final RawAnimation SWIM_INTO_FLYING =
            RawAnimation.begin().thenPlay("swim_into_flying");
    private static final RawAnimation FLYING_INTO_STAND_IDLE =
            RawAnimation.begin().thenPlay("flying_into_stand_idle");
    private static final RawAnimation IDLE_FLYING_INTO_STAND_IDLE =
            RawAnimation.begin().thenPlay("idle_flying_into_stand_idle");
    private static final RawAnimation STAND_IDLE_INTO_IDLE_FLYING =
            RawAnimation.begin().thenPlay("stand_idle_into_idle_flying");
    private static final RawAnimation STAND_IDLE_INTO_FLYING =
            RawAnimation.begin().thenPlay("stand_idle_into_flying");
    private static final RawAnimation IDLE_FLYING_INTO_FLYING =
            RawAnimation.begin().thenPlay("Idle_flying_into_flying");
    private static final RawAnimation FLYING_INTO_IDLE_FLYING =
            RawAnimation.begin().thenPlay("flying_into_idle_flying");
    private static final RawAnimation IDLE_FLYING_INTO_BREEDING =
            RawAnimation.begin().thenPlay("idle_flying_into_breeding").thenLoop("breeding");
    private static final RawAnimation BREEDING_INTO_IDLE_FLYING =
            RawAnimation.begin().thenPlay("breeding_into_idle_flying");
    private static final RawAnimation WALK_INTO_FLYING =
            RawAnimation.begin().thenPlay("walk_into_flying");
    private static final RawAnimation WALK_INTO_IDLE_FLYING =
            RawAnimation.begin().thenPlay("walk_into_idle_flying");
    private static final RawAnimation STAND_IDLE_INTO_WALK =
            RawAnimation.begin().thenPlay("stand_idle_into_walk");
    private static final RawAnimation WALK_INTO_STAND_IDLE =
            RawAnimation.begin().thenPlay("walk_into_stand_idle");
    /**
     * Plays once so each trigger gives a single hop; triggerHopAnimation re-triggers it for
     * repeated hops.
     */
    private static final RawAnimation HOP =
            RawAnimation.begin().then("hop", LoopType.PLAY_ONCE);
    private static final RawAnimation STAND_IDLE_INTO_PICKING_FOOD =
            RawAnimation.begin()
                    .thenPlay("stand_idle_into_picking_food")
                    .thenLoop("picking_food_ground");
    private static final RawAnimation PICKING_FOOD_INTO_STAND_IDLE =
            RawAnimation.begin().thenPlay("idle_picking_food_into_stand_idle");
    private static final RawAnimation RESTING_IDLE_INTO_STAND_IDLE =
            RawAnimation.begin().thenPlay("resting_idle_into_stand_idle");
    private static final RawAnimation STAND_IDLE_INTO_RESTING_IDLE =
            RawAnimation.begin().thenPlay("stand_idle_into_resting_idle");
    private static final RawAnimation STAND_HURT =
            RawAnimation.begin().thenPlay("stand_hurt");
    private static final RawAnimation FLYING_HURT =
            RawAnimation.begin().thenPlay("flying_hurt");
    private static final RawAnimation IDLE_FLYING_HURT =
            RawAnimation.begin().thenPlay("idle_flying_hurt");
    private static final RawAnimation FLYING_INTO_FALLING =
            RawAnimation.begin().thenPlay("flying_into_falling");
    private static final RawAnimation IDLE_FLYING_INTO_FALLING =
            RawAnimation.begin().thenPlay("idle_flying_into_falling");
    private static final RawAnimation FALLING_GROUND_INTO_STAND_IDLE =
            RawAnimation.begin().thenPlay("falling_ground_into_stand_idle");
    private static final RawAnimation ATTACK_1_AIR =
            RawAnimation.begin().thenPlay("attack_1_air");
    /**
     * Registers four controllers: main loops a pose from the state, action plays triggered
     * one-shot transitions, passage holds door-passing loops, and spotting plays a single idle
     * interaction. The action and passage predicates return STOP, so they show only triggered
     * animations.
     */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        AnimationController<TamedRavenEntity> mainController =
                new AnimationController<>("main_controller", 0, test -> {
                    // Juveniles have only three loops; PANICKING and other states fall to the
                    // standing loop, with panic visuals coming from triggered action animations.
                    if (isJuvenile()) {
                        return switch (getRavenState()) {
                            case HOP -> test.setAndContinue(JUVENILE_HOP);
                            case RESTING -> test.setAndContinue(JUVENILE_RESTING_IDLE);
                            default -> test.setAndContinue(JUVENILE_STAND_IDLE);
                        };
                    }
                    // During an air attack, or in an airborne state with the short idle flight
                    // flag set, the idle flying loop is forced regardless of state.
                    if (!airAttackActive && (!isControlledAirState()
                            || !entityData.get(DATA_SHORT_IDLE_FLIGHT))) {
                        return switch (getRavenState()) {
                            // Walking and hopping show the walk loop only while actually moving,
                            // horizontal speed above 0.01 blocks per tick (1.0E-4 squared);
                            // otherwise the stand loop.
                            case WALK, HOP -> test.isMoving()
                                    || getDeltaMovement().horizontalDistanceSqr() > 1.0E-4
                                    ? test.setAndContinue(WALK) : test.setAndContinue(STAND_IDLE);
                            case RESTING -> test.setAndContinue(RESTING_IDLE);
                            case FLYING, FLEEING, REVENGE -> test.setAndContinue(FLYING);
                            case IDLE_FLYING -> test.setAndContinue(IDLE_FLYING);
                            case SWIMMING -> test.setAndContinue(SWIM);
                            case FEEDING -> test.setAndContinue(PICKING_FOOD_GROUND);
                            case FALLING -> test.setAndContinue(FALLING);
                            default -> getDeltaMovement().horizontalDistanceSqr() > 1.0E-4
                                    ? test.setAndContinue(WALK) : test.setAndContinue(STAND_IDLE);
                        };
                    }
                    return test.setAndContinue(IDLE_FLYING);
                });
        // Triggered transitions layered over the main loop; names here are the keys passed to
        // triggerAnim throughout the class.
        AnimationController<TamedRavenEntity> actionController =
                new AnimationController<>("action_controller", 0, test -> PlayState.STOP);
        actionController
                .triggerableAnim("flying_into_stand_idle", FLYING_INTO_STAND_IDLE)
                .triggerableAnim("idle_flying_into_stand_idle", IDLE_FLYING_INTO_STAND_IDLE)
                .triggerableAnim("stand_idle_into_idle_flying", STAND_IDLE_INTO_IDLE_FLYING)
                .triggerableAnim("stand_idle_into_flying", STAND_IDLE_INTO_FLYING)
                .triggerableAnim("idle_flying_into_flying", IDLE_FLYING_INTO_FLYING)
                .triggerableAnim("flying_into_idle_flying", FLYING_INTO_IDLE_FLYING)
                .triggerableAnim("idle_flying_into_breeding", IDLE_FLYING_INTO_BREEDING)
                .triggerableAnim("breeding_into_idle_flying", BREEDING_INTO_IDLE_FLYING)
                .triggerableAnim("walk_into_flying", WALK_INTO_FLYING)
                .triggerableAnim("walk_into_idle_flying", WALK_INTO_IDLE_FLYING)
                .triggerableAnim("stand_idle_into_walk", STAND_IDLE_INTO_WALK)
                .triggerableAnim("walk_into_stand_idle", WALK_INTO_STAND_IDLE)
                .triggerableAnim("stand_idle_into_look_up", STAND_IDLE_INTO_LOOK_UP)
                .triggerableAnim("look_up_into_stand_idle", LOOK_UP_INTO_STAND_IDLE)
                .triggerableAnim("tamed_return_to_stand", STAND_IDLE)
                .triggerableAnim("hop", HOP)
                .triggerableAnim("stand_idle_into_picking_food", STAND_IDLE_INTO_PICKING_FOOD)
                .triggerableAnim("picking_food_into_stand_idle", PICKING_FOOD_INTO_STAND_IDLE)
                .triggerableAnim(
                        "cage_flying_into_resting",
                        RawAnimation.begin()
                                .thenPlay("flying_into_stand_idle")
                                .thenPlay("stand_idle_into_resting_idle")
                )
                .triggerableAnim(
                        "cage_idle_flying_into_resting",
                        RawAnimation.begin()
                                .thenPlay("idle_flying_into_stand_idle")
                                .thenPlay("stand_idle_into_resting_idle")
                )
                .triggerableAnim("cargo_cage_touchdown_flying", RawAnimation.begin().thenPlay("cargo_cage_touchdown_flying"))
                .triggerableAnim("cargo_cage_touchdown_idle", RawAnimation.begin().thenPlay("cargo_cage_touchdown_idle"))
                .triggerableAnim(
                        "cargo_cage_flying_into_resting",
                        RawAnimation.begin()
                                .thenPlay("cargo_cage_touchdown_flying")
                                .thenPlay("stand_idle_into_resting_idle")
                )
                .triggerableAnim(
                        "cargo_cage_idle_into_resting",
                        RawAnimation.begin()
                                .thenPlay("cargo_cage_touchdown_idle")
                                .thenPlay("stand_idle_into_resting_idle")
                )
                .triggerableAnim("stand_idle_into_resting_idle", STAND_IDLE_INTO_RESTING_IDLE)
                .triggerableAnim("resting_idle_into_stand_idle", RESTING_IDLE_INTO_STAND_IDLE)
                .triggerableAnim("stand_hurt", STAND_HURT)
                .triggerableAnim("flying_hurt", FLYING_HURT)
                .triggerableAnim("idle_flying_hurt", IDLE_FLYING_HURT)
                .triggerableAnim("flying_into_falling", FLYING_INTO_FALLING)
                .triggerableAnim("idle_flying_into_falling", IDLE_FLYING_INTO_FALLING)
                .triggerableAnim("falling_ground_into_stand_idle", FALLING_GROUND_INTO_STAND_IDLE)
                .triggerableAnim("attack_1_air", ATTACK_1_AIR)
                .triggerableAnim("attack_2_air", RawAnimation.begin().thenPlay("attack_2_air"))
                .triggerableAnim("hunter_pick_up", RawAnimation.begin().thenPlay("attack_3_pick_up"))
                .triggerableAnim("stand_idle_into_swimm", STAND_IDLE_INTO_SWIMM)
                .triggerableAnim("swim_into_flying", SWIM_INTO_FLYING)
                .triggerableAnim("juvenile_into_resting", JUVENILE_INTO_RESTING)
                .triggerableAnim("juvenile_into_panic", JUVENILE_INTO_PANIC)
                .triggerableAnim("juvenile_out_of_panic", JUVENILE_OUT_OF_PANIC)
                .triggerableAnim(
                        "juvenile_resting_into_panicking",
                        JUVENILE_RESTING_INTO_PANIC
                )
                .triggerableAnim("juvenile_hurt", JUVENILE_HURT);
        // Tower idle interactions triggered by RavenTowerInteractions.
        actionController
                .triggerableAnim("tower_preening", RawAnimation.begin().thenPlay("stand_idle_interaction_2_peening_its_feathers"))
                .triggerableAnim("tower_attention", RawAnimation.begin().thenPlay("stand_idle_interaction_1_a_ravens_attention"))
                .triggerableAnim("tower_curious", RawAnimation.begin().thenPlay("stand_idle_interaction_3_curious_raven"))
                .triggerableAnim("tower_look_whos_here", RawAnimation.begin().thenPlay("resting_idle_interaction_1_look_whos_here"))
                .triggerableAnim("tower_rest_look_around", RawAnimation.begin().thenPlay("resting_idle_interaction_2_looking_arround"));

        // Keyframe sound cues on every controller go through playAnimationKeyframeSound, which
        // maps known names to mod sounds.
        mainController.setSoundKeyframeHandler(event -> this.playAnimationKeyframeSound(event.keyframeData().getSound()));
        actionController.setSoundKeyframeHandler(event -> this.playAnimationKeyframeSound(event.keyframeData().getSound()));
        // tickNarrowFlightAnimation stops any passage animation every server tick.
        AnimationController<TamedRavenEntity> passageController =
                new AnimationController<>("passage_controller", 0, test -> PlayState.STOP);
        passageController.triggerableAnim("tower_flying_passage", RawAnimation.begin().thenLoop("flying_passing_the_door"))
                .triggerableAnim("tower_idle_flying_passage",
                        RawAnimation.begin().thenLoop("idle_flying_passing_the_door"));

        // Keeps a triggered spotting animation only while the raven stands still with no
        // navigation; any state change, movement or active path stops it.
        AnimationController<TamedRavenEntity> spottingController =
                new AnimationController<>("spotting_controller", 0, test -> {
                    boolean stationary = getRavenState() == RavenState.STAND
                            && !test.isMoving()
                            && getDeltaMovement().horizontalDistanceSqr() < 1.0E-6
                            && getNavigation().isDone();
                    if (!stationary) {
                        test.controller().stopTriggeredAnimation();
                        return PlayState.STOP;
                    }
                    return PlayState.CONTINUE;
                });
        spottingController.receiveTriggeredAnimations();
        spottingController.triggerableAnim(
                "tower_spotting",
                RawAnimation.begin().then("stand_idle_interaction_4_spotting", LoopType.PLAY_ONCE)
        );

        passageController.setSoundKeyframeHandler(
                event -> this.playAnimationKeyframeSound(event.keyframeData().getSound())
        );
        spottingController.setSoundKeyframeHandler(
                event -> this.playAnimationKeyframeSound(event.keyframeData().getSound())
        );

        // Controllers are added in this order: main, passage, spotting, action.
        controllers.add(mainController);
        controllers.add(passageController);
        controllers.add(spottingController);
        controllers.add(actionController);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public boolean isLookingUp() {
        return this.entityData.get(DATA_LOOKING_UP);
    }

    /**
     * Does nothing when the value is unchanged, so the transition is not replayed. The flag syncs
     * in every case, but the transition animation plays only on the server for a tamed raven
     * currently standing.
     */
    @Override
    public void setLookingUp(boolean lookingUp) {
        if (isLookingUp() == lookingUp) {
            return;
        }
        this.entityData.set(DATA_LOOKING_UP, lookingUp);
        if (this.level() instanceof ServerLevel
                && this.isTamed()
                && this.getRavenState() == RavenState.STAND) {
            this.triggerAnim(
                    "action_controller",
                    lookingUp ? "stand_idle_into_look_up" : "look_up_into_stand_idle"
            );
        }
    }

    /**
     * Maps the stored ordinal back to a state, treating any out-of-range index as STAND.
     */
    @Override
    public RavenState getRavenState() {
        int index = this.entityData.get(DATA_RAVEN_STATE);
        RavenState[] states = RavenState.values();
        return index >= 0 && index < states.length ? states[index] : RavenState.STAND;
    }

    /**
     * The state is written before the look-up flag is cleared, so setLookingUp sees a non-STAND
     * state and plays no look-down transition.
     */
    private void setRavenState(RavenState state) {
        this.entityData.set(DATA_RAVEN_STATE, state.ordinal());
        if (state != RavenState.STAND) {
            this.setLookingUp(false);
        }
    }

    @Override
    public boolean isFalling() {
        return this.getRavenState() == RavenState.FALLING;
    }

    @Override
    public boolean isFleeing() {
        return this.getRavenState() == RavenState.FLEEING;
    }

    @Override
    public boolean isInRevenge() {
        return this.getRavenState() == RavenState.REVENGE;
    }

    @Override
    public boolean isAirAttackActive() {
        return airAttackActive;
    }

    @Override
    public boolean isAirAttackRetreating() {
        return airAttackRetreatTarget != null;
    }

    @Override
    public Vec3 getAirAttackRetreatTarget() {
        return airAttackRetreatTarget;
    }

    @Override
    public boolean isResting() {
        return this.getRavenState() == RavenState.RESTING;
    }

    /**
     * Two grounded, non-resting adult ravens do not push each other, and resting or juvenile
     * ravens are never pushed by ravens; pushing from ravens happens only when at least one is off
     * the ground or airborne. Other entities always push. Adult spacing on the ground is handled
     * by RavenGroundSeparation in tick.
     */
    @Override
    public void push(Entity entity) {
        if (!(entity instanceof AbstractRavenEntity otherRaven)
                || !isResting() && !otherRaven.isResting()
                && !isJuvenile() && !otherRaven.isJuvenile()
                && (!onGround() || !otherRaven.onGround()
                || isControlledAirState() || otherRaven.isControlledAirState())) {
            super.push(entity);
        }
    }

    @Override
    public boolean isFeeding() {
        return this.getRavenState() == RavenState.FEEDING;
    }

    @Override
    public boolean isTamed() {
        return this.entityData.get(DATA_TAMED);
    }

    @Override
    public RavenProfession getProfession() {
        return RavenProfession.byId(this.entityData.get(DATA_PROFESSION));
    }

    /**
     * Takes effect only client-side on an entity whose id is -1; it sets the tamed flag and
     * profession without an owner, and any other entity is left unchanged.
     */
    public void setManagementPreviewProfession(RavenProfession profession) {
        if (!this.level().isClientSide() || this.getId() != -1) {
            return;
        }

        this.entityData.set(DATA_TAMED, true);
        this.entityData.set(DATA_PROFESSION, profession.getId());
    }

    @Override
    public boolean isClasslessTamedRaven() {
        return isTamed() && getProfession() == RavenProfession.NONE;
    }

    /**
     * Assigns a profession once: only to a living, adult, tamed raven that still has NONE, and
     * only when the request comes from its owner. Cargo and hunting assignments emit flame
     * particles; health is adjusted and the raven is recorded in the tower saved data.
     */
    @Override
    public boolean tryAssignProfession(UUID requestingOwner, RavenProfession profession) {
        if (!(this.level() instanceof ServerLevel serverLevel)
                || requestingOwner == null
                || profession == null
                || profession == RavenProfession.NONE
                || !this.isAlive()
                || this.isRemoved()
                || this.isJuvenile()
                || !isClasslessTamedRaven()
                || !requestingOwner.equals(this.getRavenOwnerUUID())) {
            return false;
        }

        this.entityData.set(DATA_PROFESSION, profession.getId());
        this.refreshDimensions();
        if (profession == RavenProfession.CARGO || profession == RavenProfession.HUNTING) {
            serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, this.getX(), this.getY() + 0.4,
                    this.getZ(), 20, 0.25, 0.3, 0.25, 0.01);
        }
        this.applyProfessionHealth();
        RavenTowerSavedData.get(serverLevel.getServer()).rememberTamedRaven(this);
        return true;
    }

    @Override
    @Nullable
    public UUID getRavenOwnerUUID() {
        return this.ravenOwnerUUID;
    }

    /**
     * The owner counts only while online, alive and in the same level as the raven; otherwise null
     * is returned even for a tamed raven.
     */
    @Nullable
    @Override
    public Player getRecognizedRavenOwner() {
        if (!this.isTamed() || this.ravenOwnerUUID == null) {
            return null;
        }

        Player owner = this.level().getPlayerByUUID(this.ravenOwnerUUID);
        if (owner == null || !owner.isAlive() || owner.isRemoved() || owner.level() != this.level()) {
            return null;
        }
        return owner;
    }

    /**
     * Taming needs a wild adult on a leash that is not in revenge, in no group or in one without
     * revenge targets or nest defense.
     */
    private boolean canBeTamedNow() {
        if (this.isTamed()
                || this.isJuvenile()
                || !this.isAlive()
                || !this.isLeashed()
                || this.isInRevenge()) {
            return false;
        }

        RavenGroup group = this.getRavenGroup();
        return group == null
                || !group.hasRevengeTargets()
                && !group.isNestingDefense()
                && !group.isNestingDefenseAttack();
    }

    /**
     * Ravens wearing field armor also take durability damage on the body slot.
     */
    @Override
    public void hurtArmor(DamageSource source, float amount) {
        super.hurtArmor(source, amount);
        if (FieldArmorRules.tier(this) != null) {
            this.doHurtEquipment(source, amount, EquipmentSlot.BODY);
        }
    }

    /**
     * Field armor interactions come first. Wheat seeds tame with a one-in-three chance per seed
     * while canBeTamedNow holds; each attempt consumes one seed and shows hearts on success or
     * smoke on failure. SUCCESS is returned on both sides.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        InteractionResult fieldResult = FieldArmorRules.interact(this, player, hand);
        if (fieldResult != null) {
            return fieldResult;
        }
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(Items.WHEAT_SEEDS)) {
            return super.mobInteract(player, hand);
        }
        if (!canBeTamedNow()) {
            return super.mobInteract(player, hand);
        }

        if (this.level() instanceof ServerLevel serverLevel) {
            stack.consume(1, player);
            if (this.getRandom().nextInt(3) == 0) {
                this.completeTaming(player);
                serverLevel.sendParticles(
                        ParticleTypes.HEART,
                        this.getX(),
                        this.getY() + this.getBbHeight() * 0.5,
                        this.getZ(),
                        7,
                        0.25,
                        0.25,
                        0.25,
                        0.0
                );
            } else {
                serverLevel.sendParticles(
                        ParticleTypes.SMOKE,
                        this.getX(),
                        this.getY() + this.getBbHeight() * 0.5,
                        this.getZ(),
                        7,
                        0.25,
                        0.25,
                        0.25,
                        0.0
                );
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Clears any egg-laying task held by this raven in either its breeding group or its own group
     * before leaving the group. It then records the owner, makes the raven persistent and
     * registers it with the tower data, drops all alarms, flight and revenge, and settles into
     * standing or idle flight at its current spot.
     */
    private void completeTaming(Player player) {
        RavenGroup oldGroup = this.getRavenGroup();
        RavenGroup breedingGroup = this.getBreedingTaskGroup();
        if (breedingGroup != null && breedingGroup.getEggLayingRaven() == this) {
            breedingGroup.clearEggLayingTask();
        }
        if (oldGroup != null && oldGroup != breedingGroup && oldGroup.getEggLayingRaven() == this) {
            oldGroup.clearEggLayingTask();
        }
        this.setBreedingTaskGroup(null);
        this.ravenOwnerUUID = player.getUUID();
        this.entityData.set(DATA_TAMED, true);
        this.setPersistenceRequired();
        if (this.level() instanceof ServerLevel serverLevel) {
            RavenTowerSavedData.get(serverLevel.getServer()).rememberTamedRaven(this);
        }

        // Must follow setting DATA_TAMED is harmless here, since setRavenGroup accepts null for
        // tamed ravens; the old group is told to check its alarm only after this raven has left.
        this.setRavenGroup(null);
        this.clearFleeThreat();
        this.clearGroupAlarm();
        this.endFleeing();
        this.cancelRevengeAirAttack();
        this.setLandingInProgress(false);
        this.navigation.stop();
        if (this.onGround()) {
            this.enterStand();
        } else {
            this.enterIdleFlying();
        }
        // Holds the raven in place by pointing the move control at its own position with zero
        // speed.
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);

        if (oldGroup != null) {
            oldGroup.clearAlarmIfFinished();
        }
    }

    @Override
    public RavenGroup getRavenGroup() {
        return this.ravenGroup;
    }

    /**
     * Tamed ravens can only be detached: a non-null group is refused. Otherwise the raven leaves
     * its old group before joining the new one, so setting the same group removes and re-adds it.
     */
    @Override
    public void setRavenGroup(@Nullable RavenGroup group) {
        if (this.isTamed() && group != null) {
            return;
        }
        if (this.ravenGroup != null) {
            this.ravenGroup.remove(this);
        }
        this.ravenGroup = group;
        if (group != null) {
            group.add(this);
        }
    }

    /**
     * Only a groupless raven, or one alone as the single adult of a quiet group, may move. It
     * looks for the nearest eligible wild adult within 16 blocks and joins that raven's group; if
     * the nearest one is groupless, both go into this raven's group or a new one. With nobody
     * nearby a groupless raven starts a group of its own.
     */
    private void tryJoinNearbyGroup() {
        if (this.isTamed()
                || this.isJuvenile()
                || this.isLeashed()
                || this.isFalling()
                || this.isFleeing()
                || this.isInRevenge()
                || this.isSwimmingState()) {
            return;
        }
        RavenGroup ownGroup = this.ravenGroup;
        if (ownGroup != null
                && (ownGroup.getAdultCount() != 1
                || ownGroup.getJuvenileCount() > 0
                || ownGroup.isNesting()
                || ownGroup.isGuardingStolenEggs()
                || ownGroup.hasRevengeTargets()
                || ownGroup.isNestingDefense())) {
            return;
        }

        RavenGroup destination = null;
        TamedRavenEntity nearbyUnassigned = null;
        // Starts at 16 squared, so only ravens within 16 blocks straight-line distance count,
        // although the search box is a cube.
        double nearestDistanceSqr = 16.0 * 16.0;
        for (TamedRavenEntity other : this.level().getEntitiesOfClass(
                TamedRavenEntity.class,
                this.getBoundingBox().inflate(16.0),
                other -> other != this
                        && other.isAlive()
                        && !other.isRemoved()
                        && !other.isTamed()
                        && !other.isJuvenile()
                        && !other.isLeashed()
                        && !other.isFalling()
                        && !other.isFleeing()
                        && !other.isInRevenge()
                        && !other.isSwimmingState()
        )) {
            RavenGroup otherGroup = other.getRavenGroup();
            // Skips ravens already in this raven's group and groups that cannot take members or
            // are busy with revenge, nest defense or stolen eggs.
            if (otherGroup != null
                    && (otherGroup == ownGroup
                    || !otherGroup.canJoin()
                    || otherGroup.hasRevengeTargets()
                    || otherGroup.isNestingDefense()
                    || otherGroup.isGuardingStolenEggs())) {
                continue;
            }
            double distanceSqr = this.distanceToSqr(other);
            if (distanceSqr < nearestDistanceSqr) {
                nearestDistanceSqr = distanceSqr;
                destination = otherGroup;
                nearbyUnassigned = otherGroup == null ? other : null;
            }
        }

        // Example: groupless A finds groupless B five blocks away; a new group is created, B joins
        // it, then A joins below.
        if (destination == null && nearbyUnassigned != null) {
            destination = ownGroup != null ? ownGroup : new RavenGroup();
            nearbyUnassigned.setRavenGroup(destination);
        }
        if (destination == null && ownGroup == null) {
            destination = new RavenGroup();
        }

        // Moving leaves the old group behind; if it is now empty its registry entry is removed.
        if (destination != null && destination != ownGroup) {
            this.setRavenGroup(destination);
            if (ownGroup != null && ownGroup.size() == 0) {
                RavenGroupRegistry.remove(ownGroup.getGroupId());
            }
        }
    }

    @Override
    public boolean isPerformingBreedingTask() {
        return this.breedingTaskGroup != null
                && this.breedingTaskGroup.hasActiveEggLayingTask()
                && this.breedingTaskGroup.getEggLayingRaven() == this;
    }

    @Override
    public void setBreedingTaskGroup(@Nullable RavenGroup group) {
        this.breedingTaskGroup = group;
        if (group == null) {
            this.entityData.set(DATA_BREEDING_NEST, Optional.empty());
        }
    }

    @Override
    @Nullable
    public BlockPos getBreedingSeatNest() {
        return this.entityData.get(DATA_BREEDING_NEST).orElse(null);
    }

    /**
     * Eases vertically toward the seat at up to 0.08 blocks per tick, and snaps to the exact seat
     * only if this nest is the synced breeding seat.
     */
    @Override
    public void holdBreedingNestPosition(BlockPos nestPos) {
        Vec3 target = RavenNestPlacement.ravenFeet(nestPos);
        this.moveVerticallyInIdleFlight(target.y, 0.08);
        if (nestPos.equals(this.getBreedingSeatNest())) {
            this.setPos(target.x, target.y, target.z);
        }
    }

    @Override
    @Nullable
    public RavenGroup getBreedingTaskGroup() {
        return this.breedingTaskGroup;
    }

    /**
     * Reports at least 1, counting the raven itself when it has no group.
     */
    @Override
    public int getGroupSize() {
        return ravenGroup == null ? 1 : Math.max(1, ravenGroup.size());
    }

    /**
     * Returns early until the constructor has assigned both pairs. Stops the old navigation before
     * swapping so its path is not kept.
     */
    private void useGroundMovement() {
        if (groundNavigation == null || groundMoveControl == null) {
            return;
        }
        if (this.navigation != groundNavigation) {
            this.navigation.stop();
            this.navigation = groundNavigation;
        }
        if (this.moveControl != groundMoveControl) {
            this.moveControl = groundMoveControl;
        }
    }

    private void useFlightMovement() {
        if (flyingNavigation == null || flyingMoveControl == null) {
            return;
        }
        if (this.navigation != flyingNavigation) {
            this.navigation.stop();
            this.navigation = flyingNavigation;
        }
        if (this.moveControl != flyingMoveControl) {
            this.moveControl = flyingMoveControl;
        }
    }

    /**
     * Airborne states use the flight pair and ground states the ground pair; FALLING keeps
     * whichever pair is active but stops its path.
     */
    private void syncMovementSystemToState() {
        RavenState state = this.getRavenState();
        if (state == RavenState.FLYING
                || state == RavenState.IDLE_FLYING
                || state == RavenState.FLEEING
                || state == RavenState.REVENGE) {
            useFlightMovement();
        } else if (state == RavenState.FALLING) {
            this.navigation.stop();
        } else {
            useGroundMovement();
        }
    }

    /**
     * Does nothing when takeoff is blocked, and a non-emergency call changes nothing while the
     * flight lock holds. From FLEEING or REVENGE only movement and gravity switch and the state is
     * kept; from FALLING the flight pair is selected but gravity and state stay. Otherwise the
     * matching takeoff animation plays and the state becomes FLYING, starting a 15-tick lock.
     */
    @Override
    public void enterFlying(boolean emergency) {
        if (isTakeoffBlocked()) return;

        RavenState previous = getRavenState();
        if (!emergency && isFlightStateChangeLocked(RavenState.FLYING)) return;
        useFlightMovement();

        if (previous == RavenState.FLEEING || previous == RavenState.REVENGE) {
            this.setNoGravity(true);
            return;
        }
        if (previous == RavenState.FALLING) {
            return;
        }

        this.setNoGravity(true);
        if (previous == RavenState.WALK || previous == RavenState.HOP) {
            this.triggerAnim("action_controller", "walk_into_flying");
        } else if (previous == RavenState.IDLE_FLYING) {
            this.triggerAnim("action_controller", "idle_flying_into_flying");
        } else if (previous != RavenState.FLYING) {
            this.triggerAnim("action_controller", "stand_idle_into_flying");
        }
        this.setRavenState(RavenState.FLYING);
        if (previous != RavenState.FLYING) flightStateLockedUntil = level().getGameTime() + MIN_FLIGHT_STATE_TICKS;
    }

    /**
     * Does nothing inside a closed cage, when grounded with takeoff blocked, or from falling,
     * fleeing or revenge. Flight movement and no-gravity are applied before the lock check, so a
     * locked call still keeps the raven airborne without changing state.
     */
    @Override
    public void enterIdleFlying() {
        if (getClosedCageContaining() != null) return;
        if (isTakeoffBlocked() && onGround()) {
            return;
        }

        RavenState previous = getRavenState();

        if (previous == RavenState.FALLING
                || previous == RavenState.FLEEING
                || previous == RavenState.REVENGE) {
            return;
        }
        useFlightMovement();
        this.setNoGravity(true);

        if (isFlightStateChangeLocked(RavenState.IDLE_FLYING)) {
            return;
        }
        if (previous == RavenState.FLYING) {
            this.triggerAnim("action_controller", "flying_into_idle_flying");
        } else if (previous == RavenState.WALK) {
            this.triggerAnim("action_controller", "walk_into_idle_flying");
        } else if (previous != RavenState.IDLE_FLYING) {
            this.triggerAnim("action_controller", "stand_idle_into_idle_flying");
        }
        this.setRavenState(RavenState.IDLE_FLYING);
        if (previous != RavenState.IDLE_FLYING) flightStateLockedUntil = level().getGameTime() + MIN_FLIGHT_STATE_TICKS;
    }

    /**
     * Delegates to the tower route's asynchronous search status.
     */
    public boolean isTowerFlightSearchPending() {
        return this.towerFlightRoute.isSearchPending();
    }

    public boolean hasFailedTowerFlightSearch() {
        return this.towerFlightRoute.hasFailedSearch();
    }

    /**
     * Refuses when takeoff is blocked; otherwise returns whatever the route preparation reports.
     */
    public boolean prepareTowerFlight(Vec3 destination) {
        return !isTakeoffBlocked() && this.towerFlightRoute.prepare(destination);
    }

    public void flyTowerRoamingDescent(double x, double y, double z, double speed) {
        if (!isTakeoffBlocked()) {
            this.towerFlightRoute.followCurvedDescent(new Vec3(x, y, z), speed);
        }
    }

    public void flyCageExit(Vec3 destination, double speed) {
        if (!isTakeoffBlocked()) {
            this.towerFlightRoute.followCageExit(destination, speed);
        }
    }

    /**
     * Main steering call for airborne moves. Within 0.035 blocks of the target the raven stops and
     * hovers. Owner-follow routes and tower-bound flights go through the tower route helper.
     * Otherwise the raven flies directly for short moves and pathfinds for longer ones.
     */
    @Override
    public void flyToLandingColumn(double x, double y, double z, double speed) {
        if (isTakeoffBlocked()) {
            return;
        }
        if (isControlledAirState()
                && position().distanceToSqr(new Vec3(x, y, z)) < 0.035 * 0.035) {
            navigation.stop();
            getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0.0);
            setDeltaMovement(Vec3.ZERO);
            enterIdleFlying();
            return;
        }
        if (followingTamedOwnerRoute
                || (towerMovementActive || hasTowerAlarm()) && getTowerFlightBoundary() != null) {
            if (followingTamedOwnerRoute) {
                this.towerFlightRoute.followMovingOwner(new Vec3(x, y, z), speed);
            } else {
                this.towerFlightRoute.follow(new Vec3(x, y, z), speed);
            }
            return;
        }
        this.enterFlying(false);
        double dx = x - this.getX();
        double dy = y - this.getY();
        double dz = z - this.getZ();
        if (!this.isTamed()) {
            // Wild ravens steer straight when within 2 blocks horizontally (4.0 is 2 squared),
            // ignoring height difference; farther targets use the flying path.
            if (dx * dx + dz * dz <= 4.0) {
                this.navigation.stop();
                this.getMoveControl().setWantedPosition(x, y, z, speed);
            } else {
                this.navigation.moveTo(x, y, z, speed);
            }
            return;
        }
        Vec3 delta = new Vec3(dx, dy, dz);
        // Sweeps the bounding box along the whole move, inflated by 0.02, to test whether a
        // straight approach hits anything.
        boolean canStraightApproach = this.level().noCollision(
                this,
                this.getBoundingBox().expandTowards(delta).inflate(0.02)
        );
        // Tamed ravens fly straight only within 2 blocks in all three axes and with a clear sweep;
        // otherwise they pathfind.
        if (delta.lengthSqr() <= 4.0 && canStraightApproach) {
            this.navigation.stop();
            this.getMoveControl().setWantedPosition(x, y, z, speed);
        } else if (!this.navigation.moveTo(x, y, z, speed)) {
            // Only stop explicitly when route creation failed.
            this.navigation.stop();
            this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
            this.setDeltaMovement(Vec3.ZERO);
            this.setSpeed(0.0F);
            this.setXxa(0.0F);
            this.setYya(0.0F);
            this.setZza(0.0F);
        }
    }

    /**
     * Enters idle flight, then freezes horizontal movement and sets a vertical speed of a quarter
     * of the remaining height, scaled by FLIGHT_SPEED_MULTIPLIER and capped at the scaled maximum.
     * Example with max 0.08: 1.0 below the target gives 0.333, capped to about 0.107; within 0.04
     * of the target the speed is zero.
     */
    @Override
    public void moveVerticallyInIdleFlight(double targetY, double maxVerticalSpeed) {
        enterIdleFlying();
        if (getRavenState() != RavenState.IDLE_FLYING) {
            return;
        }

        navigation.stop();
        setNoGravity(true);
        this.setSpeed(0.0F);
        this.setXxa(0.0F);
        this.setYya(0.0F);
        this.setZza(0.0F);
        this.moveControl.setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);

        double deltaY = targetY - this.getY();
        double adultCompensation = FLIGHT_SPEED_MULTIPLIER;
        double verticalSpeed = Math.abs(deltaY) < 0.04 ? 0.0
                : Math.max(
                -maxVerticalSpeed * adultCompensation,
                Math.min(deltaY * 0.25 * adultCompensation, maxVerticalSpeed * adultCompensation)
        );
        this.setDeltaMovement(0.0, verticalSpeed, 0.0);
    }

    /**
     * Succeeds only when the raven already hovers at its breeding group's nest seat and could
     * enter idle flight; it then snaps onto the seat, publishes the nest as the synced seat and
     * plays the breeding transition.
     */
    @Override
    public boolean enterBreedingPose() {
        if (isJuvenile() || isFalling() || isFleeing() || isInRevenge()
                || isTakeoffBlocked()) {
            return false;
        }
        BlockPos nestPos = breedingTaskGroup == null ? null : breedingTaskGroup.getNestPos();
        if (nestPos == null || !isAtBreedingNest(nestPos)) {
            return false;
        }
        // A maximum speed of zero uses this call purely to enter idle flight and cancel all
        // motion.
        moveVerticallyInIdleFlight(this.getY(), 0.0);
        if (getRavenState() != RavenState.IDLE_FLYING) {
            return false;
        }

        // Snap onto the seat only once the raven has reached the nest.
        Vec3 seat = RavenNestPlacement.ravenFeet(nestPos);
        this.setPos(seat.x, seat.y, seat.z);
        this.entityData.set(DATA_BREEDING_NEST, Optional.of(nestPos.immutable()));
        this.triggerAnim("action_controller", "idle_flying_into_breeding");
        return true;
    }

    /**
     * Approaches a point one block above the seat until within about 0.45 blocks horizontally (0.2
     * squared distance), then sinks straight down at up to 0.12 blocks per tick.
     */
    @Override
    public void flyToBreedingNest(BlockPos nestPos) {
        if (nestPos == null || isJuvenile() || isFalling() || isFleeing() || isInRevenge()
                || isTakeoffBlocked()) {
            return;
        }
        Vec3 seat = RavenNestPlacement.ravenFeet(nestPos);
        double x = seat.x;
        double y = seat.y;
        double z = seat.z;
        double dx = x - this.getX();
        double dz = z - this.getZ();
        if (dx * dx + dz * dz > 0.2) {
            // Approach one block above the seat until aligned over the nest.
            flyToLandingColumn(x, y + 1.0, z, 1.0);
        } else {
            // Once aligned, descend straight to the seat.
            moveVerticallyInIdleFlight(y, 0.12);
        }
    }

    /**
     * Counts as at the nest within about 0.45 blocks horizontally (0.2 squared) and 0.25 blocks
     * vertically of the seat.
     */
    @Override
    public boolean isAtBreedingNest(BlockPos nestPos) {
        if (nestPos == null) return false;
        Vec3 seat = RavenNestPlacement.ravenFeet(nestPos);
        double dx = this.getX() - seat.x;
        double dy = this.getY() - seat.y;
        double dz = this.getZ() - seat.z;
        return dx * dx + dz * dz <= 0.2 && Math.abs(dy) <= 0.25;
    }

    /**
     * The synced seat is cleared first, even when the raven cannot fly away. The exit heads 3
     * blocks horizontally away from the nest centre and 1 block up; a raven within 0.1 blocks of
     * the centre leaves toward +X.
     */
    @Override
    public void leaveBreedingNest(BlockPos nestPos) {
        this.entityData.set(DATA_BREEDING_NEST, Optional.empty());
        if (nestPos == null || isJuvenile() || isFalling() || isFleeing() || isInRevenge()) {
            return;
        }
        this.enterFlying(false);
        double dx = this.getX() - (nestPos.getX() + 0.5);
        double dz = this.getZ() - (nestPos.getZ() + 0.5);
        Vec3 escape = new Vec3(dx, 0.0, dz);
        if (escape.lengthSqr() < 0.01) {
            escape = new Vec3(1.0, 0.0, 0.0);
        }
        escape = escape.normalize();
        this.navigation.moveTo(
                this.getX() + escape.x * 3.0,
                this.getY() + 1.0,
                this.getZ() + escape.z * 3.0,
                1.0
        );
    }

    @Override
    public void leaveBreedingPose() {
        this.triggerAnim("action_controller", "breeding_into_idle_flying");
        this.enterIdleFlying();
    }

    /**
     * Selects the ground pair first, but an airborne raven not yet on the ground keeps its flight
     * state and hovers; FALLING is also left alone. Standing clears no-gravity.
     */
    @Override
    public void enterStand() {
        useGroundMovement();
        RavenState previous = getRavenState();
        if (!onGround()
                && (previous == RavenState.FLYING
                || previous == RavenState.IDLE_FLYING
                || previous == RavenState.FLEEING
                || previous == RavenState.REVENGE)) {
            this.setNoGravity(true);
            return;
        }
        if (previous == RavenState.FALLING) {
            return;
        }

        if (previous == RavenState.WALK) {
            this.triggerAnim("action_controller", "walk_into_stand_idle");
        }
        // Tamed ravens explicitly end the hop animation when returning to stand.
        if (this.isTamed() && previous == RavenState.HOP) {
            this.triggerAnim("action_controller", "tamed_return_to_stand");
        }
        this.setRavenState(RavenState.STAND);
        this.setNoGravity(false);
    }

    /**
     * Refuses when airborne; the walk transition plays only on entering WALK.
     */
    @Override
    public void enterWalk() {
        useGroundMovement();
        if (!onGround()) {
            return;
        }
        if (getRavenState() != RavenState.WALK) {
            this.triggerAnim("action_controller", "stand_idle_into_walk");
        }

        this.setRavenState(RavenState.WALK);
        this.setNoGravity(false);
    }

    /**
     * Hopping starts only on the ground from STAND or WALK; walking first passes through
     * enterStand so its stop animation plays.
     */
    @Override
    public void enterHop() {
        if (!onGround()) return;
        RavenState previous = getRavenState();
        if (previous == RavenState.HOP
                || previous != RavenState.STAND && previous != RavenState.WALK) return;
        if (previous == RavenState.WALK) enterStand();
        useGroundMovement();
        this.navigation.stop();
        this.setNoGravity(false);
        this.setRavenState(RavenState.HOP);
        this.triggerAnim("action_controller", "hop");
    }

    /**
     * Sets the move-control target at the block centre at the current height; only acts while
     * hopping on the ground.
     */
    @Override
    public void hopToward(BlockPos pos) {
        if (getRavenState() != RavenState.HOP || !onGround()) return;
        useGroundMovement();
        double x = pos.getX() + 0.5;
        double z = pos.getZ() + 0.5;
        this.getMoveControl().setWantedPosition(x, this.getY(), z, 1.0);
    }

    @Override
    public void triggerHopAnimation() {
        if (getRavenState() == RavenState.HOP && onGround()) {
            this.triggerAnim("action_controller", "hop");
        }
    }

    /**
     * Gives a fixed 0.165 blocks-per-tick horizontal push toward the block centre with no vertical
     * part. An already hopping raven is re-triggered explicitly because enterHop returns early for
     * it.
     */
    @Override
    public void panicHopToward(BlockPos pos) {
        RavenState previous = getRavenState();
        if (!onGround() || previous != RavenState.STAND
                && previous != RavenState.WALK
                && previous != RavenState.HOP) return;
        double x = pos.getX() + 0.5;
        double z = pos.getZ() + 0.5;
        Vec3 horizontal = new Vec3(x - this.getX(), 0.0, z - this.getZ());
        // Targets closer than 0.01 blocks keep the unnormalised, near-zero vector.
        if (horizontal.lengthSqr() > 1.0E-4) horizontal = horizontal.normalize().scale(0.165);
        this.enterHop();
        if (previous == RavenState.HOP) this.triggerHopAnimation();
        this.setDeltaMovement(horizontal.x, 0.0, horizontal.z);
    }

    @Override
    public boolean isThinWalkableCover(BlockState state) {
        return state.is(Blocks.SNOW)
                || state.is(Blocks.LEAF_LITTER)
                || state.is(Blocks.MOSS_CARPET)
                || state.is(Blocks.PALE_MOSS_CARPET)
                || state.is(BlockTags.WOOL_CARPETS);
    }

    /**
     * Full collision blocks support a landing; thin cover counts only over a non-fluid block with
     * a sturdy top face. Raven desks and any block holding fluid, including waterlogged ones,
     * never count.
     */
    @Override
    public boolean isValidGroundSupport(BlockPos support) {
        BlockState state = this.level().getBlockState(support);
        if (!state.getFluidState().isEmpty()
                || state.getBlock() instanceof RavenDeskBlock) {
            return false;
        }
        if (state.isCollisionShapeFullBlock(this.level(), support)) {
            return true;
        }
        if (!isThinWalkableCover(state)) {
            return false;
        }
        BlockPos base = support.below();
        BlockState baseState = this.level().getBlockState(base);
        return baseState.getFluidState().isEmpty()
                && baseState.isFaceSturdy(this.level(), base, Direction.UP);
    }

    /**
     * A non-air landing cell is accepted only when the block below it is thin cover and the cell
     * itself has collision and no fluid. The raven's box, moved to the block centre at the landing
     * surface height, must then be collision-free.
     */
    public boolean hasClearLandingBody(BlockPos landing) {
        BlockState cell = this.level().getBlockState(landing);
        if (!cell.isAir()) {
            if (!isThinWalkableCover(this.level().getBlockState(landing.below()))
                    || !cell.getFluidState().isEmpty()
                    || cell.getCollisionShape(this.level(), landing, CollisionContext.of(this)).isEmpty()) {
                return false;
            }
        }
        AABB body = this.getBoundingBox().move(
                landing.getX() + 0.5 - this.getX(),
                getLandingSurfaceY(landing) - this.getY(),
                landing.getZ() + 0.5 - this.getZ()
        );
        return this.level().noCollision(this, body);
    }

    /**
     * Uses the top of the support block's collision shape: a bottom slab at y 63 gives 63.5, a
     * block with no collision gives 63.0.
     */
    @Override
    public double getLandingSurfaceY(BlockPos landing) {
        BlockPos support = landing.below();
        VoxelShape shape = this.level().getBlockState(support).getCollisionShape(
                this.level(),
                support,
                CollisionContext.of(this)
        );
        return support.getY() + (shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y));
    }

    /**
     * Returns false when the raven is tamed, unable to fly, breeding, or already in usable
     * habitat, otherwise takes off and returns true while steering out. Every 40 ticks it searches
     * rings of radius 2 to 20 in steps of 2, sixteen directions 22.5 degrees apart at its current
     * height, and follows the first reachable, collision-free habitat cell.
     */
    @Override
    public boolean tryLeaveIndoorSpace() {
        if (isTamed() || isLeashed() || isJuvenile() || isFalling()
                || isSwimmingState() || isTakeoffBlocked()
                || isPerformingBreedingTask()
                || RavenWildHabitat.canUse(this, blockPosition())) {
            wildExitTarget = null;
            return false;
        }
        leaveResting();
        setLandingInProgress(false);
        enterFlying(false);
        // An exit path already being followed is kept until navigation finishes.
        if (wildExitTarget != null && !navigation.isDone()) return true;
        long now = level().getGameTime();
        if (now >= nextWildExitSearch) {
            nextWildExitSearch = now + 40L;
            wildExitTarget = null;
            for (int radius = 2; radius <= 20 && wildExitTarget == null; radius += 2) {
                for (int directionIndex = 0; directionIndex < 16; directionIndex++) {
                    double angle = directionIndex * Math.PI / 8.0;
                    BlockPos exit = BlockPos.containing(
                            getX() + Math.cos(angle) * radius,
                            getY(),
                            getZ() + Math.sin(angle) * radius
                    );
                    if (!RavenWildHabitat.canUse(this, exit)) continue;
                    AABB body = getBoundingBox().move(
                            exit.getX() + 0.5 - getX(),
                            exit.getY() - getY(),
                            exit.getZ() + 0.5 - getZ()
                    );
                    if (!level().noCollision(this, body)) continue;
                    Path path = navigation.createPath(exit, 0);
                    if (path != null && path.canReach()) {
                        wildExitTarget = exit;
                        navigation.moveTo(path, 0.9);
                        break;
                    }
                }
            }
        }
        // The exit is known but the path ended while the raven is still indoors, so the move is
        // issued again toward the exit centre.
        if (wildExitTarget != null && navigation.isDone()) {
            navigation.moveTo(
                    wildExitTarget.getX() + 0.5,
                    wildExitTarget.getY(),
                    wildExitTarget.getZ() + 0.5,
                    0.9
            );
        }
        return true;
    }

    /**
     * Requires usable habitat and, except on crops over farmland, valid support and a clear
     * landing body; crop landings only need a collision-free box at the surface. The raven must
     * also already be within about 0.45 blocks horizontally and 0.35 blocks vertically of the
     * landing surface.
     */
    @Override
    public boolean canLandAt(BlockPos landing) {
        if (!RavenWildHabitat.canUse(this, landing)) {
            return false;
        }
        BlockPos support = landing.below();
        BlockState landingState = this.level().getBlockState(landing);
        boolean cropLanding = this.level().getBlockState(support).is(Blocks.FARMLAND)
                && landingState.getBlock() instanceof CropBlock;
        if (!cropLanding && (!isValidGroundSupport(support) || !hasClearLandingBody(landing))) {
            return false;
        }
        if (cropLanding) {
            double surfaceY = getLandingSurfaceY(landing);
            AABB atLanding = this.getBoundingBox().move(
                    landing.getX() + 0.5 - this.getX(),
                    surfaceY - this.getY(),
                    landing.getZ() + 0.5 - this.getZ()
            );
            if (!this.level().noCollision(this, atLanding)) {
                return false;
            }
        }

        // Only allow landing when the raven is already close above the landing column.
        double centreX = landing.getX() + 0.5;
        double centreZ = landing.getZ() + 0.5;
        double horizontalDistanceSqr = (getX() - centreX) * (getX() - centreX)
                + (getZ() - centreZ) * (getZ() - centreZ);
        return horizontalDistanceSqr <= 0.2
                && Math.abs(getY() - getLandingSurfaceY(landing)) <= 0.35;
    }

    /**
     * Lands only from an airborne state onto a cell canLandAt accepts, and only when the raven is
     * not below the surface. It moves down to 0.001 under the surface so the collision marks it on
     * the ground, then clears motion, plays the matching touchdown and switches to the ground pair
     * and STAND.
     */
    @Override
    public boolean landAt(BlockPos pos) {
        if (!canLandAt(pos)) {
            return false;
        }
        RavenState previous = getRavenState();
        if (previous != RavenState.FLYING
                && previous != RavenState.IDLE_FLYING
                && previous != RavenState.FLEEING
                && previous != RavenState.REVENGE) {
            return false;
        }

        // Descend onto the support surface before restoring gravity.
        double surfaceY = getLandingSurfaceY(pos);
        if (this.getY() < surfaceY - 0.001) {
            return false;
        }
        landingInProgress = true;
        this.move(
                MoverType.SELF,
                new Vec3(0.0, surfaceY - this.getY() - 0.001, 0.0)
        );
        if (!this.onGround()) {
            return false;
        }
        navigation.stop();
        landingInProgress = false;
        this.setDeltaMovement(Vec3.ZERO);
        this.setSpeed(0.0F);
        this.setXxa(0.0F);
        this.setYya(0.0F);
        this.setZza(0.0F);

        if (previous == RavenState.IDLE_FLYING) {
            this.triggerAnim("action_controller", "idle_flying_into_stand_idle");
        } else {
            this.triggerAnim("action_controller", "flying_into_stand_idle");
        }
        useGroundMovement();
        this.setRavenState(RavenState.STAND);
        this.setNoGravity(false);
        return true;
    }

    /**
     * Server-side landing for tamed ravens onto an exact feet position, from standing or any
     * airborne state. The target must be within 0.3 blocks horizontally (0.09 squared), at most
     * 0.001 above and 0.35 below the feet, with a clear box there and something solid within 0.04
     * below.
     */
    @Override
    public boolean landAtWorkplace(Vec3 feetPosition) {
        if (this.level().isClientSide()
                || !isTamed()
                || isLeashed()
                || this.isInWater()
                || this.isPassenger()
                || !this.level().hasChunkAt(BlockPos.containing(feetPosition))) {
            return false;
        }

        RavenState previous = getRavenState();
        boolean airborne = previous == RavenState.FLYING
                || previous == RavenState.IDLE_FLYING
                || previous == RavenState.FLEEING
                || previous == RavenState.REVENGE;
        if (!airborne && previous != RavenState.STAND) {
            return false;
        }

        double dx = feetPosition.x - this.getX();
        double dy = feetPosition.y - this.getY();
        double dz = feetPosition.z - this.getZ();
        if (dx * dx + dz * dz > 0.09 || dy > 0.001 || dy < -0.35) {
            return false;
        }

        AABB destinationBox = this.getBoundingBox().move(dx, dy, dz);
        if (!this.level().noCollision(this, destinationBox)) {
            return false;
        }

        // Require a real support block just below the destination.
        if (this.level().noCollision(this, destinationBox.move(0.0, -0.04, 0.0))) {
            return false;
        }

        this.navigation.stop();
        this.setDeltaMovement(Vec3.ZERO);
        // Moves an extra 0.04 down so the collision sets onGround; the finally block resets
        // landingInProgress even if the move throws.
        landingInProgress = true;
        try {
            this.move(MoverType.SELF, new Vec3(dx, dy - 0.04, dz));
        } finally {
            landingInProgress = false;
        }
        if (!this.onGround()) {
            return false;
        }
        double remainingX = feetPosition.x - this.getX();
        double remainingZ = feetPosition.z - this.getZ();
        // After the move the raven must sit within 0.05 blocks of the target in each direction
        // (0.0025 is 0.05 squared), otherwise the landing is rejected.
        if (remainingX * remainingX + remainingZ * remainingZ > 0.0025
                || Math.abs(feetPosition.y - this.getY()) > 0.05) {
            return false;
        }
        this.setDeltaMovement(Vec3.ZERO);
        this.setSpeed(0.0F);
        this.setXxa(0.0F);
        this.setYya(0.0F);
        this.setZza(0.0F);

        if (airborne) {
            // Landing inside a cage records how the raven arrived, so enterResting can later play
            // the cage touchdown-into-rest chain; cargo ravens use their own touchdown animations.
            boolean touchingDownInsideCage = getCageContaining() != null;
            if (touchingDownInsideCage) cageArrivalState = previous;
            String landing = previous == RavenState.IDLE_FLYING
                    ? "idle_flying_into_stand_idle"
                    : "flying_into_stand_idle";
            if (touchingDownInsideCage && getProfession() == RavenProfession.CARGO) {
                landing = previous == RavenState.IDLE_FLYING
                        ? "cargo_cage_touchdown_idle"
                        : "cargo_cage_touchdown_flying";
            }
            this.triggerAnim("action_controller", landing);
        }
        useGroundMovement();
        this.setRavenState(RavenState.STAND);
        this.setNoGravity(false);
        return true;
    }

    /**
     * Feeding only starts from STAND on the ground; the ground pair is selected first in every
     * case.
     */
    @Override
    public void enterFeeding() {
        useGroundMovement();
        if (getRavenState() != RavenState.STAND || !onGround()) {
            return;
        }

        navigation.stop();
        this.setRavenState(RavenState.FEEDING);
        this.setNoGravity(false);
        this.triggerAnim("action_controller", "stand_idle_into_picking_food");
    }

    @Override
    public void leaveFeeding() {
        this.triggerAnim("action_controller", "picking_food_into_stand_idle");
        this.setRavenState(RavenState.STAND);
    }

    /**
     * Resting starts only from STAND on the ground at a spot RavenGroundSeparation allows. Inside
     * a cage with a recorded arrival state the animation chains the touchdown into the rest pose,
     * with cargo versions for cargo ravens; the arrival state is consumed either way.
     */
    @Override
    public void enterResting() {
        useGroundMovement();
        if (getRavenState() != RavenState.STAND
                || !onGround()
                || !RavenGroundSeparation.canRestAt(this, this.position())) {
            return;
        }

        navigation.stop();
        this.setRavenState(RavenState.RESTING);
        this.setNoGravity(false);
        String animation = this.isJuvenile()
                ? "juvenile_into_resting"
                : "stand_idle_into_resting_idle";
        if (getCageContaining() != null && cageArrivalState != null) {
            animation = getProfession() == RavenProfession.CARGO
                    ? (cageArrivalState == RavenState.IDLE_FLYING
                    ? "cargo_cage_idle_into_resting" : "cargo_cage_flying_into_resting")
                    : (cageArrivalState == RavenState.IDLE_FLYING
                    ? "cage_idle_flying_into_resting" : "cage_flying_into_resting");
        }
        cageArrivalState = null;
        this.triggerAnim("action_controller", animation);
    }

    /**
     * Records the arrival state only when inside a cage, none is recorded yet, and the raven came
     * from an airborne state.
     */
    public void enterRestingFromWorkplace(RavenState arrivalState) {
        if (getCageContaining() != null && cageArrivalState == null
                && (arrivalState == RavenState.FLYING
                || arrivalState == RavenState.IDLE_FLYING
                || arrivalState == RavenState.FLEEING
                || arrivalState == RavenState.REVENGE)) {
            cageArrivalState = arrivalState;
        }
        enterResting();
    }

    @Override
    public void leaveResting() {
        if (getRavenState() != RavenState.RESTING) {
            return;
        }

        this.triggerAnim("action_controller", "resting_idle_into_stand_idle");
        this.setRavenState(RavenState.STAND);
    }

    @Override
    public boolean isSwimmingState() {
        return this.getRavenState() == RavenState.SWIMMING;
    }

    @Override
    public void setLandingInProgress(boolean landingInProgress) {
        this.landingInProgress = landingInProgress;
    }

    @Override
    public boolean isLandingInProgress() {
        return this.landingInProgress;
    }

    /**
     * Swimming uses the ground pair with gravity; the entry transition plays only when the raven
     * was not already swimming. Falling ravens stay falling.
     */
    @Override
    public void enterSwimming() {
        if (isFalling()) {
            return;
        }

        RavenState previous = getRavenState();
        navigation.stop();
        useGroundMovement();
        this.setNoGravity(false);

        if (previous != RavenState.SWIMMING) {
            this.triggerAnim("action_controller", "stand_idle_into_swimm");
        }
        this.setRavenState(RavenState.SWIMMING);
    }

    /**
     * Only from SWIMMING and only when takeoff is allowed.
     */
    @Override
    public void leaveWaterIntoFlight() {
        if (getRavenState() != RavenState.SWIMMING || isTakeoffBlocked()) {
            return;
        }

        useFlightMovement();
        this.setNoGravity(true);
        this.triggerAnim("action_controller", "swim_into_flying");
        this.setRavenState(RavenState.FLYING);
    }

    /**
     * Scans block layers downward from 0.05 above the feet and, in the first layer with any
     * collision box under the raven's footprint whose top is not above that reference, returns the
     * highest top. Example: standing on a bottom slab at y 64 (top 64.5) gives reference 64.55 and
     * returns 64.5. Boxes that only touch the footprint edge are ignored; with nothing below it
     * returns the world's minimum Y.
     */
    private double getTamedTerrainY(double x, double z) {
        double halfWidth = this.getBbWidth() / 2.0;
        double referenceY = this.getY() + 0.05;
        int minX = Mth.floor(x - halfWidth);
        int maxX = Mth.floor(x + halfWidth);
        int minZ = Mth.floor(z - halfWidth);
        int maxZ = Mth.floor(z + halfWidth);

        for (int y = Mth.floor(referenceY); y >= this.level().getMinY(); y--) {
            double supportY = Double.NEGATIVE_INFINITY;
            for (int blockX = minX; blockX <= maxX; blockX++) {
                for (int blockZ = minZ; blockZ <= maxZ; blockZ++) {
                    BlockPos pos = new BlockPos(blockX, y, blockZ);
                    VoxelShape shape = this.level().getBlockState(pos)
                            .getCollisionShape(this.level(), pos, CollisionContext.of(this));
                    for (AABB localBox : shape.toAabbs()) {
                        AABB box = localBox.move(blockX, y, blockZ);
                        if (box.maxX <= x - halfWidth
                                || box.minX >= x + halfWidth
                                || box.maxZ <= z - halfWidth
                                || box.minZ >= z + halfWidth
                                || box.maxY > referenceY) {
                            continue;
                        }
                        supportY = Math.max(supportY, box.maxY);
                    }
                }
            }
            if (supportY != Double.NEGATIVE_INFINITY) {
                return supportY;
            }
        }
        return this.level().getMinY();
    }

    private double getTamedCeilingY(double x, double z) {
        return getTamedCeilingY(x, z, this.getY());
    }

    /*
     * Finds the lowest ceiling above the raven's footprint at the given column,
     * searching up to the maximum flight height.
     */
    private double getTamedCeilingY(double x, double z, double referenceY) {
        // Searches a column from 0.05 above the reference height up to MAX_FLIGHT_HEIGHT plus the
        // raven's height and returns the lowest box bottom in it, or the column top when clear.
        // Boxes starting below the column bottom, such as blocks the raven is already inside, are
        // skipped.
        double halfWidth = this.getBbWidth() / 2.0;
        double bottom = referenceY + 0.05;
        double ceiling = referenceY + MAX_FLIGHT_HEIGHT + this.getBbHeight();
        AABB searchBox = new AABB(
                x - halfWidth,
                bottom,
                z - halfWidth,
                x + halfWidth,
                ceiling,
                z + halfWidth
        );

        for (VoxelShape shape : this.level().getBlockCollisions(this, searchBox)) {
            for (AABB box : shape.toAabbs()) {
                if (box.maxX <= x - halfWidth
                        || box.minX >= x + halfWidth
                        || box.maxZ <= z - halfWidth
                        || box.minZ >= z + halfWidth
                        || box.minY < bottom) {
                    continue;
                }
                ceiling = Math.min(ceiling, box.minY);
            }
        }
        return ceiling;
    }

    /**
     * Tamed ravens measure from the blocks under their own footprint. Wild ravens start at the top
     * motion-blocking block (ignoring leaves) and walk down past fluids, logs, leaves and
     * non-colliding blocks to the first solid one, returning its top; over a sea whose floor is at
     * y 40 this gives 41.
     */
    @Override
    public double getSolidTerrainY(double x, double z) {
        if (this.isTamed()) {
            return getTamedTerrainY(x, z);
        }
        BlockPos column = BlockPos.containing(x, this.getY(), z);
        BlockPos surface = this.level().getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column
        );
        BlockPos.MutableBlockPos check = surface.mutable();
        check.move(0, -1, 0);

        while (check.getY() > this.level().getMinY()) {
            BlockState state = this.level().getBlockState(check);
            if (state.getFluidState().isEmpty()
                    && !state.is(BlockTags.LOGS)
                    && !state.is(BlockTags.LEAVES)
                    && !state.getCollisionShape(this.level(), check).isEmpty()) {
                return check.getY() + 1.0;
            }
            check.move(0, -1, 0);
        }
        return this.level().getMinY();
    }

    /**
     * Looks for lava at the feet, the block below, then the block under the heightmap surface, and
     * climbs to the first non-lava block above it, returning that block's Y. Returns NaN when no
     * lava is found or the chunk is not loaded.
     */
    private double getLavaSurfaceY(double x, double z) {
        BlockPos check = BlockPos.containing(x, this.getY(), z);
        if (!this.level().hasChunkAt(check)) {
            return Double.NaN;
        }
        if (!this.level().getFluidState(check).is(FluidTags.LAVA)) {
            check = check.below();
            if (!this.level().getFluidState(check).is(FluidTags.LAVA)) {
                BlockPos surface = this.level().getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        BlockPos.containing(x, this.getY(), z)
                );
                check = surface.below();
                if (!this.level().getFluidState(check).is(FluidTags.LAVA)) {
                    return Double.NaN;
                }
            }
        }

        while (check.getY() < this.level().getMaxY()
                && this.level().getFluidState(check).is(FluidTags.LAVA)) {
            check = check.above();
        }
        return check.getY();
    }

    /**
     * True only for a wild, unleashed, non-breeding raven whose group is in active nest defense at
     * a nest in its own dimension; then the flight band is taken from the nest and its intruder.
     */
    private boolean usesNestDefenseFlightBounds() {
        RavenGroup group = this.ravenGroup;
        return !this.isTamed()
                && !this.isLeashed()
                && group != null
                && group.isNesting()
                && group.getNestPos() != null
                && group.isInNestDimension(this)
                && (group.isNestingDefense() || group.isNestingDefenseAttack())
                && !this.isPerformingBreedingTask();
    }

    /**
     * Called only when usesNestDefenseFlightBounds holds, so the group and nest are present.
     * Prefers the revenge target if it is a valid non-creative, non-spectator target within
     * NEST_DEFENSE_RADIUS of the nest horizontally; otherwise the nearest survival player in a 6
     * by 6 column from the world floor up to NEST_DEFENSE_HEIGHT above the nest.
     */
    @Nullable
    private LivingEntity getNestDefenseFlightTarget() {
        BlockPos nest = this.ravenGroup.getNestPos();
        LivingEntity revengeTarget = this.getRevengeTarget();
        if (revengeTarget != null
                && revengeTarget.isAlive()
                && !revengeTarget.isRemoved()
                && revengeTarget.level() == this.level()
                && (!(revengeTarget instanceof Player player)
                || !player.isCreative() && !player.isSpectator())) {
            double targetDx = revengeTarget.getX() - (nest.getX() + 0.5);
            double targetDz = revengeTarget.getZ() - (nest.getZ() + 0.5);
            if (targetDx * targetDx + targetDz * targetDz <= RavenGroup.NEST_DEFENSE_RADIUS * RavenGroup.NEST_DEFENSE_RADIUS) {
                return revengeTarget;
            }
        }

        AABB area = new AABB(
                nest.getX() + 0.5 - 3.0,
                this.level().getMinY(),
                nest.getZ() + 0.5 - 3.0,
                nest.getX() + 0.5 + 3.0,
                nest.getY() + RavenGroup.NEST_DEFENSE_HEIGHT,
                nest.getZ() + 0.5 + 3.0
        );
        Player closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (Player player : this.level().getEntitiesOfClass(
                Player.class,
                area,
                candidate -> candidate.isAlive()
                        && !candidate.isCreative()
                        && !candidate.isSpectator()
        )) {
            double distance = this.distanceToSqr(player);
            if (distance < closestDistance) {
                closest = player;
                closestDistance = distance;
            }
        }
        return closest;
    }
    /**
     * A wild adult off the leash whose current block RavenWildHabitat does not allow.
     */
    private boolean isWildInsideBuilding() {
        return !isTamed()
                && !isLeashed()
                && !isJuvenile()
                && !RavenWildHabitat.canUse(this, blockPosition());
    }

    /**
     * Checked in order: lava keeps every raven 0.5 above the lava top; wild ravens indoors stay
     * 0.05 over the floor; tamed ravens stay 2 over the floor, or 0.05 while following the owner
     * unleashed, limited by the ceiling but never under floor plus 0.05. Example: floor 64,
     * ceiling 67, height 0.76 gives a limit of 66.19 and a minimum of 66.
     */
    @Override
    public double getMinimumFlightY(double x, double z) {
        LivingEntity revengeTarget = this.getRevengeTarget();
        double lavaSurface = this.getLavaSurfaceY(x, z);
        if (!Double.isNaN(lavaSurface)) {
            return lavaSurface + 0.5;
        }
        if (isWildInsideBuilding()) {
            // Wild ravens indoors only need to stay just above the floor.
            return this.getTamedTerrainY(x, z) + 0.05;
        }
        if (this.isTamed()) {
            double floor = this.getTamedTerrainY(x, z);
            double ceilingLimit = getTamedCeilingY(x, z) - this.getBbHeight() - 0.05;
            double preferredClearance = followingTamedOwnerRoute && !isLeashed() ? 0.05 : MIN_FLIGHT_HEIGHT;
            return Math.max(floor + 0.05, Math.min(floor + preferredClearance, ceilingLimit));
        }
        // A wild raven chasing a player over water or lava keeps 0.5 above the surface there.
        if (revengeTarget instanceof Player player
                && player.isAlive()
                && !player.isRemoved()
                && !player.isCreative()
                && !player.isSpectator()
                && player.level() == this.level()) {
            BlockPos surface = this.level().getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.containing(x, this.getY(), z)
            );
            FluidState submergedFluid = this.level().getFluidState(surface.below());
            if (submergedFluid.is(FluidTags.WATER) || submergedFluid.is(FluidTags.LAVA)) {
                return surface.getY() + 0.5;
            }
        }
        // During nest defense the minimum is the lowest of terrain plus 2, the target's feet plus
        // 0.5 (or the nest plus 0.5 with no target) and the nest defense height, floored at the
        // world minimum, letting ravens drop to an intruder.
        if (usesNestDefenseFlightBounds()) {
            LivingEntity target = getNestDefenseFlightTarget();
            double targetMin = target == null
                    ? this.ravenGroup.getNestPos().getY() + 0.5
                    : target.getY() + 0.5;
            return Math.max(
                    this.level().getMinY(),
                    Math.min(
                            this.getSolidTerrainY(x, z) + MIN_FLIGHT_HEIGHT,
                            Math.min(targetMin, this.ravenGroup.getNestPos().getY() + RavenGroup.NEST_DEFENSE_HEIGHT)
                    )
            );
        }
        return this.getSolidTerrainY(x, z) + MIN_FLIGHT_HEIGHT;
    }

    /**
     * Wild ravens indoors get the space between floor and ceiling; nest defenders are capped at
     * the defense height above the nest. Tamed ravens get floor plus 8, hard-capped by the
     * ceiling. Other wild ravens get terrain plus 8, raised to 8 above an active nest or a live
     * revenge target. Every result is at least the minimum.
     */
    @Override
    public double getMaximumFlightY(double x, double z) {
        if (isWildInsideBuilding()) {
            double floor = this.getTamedTerrainY(x, z) + 0.05;
            double ceilingLimit = getTamedCeilingY(x, z) - this.getBbHeight() - 0.05;
            return Math.max(floor, ceilingLimit);
        } else if (usesNestDefenseFlightBounds()) {
            return Math.max(this.getMinimumFlightY(x, z), this.ravenGroup.getNestPos().getY() + RavenGroup.NEST_DEFENSE_HEIGHT);
        }
        double maximum = this.getSolidTerrainY(x, z) + MAX_FLIGHT_HEIGHT;
        if (this.isTamed()) {
            double floor = this.getTamedTerrainY(x, z);
            double ceilingLimit = getTamedCeilingY(x, z) - this.getBbHeight() - 0.05;
            // The ceiling of the target column is a hard upper bound.
            return Math.max(this.getMinimumFlightY(x, z), Math.min(floor + MAX_FLIGHT_HEIGHT, ceilingLimit));
        }
        RavenGroup group = this.getRavenGroup();
        if (group != null
                && group.isNesting()
                && group.getNestPos() != null
                && group.isInNestDimension(this)) {
            maximum = Math.max(maximum, group.getNestPos().getY() + MAX_FLIGHT_HEIGHT);
        }
        LivingEntity revengeTarget = this.getRevengeTarget();
        if (revengeTarget != null
                && revengeTarget.isAlive()
                && !revengeTarget.isRemoved()
                && revengeTarget.level() == this.level()) {
            maximum = Math.max(maximum, revengeTarget.getY() + MAX_FLIGHT_HEIGHT);
        }
        return Math.max(maximum, this.getMinimumFlightY(x, z));
    }

    /**
     * When the band is inverted the minimum wins.
     */
    @Override
    public double clampFlightY(double x, double z, double requestedY) {
        double minimum = this.getMinimumFlightY(x, z);
        double maximum = this.getMaximumFlightY(x, z);
        return Math.max(minimum, Math.min(requestedY, maximum));
    }

    /**
     * Clamps the preferred height into the flight band and then searches outward in 0.25 steps,
     * testing below before above at each distance, for a spot where the raven's box fits. Example:
     * preferred 70 in a 66..72 band tests 70, 69.75, 70.25, 69.5 and so on; null means nothing in
     * the band fits.
     */
    @Override
    @Nullable
    public Vec3 findCollisionFreeFlightPosition(Vec3 preferredPosition) {
        double minimum = this.getMinimumFlightY(preferredPosition.x, preferredPosition.z);
        double maximum = this.getMaximumFlightY(preferredPosition.x, preferredPosition.z);
        double preferred = Math.max(minimum, Math.min(preferredPosition.y, maximum));
        final double step = 0.25;

        for (double offset = 0.0; offset <= maximum - minimum + step; offset += step) {
            for (int direction : new int[]{-1, 1}) {
                double testedY = preferred + direction * offset;
                if (testedY < minimum || testedY > maximum) {
                    continue;
                }
                Vec3 candidate = new Vec3(preferredPosition.x, testedY, preferredPosition.z);
                if (this.level().noCollision(
                        this,
                        this.getBoundingBox().move(
                                candidate.x - this.getX(),
                                candidate.y - this.getY(),
                                candidate.z - this.getZ()
                        )
                )) {
                    return candidate;
                }
            }
        }
        return null;
    }


    /**
     * Per-tick memo for getCageContaining: game time, position and the cage found.
     */
    private long containingCageCheckTick = Long.MIN_VALUE;
    private Vec3 containingCageCheckPosition;
    /**
     * The memo holds the block entity itself; each read checks it is still the block entity at its
     * position.
     */
    private RavenCageBlockEntity containingCageCache;
    /**
     * Keeps gravity on until a raven settling inside a closed cage reaches the floor.
     */
    private boolean settlingInClosedCage;
    /**
     * Airborne state the raven was in when it came down in a cage, used for the resting animation;
     * tick clears it once the raven is outside every cage.
     */
    private RavenState cageArrivalState;

    // Finds the cage whose interior contains the raven's feet; cached per tick and position.
    @Nullable
    public RavenCageBlockEntity getCageContaining() {
        // Always null on the client. Repeated calls in the same tick at the same position reuse
        // the memo instead of rescanning blocks.
        if (!(level() instanceof ServerLevel)) {
            return null;
        }
        Vec3 position = position();
        long gameTime = level().getGameTime();
        if (gameTime == containingCageCheckTick && position.equals(containingCageCheckPosition)) {
            return containingCageCache != null
                    && level().getBlockEntity(containingCageCache.getBlockPos()) == containingCageCache
                    ? containingCageCache
                    : null;
        }
        containingCageCheckTick = gameTime;
        containingCageCheckPosition = position;
        containingCageCache = null;

        // Checks the 3 by 3 by 3 blocks around the feet; cage blocks resolve to themselves and
        // collision helper blocks to their cage position.
        for (BlockPos candidate : BlockPos.betweenClosed(blockPosition().offset(-1, -1, -1),
                blockPosition().offset(1, 1, 1))) {
            if (!level().hasChunkAt(candidate)) {
                continue;
            }
            BlockState state = level().getBlockState(candidate);
            BlockPos cagePos = state.getBlock() instanceof RavenCageBlock
                    ? candidate
                    : state.getBlock() instanceof RavenCageCollisionBlock helper
                    ? helper.getCagePos(state, candidate) : null;
            if (cagePos == null || !(level().getBlockEntity(cagePos) instanceof RavenCageBlockEntity cage)) {
                continue;
            }
            AABB interior = RavenCageCollision.getInteriorBounds(
                    cagePos,
                    cage.getBlockState().getValue(RavenCageBlock.FACING),
                    cage.getVariant().ordinal()
            );
            // Tiny inflation and foot-height tolerance avoid floating-point rejection while
            // still recognizing a raven standing on the cage floor.
            if (interior.inflate(0.01).contains(position.add(0.0, 0.02, 0.0))) {
                containingCageCache = cage;
                break;
            }
        }
        return containingCageCache != null
                && level().getBlockEntity(containingCageCache.getBlockPos()) == containingCageCache
                ? containingCageCache
                : null;
    }

    /**
     * A cage counts as closed unless its door is fully open, so a half-open door still keeps the
     * raven in.
     */
    @Nullable
    public RavenCageBlockEntity getClosedCageContaining() {
        RavenCageBlockEntity cage = getCageContaining();
        return cage == null || cage.isDoorFullyOpen() ? null : cage;
    }

    /**
     * Takeoff is blocked inside a closed cage, for juveniles, under weakness, when leashed on the
     * ground, and while falling.
     */
    @Override
    public boolean isTakeoffBlocked() {
        if (getClosedCageContaining() != null) return true;
        if (isJuvenile()) return true;
        if (this.hasEffect(MobEffects.WEAKNESS)) return true;
        if (isLeashed() && onGround()) return true;

        return isFalling();
    }

    @Override
    public boolean isNestMovementBlockedByLeash() {
        return isLeashed() && this.ravenGroup != null && this.ravenGroup.isNesting();
    }
    /**
     * Leashed ravens stop nest movement when their group is nesting. Leashed airborne ravens are
     * switched to idle flight and held 1 block above terrain at speed 0.55, for tamed ravens also
     * below the ceiling.
     */
    private void updateLeashFlightState() {
        if (!isLeashed()) {
            return;
        }

        if (isNestMovementBlockedByLeash()) {
            this.navigation.stop();
            this.endFleeing();
        }

        RavenState state = this.getRavenState();
        if (this.onGround()
                || state != RavenState.FLYING
                && state != RavenState.IDLE_FLYING
                && state != RavenState.FLEEING
                && state != RavenState.REVENGE) {
            return;
        }

        if (state != RavenState.IDLE_FLYING) {
            this.triggerAnim("action_controller", "flying_into_idle_flying");
        }
        this.setRavenState(RavenState.IDLE_FLYING);
        this.setNoGravity(true);
        this.navigation.stop();
        double leashFlightY = this.getSolidTerrainY(this.getX(), this.getZ()) + 1.0;
        if (this.isTamed()) {
            leashFlightY = Math.min(
                    leashFlightY,
                    this.getTamedCeilingY(this.getX(), this.getZ())
                            - this.getBbHeight()
                            - 0.05
            );
        }
        this.getMoveControl().setWantedPosition(this.getX(), leashFlightY, this.getZ(), 0.55);
    }

    /**
     * Juvenile hurt wins first, then idle flying and the other airborne states; the stand hurt
     * plays when standing, or for cargo ravens in any non-falling ground state.
     */
    @Override
    public void playHurtAnimation() {
        RavenState state = this.getRavenState();
        if (this.isJuvenile()) {
            this.triggerAnim("action_controller", "juvenile_hurt");
        } else if (state == RavenState.IDLE_FLYING) {
            this.triggerAnim("action_controller", "idle_flying_hurt");
        } else if (state == RavenState.FLYING
                || state == RavenState.FLEEING
                || state == RavenState.REVENGE) {
            this.triggerAnim("action_controller", "flying_hurt");
        } else if (state == RavenState.STAND
                || this.getProfession() == RavenProfession.CARGO
                && state != RavenState.FALLING) {
            this.triggerAnim("action_controller", "stand_hurt");
            if (this.isJuvenile()) {
                this.triggerAnim("action_controller", "juvenile_hurt");
            }
        }
    }

    /**
     * Only airborne ravens are knocked down; the fall then counts for reduced fall damage.
     */
    @Override
    public void knockOutOfAir() {
        if (this.onGround() || this.isFalling()) {
            return;
        }

        RavenState previous = this.getRavenState();
        this.navigation.stop();
        fallingFromProjectile = true;
        if (previous == RavenState.IDLE_FLYING) {
            this.triggerAnim("action_controller", "idle_flying_into_falling");
        } else {
            this.triggerAnim("action_controller", "flying_into_falling");
        }
        this.setRavenState(RavenState.FALLING);
        this.setNoGravity(false);
    }

    /**
     * Runs every tick but acts only on the tick a falling raven touches ground: it plays the
     * landing recovery, stands and flees at once if it still has a threat or alarm and can take
     * off.
     */
    private void tickFalling() {
        if (!isFalling() || !onGround()) {
            return;
        }

        fallingFromProjectile = false;
        this.triggerAnim("action_controller", "falling_ground_into_stand_idle");
        this.setRavenState(RavenState.STAND);
        useGroundMovement();
        navigation.stop();

        if (!isTakeoffBlocked()
                && (getFleeThreat() != null || hasGroupAlarm())) {
            beginFleeing();
        }
    }

    /**
     * Adult damage is logged. After accepted damage to a living raven: the hurt animation plays
     * unless falling, non-living damage sets an 80-tick escape request, and the attacker decides
     * between fleeing and revenge.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean accepted = super.hurtServer(level, source, amount);
        if (accepted && !this.isJuvenile()) {
            RavensTower.LOGGER.info(
                    "Adult raven damage: id={}, source={}, amount={}, health={}, position={}, state={}",
                    getUUID(),
                    source.getMsgId(),
                    amount,
                    getHealth(),
                    position(),
                    getRavenState()
            );
        }
        if (!accepted || !this.isAlive()) {
            return accepted;
        }

        if (!this.isFalling()) {
            this.playHurtAnimation();
        }
        Entity attacker = source.getEntity();
        if (!(attacker instanceof LivingEntity)) {
            // Remember where non-living damage happened so the raven can escape from it.
            environmentalDamagePosition = position();
            environmentalEscapeUntil = level.getGameTime() + 80L;
        }
        // A player hitting a nesting raven triggers group revenge during a defense attack;
        // otherwise only this raven flees, with the group alarm off. Creative and spectator
        // players get no reaction.
        if (attacker instanceof Player player
                && this.ravenGroup != null
                && this.ravenGroup.isNesting()) {
            if (player.isCreative() || player.isSpectator()) {
                return true;
            }

            if (this.ravenGroup.isNestingDefenseAttack()) {
                this.clearFleeThreat();
                this.ravenGroup.addAggressiveRevengeTarget(player);
            } else {
                this.setFleeThreat(player);
                this.groupAlarm = false;
            }
            return true;
        }

        // Other living attackers feed group revenge when the group is already fighting; otherwise
        // the raven flees and raises the group alarm.
        if (attacker instanceof LivingEntity livingAttacker) {
            if (this.ravenGroup != null
                    && (this.ravenGroup.isNestingDefenseAttack()
                    || this.ravenGroup.hasRevengeTargets())) {
                this.clearFleeThreat();
                this.ravenGroup.addAggressiveRevengeTarget(livingAttacker);
            } else {
                this.setFleeThreat(livingAttacker);
                this.groupAlarm = true;
            }
        }
        return true;
    }

    /**
     * Fall damage applies only after a projectile knockdown, at a tenth of the normal multiplier.
     */
    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource damageSource) {
        if (!fallingFromProjectile) {
            return false;
        }
        return super.causeFallDamage(fallDistance, damageMultiplier * 0.1F, damageSource);
    }

    /**
     * Valid only while the raven lives and the 80-tick window since the damage has not passed.
     */
    @Override
    public boolean hasEnvironmentalEscapeRequest() {
        return environmentalDamagePosition != null
                && this.isAlive()
                && this.level().getGameTime() < environmentalEscapeUntil;
    }

    @Override
    @Nullable
    public Vec3 getEnvironmentalDamagePosition() {
        return hasEnvironmentalEscapeRequest() ? environmentalDamagePosition : null;
    }

    @Override
    public void clearEnvironmentalEscapeRequest() {
        environmentalDamagePosition = null;
        environmentalEscapeUntil = 0L;
    }

    @Override
    public void setFleeThreat(LivingEntity threat) {
        this.fleeThreat = threat;
    }

    @Override
    public LivingEntity getFleeThreat() {
        if (this.fleeThreat == null
                || !this.fleeThreat.isAlive()
                || this.fleeThreat.isRemoved()) {
            this.fleeThreat = null;
        }
        return this.fleeThreat;
    }

    @Override
    public void clearFleeThreat() {
        this.fleeThreat = null;
    }

    /**
     * Resting ravens stand up; the alarm itself does not make them fly.
     */
    @Override
    public void receiveGroupAlarm() {
        this.groupAlarm = true;
        if (this.isResting()) {
            this.leaveResting();
        }
    }

    @Override
    public boolean hasGroupAlarm() {
        return this.groupAlarm;
    }

    @Override
    public void clearGroupAlarm() {
        this.groupAlarm = false;
    }

    /**
     * Leashed, falling or already fleeing ravens ignore it. A resting raven only stands up this
     * call; otherwise it takes off as an emergency, bypassing the flight lock, and switches to
     * FLEEING. The group alarm is set in both cases.
     */
    @Override
    public void beginFleeing() {
        if (this.isLeashed() || this.isFalling() || this.isFleeing()) {
            return;
        }

        this.groupAlarm = true;
        if (this.isResting()) {
            this.leaveResting();
        } else if (!isTakeoffBlocked()) {
            this.enterFlying(true);
            this.setRavenState(RavenState.FLEEING);
        }
    }

    /**
     * A grounded fleeing raven stands; an airborne one keeps flying without the fleeing state.
     */
    @Override
    public void endFleeing() {
        if (!this.isFleeing()) {
            return;
        }
        if (this.onGround()) {
            useGroundMovement();
            this.setNoGravity(false);
            this.setRavenState(RavenState.STAND);
        } else {
            useFlightMovement();
            this.setNoGravity(true);
            this.setRavenState(RavenState.FLYING);
        }
    }

    /**
     * Only juveniles that are standing or resting start panicking; motion and navigation stop
     * first.
     */
    @Override
    public void enterJuvenilePanicking() {
        if (this.isJuvenile() && this.getRavenState() != RavenState.PANICKING) {
            if (this.getRavenState() == RavenState.RESTING) {
                this.getNavigation().stop();
                this.setDeltaMovement(Vec3.ZERO);
                this.setRavenState(RavenState.PANICKING);
                this.triggerAnim("action_controller", "juvenile_resting_into_panicking");
            } else if (this.getRavenState() == RavenState.STAND) {
                this.getNavigation().stop();
                this.setDeltaMovement(Vec3.ZERO);
                this.setRavenState(RavenState.PANICKING);
                this.triggerAnim("action_controller", "juvenile_into_panic");
            }
        }
    }

    @Override
    public void leaveJuvenilePanicking() {
        if (this.getRavenState() == RavenState.PANICKING) {
            this.setDeltaMovement(Vec3.ZERO);
            this.setRavenState(RavenState.STAND);
            this.triggerAnim("action_controller", "juvenile_out_of_panic");
        }
    }

    /**
     * Juveniles drop no loot.
     */
    @Override
    protected void dropFromLootTable(
            ServerLevel level,
            DamageSource damageSource,
            boolean playerKill
    ) {
        if (this.isJuvenile()) {
            return;
        }
        super.dropFromLootTable(level, damageSource, playerKill);
    }

    /**
     * Ignores dead or removed targets and cancels any attack on a different target. A resting
     * raven only stands up here; because tick calls beginRevenge again while the target lives, it
     * takes off on a following tick.
     */
    @Override
    public void beginRevenge(LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return;
        }
        if (this.revengeTarget != target) cancelRevengeAirAttack();
        this.revengeTarget = target;
        this.lastKnownRevengePosition = target.position();
        this.groupAlarm = false;
        if (this.isResting()) {
            this.leaveResting();
        } else if (!isTakeoffBlocked()) {
            this.enterFlying(true);
            this.setRavenState(RavenState.REVENGE);
        }
    }

    /**
     * Always resets all attack fields; stopping navigation, velocity and the attack animations
     * happens only if an attack or retreat was running.
     */
    private void cancelRevengeAirAttack() {
        boolean hadAttack = airAttackActive || airAttackRetreatTarget != null;
        airAttackActive = false;
        airAttackTicks = 0;
        airAttackTarget = null;
        airAttackRetreatTarget = null;
        if (hadAttack) {
            navigation.stop();
            setDeltaMovement(Vec3.ZERO);
            stopTriggeredAnim("action_controller", "attack_1_air");
            if (getProfession() == RavenProfession.HUNTING) {
                stopTriggeredAnim("action_controller", "attack_2_air");
            }
        }
    }

    /**
     * The target must be the current revenge target, alive, in this level and not a creative or
     * spectator player. During a tower alarm the raven must also be a defender able to respond and
     * the target must belong to the alarm.
     */
    private boolean isValidRevengeAirAttackTarget(LivingEntity target) {
        if (target == null || target != this.revengeTarget || !target.isAlive() || target.isRemoved()
                || target.level() != this.level()) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        return this.towerDefenseAlarm == null
                || this.isTowerDefender()
                && this.canRespondToTowerAlarm()
                && this.towerDefenseAlarm.containsTarget(target);
    }

    /**
     * Clears revenge; a falling raven keeps its falling state and the velocity the attack cancel
     * wiped, others stand or fly depending on ground contact.
     */
    @Override
    public void endRevenge() {
        boolean wasFalling = isFalling();
        Vec3 fallingVelocity = getDeltaMovement();
        cancelRevengeAirAttack();
        this.revengeTarget = null;
        this.lastKnownRevengePosition = null;
        if (wasFalling) {
            // Keep the falling velocity that cancelling the attack reset.
            setDeltaMovement(fallingVelocity);
        } else {
            this.setRavenState(this.onGround() ? RavenState.STAND : RavenState.FLYING);
        }
    }

    @Override
    public LivingEntity getRevengeTarget() {
        return this.revengeTarget;
    }

    /**
     * Distance from the raven's feet to the nearest point of the target's box, zero when inside
     * it.
     */
    @Override
    public double getAirAttackDistance(LivingEntity target) {
        return Math.sqrt(target.getBoundingBox().distanceToSqr(this.position()));
    }

    /** Shared cooldown for both cargo and hunting aerial profession attacks. */
    public boolean isProfessionAirAttackReady() {
        return this.level().getGameTime() >= professionNextAirAttackTick;
    }

    /**
     * Cargo and hunting ravens wait for the shared cooldown, and no raven starts a second attack
     * while one runs. The raven stops into idle flight and faces the target; tickAirAttack then
     * runs the strike.
     */
    @Override
    public void performAirAttack(LivingEntity target) {
        if ((this.getProfession() == RavenProfession.CARGO
                || this.getProfession() == RavenProfession.HUNTING)
                && this.level().getGameTime() < this.professionNextAirAttackTick) {
            return;
        }
        if (target == null || !target.isAlive() || target.isRemoved() || this.airAttackActive) {
            return;
        }

        this.enterIdleFlying();
        this.navigation.stop();
        this.setDeltaMovement(Vec3.ZERO);
        this.setSpeed(0.0F);
        this.setXxa(0.0F);
        this.setYya(0.0F);
        this.setZza(0.0F);
        this.moveControl.setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
        this.getLookControl().setLookAt(target, 180.0F, 180.0F);
        this.airAttackTarget = target;
        this.airAttackTicks = 0;
        this.airAttackActive = true;
        // Hunting rolls 60 to 100 ticks and cargo 100 to 160, divided by the variant's attack rate
        // and rounded up: 80 at rate 1.25 gives 64 ticks.
        if (this.getProfession() == RavenProfession.CARGO
                || this.getProfession() == RavenProfession.HUNTING) {
            // The randomized cooldown starts with the attack and is scaled by the variant's attack rate.
            int baseCooldown = this.getProfession() == RavenProfession.HUNTING
                    ? 60 + this.getRandom().nextInt(41)
                    : 100 + this.getRandom().nextInt(61);
            long compensatedCooldown = (long) Math.ceil(baseCooldown
                    / RavenVariantBonuses.attackRate(this));
            this.professionNextAirAttackTick = this.level().getGameTime() + compensatedCooldown;
        }
        RavensTower.LOGGER.info(
                "Raven air attack started: raven={}, target={}, distance={}",
                this.getUUID(),
                target.getUUID(),
                this.getAirAttackDistance(target)
        );
        this.triggerAnim(
                "action_controller",
                this.getProfession() == RavenProfession.HUNTING && this.getRandom().nextBoolean()
                        ? "attack_2_air" : "attack_1_air"
        );
    }

    @Override
    public Vec3 getLastKnownRevengePosition() {
        return this.lastKnownRevengePosition;
    }

    @Override
    public void updateLastKnownRevengePosition(Vec3 position) {
        if (position != null) {
            this.lastKnownRevengePosition = position;
        }
    }

    /**
     * Damage grows with the number of targets: 1 gives 2.0, 2 gives 2.5, 3 gives 3.0, 4 or more
     * 3.5, and zero falls back to 2.0. Tower defenders count the alarm's targets and get 75
     * percent, so three tower targets give 2.25.
     */
    private double getRevengeAttackDamage() {
        boolean towerDefense = this.towerDefenseAlarm != null && this.isTowerDefender();
        int targetCount = towerDefense
                ? this.towerDefenseAlarm.getTargetCount()
                : this.ravenGroup == null ? 1 : this.ravenGroup.getRevengeTargets().size();
        double damage = switch (targetCount) {
            case 1 -> 2.0;
            case 2 -> 2.5;
            case 3 -> 3.0;
            default -> targetCount >= 4 ? 3.5 : 2.0;
        };
        return towerDefense ? damage * 0.75 : damage;
    }

    /**
     * Tries 32 spots 2 to 5 blocks away at -0.5 to 1.5 blocks height change; the first uses the
     * direction straight away from the target, the rest random angles. Each allowed, clear spot
     * scores its squared distance from the target plus 4 times its alignment with the away
     * direction, and the best one wins; null when none passes.
     */
    private Vec3 findTowerAttackRetreat(LivingEntity target) {
        Vec3 current = this.position();
        Vec3 bestPosition = null;
        double bestScore = -Double.MAX_VALUE;

        Vec3 preferredDirection = current.subtract(target.position());
        preferredDirection = new Vec3(preferredDirection.x, 0.0, preferredDirection.z);
        if (preferredDirection.lengthSqr() < 1.0E-4) {
            preferredDirection = new Vec3(0.0, 0.0, 1.0);
        }
        preferredDirection = preferredDirection.normalize();

        for (int attempt = 0; attempt < 32; attempt++) {
            double angle = attempt == 0
                    ? Math.atan2(preferredDirection.z, preferredDirection.x)
                    : this.getRandom().nextDouble() * Math.PI * 2.0;
            double distance = 2.0 + this.getRandom().nextDouble() * 3.0;
            Vec3 offset = new Vec3(
                    Math.cos(angle) * distance,
                    this.getRandom().nextInt(5) * 0.5 - 0.5,
                    Math.sin(angle) * distance
            );
            Vec3 candidate = current.add(offset);
            if (!RavenTowerFlightRoute.isAllowedStep(this, current, candidate)
                    || !RavenFlightClearance.isClearAt(this, candidate)) {
                continue;
            }

            double targetDistance = candidate.distanceToSqr(target.position());
            double preferredScore = offset.normalize().dot(preferredDirection) * 4.0;
            double score = targetDistance + preferredScore;
            if (score > bestScore) {
                bestScore = score;
                bestPosition = candidate;
            }
        }
        return bestPosition;
    }

    /**
     * Falling, grounded-by-block, leashed or swimming ravens cancel the attack, keeping the fall
     * velocity. An active attack holds the raven still for 10 ticks and strikes on tick 5.
     */
    private void tickAirAttack() {
        if (this.isFalling() || this.isTakeoffBlocked() || this.isLeashed() || this.isInWater()) {
            Vec3 fallingVelocity = this.getDeltaMovement();
            this.cancelRevengeAirAttack();
            if (this.isFalling()) {
                this.setDeltaMovement(fallingVelocity);
            }
            return;
        }

        if (this.airAttackActive) {
            // The attack is dropped as soon as the target stops being valid, and the raven resumes
            // flying.
            if (!isValidRevengeAirAttackTarget(this.airAttackTarget)) {
                this.cancelRevengeAirAttack();
                this.enterFlying(false);
                return;
            }
            this.setDeltaMovement(Vec3.ZERO);
            this.setSpeed(0.0F);
            this.setXxa(0.0F);
            this.setYya(0.0F);
            this.setZza(0.0F);
            this.moveControl.setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);

            this.airAttackTicks++;
            if (this.airAttackTicks == 5) {
                LivingEntity target = this.airAttackTarget;
                // Strikes only within 2 blocks; line of sight is required only during a tower
                // alarm.
                if (isValidRevengeAirAttackTarget(target)
                        && this.getAirAttackDistance(target) <= 2.0
                        && (this.towerDefenseAlarm == null || this.getSensing().hasLineOfSight(target))
                        && this.level() instanceof ServerLevel serverLevel) {
                    // The base attack damage is swapped for the strike and restored in finally: a
                    // fixed 3.0 for cargo and hunting, otherwise twice the revenge damage.
                    AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
                    if (attackDamage != null) {
                        double normalAttackDamage = attackDamage.getBaseValue();
                        attackDamage.setBaseValue(
                                this.getProfession() == RavenProfession.CARGO
                                        || this.getProfession() == RavenProfession.HUNTING
                                        ? 3.0
                                        : this.getRevengeAttackDamage() * 2.0
                        );
                        try {
                            boolean accepted = this.doHurtTarget(serverLevel, target);
                            RavensTower.LOGGER.info(
                                    "Raven air attack hit: raven={}, target={}, accepted={}",
                                    this.getUUID(),
                                    target.getUUID(),
                                    accepted
                            );
                        } finally {
                            attackDamage.setBaseValue(normalAttackDamage);
                        }
                    } else {
                        this.doHurtTarget(serverLevel, target);
                    }
                }
            }
            // After 10 ticks the raven flies off: under a tower alarm to the best retreat spot
            // found, or stops if none; otherwise 5 blocks away from the target and 2.5 blocks up,
            // clamped into the flight band.
            if (this.airAttackTicks >= 10) {
                LivingEntity target = this.airAttackTarget;
                this.airAttackActive = false;
                this.airAttackTicks = 0;
                this.airAttackTarget = null;
                this.enterFlying(false);
                if (target != null && target.isAlive()) {
                    Vec3 retreat = this.position().subtract(target.position());
                    retreat = new Vec3(retreat.x, 0.0, retreat.z);
                    if (retreat.lengthSqr() < 1.0E-4) {
                        retreat = new Vec3(0.0, 0.0, 1.0);
                    }
                    retreat = retreat.normalize().scale(5.0);
                    Vec3 newPosition = this.position().add(retreat).add(0.0, 2.5, 0.0);
                    if (this.towerDefenseAlarm != null) {
                        this.airAttackRetreatTarget = findTowerAttackRetreat(target);
                        if (this.airAttackRetreatTarget == null) {
                            this.stopTowerMovementCommand();
                        } else {
                            this.flyToLandingColumn(
                                    this.airAttackRetreatTarget.x,
                                    this.airAttackRetreatTarget.y,
                                    this.airAttackRetreatTarget.z,
                                    1.25
                            );
                        }
                    } else {
                        double retreatY = this.clampFlightY(newPosition.x, newPosition.z, newPosition.y);
                        this.airAttackRetreatTarget = new Vec3(newPosition.x, retreatY, newPosition.z);
                        this.navigation.moveTo(
                                this.airAttackRetreatTarget.x,
                                this.airAttackRetreatTarget.y,
                                this.airAttackRetreatTarget.z,
                                1.25
                        );
                    }
                }
            }
        }
    }

    @Override
    public void finishAirAttackRetreat() {
        this.airAttackRetreatTarget = null;
    }

    /**
     * The group is captured before the base death handling. Tamed ravens are removed from the
     * tower data. A player killing a juvenile at an active nest starts a defense attack while
     * juveniles remain, otherwise ends the nesting and starts revenge; killing an adult starts
     * revenge.
     */
    @Override
    public void die(DamageSource source) {
        Entity attacker = source.getEntity();
        RavenGroup group = this.ravenGroup;
        if (!this.isJuvenile()) {
            RavensTower.LOGGER.info(
                    "Adult raven died: id={}, source={}, attacker={}, position={}, state={}",
                    getUUID(),
                    source.getMsgId(),
                    attacker == null ? "none" : attacker.getUUID(),
                    position(),
                    getRavenState()
            );
        }
        super.die(source);
        if (this.isTamed() && this.level() instanceof ServerLevel serverLevel) {
            RavenTowerSavedData.get(serverLevel.getServer()).forgetDeadTamedRaven(this.getUUID());
        }

        if (group != null) {
            group.remove(this);
            if (this.level() instanceof ServerLevel serverLevel) {
                group.endEmptyNestingIfGroupGone(serverLevel);
            }
            if (attacker instanceof Player player) {
                if (this.isJuvenile() && group.isNesting()) {
                    if (group.getJuvenileCount() > 0) {
                        group.startNestingDefenseAttack(player);
                    } else {
                        // No juveniles remain, so the nesting ends.
                        group.endNesting(this.level().getGameTime());
                        group.startRevenge(player);
                    }
                } else {
                    group.startRevenge(player);
                }
            }
        }
    }

    /**
     * Adds one age tick per server tick and grows the raven up on reaching JUVENILE_GROWTH_TICKS.
     */
    private void tickJuvenileGrowth() {
        if (!this.isJuvenile()) {
            return;
        }

        int newAge = this.getJuvenileAge() + 1;
        this.setJuvenileAge(newAge);

        if (newAge >= JUVENILE_GROWTH_TICKS) {
            becomeAdult();
        }
    }

    /**
     * Whether there is room among the adults is read before the flag flips. At an active nest the
     * new adult flies to 3 blocks above it and is tracked until it leaves; a full group releases
     * it.
     */
    private void becomeAdult() {
        if (!this.isJuvenile()) {
            return;
        }

        RavenGroup group = this.getRavenGroup();
        boolean canStayInGroup = group == null || group.getAdultCount() < RavenGroup.MAX_ADULTS;
        this.setJuvenile(false);
        this.setJuvenileAge(JUVENILE_GROWTH_TICKS);

        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(
                    ParticleTypes.HAPPY_VILLAGER,
                    this.getX(),
                    this.getY() + 0.5,
                    this.getZ(),
                    8,
                    0.25,
                    0.25,
                    0.25,
                    0.0
            );
        }

        if (group != null && group.isNesting() && group.getNestPos() != null) {
            this.leavingNestAfterGrowth = true;
            this.growthNestGroup = group;
        }
        // A group that already has enough adults releases the new adult.
        if (!canStayInGroup && group != null) {
            this.setRavenGroup(null);
        }

        this.navigation.stop();
        this.setNoGravity(false);
        this.useGroundMovement();
        this.setRavenState(RavenState.STAND);
        this.refreshDimensions();

        if (this.leavingNestAfterGrowth) {
            this.enterIdleFlying();
            BlockPos nestPos = this.growthNestGroup.getNestPos();
            if (nestPos != null) {
                double targetX = nestPos.getX() + 0.5;
                double targetY = nestPos.getY() + 3.0;
                double targetZ = nestPos.getZ() + 0.5;
                this.navigation.moveTo(targetX, targetY, targetZ, 1.0);
            }
        }
    }

    /**
     * Once the raven is 2 blocks from the nest centre (4.0 is 2 squared), the group is notified
     * once and tracking ends; a nest that has vanished ends tracking without notice.
     */
    private void tickLeavingNestAfterGrowth() {
        if (!this.leavingNestAfterGrowth || this.growthNestGroup == null) {
            return;
        }

        BlockPos nestPos = this.growthNestGroup.getNestPos();
        if (nestPos == null) {
            this.leavingNestAfterGrowth = false;
            this.growthNestGroup = null;
            return;
        }

        double nestCenterX = nestPos.getX() + 0.5;
        double nestCenterY = nestPos.getY() + 0.5;
        double nestCenterZ = nestPos.getZ() + 0.5;

        double distanceSqr = this.distanceToSqr(nestCenterX, nestCenterY, nestCenterZ);
        if (distanceSqr < 4.0) {
            return;
        }

        RavenGroup group = this.growthNestGroup;
        this.leavingNestAfterGrowth = false;
        this.growthNestGroup = null;
        group.onJuvenileBecameAdult(this.level().getGameTime());
    }

    /**
     * Filters server-side movement in order: habitat check for wild ravens, flight floor, short
     * idle flight cap, descent limit, leash ceiling and finally tower-route limits, before passing
     * the result to the base move.
     */
    @Override
    public void move(MoverType type, Vec3 movement) {
        if (!this.level().isClientSide()
                && type == MoverType.SELF
                && !isTamed()
                && !isLeashed()
                && !isJuvenile()
                && !isFalling()
                && RavenWildHabitat.canUse(this, blockPosition())) {
            // Samples the path every 0.25 blocks: a 0.6 move is checked at 0.2, 0.4 and 0.6 of the
            // way, and any unusable point cancels the whole move.
            int samples = Math.max(1, (int) Math.ceil(movement.length() / 0.25));
            for (int sample = 1; sample <= samples; sample++) {
                Vec3 point = position().add(movement.scale(sample / (double) samples));
                if (!RavenWildHabitat.canUse(this, BlockPos.containing(point))) {
                    navigation.stop();
                    setDeltaMovement(Vec3.ZERO);
                    setSpeed(0.0F);
                    movement = Vec3.ZERO;
                    break;
                }
            }
        }

        if (!this.level().isClientSide()
                && isControlledAirState()
                && !this.isLeashed()
                && !this.landingInProgress
                && !this.followingTamedOwnerRoute
                && !this.towerMovementActive
                && !this.hasTowerAlarm()
                && !this.isPerformingBreedingTask()
                && !this.airAttackActive) {
            // Uses the floor at the destination column: a raven above it is lowered at most to the
            // floor, while one already below climbs at least 0.12 blocks per tick.
            double footprintMinimum = this.getMinimumFlightY(
                    this.getX() + movement.x,
                    this.getZ() + movement.z
            );
            if (this.getY() + movement.y < footprintMinimum) {
                movement = this.getY() >= footprintMinimum
                        ? new Vec3(movement.x, footprintMinimum - this.getY(), movement.z)
                        : new Vec3(movement.x, Math.max(0.12, movement.y), movement.z);
            }
        }

        // Cuts horizontal steps so they never pass the move-control target; within 0.04 blocks
        // horizontal motion stops entirely.
        if (!this.level().isClientSide()
                && isControlledAirState()
                && entityData.get(DATA_SHORT_IDLE_FLIGHT)
                && !this.airAttackActive) {
            double wantedDx = this.getMoveControl().getWantedX() - this.getX();
            double wantedDz = this.getMoveControl().getWantedZ() - this.getZ();
            double wantedDistance = Math.sqrt(wantedDx * wantedDx + wantedDz * wantedDz);
            double moveDistance = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
            if (wantedDistance <= 0.04) {
                movement = new Vec3(0.0, movement.y, 0.0);
                this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
            } else if (moveDistance > wantedDistance) {
                movement = new Vec3(
                        movement.x * wantedDistance / moveDistance,
                        movement.y,
                        movement.z * wantedDistance / moveDistance
                );
            }
        }

        // During normal flight the descent per tick is limited relative to the
        // horizontal movement. Manual landing is excluded.
        if (!this.level().isClientSide()
                && this.getRavenState() == RavenState.FLYING
                && !this.landingInProgress
                && !this.isPerformingBreedingTask()
                && !this.airAttackActive
                && !this.isLeashed()
                && !this.isTakeoffBlocked()
                && movement.y < 0.0) {
            // Descent is capped at half the horizontal step, between 0.04 and 0.16 blocks per
            // tick: moving 0.2 allows 0.1 down, hovering 0.04; velocity is capped too so speed
            // does not build up.
            double horizontalDistance = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
            double maximumDescentPerTick =
                    Math.max(0.04, Math.min(0.16, horizontalDistance * 0.5));
            if (movement.y < -maximumDescentPerTick) {
                movement = new Vec3(movement.x, -maximumDescentPerTick, movement.z);
                Vec3 currentVelocity = this.getDeltaMovement();
                if (currentVelocity.y < -maximumDescentPerTick) {
                    this.setDeltaMovement(
                            currentVelocity.x,
                            -maximumDescentPerTick,
                            currentVelocity.z
                    );
                }
            }
        }

        if (!this.level().isClientSide()
                && isLeashed()
                && isControlledAirState()) {
            // Leashed airborne ravens may rise no higher than 1 block above terrain, tamed ones
            // also below the ceiling.
            double maximumY = this.getSolidTerrainY(
                    this.getX() + movement.x,
                    this.getZ() + movement.z
            ) + 1.0;
            if (isTamed()) {
                maximumY = Math.min(
                        maximumY,
                        this.getTamedCeilingY(
                                this.getX() + movement.x,
                                this.getZ() + movement.z
                        ) - this.getBbHeight() - 0.05
                );
            }
            double allowedRise = Math.max(0.0, maximumY - this.getY());
            if (movement.y > allowedRise) {
                movement = new Vec3(movement.x, allowedRise, movement.z);
                Vec3 currentVelocity = this.getDeltaMovement();
                if (currentVelocity.y > allowedRise) {
                    this.setDeltaMovement(
                            currentVelocity.x,
                            allowedRise,
                            currentVelocity.z
                    );
                }
            }
        }

        if (!this.level().isClientSide()) {
            // When the route limiter changes the movement, the stored velocity goes through it as
            // well so the next tick does not start from the unclipped value.
            Vec3 routeMovement = RavenTowerFlightRoute.limitMovement(this, movement);
            if (routeMovement.distanceToSqr(movement) > 1.0E-12) {
                this.setDeltaMovement(RavenTowerFlightRoute.limitMovement(this, this.getDeltaMovement()));
            }
            movement = routeMovement;
        }
        super.move(type, movement);
    }

    /**
     * The four airborne states that use flight movement and no gravity.
     */
    @Override
    public boolean isControlledAirState() {
        RavenState state = this.getRavenState();
        return state == RavenState.FLYING
                || state == RavenState.IDLE_FLYING
                || state == RavenState.FLEEING
                || state == RavenState.REVENGE;
    }

    /**
     * Game time of the last settle call; a settling flag older than one tick is dropped.
     */
    private long lastCageSettlingTick = Long.MIN_VALUE;

    /**
     * Switches a raven inside a closed cage to standing and lets gravity bring it down to the floor.
     */
    public void settleInClosedCage() {
        // Resting and hopping ravens are already settled. Airborne ravens have their triggered
        // action animations stopped and their arrival state recorded before standing.
        if (isResting() || this.getRavenState() == RavenState.HOP) return;
        if (isControlledAirState()) this.stopTriggeredAnim("action_controller", null);
        lastCageSettlingTick = level().getGameTime();
        if (isControlledAirState() && cageArrivalState == null) cageArrivalState = getRavenState();
        // Gravity stays on until the floor is reached; enforceMovementPhysics holds this only
        // while the call repeats every tick.
        settlingInClosedCage = !onGround();
        this.navigation.stop();
        this.setLandingInProgress(false);
        this.useGroundMovement();
        this.setRavenState(RavenState.STAND);
        this.setNoGravity(false);
        // Upward velocity is removed and downward kept so the raven drops onto the cage floor.
        this.setDeltaMovement(0.0, Math.min(0.0, this.getDeltaMovement().y), 0.0);
    }

    /**
     * Keeps gravity and flight state consistent each tick and corrects airborne height into the
     * flight band.
     */
    private void enforceMovementPhysics() {
        if (level().getGameTime() - lastCageSettlingTick > 1L) settlingInClosedCage = false;
        if (settlingInClosedCage) {
            setNoGravity(false);
            if (!onGround()) return;
            settlingInClosedCage = false;
        }
        if (!this.isControlledAirState()) {
            this.entityData.set(DATA_SHORT_IDLE_FLIGHT, false);
        }

        // An adult ground state without support below switches to flight.
        RavenState groundedObservedState = this.getRavenState();
        // An adult standing, walking or hopping with nothing within 0.125 blocks below takes off:
        // flying if moving faster than 0.01 blocks per tick horizontally, otherwise hovering.
        // Water, leash, blocked takeoff, cages and a hop over valid support stay grounded.
        if (!this.isJuvenile()
                && (groundedObservedState == RavenState.STAND
                || groundedObservedState == RavenState.WALK
                || groundedObservedState == RavenState.HOP)
                && !this.onGround()
                && !this.isInWater()
                && !this.isLeashed()
                && !this.isTakeoffBlocked()
                && this.getCageContaining() == null
                && !(groundedObservedState == RavenState.HOP
                && isValidGroundSupport(blockPosition().below()))
                && this.level().noCollision(this, this.getBoundingBox().move(0.0, -0.125, 0.0))) {
            Vec3 movement = this.getDeltaMovement();
            if (movement.x * movement.x + movement.z * movement.z > 1.0E-4) {
                this.enterFlying(false);
            } else {
                this.enterIdleFlying();
            }
        }

        if (this.isControlledAirState()) {
            this.setNoGravity(true);
            if (!this.landingInProgress
                    && !this.followingTamedOwnerRoute
                    && !this.towerMovementActive
                    && !this.hasTowerAlarm()
                    && !this.isPerformingBreedingTask()
                    && !this.airAttackActive
                    && !this.isLeashed()) {
                // Steered flights (landing, owner route, tower, breeding, attacks, leash) are left
                // alone; others are pushed back into the band.
                double minY = this.getMinimumFlightY(this.getX(), this.getZ());
                double maxY = this.getMaximumFlightY(this.getX(), this.getZ());
                Vec3 movement = this.getDeltaMovement();
                double horizontalSpeed = Math.sqrt(
                        movement.x * movement.x + movement.z * movement.z
                );
                if (horizontalSpeed > 0.001 && !isWildInsideBuilding()) {
                    // Raises the floor to the terrain 4 blocks ahead in the direction of travel,
                    // capped by the current maximum.
                    double lookAheadDistance = 4.0;
                    double lookAheadX = this.getX()
                            + movement.x / horizontalSpeed * lookAheadDistance;
                    double lookAheadZ = this.getZ()
                            + movement.z / horizontalSpeed * lookAheadDistance;
                    double aheadMinY = this.getMinimumFlightY(lookAheadX, lookAheadZ);
                    // Raise the minimum for terrain ahead, but never above the current maximum.
                    minY = Math.min(Math.max(minY, aheadMinY), maxY);
                }
                if (this.getY() >= minY && this.getY() <= maxY) {
                    return;
                }

                // The correction keeps the move control's horizontal target while navigating, or
                // the current spot when idle, at speed 0.55.
                double correctedY = Math.max(minY, Math.min(this.getY(), maxY));
                double wantedX = this.navigation.isDone() ? this.getX() : this.getMoveControl().getWantedX();
                double wantedZ = this.navigation.isDone() ? this.getZ() : this.getMoveControl().getWantedZ();
                Vec3 correction = new Vec3(
                        wantedX - this.getX(),
                        correctedY - this.getY(),
                        wantedZ - this.getZ()
                );

                // Only correct the height when the way there is clear; otherwise recompute the path.
                if (this.level().noCollision(this, this.getBoundingBox().expandTowards(correction))) {
                    this.getMoveControl().setWantedPosition(wantedX, correctedY, wantedZ, 0.55);
                } else if (!this.navigation.isDone()) {
                    this.navigation.recomputePath();
                }
            }
            return;
        }
        if (this.isFalling()) {
            this.setNoGravity(false);
        } else if (!this.onGround()
                && (this.getRavenState() == RavenState.FLYING
                || this.getRavenState() == RavenState.IDLE_FLYING
                || this.getRavenState() == RavenState.FLEEING
                || this.getRavenState() == RavenState.REVENGE)) {
            this.setRavenState(RavenState.FLYING);
            this.setNoGravity(true);
        } else {
            this.setNoGravity(false);
        }
    }

    /**
     * Counter shared by all ravens; together with the per-raven count it limits diagnostic logging
     * to 600 lines overall and 60 per raven.
     */
    private static int cageLandingDiagnosticTotal;
    private int cageLandingDiagnosticSamples;
    private Vec3 cageLandingDiagnosticPrevious;

    /**
     * Samples every 20 ticks while a tamed raven flies within 6 blocks of its known cage (36 is 6
     * squared); a raven that moved over 0.05 blocks since the last sample logs only every 100
     * ticks.
     */
    private void recordCageLandingDiagnostic() {
        if (level().isClientSide()
                || tickCount % 20 != 0
                || !isTamed()
                || !isControlledAirState()
                || cageLandingDiagnosticSamples >= 60
                || cageLandingDiagnosticTotal >= 600) {
            return;
        }

        BlockPos home = getKnownOwnCagePos();
        if (home == null
                || distanceToSqr(Vec3.atCenterOf(home)) > 36.0
                || !level().hasChunkAt(home)) {
            return;
        }

        Vec3 current = position();
        double travelled = cageLandingDiagnosticPrevious == null
                ? -1.0
                : current.distanceTo(cageLandingDiagnosticPrevious);
        cageLandingDiagnosticPrevious = current;
        if (travelled > 0.05 && tickCount % 100 != 0) {
            return;
        }

        cageLandingDiagnosticSamples++;
        cageLandingDiagnosticTotal++;

        Vec3 wanted = new Vec3(moveControl.getWantedX(), moveControl.getWantedY(), moveControl.getWantedZ());
        Vec3 correction = wanted.subtract(current);
        // Predicts a step of at most 0.15 blocks toward the move-control target for the clearance
        // and route checks in the log.
        Vec3 nextPosition = current.add(correction.lengthSqr() < 1.0E-6 ? Vec3.ZERO : correction.normalize().scale(Math.min(0.15, correction.length())));

        RavenCageBlockEntity containing = getCageContaining();
        BlockEntity homeEntity = level().getBlockEntity(home);
        List<String> goals = goalSelector.getAvailableGoals().stream()
                .filter(WrappedGoal::isRunning)
                .map(goal -> goal.getGoal().getClass().getSimpleName())
                .toList();
        List<String> neighbours = level().getEntitiesOfClass(
                        AbstractRavenEntity.class,
                        getBoundingBox().inflate(1.0),
                        other -> other != this && other.isAlive()
                )
                .stream()
                .map(other -> other.getUUID().toString().substring(0, 8) + '@' + other.position())
                .toList();

        RavensTower.LOGGER.info(
                "CAGE_LANDING_DIAG id={} name={} profession={} pos={} travelled={} state={} velocity={} wanted={} "
                        + "ground={} landing={} home={} doorOpen={} containing={} bodyClear={} nextClear={} nextAllowed={} "
                        + "pending={} failed={} cageCall={} perchCall={} goals={} neighbours={}",
                getUUID(),
                getName().getString(),
                getProfession(),
                current,
                travelled,
                getRavenState(),
                getDeltaMovement(),
                wanted,
                onGround(),
                landingInProgress,
                home,
                homeEntity instanceof RavenCageBlockEntity homeCage && homeCage.isDoorFullyOpen(),
                containing == null ? null : containing.getBlockPos(),
                level().noCollision(this, getBoundingBox()),
                RavenFlightClearance.isClearSegment(this, current, nextPosition),
                RavenTowerFlightRoute.isAllowedStep(this, current, nextPosition),
                isTowerFlightSearchPending(),
                hasFailedTowerFlightSearch(),
                getRequestedCageCall(),
                getRequestedPerchCall(),
                goals,
                neighbours
        );
    }

    /**
     * Leashed ravens stop fleeing first. The group join retry and group tick run before the base
     * tick, the career and armor health clamp after it, then the server-side chain of state
     * helpers in fixed order.
     */
    @Override
    public void tick() {
        if (!this.level().isClientSide()
                && this.isLeashed()
                && this.isFleeing()) {
            this.endFleeing();
            this.clearFleeThreat();
            this.clearGroupAlarm();
        }
        if (!this.level().isClientSide()) {
            if (--groupJoinCooldown <= 0) {
                groupJoinCooldown = 40;
                this.tryJoinNearbyGroup();
            }
            if (this.ravenGroup != null) {
                this.ravenGroup.tick(this);
            }
        }
        super.tick();
        this.career.tick();
        FieldArmorRules.clampHealth(this);

        if (!this.level().isClientSide()) {
            // A flying raven inside a closed cage settles onto the cage floor.
            if (getClosedCageContaining() != null && isControlledAirState()) settleInClosedCage();
            // Drops tower interactions that no longer suit the current state, and forgets the cage
            // arrival state once outside every cage.
            towerInteractions.cancelIfIncompatible();
            if (getCageContaining() == null) cageArrivalState = null;
            RavenTowerAttention.tick(this);
            if (this.isTamed()) {
                // Tamed ravens may path through doorways.
                this.groundNavigation.getNodeEvaluator().setCanPassDoors(true);
                this.flyingNavigation.getNodeEvaluator().setCanPassDoors(true);
            }
            // Every 20 ticks tamed ravens refresh their tower record, try automatic registration
            // and update activity data for their active tower.
            if (this.isTamed() && this.tickCount % 20 == 0 && this.level() instanceof ServerLevel serverLevel) {
                RavenTowerSavedData towerData = RavenTowerSavedData.get(serverLevel.getServer());
                towerData.rememberTamedRaven(this);
                towerData.tryAutoRegisterRaven(this);
                RavenActivitySavedData.get(serverLevel.getServer())
                        .update(this, towerData.getActiveTowerForRaven(this));
            }
            this.tickJuvenileGrowth();
            this.tickLeavingNestAfterGrowth();
            this.syncMovementSystemToState();
            this.updateLeashFlightState();
            this.enforceMovementPhysics();
            this.tickFalling();
            this.tickAirAttack();
            this.tickNarrowFlightAnimation();
            this.tickCageHealing();
            RavenGroundSeparation.separateAdults(this);
            // Juveniles are kept at their group's nest and spaced apart there.
            if (this.isJuvenile()
                    && this.ravenGroup != null
                    && this.ravenGroup.getNestPos() != null
                    && this.ravenGroup.isInNestDimension(this)) {
                RavenNestPlacement.constrainJuvenile(this, this.ravenGroup.getNestPos());
                RavenNestPlacement.separateJuveniles(this, this.ravenGroup.getNestPos());
            }

            // Keeps revenge going: while the target lives and the raven can fly, it re-enters
            // revenge whenever it has dropped out.
            if (this.revengeTarget != null
                    && this.revengeTarget.isAlive()
                    && !this.revengeTarget.isRemoved()
                    && !this.isInRevenge()
                    && !this.isResting()
                    && !this.isFalling()
                    && !this.isTakeoffBlocked()) {
                this.beginRevenge(this.revengeTarget);
            }

            // In water the raven swims and is given at least 0.05 upward velocity. With takeoff
            // blocked and a threat nearby it swims away at speed 0.12: a threat due west gives
            // direction (1, 0), atan2 gives 0, and the yaw of -90 faces east.
            if (this.isInWater() && !this.isFalling()) {
                if (!this.isSwimmingState()) {
                    this.enterSwimming();
                }

                Vec3 movement = this.getDeltaMovement();

                LivingEntity threat = this.getFleeThreat();

                if (this.isTakeoffBlocked() && threat != null) {
                    double swimDirectionX = this.getX() - threat.getX();
                    double swimDirectionZ = this.getZ() - threat.getZ();
                    double horizontalLength = Math.sqrt(
                            swimDirectionX * swimDirectionX
                                    + swimDirectionZ * swimDirectionZ
                    );
                    if (horizontalLength > 1.0E-3) {
                        swimDirectionX /= horizontalLength;
                        swimDirectionZ /= horizontalLength;
                        this.setYRot((float) (
                                Math.atan2(swimDirectionZ, swimDirectionX)
                                        * (180.0 / Math.PI)
                                        - 90.0
                        ));
                        this.yBodyRot = this.getYRot();
                        this.setSpeed(0.12F);
                        this.setXxa(0.0F);
                        this.setZza(1.0F);
                    }
                    if (movement.y < 0.05) {
                        this.setDeltaMovement(movement.x, 0.05, movement.z);
                    }
                } else {
                    this.setXxa(0.0F);
                    this.setZza(0.0F);
                    if (movement.y < 0.05) {
                        this.setDeltaMovement(movement.x, 0.05, movement.z);
                    }
                }
                // Free ravens leave the water by flying as soon as they can.
                if (!this.isTakeoffBlocked() && !this.isLeashed()) {
                    this.leaveWaterIntoFlight();
                }
            } else if (this.isSwimmingState()) {
                if (this.onGround()) {
                    this.setRavenState(RavenState.STAND);
                    this.useGroundMovement();
                    this.setNoGravity(false);
                } else if (!this.isTakeoffBlocked()) {
                    this.leaveWaterIntoFlight();
                }
            }
            this.recordCageLandingDiagnostic();
        }
    }

    @Override
    protected float getSoundVolume() {
        return 0.35F;
    }
    /**
     * Strips a trailing ".mp3" or ".ogg"; both are four characters, so one length works. Names
     * without a matching case play nothing.
     */
    private void playAnimationKeyframeSound(String sound) {
        if (sound == null || sound.isBlank()) {
            return;
        }

        // Accept names with an audio file extension. Unknown cues stay silent.
        if (sound.endsWith(".mp3") || sound.endsWith(".ogg")) {
            sound = sound.substring(0, sound.length() - ".mp3".length());
        }

        SoundEvent event = switch (sound) {
            case "flying_into_stand_idle" ->
                    ModSounds.FLYING_INTO_STAND_IDLE.get();

            case "attack_1_air", "attack_2_air" ->
                    ModSounds.ATTACK_1_AIR.get();

            case "baby_raven_ambient" ->
                    ModSounds.BABY_RAVEN_AMBIENT.get();

            case "stand_idle__interaction_1_a_ravens_attention" ->
                    ModSounds.RAVEN_ATTENTION.get();

            case "idle_stand_interaction_4_spotting" ->
                    ModSounds.RAVEN_SPOTTING.get();

            case "resting_idle_interaction_1_look_whos_here" ->
                    ModSounds.RAVEN_LOOK_WHOS_HERE.get();

            default -> null;
        };

        if (event != null) {
            this.playSound(event, 0.35F, 1.0F);
        }
    }
    @Override
    protected SoundEvent getAmbientSound() {
        return this.isJuvenile()
                ? ModSounds.BABY_RAVEN_AMBIENT.get()
                : ModSounds.RAVEN_AMBIENT.get();
    }

    public boolean isFollowingTamedOwnerRoute() {
        return this.followingTamedOwnerRoute;
    }

    @Override
    public void setFollowingTamedOwnerRoute(boolean followingTamedOwnerRoute) {
        this.followingTamedOwnerRoute = followingTamedOwnerRoute;
    }

    /**
     * Tries 12 slots 30 degrees apart on a 1.25-block circle around the owner, starting from a
     * slot chosen by the raven's UUID hash so different ravens prefer different slots. Each slot
     * is tested from 2 blocks above the owner, capped under the ceiling, down to 0.05 above in
     * 0.25 steps; the first clear spot wins.
     */
    @Nullable
    @Override
    public Vec3 findTamedOwnerFlightPosition(Player owner) {
        if (!this.isTamed()
                || owner == null
                || !owner.isAlive()
                || owner.level() != this.level()
                || !owner.getUUID().equals(this.getRavenOwnerUUID())) {
            return null;
        }

        final double radius = 1.25;
        double baseAngle = Math.floorMod(this.getUUID().hashCode(), 12) * Math.PI / 6.0;
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = baseAngle + attempt * Math.PI / 6.0;
            double targetX = owner.getX() + Math.cos(angle) * radius;
            double targetZ = owner.getZ() + Math.sin(angle) * radius;
            double minimumY = owner.getY() + 0.05;
            double maximumY = this.getTamedCeilingY(
                    targetX,
                    targetZ,
                    owner.getY()
            ) - this.getBbHeight() - 0.05;
            if (maximumY < minimumY) {
                continue;
            }

            double preferredY = Math.min(owner.getY() + MIN_FLIGHT_HEIGHT, maximumY);
            int lowerSamples = (int) Math.ceil((preferredY - minimumY) / 0.25);
            for (int sample = 0; sample <= lowerSamples; sample++) {
                double testedY = Math.max(minimumY, preferredY - sample * 0.25);
                Vec3 candidate = new Vec3(targetX, testedY, targetZ);
                if (RavenFlightClearance.isClearAt(this, candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Only tamed adult messengers (6) and hunters (8) get their max health changed here, with
     * current health cut to fit.
     */
    private void applyProfessionHealth() {
        if (this.level().isClientSide()
                || !this.isTamed()
                || this.isJuvenile()
                || (this.getProfession() != RavenProfession.MESSENGER
                && this.getProfession() != RavenProfession.HUNTING)) {
            return;
        }
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(this.getProfession() == RavenProfession.HUNTING ? 8.0 : 6.0);
            if (this.getHealth() > this.getMaxHealth()) {
                this.setHealth(this.getMaxHealth());
            }
        }
    }

    /**
     * Only the raven assigned to that cage in the registry may be called, and only while free of
     * leash, revenge and tower alarm; the call replaces any perch call.
     */
    @Override
    public void requestCageCall(@Nullable BlockPos cagePos) {
        if (cagePos == null
                || !(this.level() instanceof ServerLevel level)
                || !this.isTamed()
                || !this.isAlive()
                || this.isLeashed()
                || this.isInRevenge()
                || this.hasTowerAlarm()
                || !level.hasChunkAt(cagePos)) {
            return;
        }

        RavenCageSavedData registry = RavenCageSavedData.get(level.getServer());
        if (!this.getUUID().equals(registry.getAssignedRaven(level, cagePos))) {
            return;
        }
        this.requestedCageCall = cagePos.immutable();
        this.requestedPerchCall = null;
    }

    @Nullable @Override public BlockPos getRequestedCageCall() { return this.requestedCageCall; }
    @Override public void clearRequestedCageCall() { this.requestedCageCall = null; }
    /**
     * Messenger, cargo and hunting ravens accept a perch call when assigned to the perch either by
     * the perch registry or by an expedition; it replaces any cage call.
     */
    @Override public void requestPerchCall(@Nullable BlockPos perchPos) {
        if (!(this.level() instanceof ServerLevel level)
                || !this.isTamed()
                || this.getProfession() != RavenProfession.MESSENGER
                        && this.getProfession() != RavenProfession.CARGO
                        && this.getProfession() != RavenProfession.HUNTING
                || !this.isAlive()
                || this.isInRevenge() || this.hasTowerAlarm()
                || this.isLeashed() || perchPos == null || !level.hasChunkAt(perchPos)) return;
        RavenPerchSavedData registry = RavenPerchSavedData.get(level.getServer());
        boolean assignedExpedition = this.getUUID().equals(
                RavenExpeditionAssignments.get(level).assigned(level, perchPos));
        if (!assignedExpedition && !this.getUUID().equals(registry.getAssignedRaven(level, perchPos))) return;
        this.requestedPerchCall = perchPos.immutable(); this.requestedCageCall = null;
    }
    @Nullable @Override public BlockPos getRequestedPerchCall() { return this.requestedPerchCall; }
    @Override public void clearRequestedPerchCall() { this.requestedPerchCall = null; }

    /**
     * Every change stops the current tower command; activating binds flight to the raven's active
     * tower, deactivating clears the boundary and cancels interactions.
     */
    @Override
    public void setTowerMovementActive(boolean active) {
        this.towerMovementActive = active;
        this.stopTowerMovementCommand();
        this.towerFlightBoundary = active && this.level() instanceof ServerLevel serverLevel
                ? RavenTowerSavedData.get(serverLevel.getServer()).getActiveTowerForRaven(this)
                : null;
        if (!active) {
            this.towerInteractions.cancel();
        }
    }

    @Override
    @Nullable
    public RavenTowerRecord getTowerFlightBoundary() {
        // Following the owner is not bound to a tower unless a tower alarm is active.
        if (followingTamedOwnerRoute && towerDefenseAlarm == null) {
            return null;
        }
        return towerDefenseAlarm != null ? towerDefenseAlarm.getTower() : towerFlightBoundary;
    }

    /**
     * Professional tamed adults need recovery when below full health or when a courier's recovery
     * flag is set, except couriers on an active delivery or expedition.
     */
    public boolean needsCageRecovery() {
        return this.isTamed()
                && !this.isJuvenile()
                && this.isAlive()
                && (this.getProfession() == RavenProfession.CARGO
                || this.getProfession() == RavenProfession.HUNTING
                || this.getProfession() == RavenProfession.MESSENGER)
                && (!(this.getHealth() >= this.getMaxHealth())
                || (this instanceof CourierRavenEntity courier && courier.recovery().required()))
                // Couriers on an active delivery or expedition do not return home to heal.
                && (!(this instanceof CourierRavenEntity c) || (!c.courier().active() && !c.expedition().active()));
    }

    private int cageHealingTicks;

    /**
     * Ends a recovery rest once health is full. Healing needs the raven resting on the ground,
     * undisturbed, inside its own registered home cage in the right dimension and tower. It gains
     * 1 health every 300 ticks, or the messenger armor interval for messengers; 4 missing health
     * at 300 ticks takes 1200 ticks.
     */
    private void tickCageHealing() {
        if (cageRecoveryRest
                && getHealth() >= getMaxHealth()
                && (!(this instanceof CourierRavenEntity c) || !c.recovery().required())) {
            finishOwnCageRest();
        }
        if (!needsCageRecovery()
                || !this.isResting()
                || !this.onGround()
                || this.isLeashed()
                || this.hasTowerAlarm()
                || this.isInRevenge()
                || this.getRevengeTarget() != null
                || this.hurtTime > 0) {
            cageHealingTicks = 0;
            return;
        }
        if (!(this.level() instanceof ServerLevel level)) {
            cageHealingTicks = 0;
            return;
        }
        RavenCageSavedData registry = RavenCageSavedData.get(level.getServer());
        RavenCageSavedData.Entry home = registry.getHomeCage(getUUID());
        RavenCageBlockEntity cage = getCageContaining();
        RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer()).getActiveTowerForRaven(this);
        if (home == null
                || cage == null
                || tower == null
                || !home.pos().equals(cage.getBlockPos())
                || !home.dimension().equals(level.dimension().identifier().toString())
                || !home.towerId().equals(tower.getTowerId().toString())
                || !getUUID().equals(registry.getAssignedRaven(level, home.pos()))) {
            cageHealingTicks = 0;
            return;
        }

        if (++cageHealingTicks >= (getProfession() == RavenProfession.MESSENGER
                ? MessengerArmorRules.healingTicks(this)
                : 300)) {
            cageHealingTicks = 0;
            this.heal(1.0F);
            if (cageRecoveryRest && getHealth() >= getMaxHealth()
                    && (!(this instanceof CourierRavenEntity c) || !c.recovery().required())) finishOwnCageRest();
        }
    }

    /**
     * Day number for which the daytime rest roll was made.
     */
    private long cageRestDecisionDay = Long.MIN_VALUE;

    private boolean daytimeCageRestPending;
    private boolean cageRecoveryRest;
    private long lastNightCageRestDay = Long.MIN_VALUE;
    private long ownCageRestUntil;

    /**
     * Recovery always wants rest, and so does a rest still running. Otherwise each new day rolls a
     * 30 percent daytime rest; at night (time of day 13000 to 22999) the raven wants one rest per
     * day. Example: clock 50000 is day 2 at 2000, so the daytime roll decides.
     */
    @Override
    public boolean wantsOwnCageRest() {
        if (this.needsCageRecovery()) return true;
        long time = level().getOverworldClockTime();
        long day = Math.floorDiv(time, 24000L);
        long timeOfDay = Math.floorMod(time, 24000L);
        if (this.cageRestDecisionDay != day) {
            this.cageRestDecisionDay = day;
            this.daytimeCageRestPending = this.getRandom().nextInt(100) < 30;
        }

        // A rest that is still running keeps the raven in its cage.
        if (ownCageRestUntil > level().getGameTime()) return true;

        boolean night = timeOfDay >= 13000L && timeOfDay < 23000L;
        return night ? lastNightCageRestDay != day : this.daytimeCageRestPending;
    }

    /**
     * Starts only while resting and not already resting in the cage. Faces a random direction,
     * marks the night rest or uses up the daytime one, and lasts 180 to 300 seconds (3600 to 6000
     * ticks).
     */
    @Override
    public void beginOwnCageRest() {
        if (!isResting() || ownCageRestUntil > level().getGameTime()) return;
        float cageYaw = getRandom().nextFloat() * 360.0F;
        setYRot(cageYaw);
        yBodyRot = cageYaw;
        setYHeadRot(cageYaw);
        long time = level().getOverworldClockTime();
        long day = Math.floorDiv(time, 24000L);
        long timeOfDay = Math.floorMod(time, 24000L);
        if (timeOfDay >= 13000L && timeOfDay < 23000L) {
            lastNightCageRestDay = day;
        } else {
            daytimeCageRestPending = false;
        }
        cageRecoveryRest = needsCageRecovery();
        int durationSeconds = 180 + getRandom().nextInt(121);
        ownCageRestUntil = level().getGameTime() + durationSeconds * 20L;
    }

    @Override public long getOwnCageRestUntil() { return ownCageRestUntil; }

    @Override public void finishOwnCageRest() {
        cageRecoveryRest = false;
        cageHealingTicks = 0;
        ownCageRestUntil = 0L;
        if (isResting()) leaveResting();
    }

    /**
     * Re-sending the same alarm does nothing. The home cage position is remembered so
     * isInsideClosedOwnCage and getKnownOwnCagePos still have a cage if the registry entry is
     * missing; calls, cage rest and landing are cancelled.
     */
    @Override
    public void beginTowerAlarm(RavenTowerDefense.Alarm alarm) {
        if (alarm == null || towerDefenseAlarm == alarm) return;
        towerDefenseAlarm = alarm;
        towerInteractions.cancel();
        if (level() instanceof ServerLevel serverLevel) {
            var home = RavenCageSavedData.get(serverLevel.getServer()).getHomeCage(getUUID());
            towerAlarmCagePos = home == null ? null : home.pos().immutable();
        }
        this.clearRequestedPerchCall();
        this.clearRequestedCageCall();
        this.finishOwnCageRest();
        this.setLandingInProgress(false);
    }

    @Override
    public LivingEntity getTowerAlarmTarget() {
        return towerDefenseAlarm == null ? null : towerDefenseAlarm.getTargetFor(this);
    }

    /**
     * Has a side effect: an alarm that no longer yields a target for this raven is finished here.
     */
    @Override
    public boolean hasTowerAlarm() {
        if (towerDefenseAlarm == null) return false;
        if (getTowerAlarmTarget() == null) {
            finishTowerAlarm();
            return false;
        }
        return true;
    }

    @Override
    public boolean isTowerDefender() {
        return towerDefenseAlarm != null
                && (getProfession() == RavenProfession.CARGO
                || getProfession() == RavenProfession.HUNTING);
    }

    /**
     * Swimming and falling ravens keep their state and only lose revenge data; others end revenge
     * and fleeing normally. Movement commands stop in both cases.
     */
    @Override
    public void finishTowerAlarm() {
        if (towerDefenseAlarm == null) return;
        towerDefenseAlarm = null;
        towerAlarmCagePos = null;
        // Swimming or falling ravens keep their state; only the revenge data is cleared.
        boolean preserveFallState = this.isSwimmingState() || this.isFalling();
        if (preserveFallState) {
            this.cancelRevengeAirAttack();
            this.revengeTarget = null;
            this.lastKnownRevengePosition = null;
        } else {
            if (this.isInRevenge() || this.revengeTarget != null) this.endRevenge();
            this.endFleeing();
        }
        this.clearFleeThreat();
        this.stopTowerMovementCommand();
    }

    @Override
    public boolean canRespondToTowerAlarm() {
        return this.isAlive()
                && !this.isJuvenile()
                && !this.isLeashed()
                && !this.isFalling()
                && !this.isSwimmingState()
                && !this.isTakeoffBlocked()
                && !this.isInsideClosedOwnCage();
    }

    @Nullable private BlockPos towerAlarmCagePos;
    /**
     * Uses the registry home cage, or the one remembered at alarm start, and counts the raven as
     * inside only while the cage door collision is on.
     */
    private boolean isInsideClosedOwnCage() {
        if (!(this.level() instanceof ServerLevel level)) return false;
        RavenCageSavedData.Entry home = RavenCageSavedData.get(level.getServer()).getHomeCage(getUUID());
        BlockPos cagePos = home == null ? towerAlarmCagePos : home.pos();
        if (cagePos == null
                || !level.hasChunkAt(cagePos)
                || !(level.getBlockEntity(cagePos) instanceof RavenCageBlockEntity cage)
                || !cage.isDoorCollisionEnabled()) return false;
        Direction facing = cage.getBlockState().getValue(RavenCageBlock.FACING);
        AABB interior = RavenCageCollision.getInteriorBounds(cagePos, facing, cage.getVariant().ordinal());
        return interior.inflate(0.01).contains(this.position().add(0.0, 0.02, 0.0));
    }

    @Override public boolean tickTowerInteractions() { return towerInteractions.tick(); }
    @Override public void requestCageGreeting(Player player) {
        towerInteractions.requestCageGreeting(player);
    }

    /**
     * Clears the route, path and move-control target and zeroes all inputs. Unleashed airborne
     * ravens stop completely, grounded ones keep vertical velocity; leashed ravens keep their
     * velocity.
     */
    @Override
    public void stopTowerMovementCommand() {
        this.stopNarrowFlightAnimation();
        this.navigation.stop();
        this.towerFlightRoute.clear();
        this.moveControl.setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
        this.setSpeed(0.0F);
        this.setXxa(0.0F);
        this.setYya(0.0F);
        this.setZza(0.0F);
        this.setLandingInProgress(false);

        if (!this.isLeashed()) {
            if (isControlledAirState()) {
                this.setDeltaMovement(Vec3.ZERO);
            } else {
                Vec3 movement = this.getDeltaMovement();
                this.setDeltaMovement(0.0, movement.y, 0.0);
            }
        }
    }

    @Nullable
    private String narrowFlightAnimation;
    private int clearFlightSpaceTicks;

    private void stopNarrowFlightAnimation() {
        if (narrowFlightAnimation != null) {
            this.stopTriggeredAnim("passage_controller", narrowFlightAnimation);
        }
        narrowFlightAnimation = null;
        clearFlightSpaceTicks = 0;
    }

    private void tickNarrowFlightAnimation() {
        // Passage animations are never kept running.
        this.stopNarrowFlightAnimation();
    }

    /**
     * Prefers the registry home cage when it lies in the current dimension, otherwise the cage
     * remembered at alarm start; returns a position only if a cage block entity is loaded there.
     */
    @Nullable
    @Override
    public BlockPos getKnownOwnCagePos() {
        if (this.level() instanceof ServerLevel serverLevel) {
            var home = RavenCageSavedData.get(serverLevel.getServer()).getHomeCage(getUUID());
            BlockPos cagePos = towerAlarmCagePos;
            if (home != null && home.dimension().equals(serverLevel.dimension().identifier().toString())) {
                cagePos = home.pos();
            }
            return cagePos != null
                    && serverLevel.hasChunkAt(cagePos)
                    && serverLevel.getBlockEntity(cagePos) instanceof RavenCageBlockEntity ? cagePos : null;
        }
        return null;
    }

    /**
     * Carries one new RavenGroup shared by every raven of a natural spawn pack.
     */
    private static final class RavenSpawnGroupData implements SpawnGroupData {
        private final RavenGroup group = new RavenGroup();
    }
    // Minimum time before switching between flying and idle flying again.
    private long flightStateLockedUntil;
    /**
     * 15 ticks, three quarters of a second.
     */
    private static final long MIN_FLIGHT_STATE_TICKS = 15L;

    /**
     * Only switches between FLYING and IDLE_FLYING are held back during the lock; a landing in
     * progress bypasses it.
     */
    private boolean isFlightStateChangeLocked(RavenState requested) {
        RavenState current = getRavenState();
        boolean airborneTransition =
                (current == RavenState.FLYING && requested == RavenState.IDLE_FLYING)
                        || (current == RavenState.IDLE_FLYING && requested == RavenState.FLYING);
        return airborneTransition
                && !isLandingInProgress()
                && level().getGameTime() < flightStateLockedUntil;
    }
}
