/*
 * Runs a raven mob that switches between ground and flight movement according to a synced
 * RavenState, and maps each state and transition to GeckoLib animations on two controllers. The
 * entry points are tick, which orders group ticking, growth, movement-system selection, leash
 * limits, physics correction, falling and air attacks, and the public enter/leave methods the AI
 * goals call to change state. Flight height is bounded per column by getMinimumFlightY and
 * getMaximumFlightY, and move() enforces those bounds plus habitat limits on every self-driven
 * move. Group membership, taming, breeding, revenge and fleeing are held in fields shared by these
 * methods and are saved and restored with the entity.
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
import com.quavizo.ravenstower.block.RavenNestPlacement;
import com.quavizo.ravenstower.entity.ai.RavenEmergencyGoal;
import com.quavizo.ravenstower.entity.ai.RavenFlightClearance;
import com.quavizo.ravenstower.entity.ai.RavenFoodAndRestGoal;
import com.quavizo.ravenstower.entity.ai.RavenGroundSeparation;
import com.quavizo.ravenstower.entity.ai.RavenGroup;
import com.quavizo.ravenstower.entity.ai.RavenGroupRegistry;
import com.quavizo.ravenstower.entity.ai.RavenJuvenileGoal;
import com.quavizo.ravenstower.entity.ai.RavenState;
import com.quavizo.ravenstower.entity.ai.RavenWildFlightMotion;
import com.quavizo.ravenstower.entity.ai.RavenWildFlightRoute;
import com.quavizo.ravenstower.entity.ai.RavenWildGoal;
import com.quavizo.ravenstower.entity.ai.RavenWildHabitat;
import com.quavizo.ravenstower.entity.ai.WildRavenTrace;
import com.quavizo.ravenstower.sound.ModSounds;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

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
 * The raven keeps two navigation/move-control pairs, ground and flying, and swaps the live
 * `navigation` and `moveControl` fields between them. Every state change should go through the
 * enter/leave methods so that the state, the gravity flag and the movement system stay consistent.
 */
public class RavenEntity extends AbstractRavenEntity implements GeoEntity {
    @Override
	public float getSpeed() {
        // Halves the ground speed only for adults that stand on the ground outside any air,
        // swimming or falling state. With the 0.25 movement-speed attribute an adult walks at
        // 0.125, while juveniles and airborne ravens keep 0.25.
        return (float) (super.getSpeed() * (onGround() && !isJuvenile() && !isControlledAirState() && !isSwimmingState() && !isFalling() ? ADULT_GROUND_SPEED_MULTIPLIER : 1.0));
    }

    @Override
	protected float getFlyingSpeed() {
        // Only the four controlled air states (flying, idle flying, fleeing, revenge) get the
        // combat multiplier; every other state uses the base flying speed unchanged.
        return (float) (super.getFlyingSpeed() * (isControlledAirState() ? combatFlightMultiplier() : 1.0));
    }

    /**
     * The checks run in order and the first match wins. A raven in revenge, or a wild raven
     * fleeing while its group nests with a known nest in this dimension, gets 2.5 / 0.8 = 3.125.
     * Otherwise an active nesting defense or defense attack gives 2.0, and anything else gives
     * 1.0.
     */
    private double combatFlightMultiplier() {
        if (isInRevenge() || (!this.isTamed() && this.isFleeing() && this.ravenGroup != null && this.ravenGroup.isNesting() && this.ravenGroup.getNestPos() != null && this.ravenGroup.isInNestDimension(this))) return 2.5 / 0.8;
        if (this.ravenGroup != null && (this.ravenGroup.isNestingDefense() || this.ravenGroup.isNestingDefenseAttack())) return 2.0;
        return 1.0;
    }

    /**
     * Set each tick by the flying move control when a commanded move is short. The animation
     * controller reads it to show idle flying, and move() reads it to stop horizontal overshoot.
     */
    private static final EntityDataAccessor<Boolean> DATA_SHORT_IDLE_FLIGHT = SynchedEntityData.defineId(RavenEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_LOOKING_UP = SynchedEntityData.defineId(RavenEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The tamed flag is synced so clients can see it. The owner UUID beside it lives only on the
     * server and is set and cleared together with this flag.
     */
    private static final EntityDataAccessor<Boolean> DATA_TAMED = SynchedEntityData.defineId(RavenEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_PROFESSION = SynchedEntityData.defineId(RavenEntity.class, EntityDataSerializers.INT);
	/**
	 * Only meaningful while DATA_TAMED is true. It is written to the save only for tamed ravens
	 * and reset to null before every load.
	 */
	private UUID ravenOwnerUUID;
	/**
	 * These four cage-rest values round-trip through the save under their own keys. A tamed raven
	 * writes them back; an untamed raven drops them the next time it is saved.
	 */
	private long legacyCageRestDecisionDay = Long.MIN_VALUE;
	private boolean legacyDaytimeCageRestPending;
	private long legacyLastNightCageRestDay = Long.MIN_VALUE;
	private long legacyOwnCageRestUntil;
	/**
	 * Blocks above the terrain column. The minimum is the default floor for active flight, and the
	 * maximum is added to terrain, nest or target height to form the ceiling.
	 */
	public static final int MIN_FLIGHT_HEIGHT = 2;
	public static final int MAX_FLIGHT_HEIGHT = 8;
	/**
	 * Equals 4/3. It is applied to wanted-position speed when the raven is off the ground, and to
	 * the vertical speed cap of idle-flight height changes.
	 */
	public static final double FLIGHT_SPEED_MULTIPLIER = 1.0 / 0.75;
	public static final double ADULT_GROUND_SPEED_MULTIPLIER = 0.5;
	/**
	 * One growth period in ticks. setJuvenileAge clamps the age to 0..24000, and growth finishes
	 * once the age reaches this value.
	 */
	public static final int JUVENILE_GROWTH_TICKS = 24000;

	/**
	 * The nest a raven is currently seated on for breeding. It is empty when there is no breeding
	 * task, so clients know where the breeding pose is anchored.
	 */
	private static final EntityDataAccessor<Optional<BlockPos>> DATA_BREEDING_NEST = SynchedEntityData.defineId(RavenEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
	/**
	 * Stores RavenState.ordinal(), so server and client must share the same enum order.
	 * getRavenState treats any out-of-range index as STAND.
	 */
	private static final EntityDataAccessor<Integer> DATA_RAVEN_STATE =
			SynchedEntityData.defineId(
					RavenEntity.class,
					EntityDataSerializers.INT
			);

	/**
	 * Holds a RavenVariant id. setVariant writes it and then reapplies the variant's stat bonuses.
	 */
	private static final EntityDataAccessor<Integer> DATA_RAVEN_VARIANT =
			SynchedEntityData.defineId(
					RavenEntity.class,
					EntityDataSerializers.INT
			);

	/**
	 * Synced so clients can resize the hitbox (see onSyncedDataUpdated) and pick the juvenile
	 * animation set.
	 */
	private static final EntityDataAccessor<Boolean> DATA_JUVENILE =
			SynchedEntityData.defineId(
					RavenEntity.class,
					EntityDataSerializers.BOOLEAN
			);

	/**
	 * Ticks of growth so far, always kept within 0..JUVENILE_GROWTH_TICKS by setJuvenileAge.
	 */
	private static final EntityDataAccessor<Integer> DATA_JUVENILE_AGE =
			SynchedEntityData.defineId(
					RavenEntity.class,
					EntityDataSerializers.INT
			);

    /**
     * getRecognizedRavenOwner compares the squared distance against 32 * 32 = 1024. An owner 33
     * blocks away is not recognized.
     */
    public static final double TAMED_OWNER_RECOGNITION_RANGE = 32.0;
    public static final double TAMED_FOLLOW_START_DISTANCE = 6.0;
    public static final double TAMED_FOLLOW_STOP_DISTANCE = 3.0;
    /**
     * Juvenile clips. The main controller loops the stand, hop and resting clips, and the action
     * controller triggers the one-shot transitions under the "juvenile_" keys.
     */
    private static final RawAnimation JUVENILE_STAND_IDLE = RawAnimation.begin().thenLoop("stand_idle");
    private static final RawAnimation JUVENILE_HOP = RawAnimation.begin().thenLoop("hop");
    private static final RawAnimation JUVENILE_RESTING_IDLE = RawAnimation.begin().thenLoop("resting_idle");
    private static final RawAnimation JUVENILE_INTO_RESTING = RawAnimation.begin().thenPlay("idle_stand_into_resting_idle");
    private static final RawAnimation JUVENILE_OUT_OF_RESTING = RawAnimation.begin().thenPlay("resting_idle_into_stand_idle");
    /**
     * Plays the one-shot lead-in and then loops panicking. The raven therefore keeps panicking
     * until another trigger replaces the clip.
     */
    private static final RawAnimation JUVENILE_INTO_PANIC = RawAnimation.begin().thenPlay("idle_stand_into_paniking").thenLoop("paniking");
    private static final RawAnimation JUVENILE_OUT_OF_PANIC = RawAnimation.begin().thenPlay("paniking_into_idle_stand");
    /**
     * Used when panic starts while resting: the stand-up clip runs before the panic lead-in, so
     * the juvenile does not snap straight from the resting pose.
     */
    private static final RawAnimation JUVENILE_RESTING_INTO_PANIC = RawAnimation.begin().thenPlay("resting_idle_into_stand_idle").thenPlay("idle_stand_into_paniking").thenLoop("paniking");
    private static final RawAnimation JUVENILE_HURT = RawAnimation.begin().thenPlay("hurt_baby_raven");
    /**
     * Adult looping base poses and one-shot transitions. The loops come from the main controller;
     * each thenPlay clip is registered as a trigger on the action controller.
     */
    private static final RawAnimation STAND_IDLE = RawAnimation.begin().thenLoop("stand_idle");
    private static final RawAnimation STAND_IDLE_INTO_LOOK_UP = RawAnimation.begin().thenPlay("stand_idle_into_look_up").thenLoop("look_up");
    private static final RawAnimation LOOK_UP_INTO_STAND_IDLE = RawAnimation.begin().thenPlay("look_up_into_stand_idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
	private static final RawAnimation FLYING =
			RawAnimation.begin().thenLoop("flying");

	private static final RawAnimation IDLE_FLYING =
			RawAnimation.begin().thenLoop("idle_flying");

	private static final RawAnimation RESTING_IDLE =
			RawAnimation.begin().thenLoop("resting_idle");

	private static final RawAnimation PICKING_FOOD_GROUND =
			RawAnimation.begin().thenLoop("picking_food_ground");

	private static final RawAnimation FALLING =
			RawAnimation.begin().thenLoop("falling");

	private static final RawAnimation SWIM =
			RawAnimation.begin().thenLoop("swim");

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
			RawAnimation.begin()
					.thenPlay("idle_flying_into_breeding")
					.thenLoop("breeding");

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
	 * PLAY_ONCE, so each triggerAnim("hop") replays a single hop. triggerHopAnimation relies on
	 * this to replay it on every hop.
	 */
	private static final RawAnimation HOP =
			RawAnimation.begin().then("hop", LoopType.PLAY_ONCE);

	private static final RawAnimation STAND_IDLE_INTO_PICKING_FOOD =
			RawAnimation.begin().thenPlay("stand_idle_into_picking_food");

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
	 * GeckoLib's per-entity animation state, returned by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache cache =
			GeckoLibUtil.createInstanceCache(this);

	/**
	 * Change this only through setRavenGroup, which also removes the raven from the old group's
	 * member list and adds it to the new one.
	 */
	private RavenGroup ravenGroup;

	/**
	 * Set by receiveGroupAlarm, beginFleeing and non-nest attacks. Cleared when revenge starts, on
	 * taming, or when a player attacks a nesting group without defense attack active.
	 */
	private boolean groupAlarm;
	/**
	 * Read through getFleeThreat, which drops the reference once the threat dies or is removed.
	 */
	private LivingEntity fleeThreat;
	/**
	 * Where damage from a non-living source was taken, plus the game time until which the escape
	 * request stays active (80 ticks after the hit).
	 */
	private Vec3 environmentalDamagePosition;
	private long environmentalEscapeUntil;

	/**
	 * The group whose egg-laying task this raven may be performing. Clearing it also clears the
	 * synced seat nest.
	 */
	private RavenGroup breedingTaskGroup;

	/**
	 * Counts down once per server tick. When it reaches zero it resets to 40 and
	 * tryJoinNearbyGroup runs, so group searches happen at most every 40 ticks.
	 */
	private int groupJoinCooldown;

	/**
	 * The raven being retaliated against, and where it was last seen. tick re-enters revenge every
	 * tick while this target lives and the raven is free to fly.
	 */
	private LivingEntity revengeTarget;
	private Vec3 lastKnownRevengePosition;
	/**
	 * State of the single air strike in progress. airAttackTicks counts to 10, and the retreat
	 * target stays set until finishAirAttackRetreat.
	 */
	private LivingEntity airAttackTarget;
	private int airAttackTicks;
	private boolean airAttackActive;
	private Vec3 airAttackRetreatTarget;
	/**
	 * Set by knockOutOfAir and cleared on touchdown. Fall damage is only taken while it is set.
	 */
	private boolean fallingFromProjectile;
	/**
	 * While true, move() and enforceMovementPhysics skip the minimum-height correction, so the
	 * raven can descend onto a landing block.
	 */
	private boolean landingInProgress;
	/**
	 * When true and not leashed, a tamed raven's preferred clearance drops from MIN_FLIGHT_HEIGHT
	 * to 0.05, so it can follow its owner at low height.
	 */
	private boolean followingTamedOwnerRoute;
	/**
	 * Set when a juvenile grows up in a nesting group. The group is told about the new adult only
	 * after it has moved 2 blocks from the nest.
	 */
	private boolean leavingNestAfterGrowth = false;
	private RavenGroup growthNestGroup = null;
	/**
	 * Both pairs are built in the constructor; useGroundMovement and useFlightMovement install one
	 * pair into the live fields.
	 */
	private GroundPathNavigation groundNavigation;
	private FlyingPathNavigation flyingNavigation;
	private MoveControl<RavenEntity> groundMoveControl;
	private FlyingMoveControl<RavenEntity> flyingMoveControl;
	/**
	 * For calm wild ravens, the game time before which a new flying/idle switch is refused, so
	 * pose changes do not alternate tick by tick.
	 */
	private long wildAirTransitionUntil;

	public RavenEntity(
			EntityType<? extends RavenEntity> entityType,
			Level level
	) {
		super(entityType, level);
		// The walk evaluator reports every block that RavenWildHabitat.canNavigate rejects as
		// BLOCKED, so ground paths never plan through those positions.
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
						if (!RavenWildHabitat.canNavigate(RavenEntity.this, new BlockPos(x, y, z))) return PathType.BLOCKED;
						return super.getPathTypeOfMob(context, x, y, z, mob);
					}
				};
				return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
			}
		};
		// Floating keeps the raven afloat on water while it paths on the ground; doors cannot be
		// opened. tick later lets tamed ravens path through doors.
		this.groundNavigation.setCanFloat(true);
		this.groundNavigation.setCanOpenDoors(false);
		// The flying navigation applies the same habitat gate as the ground one and changes how
		// paths are followed and restarted.
		this.flyingNavigation = new FlyingPathNavigation(this, level) {
			@Override
			protected void followThePath() {
				// Outside buildings the vanilla follower runs. Inside, the flying move control's
				// building branch does the actual movement, so this override only moves on to the
				// next node and checks for being stuck.
				if (!isWildInsideBuilding()) {
					super.followThePath();
					return;
				}
				// Inside a building only advance the path; the move control does the moving.
				if (this.path == null || this.path.isDone()) return;
				Vec3 waypoint = this.path.getNextEntityPos(this.mob);
				// A node counts as reached within 0.15 blocks. This is tighter than vanilla, which
				// suits the slow, precise indoor movement.
				if (this.mob.position().distanceToSqr(waypoint) < 0.15 * 0.15) this.path.advance();
				this.doStuckDetection(this.mob.position());
			}

			@Override
			protected PathFinder createPathFinder(int maxVisitedNodes) {
				// Same habitat gate as the ground evaluator, applied to three-dimensional fly
				// nodes.
				this.nodeEvaluator = new FlyNodeEvaluator() {
					@Override
					public PathType getPathTypeOfMob(
							PathfindingContext context,
							int x,
							int y,
							int z,
							Mob mob
					) {
						if (!RavenWildHabitat.canNavigate(RavenEntity.this, new BlockPos(x, y, z))) return PathType.BLOCKED;
						return super.getPathTypeOfMob(context, x, y, z, mob);
					}
				};
				return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
			}

			@Override
			public boolean moveTo(
					@Nullable Path requestedPath,
					double requestedSpeed
			) {
				// Re-requesting an unfinished path identical to the current one only updates the
				// speed. Without this, goals that re-issue the same path every tick would keep
				// restarting it from its first node.
				if (requestedPath != null && this.path != null
						&& requestedPath.sameAs(this.path) && !this.isDone()) {
					// Same path still in progress: only take over the new speed.
					this.speedModifier = requestedSpeed;
					return true;
				}
				return super.moveTo(requestedPath, requestedSpeed);
			}
		};
		this.flyingNavigation.setCanFloat(true);
		this.flyingNavigation.setCanOpenDoors(false);
		this.groundMoveControl = new MoveControl<>(this);
		// maxTurn 20 and hoversInPlace true, so the raven holds its altitude when there is no
		// movement to do. Both overrides below adjust the vanilla behaviour.
		this.flyingMoveControl = new FlyingMoveControl<>(this, 20, true) {
			@Override
			public void setWantedPosition(double x, double y, double z, double speed) {
				// Airborne ravens get the 4/3 flight boost on every wanted speed; grounded ones
				// keep the caller's speed.
				super.setWantedPosition(x, y, z, speed * (RavenEntity.this.onGround() ? 1.0 : FLIGHT_SPEED_MULTIPLIER));
			}

			@Override
			public void tick() {
				RavenEntity r = RavenEntity.this;
				// Indoors the raven moves straight at 0.12 times its variant movement factor per
				// tick. Each step is capped at the remaining distance: with factor 1 and a target
				// 0.05 away, the step is exactly 0.05, so it never overshoots.
				if (r.isWildInsideBuilding()) {
					// Inside a building, fly straight toward the wanted point at a fixed slow speed.
					r.setXxa(0.0F); r.setZza(0.0F); r.setYya(0.0F);
					r.setSpeed((float) (0.12 * RavenVariantBonuses.movementFactor(r)));
					if (this.operation == Operation.MOVE_TO) {
						Vec3 direction = new Vec3(this.wantedX - r.getX(), this.wantedY - r.getY(), this.wantedZ - r.getZ());
						double distance = direction.length();
						r.setDeltaMovement(distance > 0.001
								? direction.scale(Math.min(0.12 * RavenVariantBonuses.movementFactor(r), distance) / distance)
								: Vec3.ZERO);
						if (direction.horizontalDistanceSqr() > 0.0001) {
							// Minecraft yaw is measured from +Z, so atan2(z, x) is converted by
							// subtracting 90 degrees. rotlerp turns at most 20 degrees per tick.
							float yaw = (float) (Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90.0);
							r.setYRot(this.rotlerp(r.getYRot(), yaw, 20.0F));
							r.yBodyRot = r.getYRot();
						}
						// Switching to WAIT consumes the order. The raven then stops next tick
						// unless a path follower or goal sets a new wanted position.
						this.operation = Operation.WAIT;
					} else {
						r.setDeltaMovement(Vec3.ZERO);
					}
					return;
				}
				double dx = this.wantedX - r.getX(), dz = this.wantedZ - r.getZ(), dy = this.wantedY - r.getY();
				double horizontal = Math.sqrt(dx * dx + dz * dz);
				// Commanded means a live MOVE_TO with positive speed. Only commanded moves
				// reclassify short flight, turn in place, slow on approach or settle at arrival.
				boolean commanded = this.operation == Operation.MOVE_TO && this.speedModifier > 0.0;
				double route = horizontal;
				BlockPos finalTarget = r.getNavigation().getTargetPos();
				// While a path is active, route measures the horizontal distance to the
				// navigation's final target rather than to the next waypoint.
				if (!r.getNavigation().isDone() && finalTarget != null) {
					double tx = finalTarget.getX() + 0.5 - r.getX();
					double tz = finalTarget.getZ() + 0.5 - r.getZ();
					route = Math.sqrt(tx * tx + tz * tz);
				}
				boolean shortFlight = r.entityData.get(DATA_SHORT_IDLE_FLIGHT);
				if (commanded)
					shortFlight = horizontal <= 0.04 || (route <= 2.0 && horizontal <= (shortFlight ? 2.0 : 1.8));
				// Calm wild ravens and non-air states never show the short idle-flight pose,
				// whatever the distance.
				r.entityData.set(DATA_SHORT_IDLE_FLIGHT, !RavenWildFlightMotion.isCalmWild(r) && r.isControlledAirState() && shortFlight);
				// When RavenWildFlightMotion.tick returns true it has handled this tick's movement
				// itself, and none of the vanilla flight code below runs.
				if (RavenWildFlightMotion.tick(r, new Vec3(this.wantedX, this.wantedY, this.wantedZ), this.speedModifier, commanded))
					return;
				float initialYaw = r.getYRot();
				// If the heading is off by more than 90 degrees (45 for short flights), the raven
				// turns in place with zero thrust and keeps only its vertical velocity, instead of
				// flying off sideways.
				if (commanded && horizontal > 0.04) {
					float targetYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
					float difference = Mth.wrapDegrees(targetYaw - initialYaw);
					if (Math.abs(difference) > (shortFlight ? 45.0 : 90.0)) {
						r.setYRot(this.rotlerp(initialYaw, targetYaw, 20.0F));
						r.yBodyRot = r.getYRot();
						r.setSpeed(0.0F); r.setXxa(0.0F); r.setZza(0.0F); r.setYya(0.0F);
						r.setDeltaMovement(0.0, r.getDeltaMovement().y, 0.0);
						return;
					}
				}
				double originalSpeed = this.speedModifier;
				// Short flights slow down in proportion to the straight-line distance left, with
				// full speed from 0.75 blocks out. For example, 0.3 blocks away gives 0.3 / 0.75 =
				// 0.4 of the speed.
				if (commanded && shortFlight)
					this.speedModifier *= Math.min(1.0, Math.sqrt(horizontal * horizontal + dy * dy) / 0.75);
				// Within 0.04 blocks on every axis the order counts as done. WAIT plus zeroed
				// motion makes super.tick leave the raven where it is.
				if (commanded && horizontal <= 0.04 && Math.abs(dy) <= 0.04) {
					this.operation = Operation.WAIT;
					r.setDeltaMovement(Vec3.ZERO);
					r.setSpeed(0.0F);
				}
				super.tick();
				// The slow-down factor only applies to this tick; restoring it stops it from
				// compounding on later ticks.
				this.speedModifier = originalSpeed;
				// Vanilla FlyingMoveControl sets yaw on its own; this limits the change to 20
				// degrees from the starting yaw. At arrival, yaw is restored and horizontal input
				// and velocity are cleared so the raven does not spin or drift.
				if (commanded && horizontal > 0.04) {
					r.setYRot(this.rotlerp(initialYaw, r.getYRot(), 20.0F));
					r.yBodyRot = r.getYRot();
				} else if (commanded) {
					r.setYRot(initialYaw); r.yBodyRot = initialYaw;
					r.setXxa(0.0F); r.setZza(0.0F);
					r.setDeltaMovement(0.0, r.getDeltaMovement().y, 0.0);
				}
				// Vertical input is cleared once the height matches, so the raven does not bob
				// around the target height.
				if (commanded && Math.abs(dy) <= 0.04) r.setYya(0.0F);
				// Short flights keep the pitch level.
				if (shortFlight) r.setXRot(0.0F);
			}
		};
		// Every raven starts with ground movement; syncMovementSystemToState switches to the
		// flying pair when the state requires it.
		this.navigation = this.groundNavigation;
		this.moveControl = this.groundMoveControl;
	}

	@Override
	public RavenVariant getVariant() {
		return RavenVariant.byId(this.entityData.get(DATA_RAVEN_VARIANT));
	}

	@Override
	public void setVariant(RavenVariant variant) {
		// Bonuses are applied after the id is written, so RavenVariantBonuses reads the new
		// variant.
		this.entityData.set(DATA_RAVEN_VARIANT, variant.getId());
		RavenVariantBonuses.apply(this);
	}

	@Override
	public boolean isJuvenile() {
		return this.entityData.get(DATA_JUVENILE);
	}

	@Override
	public void setJuvenile(boolean juvenile) {
		// Resizes immediately on the server; clients resize in onSyncedDataUpdated. Maximum health
		// becomes 4 for juveniles and 10 for adults. Health is only clamped down when becoming a
		// juvenile; a raven that grows up keeps its current health.
		this.entityData.set(DATA_JUVENILE, juvenile);
		this.refreshDimensions();

		AttributeInstance maxHealth =
				this.getAttribute(Attributes.MAX_HEALTH);

		if (maxHealth != null) {
			maxHealth.setBaseValue(juvenile ? 4.0D : 10.0D);

			if (juvenile) {
				this.setHealth(Math.min(this.getHealth(), this.getMaxHealth()));
			}
		}
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		if (this.isJuvenile()) {
			// The juvenile hitbox is 0.35 wide and 0.45 tall; adults use the size given by their
			// entity type.
			return EntityDimensions.scalable(0.35F, 0.45F);
		}

		return super.getDefaultDimensions(pose);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Clients resize here when the synced juvenile flag arrives.
		if (DATA_JUVENILE.equals(key)) {
			// Without this refresh, clients would keep the old hitbox after the juvenile flag
			// flips on the server.
			this.refreshDimensions();
		}
	}

	@Override
	public int getJuvenileAge() {
		return this.entityData.get(DATA_JUVENILE_AGE);
	}

	@Override
	public void setJuvenileAge(int age) {
		// An age of -5 is stored as 0 and 30000 as 24000.
		this.entityData.set(
				DATA_JUVENILE_AGE,
				Math.max(0, Math.min(age, JUVENILE_GROWTH_TICKS))
		);
	}

	private RavenVariant rollVariant() {
		return RavenVariant.rollSpawn(this.getRandom());
	}

	@Override
	protected void defineSynchedData(
			SynchedEntityData.Builder builder
	) {
		// Defaults for a new raven: standing, common variant, adult, untamed with no profession,
		// no breeding seat, not looking up.
		super.defineSynchedData(builder);

		builder.define(DATA_SHORT_IDLE_FLIGHT, false);
		builder.define(DATA_LOOKING_UP, false);
        builder.define(DATA_TAMED, false);
        builder.define(DATA_PROFESSION, RavenProfession.NONE.getId());
		builder.define(
				DATA_BREEDING_NEST,
				Optional.empty()
		);

		builder.define(
				DATA_RAVEN_STATE,
				RavenState.STAND.ordinal()
		);

		builder.define(
				DATA_RAVEN_VARIANT,
				RavenVariant.COMMON.getId()
		);

		builder.define(
				DATA_JUVENILE,
				false
		);

		builder.define(
				DATA_JUVENILE_AGE,
				0
		);
	}

	@Override
	protected void addAdditionalSaveData(
			ValueOutput output
	) {
		super.addAdditionalSaveData(output);

		// Cage-rest values are written only for tamed ravens, so an untamed raven loses them on
		// its next save.
		if (this.isTamed()) {
			output.putLong("CageRestDecisionDay", legacyCageRestDecisionDay);
			output.putBoolean("DaytimeCageRestPending", legacyDaytimeCageRestPending);
			output.putLong("LastNightCageRestDay", legacyLastNightCageRestDay);
			output.putLong("OwnCageRestUntil", legacyOwnCageRestUntil);
		}

		output.putBoolean(
				"RavenTamed",
				this.isTamed()
		);
		output.putInt(
				"RavenProfession",
				this.getProfession().getId()
		);

		// An owner UUID is written only together with a tamed flag. readAdditionalSaveData needs
		// both before it restores taming.
		if (this.isTamed() && this.ravenOwnerUUID != null) {
			output.putString(
					"RavenOwnerUUID",
					this.ravenOwnerUUID.toString()
			);
		}

		output.putInt(
				"RavenVariant",
				this.getVariant().getId()
		);

		output.putBoolean(
				"RavenJuvenile",
				this.isJuvenile()
		);

		output.putInt(
				"RavenJuvenileAge",
				this.getJuvenileAge()
		);

		// Each member writes the group's persistent state, so any member that loads first can
		// restore it into the shared registry instance.
		if (this.ravenGroup != null) {
			this.ravenGroup.savePersistentState(output);
			output.putString(
					"RavenGroupId",
					this.ravenGroup.getGroupId().toString()
			);
			output.putLong(
					"RavenGroupNextNestingTime",
					this.ravenGroup.getNextNestingTime()
			);
		}
	}

	@Override
	protected void readAdditionalSaveData(
			ValueInput input
	) {
		super.readAdditionalSaveData(input);

		this.legacyCageRestDecisionDay = input.getLong("CageRestDecisionDay").orElse(Long.MIN_VALUE);
		this.legacyDaytimeCageRestPending = input.getBooleanOr("DaytimeCageRestPending", false);
		this.legacyLastNightCageRestDay = input.getLong("LastNightCageRestDay").orElse(Long.MIN_VALUE);
		this.legacyOwnCageRestUntil = input.getLong("OwnCageRestUntil").orElse(0L);

		// Taming is cleared first and set again only when a tamed flag comes with a UUID that
		// parses. A save that is tamed but has no valid owner loads untamed.
		this.ravenOwnerUUID = null;
		this.entityData.set(DATA_TAMED, false);

		if (input.getBooleanOr("RavenTamed", false)) {
			input.getString("RavenOwnerUUID").ifPresent(ownerString -> {
				try {
					this.ravenOwnerUUID = UUID.fromString(ownerString);
					this.entityData.set(DATA_TAMED, true);
				} catch (IllegalArgumentException ignored) {
					this.ravenOwnerUUID = null;
				}
			});
		}

		// Goes through setVariant, so the variant's bonuses are reapplied on load.
		input.getInt("RavenVariant").ifPresent(
				id -> this.setVariant(RavenVariant.byId(id))
		);

		// Juvenile status is restored before age so that the health limit and hitbox are set
		// first. A missing key loads as an adult.
		this.setJuvenile(
				input.getBooleanOr("RavenJuvenile", false)
		);

		input.getInt("RavenJuvenileAge").ifPresent(this::setJuvenileAge);
		// Only tamed ravens keep a saved profession; untamed ones always load with NONE.
		RavenProfession savedProfession = this.isTamed() ? RavenProfession.byId(input.getInt("RavenProfession").orElse(RavenProfession.NONE.getId())) : RavenProfession.NONE;
		this.entityData.set(DATA_PROFESSION, savedProfession.getId());

		// Tamed ravens do not rejoin a wild group after a reload.
		if (this.isTamed()) {
			// Leaves any group and pins the raven against despawning before skipping group
			// restore.
			this.setRavenGroup(null);
			this.setPersistenceRequired();
			return;
		}

		input.getString("RavenGroupId").ifPresent(groupIdString -> {
			try {
				UUID groupId =
						UUID.fromString(groupIdString);

				// getOrCreate by id means every member saved with the same id rejoins one shared
				// RavenGroup instance.
				RavenGroup loadedGroup =
						RavenGroupRegistry.getOrCreate(groupId);

				loadedGroup.restorePersistentState(input);
				input.getLong("RavenGroupNextNestingTime")
						.ifPresent(loadedGroup::restoreNextNestingTime);

				this.setRavenGroup(loadedGroup);
				// The group can refuse a freshly loaded travelling member; the raven then stays
				// ungrouped. A malformed group id is ignored the same way.
				if (loadedGroup.shouldRemoveLoadedTravelMember(this)) this.setRavenGroup(null);
			} catch (IllegalArgumentException ignored) {
			}
		});
	}

	@Override
	public boolean removeWhenFarAway(double distanceSquared) {
		// Ravens never despawn because the player is far away.
		return false;
	}

	@Override
	public int getMaxSpawnClusterSize() {
		// Allows natural spawn packs of up to 6 ravens.
		return 6;
	}

	/** Shared data so that ravens spawned together join one group. */
	private static final class RavenSpawnGroupData implements SpawnGroupData {
		private final RavenGroup group = new RavenGroup();
	}

	@Override
	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason spawnReason, @Nullable SpawnGroupData groupData) {
		// Each spawn resets the raven to a standing, grounded, motionless state with a freshly
		// rolled variant and full health. The health is set after the variant so that any health
		// bonus is included.
		SpawnGroupData vanillaData = super.finalizeSpawn(level, difficulty, spawnReason, groupData);
		this.setRavenState(RavenState.STAND);
		this.useGroundMovement();
		this.setNoGravity(false);
		this.setDeltaMovement(Vec3.ZERO);
		this.navigation.stop();
		this.setVariant(this.rollVariant());
		this.setHealth(this.getMaxHealth());
		if (spawnReason == EntitySpawnReason.NATURAL || spawnReason == EntitySpawnReason.CHUNK_GENERATION) {
			// The first raven of a natural or chunk-generation pack creates the data; later ravens
			// receive it and join the same group.
			RavenSpawnGroupData ravenData = groupData instanceof RavenSpawnGroupData existing ? existing : new RavenSpawnGroupData();
			this.setRavenGroup(ravenData.group);
			return ravenData;
		} else if (!this.level().isClientSide() && !this.isJuvenile()) {
			// Other spawn reasons look for a nearby group instead.
			this.tryJoinNearbyGroup();
			this.groupJoinCooldown = 40;
		}
		return vanillaData;
	}

	/**
	 * Base values before variant bonuses: 10 health, 0.25 ground speed, 0.5 flying speed, 2 attack
	 * damage.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 10.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.25D)
				.add(Attributes.FLYING_SPEED, 0.5D)
				.add(Attributes.ATTACK_DAMAGE, 2.0D);
	}

	@Override
	protected PathNavigation createNavigation(Level level) {
		// Used by the Mob constructor before the raven's own navigation fields exist. The
		// constructor then replaces this navigation with groundNavigation.
		GroundPathNavigation navigation = new GroundPathNavigation(this, level);
		navigation.setCanFloat(true);
		navigation.setCanOpenDoors(false);
		return navigation;
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();

		// Lower numbers win in the goal selector, so the effective order is emergency (0),
		// juvenile (1), food and rest (3), wild behaviour (5), whatever order they are added in.
		this.goalSelector.addGoal(
				0,
				new RavenEmergencyGoal(this)
		);

		this.goalSelector.addGoal(
				3,
				new RavenFoodAndRestGoal(this)
		);

		this.goalSelector.addGoal(
				5,
				new RavenWildGoal(this)
		);

		this.goalSelector.addGoal(
				1,
				new RavenJuvenileGoal(this)
		);
	}

	@Override
	public void registerControllers(
			AnimatableManager.ControllerRegistrar controllers
	) {
		// Juveniles blend with 0 ticks and adults with 4. The lambda resets the length every frame
		// because the juvenile flag can change after the controller has been built.
		AnimationController<RavenEntity> mainController =
				new AnimationController<>(
						"main_controller",
						this.isJuvenile() ? 0 : 4,
						test -> {
							test.controller().transitionLength(this.isJuvenile() ? 0 : 4);
							// Juveniles only ever loop hop, rest or stand; air states do not apply
							// to them because isTakeoffBlocked keeps them on the ground.
							if (this.isJuvenile()) {
								return switch (this.getRavenState()) {
									case HOP -> test.setAndContinue(
											JUVENILE_HOP
									);
									case RESTING -> test.setAndContinue(
											JUVENILE_RESTING_IDLE
									);
									default -> test.setAndContinue(
											JUVENILE_STAND_IDLE
									);
								};
							}

							// An air strike or a short idle flight always shows idle flying,
							// whatever the state says.
							if (this.airAttackActive || (this.isControlledAirState() && this.entityData.get(DATA_SHORT_IDLE_FLIGHT))) {
								return test.setAndContinue(IDLE_FLYING);
							}

							return switch (this.getRavenState()) {
								// Walking and hopping show the walk loop only while GeckoLib
								// reports movement; standing still in those states falls back to
								// stand idle.
								case WALK, HOP -> test.isMoving() ? test.setAndContinue(WALK) : test.setAndContinue(STAND_IDLE);

								case RESTING -> test.setAndContinue(
										RESTING_IDLE
								);
								case FLYING, FLEEING, REVENGE -> test.setAndContinue(
										FLYING
								);

								case IDLE_FLYING -> test.setAndContinue(
										IDLE_FLYING
								);

								case SWIMMING -> test.setAndContinue(
										SWIM
								);

								case FEEDING -> test.setAndContinue(
										PICKING_FOOD_GROUND
								);

								case FALLING -> test.setAndContinue(
										FALLING
								);

								default -> test.setAndContinue(
										STAND_IDLE
								);
							};
						}
				);

		// Returning STOP means this controller shows nothing unless a triggered clip is running.
		AnimationController<RavenEntity> actionController =
				new AnimationController<>(
						"action_controller",
						0,
						test -> PlayState.STOP
				);

		// Each key here must match a triggerAnim("action_controller", key) call in this class. A
		// key that is not registered makes that trigger play nothing.
		actionController.triggerableAnim("flying_into_stand_idle", FLYING_INTO_STAND_IDLE).triggerableAnim("idle_flying_into_stand_idle", IDLE_FLYING_INTO_STAND_IDLE).triggerableAnim("stand_idle_into_idle_flying", STAND_IDLE_INTO_IDLE_FLYING).triggerableAnim("stand_idle_into_flying", STAND_IDLE_INTO_FLYING).triggerableAnim("idle_flying_into_flying", IDLE_FLYING_INTO_FLYING).triggerableAnim("flying_into_idle_flying", FLYING_INTO_IDLE_FLYING).triggerableAnim("idle_flying_into_breeding", IDLE_FLYING_INTO_BREEDING).triggerableAnim("breeding_into_idle_flying", BREEDING_INTO_IDLE_FLYING).triggerableAnim("walk_into_flying", WALK_INTO_FLYING).triggerableAnim("walk_into_idle_flying", WALK_INTO_IDLE_FLYING).triggerableAnim("stand_idle_into_walk", STAND_IDLE_INTO_WALK).triggerableAnim("walk_into_stand_idle", WALK_INTO_STAND_IDLE).triggerableAnim("stand_idle_into_look_up", STAND_IDLE_INTO_LOOK_UP).triggerableAnim("look_up_into_stand_idle", LOOK_UP_INTO_STAND_IDLE).triggerableAnim("tamed_return_to_stand", STAND_IDLE).triggerableAnim("hop", HOP).triggerableAnim("wild_ground_peck", RawAnimation.begin().thenPlay("stand_idle_into_picking_food").thenPlay("picking_food_ground").thenPlay("idle_picking_food_into_stand_idle")).triggerableAnim("stand_idle_into_picking_food", STAND_IDLE_INTO_PICKING_FOOD).triggerableAnim("picking_food_into_stand_idle", PICKING_FOOD_INTO_STAND_IDLE).triggerableAnim("stand_idle_into_resting_idle", STAND_IDLE_INTO_RESTING_IDLE).triggerableAnim("resting_idle_into_stand_idle", RESTING_IDLE_INTO_STAND_IDLE).triggerableAnim("stand_hurt", STAND_HURT).triggerableAnim("flying_hurt", FLYING_HURT).triggerableAnim("idle_flying_hurt", IDLE_FLYING_HURT).triggerableAnim("flying_into_falling", FLYING_INTO_FALLING).triggerableAnim("idle_flying_into_falling", IDLE_FLYING_INTO_FALLING).triggerableAnim("falling_ground_into_stand_idle", FALLING_GROUND_INTO_STAND_IDLE).triggerableAnim("attack_1_air", ATTACK_1_AIR).triggerableAnim("stand_idle_into_swimm", STAND_IDLE_INTO_SWIMM).triggerableAnim("swim_into_flying", SWIM_INTO_FLYING).triggerableAnim("juvenile_into_resting", JUVENILE_INTO_RESTING).triggerableAnim("juvenile_into_panic", JUVENILE_INTO_PANIC).triggerableAnim("juvenile_out_of_panic", JUVENILE_OUT_OF_PANIC).triggerableAnim("juvenile_resting_into_panicking", JUVENILE_RESTING_INTO_PANIC).triggerableAnim("juvenile_hurt", JUVENILE_HURT);

		// Sound keyframes on both controllers go through playWildAnimationSound; only the names it
		// maps produce a sound.
		mainController.setSoundKeyframeHandler(event -> this.playWildAnimationSound(event.keyframeData().getSound()));
		actionController.setSoundKeyframeHandler(event -> this.playWildAnimationSound(event.keyframeData().getSound()));

		controllers.add(mainController);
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

    @Override
    public void setLookingUp(boolean lookingUp) {
        // Returns early when nothing changes, so repeated calls do not retrigger the look-up
        // clips. The clip only plays for tamed ravens standing on the server; others just update
        // the flag.
        if (this.isLookingUp() == lookingUp) return;
        this.entityData.set(DATA_LOOKING_UP, lookingUp);
        if (this.level() instanceof ServerLevel && this.isTamed() && this.getRavenState() == RavenState.STAND) this.triggerAnim("action_controller", lookingUp ? "stand_idle_into_look_up" : "look_up_into_stand_idle");
    }

	@Override
	public RavenState getRavenState() {
		// An out-of-range ordinal falls back to STAND rather than throwing.
		int index =
				this.entityData.get(DATA_RAVEN_STATE);

		RavenState[] states =
				RavenState.values();

		if (index >= 0 && index < states.length) {
			return states[index];
		}

		return RavenState.STAND;
	}

	private void setRavenState(
			RavenState state
	) {
		this.entityData.set(
				DATA_RAVEN_STATE,
				state.ordinal()
		);
		// Any state other than STAND clears looking up, so the look-up pose cannot carry into
		// flight or rest.
		if (state != RavenState.STAND) this.setLookingUp(false);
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
		return this.airAttackActive;
	}

	@Override
	public boolean isAirAttackRetreating() {
		return this.airAttackRetreatTarget != null;
	}

	@Override
	public Vec3 getAirAttackRetreatTarget() {
		return this.airAttackRetreatTarget;
	}

	@Override
	public boolean isResting() {
		return this.getRavenState() == RavenState.RESTING;
	}

	@Override
	public void push(Entity entity) {
		// Ravens do not push each other when either one rests or is a juvenile, or when both stand
		// on the ground outside air states. Other entities, and ravens in the air, push normally.
		if (entity instanceof RavenEntity other
				&& (this.isResting() || other.isResting() || this.isJuvenile() || other.isJuvenile() || (this.onGround() && other.onGround() && !this.isControlledAirState() && !other.isControlledAirState()))) return;
		super.push(entity);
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

    @Override
    public boolean isClasslessTamedRaven() {
        return this.isTamed() && this.getProfession() == RavenProfession.NONE;
    }

    @Override
    public boolean tryAssignProfession(UUID requestingOwner, RavenProfession profession) {
        // Only a living, adult, tamed raven with no profession can be given one, and only by its
        // recorded owner on the server. Success records the raven in the tower saved data.
        if (!(this.level() instanceof ServerLevel serverLevel) || requestingOwner == null || profession == null || profession == RavenProfession.NONE || !this.isAlive() || this.isRemoved() || this.isJuvenile() || !this.isClasslessTamedRaven() || !requestingOwner.equals(this.getRavenOwnerUUID())) return false;
        this.entityData.set(DATA_PROFESSION, profession.getId());
        RavenTowerSavedData.get(serverLevel.getServer()).rememberTamedRaven(this);
        return true;
    }

    @Override
    public UUID getRavenOwnerUUID() {
        return this.ravenOwnerUUID;
    }

    @Override
    @Nullable
    public Player getRecognizedRavenOwner() {
        // Returns the owner only when they are in this level, alive and within 32 blocks;
        // otherwise null, even if the owner is online elsewhere.
        if (!this.isTamed() || this.ravenOwnerUUID == null) return null;
        Player owner = this.level().getPlayerByUUID(this.ravenOwnerUUID);
        if (owner == null || !owner.isAlive() || owner.isRemoved() || owner.level() != this.level()) return null;
        double range = TAMED_OWNER_RECOGNITION_RANGE;
        return this.distanceToSqr(owner) <= range * range ? owner : null;
    }

    private boolean canBeTamedNow() {
        // Taming requires a leashed, living adult that is not already tamed and not in revenge,
        // and whose group, if it has one, has no revenge targets or nest defense in progress.
        if (this.isTamed() || this.isJuvenile() || !this.isAlive() || !this.isLeashed() || this.isInRevenge()) return false;
        RavenGroup group = this.getRavenGroup();
        return group == null || !group.hasRevengeTargets() && !group.isNestingDefense() && !group.isNestingDefenseAttack();
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only wheat seeds and a tameable moment take this path; everything else goes to the
        // default interaction.
        if (!stack.is(Items.WHEAT_SEEDS)) return super.mobInteract(player, hand);
        if (!this.canBeTamedNow()) return super.mobInteract(player, hand);
        if (this.level() instanceof ServerLevel serverLevel) {
            stack.consume(1, player);
            // One seed is consumed per try and each try succeeds with chance 1 in 3. Hearts show
            // success and smoke shows failure.
            if (this.getRandom().nextInt(3) == 0) {
                this.completeTaming(player);
                serverLevel.sendParticles(ParticleTypes.HEART, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 7, 0.25, 0.25, 0.25, 0.0);
            } else {
                serverLevel.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 7, 0.25, 0.25, 0.25, 0.0);
            }
        }
        // Also returned on the client, so the hand swing shows before the server's random result
        // arrives.
        return InteractionResult.SUCCESS;
    }

    private void completeTaming(Player player) {
        RavenGroup oldGroup = this.getRavenGroup();
        RavenGroup breedingGroup = this.getBreedingTaskGroup();
        // Egg-laying tasks are cleared before the breeding group reference is dropped. Otherwise a
        // group would wait on a tamed raven that no longer serves it.
        if (breedingGroup != null && breedingGroup.getEggLayingRaven() == this) breedingGroup.clearEggLayingTask();
        if (oldGroup != null && oldGroup != breedingGroup && oldGroup.getEggLayingRaven() == this) oldGroup.clearEggLayingTask();
        this.setBreedingTaskGroup(null);
        this.ravenOwnerUUID = player.getUUID();
        this.entityData.set(DATA_TAMED, true);
        this.setPersistenceRequired();
        if (this.level() instanceof ServerLevel serverLevel) RavenTowerSavedData.get(serverLevel.getServer()).rememberTamedRaven(this);
        // The raven leaves its wild group and drops every flee, alarm, revenge, attack and landing
        // state. It then stands or hovers in place at zero speed.
        this.setRavenGroup(null);
        this.clearFleeThreat();
        this.clearGroupAlarm();
        this.endFleeing();
        this.cancelRevengeAirAttack();
        this.setLandingInProgress(false);
        this.navigation.stop();
        if (this.onGround()) this.enterStand(); else this.enterIdleFlying();
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
        // The old group may end its alarm now that this raven has left.
        if (oldGroup != null) oldGroup.clearAlarmIfFinished();
    }

	@Override
	public RavenGroup getRavenGroup() {
		return this.ravenGroup;
	}

	@Override
	public void setRavenGroup(
			RavenGroup group
	) {
        // A tamed raven can be removed from a group but never added to one. Removing it from the
        // old group first keeps a raven out of two member lists at once.
        if (this.isTamed() && group != null) return;
		RavenGroup previous =
				this.ravenGroup;

		if (
				previous != null
		) {
			previous.remove(this);
		}

		this.ravenGroup = group;

		if (
				group != null
		) {
			group.add(this);
		}
	}

	/**
	 * Untamed, unleashed adults on the ground or in calm flight search within 16 blocks for the
	 * nearest eligible raven. Only a lone adult in a quiet group, or an ungrouped raven, moves.
	 */
	private void tryJoinNearbyGroup() {
        if (this.isTamed()) return;
		if (
				this.isJuvenile()
						|| this.isLeashed()
						|| this.isFalling()
						|| this.isFleeing()
						|| this.isInRevenge()
						|| this.isSwimmingState()
		) {
			return;
		}
		RavenGroup current = this.ravenGroup;
		// Only a lone adult outside nesting, revenge or defense looks for another group.
		if (current != null
				&& (current.getAdultCount() != 1 || current.getJuvenileCount() > 0
				|| current.isNesting() || current.isGuardingStolenEggs()
				|| current.hasRevengeTargets() || current.isNestingDefense())) return;
		RavenGroup closestGroup = null;
		RavenEntity closestUngrouped = null;
		// Distances are compared squared: 16 * 16 = 256.
		double closestDistance = 16.0 * 16.0;
		for (RavenEntity other : this.level().getEntitiesOfClass(RavenEntity.class, this.getBoundingBox().inflate(16.0), raven ->
						raven != this
								&& raven.isAlive()
								&& !raven.isRemoved()
								&& !raven.isTamed()
								&& !raven.isJuvenile()
								&& !raven.isLeashed()
								&& !raven.isFalling()
								&& !raven.isFleeing()
								&& !raven.isInRevenge()
					&& !raven.isSwimmingState()
		)) {
			RavenGroup candidate = other.getRavenGroup();
			// Ravens in this raven's own group, or in groups that are full, vengeful, defending or
			// guarding eggs, are not candidates.
			if (candidate != null && (candidate == current || !candidate.canJoin() || candidate.hasRevengeTargets()
					|| candidate.isNestingDefense() || candidate.isGuardingStolenEggs())) continue;
			double distance = this.distanceToSqr(other);
			if (distance < closestDistance) {
				closestDistance = distance;
				closestGroup = candidate;
				// Remembers the nearest raven's group, or that raven itself if it has no group. A
				// later, closer grouped raven clears the ungrouped choice.
				closestUngrouped = candidate == null ? other : null;
			}
		}
		RavenGroup destination = closestGroup;
		// When the nearest raven has no group, it joins this raven's group, or a new group when
		// this raven has none either.
		if (destination == null && closestUngrouped != null) {
			destination = current != null ? current : new RavenGroup();
			closestUngrouped.setRavenGroup(destination);
		}
		// An ungrouped raven that finds no partner still gets a group of its own.
		if (destination == null && current == null) destination = new RavenGroup();
		if (destination != null && destination != current) {
			this.setRavenGroup(destination);
			// An old group left empty is removed from the registry so its id is not kept alive.
			if (current != null && current.size() == 0) RavenGroupRegistry.remove(current.getGroupId());
		}
	}

	@Override
	public boolean isPerformingBreedingTask() {
		// True only while the raven's breeding group has an active egg-laying task assigned to
		// this raven.
		return this.breedingTaskGroup != null
				&& this.breedingTaskGroup.hasActiveEggLayingTask()
				&& this.breedingTaskGroup.getEggLayingRaven() == this;
	}

	@Override
	public void setBreedingTaskGroup(
			RavenGroup group
	) {
		this.breedingTaskGroup = group;
		if (group == null) this.entityData.set(DATA_BREEDING_NEST, Optional.empty());
	}

	// Kept in synced entity data so the client knows which nest the raven sits on.
	@Override
	public BlockPos getBreedingSeatNest() {
		return this.entityData.get(DATA_BREEDING_NEST).orElse(null);
	}

	@Override
	public void holdBreedingNestPosition(BlockPos nestPos) {
		// Rises or sinks toward the nest's foot height at up to 0.08. Once this nest is the synced
		// seat, the raven is placed exactly on it each call.
		Vec3 feet = RavenNestPlacement.ravenFeet(nestPos);
		this.moveVerticallyInIdleFlight(feet.y, 0.08);
		// Snap onto the seat once the breeding pose has claimed this nest.
		if (nestPos.equals(this.getBreedingSeatNest())) this.setPos(feet.x, feet.y, feet.z);
	}

	@Override
	public RavenGroup getBreedingTaskGroup() {
		return this.breedingTaskGroup;
	}

	@Override
	public int getGroupSize() {
		// Never below 1: an ungrouped raven, or a group reporting size 0, counts as a group of
		// one.
		return this.ravenGroup == null
				? 1
				: Math.max(
						1,
						this.ravenGroup.size()
				);
	}

	/**
	 * The null guard covers calls made before the constructor has built the two systems. Stopping
	 * the old navigation first keeps it from holding a stale path after the swap.
	 */
	private void useGroundMovement() {
		if (this.groundNavigation == null || this.groundMoveControl == null) return;
		if (this.navigation != this.groundNavigation) {
			this.navigation.stop();
			this.navigation = this.groundNavigation;
		}
		if (this.moveControl != this.groundMoveControl) this.moveControl = this.groundMoveControl;
	}

	private void useFlightMovement() {
		if (this.flyingNavigation == null || this.flyingMoveControl == null) return;
		if (this.navigation != this.flyingNavigation) {
			this.navigation.stop();
			this.navigation = this.flyingNavigation;
		}
		if (this.moveControl != this.flyingMoveControl) this.moveControl = this.flyingMoveControl;
	}

	/**
	 * Runs every server tick, so the movement system follows the state even when a caller changed
	 * only the state. Falling only stops navigation and keeps whatever system was active.
	 */
	private void syncMovementSystemToState() {
		RavenState state = this.getRavenState();
		if (state == RavenState.FLYING || state == RavenState.IDLE_FLYING
				|| state == RavenState.FLEEING || state == RavenState.REVENGE) this.useFlightMovement();
		else if (state == RavenState.FALLING) this.navigation.stop();
		else this.useGroundMovement();
	}

	private long wildIdleRequestSince = -1L, nextWildExitSearch;
	private final RavenWildFlightRoute wildLandingRoute = new RavenWildFlightRoute(this);
	private Vec3 wildRouteWaitAnchor;
	private BlockPos wildExitTarget;
	private Vec3 wildExitProgress, wildExitDetour;
	private int wildExitBlockedTicks, wildExitDetourTicks;
	/**
	 * After entering flying or idle flying, switching between those two is refused for 15 ticks
	 * unless a landing is in progress.
	 */
	private static final long MIN_FLIGHT_STATE_TICKS = 15L;
	private long flightStateLockedUntil;

	public boolean isWildLandingSearchPending() {
		return this.wildLandingRoute.isSearchPending();
	}

	/** Starts the wild-only ground peck and returns its duration in ticks, or 0 if it can't play here. */
	public int playWildGroundPeck() {
		// The peck only starts for a wild adult standing on grass. The 22 returned ticks tell the
		// caller how long the triggered clip runs.
		if (this.isTamed() || this.isJuvenile() || !this.onGround() || this.getRavenState() != RavenState.STAND || !this.canWildGroundPeckHere()) return 0;
		this.triggerAnim("action_controller", "wild_ground_peck");
		return 22;
	}

	/**
	 * Grass directly below counts. If the block below the feet is air, the check looks one block
	 * lower, and snow or moss carpet defers to the block beneath it. For example, grass under a
	 * snow layer counts, but bare dirt does not.
	 */
	private boolean canWildGroundPeckHere() {
		BlockPos surface = BlockPos.containing(this.getX(), this.getY() - 0.01, this.getZ());
		BlockState state = this.level().getBlockState(surface);
		if (state.is(Blocks.GRASS_BLOCK)) return true;
		if (state.isAir()) {
			surface = surface.below();
			state = this.level().getBlockState(surface);
		}
		if (state.is(Blocks.SNOW) || state.is(Blocks.MOSS_CARPET) || state.is(Blocks.PALE_MOSS_CARPET))
			state = this.level().getBlockState(surface.below());
		return state.is(Blocks.GRASS_BLOCK);
	}

	public void stopWildGroundPeck() { this.stopTriggeredAnim("action_controller", "wild_ground_peck"); }

	/**
	 * Urgent requests (fleeing, revenge) skip the flying/idle lock and the calm wild transition
	 * delay; takeoff blocks still apply.
	 */
	@Override
	public void enterFlying(boolean urgent) {
		if (this.isTakeoffBlocked()) return;
		RavenState previous = this.getRavenState();
		if (!urgent && this.isFlightStateChangeLocked(RavenState.FLYING))
			return;
		if (!urgent && previous == RavenState.IDLE_FLYING && RavenWildFlightMotion.isCalmWild(this)
				&& this.level().getGameTime() < this.wildAirTransitionUntil) {
			WildRavenTrace.event(this, "pose-flying-blocked",
					"transitionRemaining=" + (this.wildAirTransitionUntil - this.level().getGameTime()));
			return;
		}
		this.useFlightMovement();
		// Fleeing and revenge are already flying states: only gravity is turned off, and the state
		// is left for the caller to set.
		if (previous == RavenState.FLEEING || previous == RavenState.REVENGE) {
			this.setNoGravity(true);
			return;
		}
		// A falling raven is not switched to flying here; tickFalling restores it once it touches
		// the ground.
		if (previous == RavenState.FALLING) return;
		this.setNoGravity(true);
		// Picks the lead-in clip from the previous pose, and plays none when already flying.
		if (previous == RavenState.WALK || previous == RavenState.HOP)
			this.triggerAnim("action_controller", "walk_into_flying");
		else if (previous == RavenState.IDLE_FLYING)
			this.triggerAnim("action_controller", "idle_flying_into_flying");
		else if (previous != RavenState.FLYING)
			this.triggerAnim("action_controller", "stand_idle_into_flying");
		if (previous != RavenState.FLYING) WildRavenTrace.event(this, "pose-flying-start", "previous=" + previous);
		this.setRavenState(RavenState.FLYING);
		// The 15-tick lock starts only on an actual change into flying, not on a repeat call.
		if (previous != RavenState.FLYING) this.flightStateLockedUntil = this.level().getGameTime() + MIN_FLIGHT_STATE_TICKS;
		this.wildIdleRequestSince = -1L;
		// Calm wild ravens also get a transition delay: 5 ticks after idle flying, 15 after a
		// ground pose.
		if (previous != RavenState.FLYING && RavenWildFlightMotion.isCalmWild(this))
			this.wildAirTransitionUntil = this.level().getGameTime() + (previous == RavenState.IDLE_FLYING ? 5L : 15L);
	}

	@Override
	public void enterIdleFlying() {
		// A grounded raven that cannot take off stays put. An airborne raven that cannot take off
		// (for example a leashed one in the air) may still hover.
		if (this.isTakeoffBlocked() && this.onGround()) return;
		RavenState previous = this.getRavenState();
		if (this.isFlightStateChangeLocked(RavenState.IDLE_FLYING))
			return;
		// Falling, fleeing and revenge are never turned into idle flying here; they end through
		// their own methods.
		if (previous == RavenState.FALLING ||
				previous == RavenState.FLEEING ||
				previous == RavenState.REVENGE) return;
		if (previous == RavenState.FLYING && !this.isLandingInProgress()
				&& RavenWildFlightMotion.isCalmWild(this)) {
			long now = this.level().getGameTime();
			// The first request only records when it was made; the switch happens on a later call
			// once the conditions below hold.
			if (this.wildIdleRequestSince < 0L) this.wildIdleRequestSince = now;
			// Calm wild flight only switches to idle once the request is a few ticks old
			// and horizontal motion has died down.
			if (now - this.wildIdleRequestSince < 3L || now < this.wildAirTransitionUntil
					|| this.getDeltaMovement().horizontalDistanceSqr() > 0.025 * 0.025) {
				WildRavenTrace.event(this, "pose-idle-blocked",
						"requestAge=" + (now - this.wildIdleRequestSince)
								+ ", transitionRemaining=" + (this.wildAirTransitionUntil - now));
				return;
			}
		}
		this.useFlightMovement();
		this.setNoGravity(true);
		// Picks the lead-in clip from the previous pose; no clip plays when already idle flying.
		if (previous == RavenState.FLYING)
			this.triggerAnim("action_controller", "flying_into_idle_flying");
		else if (previous == RavenState.WALK)
			this.triggerAnim("action_controller", "walk_into_idle_flying");
		else if (previous != RavenState.IDLE_FLYING)
			this.triggerAnim("action_controller", "stand_idle_into_idle_flying");
		if (previous != RavenState.IDLE_FLYING) WildRavenTrace.event(this, "pose-idle-start", "previous=" + previous);
		this.setRavenState(RavenState.IDLE_FLYING);
		if (previous != RavenState.IDLE_FLYING) this.flightStateLockedUntil = this.level().getGameTime() + MIN_FLIGHT_STATE_TICKS;
		// Calm wild delay after reaching idle: 5 ticks after flying, 20 after any other pose.
		if (previous != RavenState.IDLE_FLYING && RavenWildFlightMotion.isCalmWild(this))
			this.wildAirTransitionUntil = this.level().getGameTime() + (previous == RavenState.FLYING ? 5L : 20L);
	}

	/** Wild-only: announce an already-searched route before the caller commands movement. */
	public void beginConfirmedWildFlight() {
		// Clears the pending idle request and the hover anchor, and cancels a ground peck if the
		// raven is not yet flying, so the calm wild route starts cleanly.
		if (RavenWildFlightMotion.isCalmWild(this)) {
			this.wildIdleRequestSince = -1L;
			this.wildRouteWaitAnchor = null;
			if (this.getRavenState() != RavenState.FLYING) this.stopWildGroundPeck();
		}
		this.enterFlying(false);
	}

	/** Hovers around an anchor with a small drift while a wild route is not ready yet. */
	public void waitForWildFlightRoute() {
		// Steers back toward the anchor by 6% of the offset each tick, with a small sine drift.
		// The drift is capped at 0.02 blocks per tick and dropped if the short segment would
		// collide. Adding the entity id modulo 31 to the phase keeps ravens out of step.
		if (!RavenWildFlightMotion.isCalmWild(this)) return;
		if (this.wildRouteWaitAnchor == null) this.wildRouteWaitAnchor = this.position();
		this.enterIdleFlying();
		this.navigation.stop();
		this.moveControl.setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
		this.setSpeed(0.0F); this.setXxa(0.0F); this.setYya(0.0F); this.setZza(0.0F);
		double phase = this.level().getGameTime() * 0.08 + this.getId() % 31;
		Vec3 offset = this.wildRouteWaitAnchor.subtract(this.position()).scale(0.06);
		Vec3 drift = offset.add(Math.sin(phase) * 0.004, Math.cos(phase * 0.7) * 0.008, Math.cos(phase) * 0.004);
		if (drift.length() > 0.02) drift = drift.normalize().scale(0.02);
		if (!RavenFlightClearance.isClearSegment(this, this.position(), this.position().add(drift)))
			drift = Vec3.ZERO;
		this.setDeltaMovement(drift);
		this.setNoGravity(true);
	}

	@Override
	public void flyToLandingColumn(
			double x,
			double y,
			double z,
			double speed
	) {
		// Calm wild ravens go through the landing route search and hover until it reports MOVING.
		// Other ravens fly directly: within 2 horizontal blocks (squared distance 4) they steer
		// straight at the point, otherwise they path there.
		if (this.isTakeoffBlocked()) return;
		double dx = x - this.getX();
		double dz = z - this.getZ();
		Vec3 landingColumn = new Vec3(x, y, z);
		if (RavenWildFlightMotion.isCalmWild(this)) {
			RavenWildFlightRoute.Result status =
					this.wildLandingRoute.prepareLanding(landingColumn, speed);
			WildRavenTrace.event(this, "landing-route-" + status,
					"target=" + landingColumn + ", searching=" + this.wildLandingRoute.isSearchPending());
			if (status == RavenWildFlightRoute.Result.MOVING) {
				this.beginConfirmedWildFlight();
				this.wildLandingRoute.followLanding(landingColumn, speed);
			} else this.waitForWildFlightRoute();
			return;
		}
		this.enterFlying(false);
		// Clears any calm wild route so it cannot take over from the direct flight.
		this.wildLandingRoute.clear();
		if (dx * dx + dz * dz <= 4.0) {
			this.navigation.stop();
			this.moveControl.setWantedPosition(x, y, z, speed);
		} else this.navigation.moveTo(x, y, z, speed);
	}

	@Override
	public void moveVerticallyInIdleFlight(
			double targetY,
			double maxSpeed
	) {
		// Only acts if the raven ends up idle flying; a locked or refused switch leaves it
		// unchanged. Example: dy 1 with maxSpeed 0.08 gives 1 * 0.25 * 4/3 = 0.33, capped to 0.08
		// * 4/3 = 0.107 per tick.
		this.enterIdleFlying();
		if (this.getRavenState() != RavenState.IDLE_FLYING) return;
		this.navigation.stop();
		this.setNoGravity(true);
		this.setSpeed(0.0F);
		this.setXxa(0.0F); this.setYya(0.0F); this.setZza(0.0F);
		// Pins the wanted position to the current spot so the move control adds no horizontal
		// drift to the vertical move.
		this.moveControl.setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
		double dy = targetY - this.getY();
		double verticalSpeed = Math.abs(dy) < 0.04
				? 0.0
				: Math.max(-maxSpeed * FLIGHT_SPEED_MULTIPLIER, Math.min(dy * 0.25 * FLIGHT_SPEED_MULTIPLIER, maxSpeed * FLIGHT_SPEED_MULTIPLIER));
		this.setDeltaMovement(0.0, verticalSpeed, 0.0);
	}

	@Override
	public boolean enterBreedingPose() {
		// Breeding pose needs an adult that is free to fly and already within the seat tolerance
		// of its breeding group's nest.
		if (this.isJuvenile() || this.isFalling()
				|| this.isFleeing() || this.isInRevenge()
				|| this.isTakeoffBlocked()) return false;
		BlockPos nestPos = this.breedingTaskGroup == null
				? null
				: this.breedingTaskGroup.getNestPos();
		if (nestPos == null || !this.isAtBreedingNest(nestPos)) return false;
		// A zero-speed vertical move is used only to force idle flying; the raven is then placed
		// exactly on the seat and the seat is published to clients.
		this.moveVerticallyInIdleFlight(this.getY(), 0.0);
		if (this.getRavenState() != RavenState.IDLE_FLYING) return false;
		Vec3 feet = RavenNestPlacement.ravenFeet(nestPos);
		this.setPos(feet.x, feet.y, feet.z);
		this.entityData.set(DATA_BREEDING_NEST, Optional.of(nestPos.immutable()));
		this.triggerAnim("action_controller", "idle_flying_into_breeding");
		return true;
	}

	@Override
	public void flyToBreedingNest(
			BlockPos nestPos
	) {
		if (
				nestPos == null
						|| this.isJuvenile()
						|| this.isFalling()
						|| this.isFleeing()
						|| this.isInRevenge()
						|| this.isTakeoffBlocked()
		) {
			return;
		}

		Vec3 feet = RavenNestPlacement.ravenFeet(nestPos);
		double targetX = feet.x;
		double targetY = feet.y;
		double targetZ = feet.z;
		double dx = targetX - this.getX();
		double dz = targetZ - this.getZ();

		// Fly above the nest first, then descend straight down onto it.
		if (dx * dx + dz * dz > 0.2) this.flyToLandingColumn(targetX, targetY + 1.0, targetZ, 1.0);
		else this.moveVerticallyInIdleFlight(targetY, 0.12);
	}

	@Override
	public boolean isAtBreedingNest(
			BlockPos nestPos
	) {
		if (nestPos == null) return false;
		Vec3 feet = RavenNestPlacement.ravenFeet(nestPos);
		double dx = this.getX() - feet.x, dy = this.getY() - feet.y, dz = this.getZ() - feet.z;
		// Seated means within about 0.45 blocks horizontally and 0.25 blocks vertically of the
		// nest's foot position.
		return dx * dx + dz * dz <= 0.2 && Math.abs(dy) <= 0.25;
	}

	@Override
	public void leaveBreedingNest(
			BlockPos nestPos
	) {
		// The seat is cleared first, so clients drop the breeding anchor even when the raven then
		// cannot fly off.
		this.entityData.set(DATA_BREEDING_NEST, Optional.empty());

		if (
				nestPos == null
						|| this.isJuvenile()
						|| this.isFalling()
						|| this.isFleeing()
						|| this.isInRevenge()
		) {
			return;
		}

		this.enterFlying(false);

		double dx =
				this.getX() - (nestPos.getX() + 0.5D);
		double dz =
				this.getZ() - (nestPos.getZ() + 0.5D);

		Vec3 away =
				new Vec3(dx, 0.0D, dz);

		// When the raven sits exactly over the nest centre, it leaves toward +X, so the direction
		// can always be normalized.
		if (
				away.lengthSqr() < 0.01D
		) {
			away = new Vec3(
					1.0D,
					0.0D,
					0.0D
			);
		}

		away = away.normalize();

		// Paths to a point 3 blocks out from the nest centre and 1 block up.
		this.navigation.moveTo(
				this.getX() + away.x * 3.0D,
				this.getY() + 1.0D,
				this.getZ() + away.z * 3.0D,
				1.0D
		);
	}

	@Override
	public void leaveBreedingPose() {
		// Plays the stand-up clip and asks for idle flying, which may still be refused by the
		// flight-state lock.
		this.triggerAnim("action_controller", "breeding_into_idle_flying");
		this.enterIdleFlying();
	}

	@Override
	public void enterStand() {
		// Ground movement is installed first. An airborne raven in a flight state only loses
		// gravity here and keeps its state, so syncMovementSystemToState puts flight movement back
		// on the next tick.
		this.useGroundMovement();

		RavenState previous =
				this.getRavenState();

		if (!this.onGround() && (previous == RavenState.FLYING || previous == RavenState.IDLE_FLYING || previous == RavenState.FLEEING || previous == RavenState.REVENGE)) {
			this.setNoGravity(true);
			return;
		}

		// Falling is left alone; tickFalling handles touchdown.
		if (
				previous == RavenState.FALLING
		) {
			return;
		}

		if (
				previous == RavenState.WALK
		) {
			this.triggerAnim(
					"action_controller",
					"walk_into_stand_idle"
			);
		}

		// Only tamed ravens get a clip back to standing after a hop; wild ravens rely on the hop
		// clip finishing.
		if (
				this.isTamed()
						&& previous == RavenState.HOP
		) {
			this.triggerAnim(
					"action_controller",
					"tamed_return_to_stand"
			);
		}

		this.setRavenState(
				RavenState.STAND
		);

		this.setNoGravity(false);
	}

	@Override
	public void enterWalk() {
		this.useGroundMovement();
		// Walking is only entered on the ground; ground movement is installed either way.
		if (!this.onGround()) return;

		if (
				this.getRavenState() != RavenState.WALK
		) {
			this.triggerAnim(
					"action_controller",
					"stand_idle_into_walk"
			);
		}

		this.setRavenState(
				RavenState.WALK
		);

		this.setNoGravity(false);
	}

	@Override
	public void enterHop() {
        // Hopping starts only on the ground from STAND or WALK. Walking is turned into standing
        // first, so the walk clip ends before the hop plays.
        if (!this.onGround()) return;

		RavenState state =
				this.getRavenState();

		if (
				state == RavenState.HOP
		) {
			return;
		}

		if (
				state != RavenState.STAND
						&& state != RavenState.WALK
		) {
			return;
		}

        if (state == RavenState.WALK) this.enterStand();
        this.useGroundMovement();

		this.navigation.stop();
		this.setNoGravity(false);

		this.setRavenState(
				RavenState.HOP
		);

		this.triggerAnim(
				"action_controller",
				"hop"
		);
	}

	/** Steers a hopping raven toward the centre of the given block. */
	@Override
	public void hopToward(
			BlockPos pos
	) {
		// Aims at the block centre at the current height; it does nothing unless the raven is
		// hopping on the ground.
		if (
				this.getRavenState() == RavenState.HOP
						&& this.onGround()
		) {
			this.useGroundMovement();
			double targetX = pos.getX() + 0.5D;
			double targetZ = pos.getZ() + 0.5D;
			this.getMoveControl(
			).setWantedPosition(
					targetX,
					this.getY(),
					targetZ,
					1.0D
			);
		}
	}

	@Override
	public void triggerHopAnimation() {
		// Replays the one-shot hop while hopping on the ground, so each panic hop shows its own
		// jump.
		if (
				this.getRavenState() == RavenState.HOP
						&& this.onGround()
		) {
			this.triggerAnim(
					"action_controller",
					"hop"
			);
		}
	}

	@Override
	public void panicHopToward(BlockPos pos) {
        // A panic hop sets a horizontal push of 0.165 blocks per tick toward the block centre.
        // When the raven is already almost at the centre (squared offset ≤ 0.0001), the tiny
        // offset is used as it is.
        RavenState previous = this.getRavenState();
        if (!this.onGround()
                || (previous != RavenState.STAND
                && previous != RavenState.WALK
                && previous != RavenState.HOP)) return;
        double targetX = pos.getX() + 0.5, targetZ = pos.getZ() + 0.5;
        Vec3 horizontal = new Vec3(targetX - this.getX(), 0.0, targetZ - this.getZ());
        if (horizontal.lengthSqr() > 0.0001) horizontal = horizontal.normalize().scale(0.165);
        this.enterHop();
        // enterHop returns early for a raven already hopping, so the clip is replayed here.
        if (previous == RavenState.HOP) this.triggerHopAnimation();
        this.setDeltaMovement(horizontal.x, 0.0, horizontal.z);
	}

	@Override
	public boolean isThinWalkableCover(
			BlockState state
	) {
		// Thin covers count as ground only over a full block; isValidGroundSupport checks the
		// block beneath them.
		return
				state.is(Blocks.SNOW)
						|| state.is(
						Blocks.LEAF_LITTER
				)
						|| state.is(
						Blocks.MOSS_CARPET
				)
						|| state.is(
						Blocks.PALE_MOSS_CARPET
				)
						|| state.is(
						BlockTags.WOOL_CARPETS
				);
	}

	@Override
	public boolean isValidGroundSupport(
			BlockPos support
	) {
		// Fluid-holding blocks never support a landing. A full collision block does. A thin cover
		// does only when the block under it is a full, fluid-free block. Anything else is refused.
		BlockState state =
				this.level()
						.getBlockState(support);

		if (
				!state.getFluidState()
						.isEmpty()
		) {
			return false;
		}

		if (
				state.isCollisionShapeFullBlock(
						this.level(),
						support
				)
		) {
			return true;
		}

		if (
				!this.isThinWalkableCover(
						state
				)
		) {
			return false;
		}

		BlockPos base =
				support.below();

		BlockState baseState =
				this.level()
						.getBlockState(
								base
						);

		return
				baseState.getFluidState()
						.isEmpty()
						&& baseState.isCollisionShapeFullBlock(
						this.level(),
						base
				);
	}

	@Override
	public double getLandingSurfaceY(
			BlockPos landing
	) {
		// Returns the top of the support block's collision shape. For a bottom slab at y 63 that
		// is 63.5; an empty shape gives 63.0.
		BlockPos support =
				landing.below();
		VoxelShape shape =
				this.level()
						.getBlockState(support)
						.getCollisionShape(
								this.level(),
								support,
								CollisionContext.of(this)
						);

		return
				support.getY()
						+ (
						shape.isEmpty()
								? 0.0D
								: shape.max(
								Direction.Axis.Y
						)
				);
	}

	@Override
	public boolean tryLeaveIndoorSpace() {
		// For a wild, unleashed adult that is outside usable habitat and not breeding, this flies
		// it toward a usable spot and returns true. Otherwise it resets all exit tracking and
		// returns false.
		if (this.isTamed() || this.isLeashed()
				|| this.isJuvenile() || this.isFalling()
				|| this.isSwimmingState() || this.isTakeoffBlocked()
				|| this.isPerformingBreedingTask()
				|| RavenWildHabitat.canUse(this, this.blockPosition())) {
			this.wildExitTarget = null;
			this.wildExitProgress = null;
			this.wildExitBlockedTicks = 0;
			this.wildExitDetour = null;
			return false;
		}
		this.leaveResting();
		this.setLandingInProgress(false);
		this.enterFlying(false);
		long now = this.level().getGameTime();
		// Progress is tracked against the position stored when progress was last made. Each call
		// that moves less than 0.1 blocks from it (squared 0.01) adds a blocked tick.
		if (this.wildExitProgress == null || this.position().distanceToSqr(this.wildExitProgress) > 0.01) {
			this.wildExitProgress = this.position();
			this.wildExitBlockedTicks = 0;
		} else ++this.wildExitBlockedTicks;
		// A running detour continues for up to 30 calls, until reached or until its straight
		// segment is no longer clear.
		if (this.wildExitDetour != null) {
			--this.wildExitDetourTicks;
			if (this.wildExitDetourTicks <= 0 || this.position().distanceToSqr(this.wildExitDetour) <= 0.01
					|| !RavenFlightClearance.isClearSegment(this, this.position(), this.wildExitDetour))
				this.wildExitDetour = null;
			else {
				this.navigation.stop();
				this.moveControl.setWantedPosition(this.wildExitDetour.x, this.wildExitDetour.y, this.wildExitDetour.z, 0.9);
				return true;
			}
		}
		// After 20 blocked calls, 48 points one block away are sampled (16 directions at rises 0,
		// +0.5 and -0.5). Clear points in usable habitat score 10, minus 0.01 times their squared
		// distance to the exit target, and the best one becomes a detour.
		if (this.wildExitBlockedTicks >= 20) {
			Vec3 best = null;
			double bestScore = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < 16; ++i) for (double rise : new double[]{0.0, 0.5, -0.5}) {
				double angle = i * Math.PI / 8.0;
				Vec3 candidate = this.position().add(Math.cos(angle), rise, Math.sin(angle));
				if (!RavenFlightClearance.isClearSegment(this, this.position(), candidate)) continue;
				double score = RavenWildHabitat.canUse(this, BlockPos.containing(candidate)) ? 10.0 : 0.0;
				if (this.wildExitTarget != null) score -= candidate.distanceToSqr(Vec3.atCenterOf(this.wildExitTarget)) * 0.01;
				if (score > bestScore) {
					bestScore = score;
					best = candidate;
				}
			}
			if (best != null) {
				this.wildExitDetour = best;
				this.wildExitDetourTicks = 30;
				this.wildExitBlockedTicks = 0;
				this.navigation.stop();
				this.moveControl.setWantedPosition(best.x, best.y, best.z, 0.9);
				return true;
			}
		}
		// A new exit is searched for at most every 40 ticks and only when there is no target or
		// the path has ended. It tries rings of radius 2, 4, ... 20 in 16 directions and takes the
		// first usable, collision-free spot with a reachable path.
		if (now >= this.nextWildExitSearch && (this.wildExitTarget == null || this.navigation.isDone())) {
			this.nextWildExitSearch = now + 40L;
			this.wildExitTarget = null;
			for (int radius = 2; radius <= 20 && this.wildExitTarget == null; radius += 2)
				for (int i = 0; i < 16; ++i) {
					double angle = i * Math.PI / 8.0;
					BlockPos exit = BlockPos.containing(
							this.getX() + Math.cos(angle) * radius, this.getY(),
							this.getZ() + Math.sin(angle) * radius);
					if (!RavenWildHabitat.canUse(this, exit)) continue;
					AABB box = this.getBoundingBox().move(exit.getX() + 0.5 - this.getX(),
							exit.getY() - this.getY(), exit.getZ() + 0.5 - this.getZ());
					if (!this.level().noCollision(this, box)) continue;
					Path path = this.navigation.createPath(exit, 0);
					if (path != null && path.canReach()) {
						this.wildExitTarget = exit;
						this.navigation.moveTo(path, 0.9);
						break;
					}
				}
		}
		// When the path ends before the exit is reached, a new path to the same exit is requested.
		if (this.wildExitTarget != null && this.navigation.isDone())
			this.navigation.moveTo(this.wildExitTarget.getX() + 0.5, this.wildExitTarget.getY(),
					this.wildExitTarget.getZ() + 0.5, 0.9);
		return true;
	}

	@Override
	public boolean canLandAt(
			BlockPos landing
	) {
		// Landing needs usable habitat. It also needs either a crop on farmland or an air block
		// above valid ground support, and a raven already within about 0.45 blocks of the centre
		// and 0.35 blocks of the surface.
		if (!RavenWildHabitat.canUse(this, landing)) return false;
		BlockPos support =
				landing.below();
		BlockState landingState =
				this.level()
						.getBlockState(landing);
		boolean cropLanding =
				this.level()
						.getBlockState(
								support
						)
						.is(
								Blocks.FARMLAND
						)
						&& landingState.getBlock()
						instanceof CropBlock;

		if (!cropLanding && (!this.isValidGroundSupport(support)
				|| !landingState.isAir())) return false;
		if (cropLanding) {
			// A crop landing also needs room for the hitbox on the farmland surface.
			double surfaceY = this.getLandingSurfaceY(landing);
			// Farmland is lower than a full block, so the hitbox is tested at the real surface
			// height over the crop.
			AABB atLanding = this.getBoundingBox().move(landing.getX() + 0.5 - this.getX(),
					surfaceY - this.getY(), landing.getZ() + 0.5 - this.getZ());
			if (!this.level().noCollision(this, atLanding)) return false;
		}
		double centerX =
				landing.getX() + 0.5D;
		double centerZ =
				landing.getZ() + 0.5D;
		double dx =
				this.getX() - centerX;
		double dz =
				this.getZ() - centerZ;

		// Allow a small offset from the block centre and from the landing surface.
		return dx * dx + dz * dz <= 0.2D
				&& Math.abs(this.getY() - this.getLandingSurfaceY(landing)) <= 0.35D;
	}

	@Override
	public boolean landAt(
			BlockPos pos
	) {
		if (
				!this.canLandAt(pos)
		) {
			return false;
		}

		RavenState previous =
				this.getRavenState();

		// Only ravens in a flight state can land; ground states are left alone.
		if (
				previous != RavenState.FLYING
						&& previous != RavenState.IDLE_FLYING
						&& previous != RavenState.FLEEING
						&& previous != RavenState.REVENGE
		) return false;
		// Only settle downward onto the surface, never upward.
		double surfaceY = this.getLandingSurfaceY(pos);
		// A raven below the surface is refused, so landing can never pull it upward through a
		// block.
		if (this.getY() < surfaceY - 0.001) return false;
		this.landingInProgress = true;
		// Moves down to 0.001 below the surface so the collision check snaps the raven onto it and
		// sets onGround. If it is still not grounded, the landing fails and landingInProgress
		// stays true.
		this.move(MoverType.SELF, new Vec3(0.0, surfaceY - this.getY() - 0.001, 0.0));
		if (!this.onGround()) return false;
		this.navigation.stop();
		this.landingInProgress = false;
		this.setDeltaMovement(Vec3.ZERO);
		this.setSpeed(0.0F);
		this.setXxa(0.0F);
		this.setYya(0.0F);
		this.setZza(0.0F);

		// The touchdown clip follows the previous pose; flying, fleeing and revenge all use the
		// flying clip.
		if (
				previous == RavenState.IDLE_FLYING
		) {
			this.triggerAnim(
					"action_controller",
					"idle_flying_into_stand_idle"
			);
		} else {
			this.triggerAnim(
					"action_controller",
					"flying_into_stand_idle"
			);
		}
		this.useGroundMovement();

		this.setRavenState(
				RavenState.STAND
		);
		this.setNoGravity(
				false
		);

		return true;
	}

	@Override
	public void enterFeeding() {
		// Feeding starts only from a grounded STAND. Ground movement is installed whether or not
		// it starts.
		this.useGroundMovement();

		if (
				this.getRavenState() != RavenState.STAND
		) {
			return;
		}
		if (
				!this.onGround()
		) {
			return;
		}

		this.navigation.stop();

		this.setRavenState(
				RavenState.FEEDING
		);

		this.setNoGravity(
				false
		);

		this.triggerAnim(
				"action_controller",
				"stand_idle_into_picking_food"
		);
	}

	@Override
	public void leaveFeeding() {
		this.triggerAnim(
				"action_controller",
				"picking_food_into_stand_idle"
		);
		this.setRavenState(
				RavenState.STAND
		);
	}

	@Override
	public void enterResting() {
		// Resting needs a grounded STAND and a spot that RavenGroundSeparation accepts; juveniles
		// and adults use different lead-in clips.
		this.useGroundMovement();

		if (
				this.getRavenState() != RavenState.STAND
		) {
			return;
		}
		if (
				!this.onGround()
		) {
			return;
		}

        if (!RavenGroundSeparation.canRestAt(this, this.position())) return;
        this.navigation.stop();

		this.setRavenState(
				RavenState.RESTING
		);

		this.setNoGravity(
				false
		);

		this.triggerAnim(
				"action_controller",
				this.isJuvenile()
						? "juvenile_into_resting"
						: "stand_idle_into_resting_idle"
		);
	}

	@Override
	public void leaveResting() {
		// Does nothing unless the raven is resting, so callers such as the alarm handlers can call
		// it unconditionally.
		if (
				this.getRavenState() != RavenState.RESTING
		) {
			return;
		}

		this.triggerAnim(
				"action_controller",
				"resting_idle_into_stand_idle"
		);
		this.setRavenState(
				RavenState.STAND
		);
	}

	@Override
	public boolean isSwimmingState() {
		return this.getRavenState() == RavenState.SWIMMING;
	}

	@Override
	public void setLandingInProgress(
			boolean landingInProgress
	) {
		this.landingInProgress = landingInProgress;
	}

	@Override
	public boolean isLandingInProgress() {
		return
				this.landingInProgress;
	}

	@Override
	public void enterSwimming() {
		if (
				this.isFalling()
		) {
			return;
		}

		RavenState previous =
				this.getRavenState();

		this.navigation.stop();
		this.useGroundMovement();
		this.setNoGravity(false);

		if (
				previous != RavenState.SWIMMING
		) {
			this.triggerAnim(
					"action_controller",
					"stand_idle_into_swimm"
			);
		}

		this.setRavenState(
				RavenState.SWIMMING
		);
	}

	@Override
	public void leaveWaterIntoFlight() {
		if (
				this.getRavenState() != RavenState.SWIMMING
						|| this.isTakeoffBlocked()
		) {
			return;
		}

		this.useFlightMovement();
		this.setNoGravity(
				true
		);

		this.triggerAnim(
				"action_controller",
				"swim_into_flying"
		);

		this.setRavenState(
				RavenState.FLYING
		);
	}

	/**
	 * Scans down from just above the feet, one block layer at a time, across the blocks under the
	 * hitbox footprint. It returns the highest collision top at or below that height in the first
	 * layer that has one. For example, a raven at y 64.0 over a bottom slab at y 63 gets 63.5.
	 */
	private double getTamedTerrainY(double x, double z) {
		double halfWidth = this.getBbWidth() / 2.0;
		double referenceY = this.getY() + 0.05;
		int minX = Mth.floor(x - halfWidth), maxX = Mth.floor(x + halfWidth);
		int minZ = Mth.floor(z - halfWidth), maxZ = Mth.floor(z + halfWidth);
		for (int y = Mth.floor(referenceY); y >= this.level().getMinY(); --y) {
			double surface = Double.NEGATIVE_INFINITY;
			for (int blockX = minX; blockX <= maxX; ++blockX)
				for (int blockZ = minZ; blockZ <= maxZ; ++blockZ) {
					BlockPos pos = new BlockPos(blockX, y, blockZ);
					VoxelShape shape = this.level().getBlockState(pos)
							.getCollisionShape(this.level(), pos, CollisionContext.of(this));
					for (AABB localBox : shape.toAabbs()) {
						AABB box = localBox.move(blockX, y, blockZ);
						if (box.maxX <= x - halfWidth || box.minX >= x + halfWidth
								|| box.maxZ <= z - halfWidth || box.minZ >= z + halfWidth) continue;
						if (box.maxY <= referenceY) surface = Math.max(surface, box.maxY);
					}
				}
			if (surface != Double.NEGATIVE_INFINITY) return surface;
		}
		// With no surface found down to the bottom of the world, the minimum build height is
		// returned.
		return this.level().getMinY();
	}

	private double getTamedCeilingY(double x, double z) {
		return this.getTamedCeilingY(x, z, this.getY());
	}

	/**
	 * Looks for the lowest collision box starting at or above 0.05 over the reference height,
	 * within MAX_FLIGHT_HEIGHT plus the hitbox height. When there is none, the top of that search
	 * range is returned.
	 */
	private double getTamedCeilingY(double x, double z, double referenceY) {
		double halfWidth = this.getBbWidth() / 2.0;
		double bottom = referenceY + 0.05;
		double ceiling = referenceY + MAX_FLIGHT_HEIGHT + this.getBbHeight();
		AABB searchBox = new AABB(x - halfWidth, bottom, z - halfWidth, x + halfWidth, ceiling, z + halfWidth);
		for (VoxelShape shape : this.level().getBlockCollisions(this, searchBox))
			for (AABB box : shape.toAabbs()) {
				if (box.maxX <= x - halfWidth || box.minX >= x + halfWidth
						|| box.maxZ <= z - halfWidth || box.minZ >= z + halfWidth) continue;
				if (box.minY >= bottom) ceiling = Math.min(ceiling, box.minY);
			}
		return ceiling;
	}

	@Override
	public double getSolidTerrainY(
			double x,
			double z
	) {
		// Tamed ravens use the precise collision scan. Wild ravens start at the heightmap top
		// without leaves and step down past logs, leaves, fluids and non-colliding blocks to the
		// first solid block, whose top is returned.
		if (this.isTamed()) return getTamedTerrainY(x, z);
		BlockPos column =
				BlockPos.containing(
						x,
						this.getY(),
						z
				);

		// The no-leaves heightmap ignores tree canopies.
		BlockPos surface =
				this.level().getHeightmapPos(
						Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
						column
				);
		BlockPos.MutableBlockPos check =
				surface.mutable();

		check.move(0, -1, 0);

		while (
				check.getY() > this.level().getMinY()
		) {
			BlockState state =
					this.level().getBlockState(
							check
					);

			if (
					state.getFluidState().isEmpty()
							&& !state.is(
							BlockTags.LOGS
					)
							&& !state.is(
							BlockTags.LEAVES
					)
							&& !state.getCollisionShape(
							this.level(),
							check
					).isEmpty()
			) {
				return check.getY() + 1.0D;
			}

			check.move(0, -1, 0);
		}

		return this.level().getMinY();
	}

	/**
	 * Returns NaN when no lava is found at the feet, directly below them, or under the heightmap
	 * surface, or when the chunk is not loaded. Otherwise it climbs through the lava column and
	 * returns the first non-lava height above it.
	 */
	private double getLavaSurfaceY(double x, double z) {
		BlockPos check = BlockPos.containing(x, this.getY(), z);
		if (!this.level().hasChunkAt(check)) return Double.NaN;
		if (!this.level().getFluidState(check).is(FluidTags.LAVA)) {
			check = check.below();
			if (!this.level().getFluidState(check).is(FluidTags.LAVA)) {
				BlockPos surface = this.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(x, this.getY(), z));
				check = surface.below();
				if (!this.level().getFluidState(check).is(FluidTags.LAVA)) return Double.NaN;
			}
		}
		while (check.getY() < this.level().getMaxY() && this.level().getFluidState(check).is(FluidTags.LAVA))
			check = check.above();
		return check.getY();
	}

	/** Whether nest defense bounds the flight height around the nest. */
	private boolean usesNestDefenseFlightBounds() {
		RavenGroup group = this.ravenGroup;
		if (this.isTamed() || this.isLeashed() || group == null
				|| !group.isNesting() || group.getNestPos() == null
				|| !group.isInNestDimension(this)
				|| !(group.isNestingDefense() || group.isNestingDefenseAttack())
				|| this.isPerformingBreedingTask()) return false;
		return true;
	}

	@Nullable
	private LivingEntity getNestDefenseFlightTarget() {
		BlockPos nest = this.ravenGroup.getNestPos();
		LivingEntity target = this.getRevengeTarget();
		if (target != null && target.isAlive() && !target.isRemoved()
				&& target.level() == this.level()
				&& (!(target instanceof Player player) || (!player.isCreative() && !player.isSpectator()))) {
			double dx = target.getX() - (nest.getX() + 0.5), dz = target.getZ() - (nest.getZ() + 0.5);
			if (dx * dx + dz * dz <= RavenGroup.NEST_DEFENSE_RADIUS * RavenGroup.NEST_DEFENSE_RADIUS) return target;
		}

		AABB area = new AABB(nest.getX() + 0.5 - 3.0, this.level().getMinY(), nest.getZ() + 0.5 - 3.0,
				nest.getX() + 0.5 + 3.0, nest.getY() + RavenGroup.NEST_DEFENSE_HEIGHT, nest.getZ() + 0.5 + 3.0);
		Player nearest = null; double distance = Double.MAX_VALUE;
		for (Player nearbyPlayer : this.level().getEntitiesOfClass(Player.class, area,
				candidatePlayer -> candidatePlayer.isAlive() && !candidatePlayer.isCreative()
						&& !candidatePlayer.isSpectator())) {
			double candidate = this.distanceToSqr(nearbyPlayer);
			if (candidate < distance) { nearest = nearbyPlayer; distance = candidate; }
		}
		return nearest;
	}

	/**
	 * True for an untamed, unleashed adult standing where RavenWildHabitat does not allow use.
	 */
	private boolean isWildInsideBuilding() {
		return !this.isTamed() && !this.isLeashed() && !this.isJuvenile()
				&& !RavenWildHabitat.canUse(this, this.blockPosition());
	}

	/**
	 * The first matching rule wins: lava, then indoors, then tamed, then a revenge player over
	 * fluid, then nest defense, then calm wild, then the default. Lava always comes first, so a
	 * raven over lava stays 0.5 above its surface.
	 */
	@Override
	public double getMinimumFlightY(
			double x,
			double z
	) {
		LivingEntity target = this.getRevengeTarget();
		double lavaSurface = this.getLavaSurfaceY(x, z);
		if (!Double.isNaN(lavaSurface)) return lavaSurface + 0.5;

		if (this.isWildInsideBuilding()) return this.getTamedTerrainY(x, z) + 0.05;

		if (this.isTamed()) {
			double floor = getTamedTerrainY(x, z);
			double ceilingLimit = getTamedCeilingY(x, z) - this.getBbHeight() - 0.05;
			double preferredClearance = this.followingTamedOwnerRoute && !this.isLeashed()
					? 0.05 : MIN_FLIGHT_HEIGHT;
			// Tamed: prefer floor + 2 (floor + 0.05 while following the owner unleashed), but
			// never above the ceiling limit or below floor + 0.05. For example, floor 64 with a
			// ceiling limit of 65.2 gives 65.2.
			return Math.max(floor + 0.05, Math.min(floor + preferredClearance, ceilingLimit));
		}
		if (target instanceof Player player && player.isAlive() && !player.isRemoved() && !player.isCreative()
				&& !player.isSpectator() && player.level() == this.level()) {
			BlockPos surface = this.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(x, this.getY(), z));
			FluidState fluid = this.level().getFluidState(surface.below());
			// Over water or lava, chase a player at the fluid surface.
			if (fluid.is(FluidTags.WATER) || fluid.is(FluidTags.LAVA)) return surface.getY() + 0.5;
		}
		if (this.usesNestDefenseFlightBounds()) {
			LivingEntity defenseTarget = this.getNestDefenseFlightTarget();
			double lower = defenseTarget != null ? defenseTarget.getY() + 0.5 : this.ravenGroup.getNestPos().getY() + 0.5;
			// Defense flight may go as low as the least of terrain + 2, the target's height + 0.5
			// (or the nest's + 0.5), and the nest's defense height, but never below the world
			// bottom.
			return Math.max(this.level().getMinY(), Math.min(this.getSolidTerrainY(x, z) + MIN_FLIGHT_HEIGHT,
					Math.min(lower, this.ravenGroup.getNestPos().getY() + RavenGroup.NEST_DEFENSE_HEIGHT)));
		}

		if (RavenWildFlightMotion.isCalmWild(this)) {
			double floor = this.getSolidTerrainY(x, z);
			BlockPos surface = this.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					BlockPos.containing(x, this.getY(), z));
			// Over water the calm wild floor is at least the water surface height, so the raven
			// skims 0.65 above the water rather than the seabed.
			if (this.level().getFluidState(surface.below()).is(FluidTags.WATER))
				floor = Math.max(floor, surface.getY());
			return floor + 0.65;
		}
		return getSolidTerrainY(x, z) + MIN_FLIGHT_HEIGHT;
	}

	@Override
	public double getMaximumFlightY(
			double x,
			double z
	) {
		if (this.isWildInsideBuilding()) {
			double floor = getTamedTerrainY(x, z) + 0.05;
			double ceiling = getTamedCeilingY(x, z) - this.getBbHeight() - 0.05;
			return Math.max(floor, ceiling);
		}
		if (this.usesNestDefenseFlightBounds())
			return Math.max(this.getMinimumFlightY(x, z), this.ravenGroup.getNestPos().getY() + RavenGroup.NEST_DEFENSE_HEIGHT);

		double maximum =
				getSolidTerrainY(x, z)
						+ MAX_FLIGHT_HEIGHT;
		if (RavenWildFlightMotion.isCalmWild(this)) {
			BlockPos waterSurface = this.level().getHeightmapPos(
					Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					BlockPos.containing(x, this.getY(), z));
			// Calm wild ravens may fly up to 8 above a water surface and 2.5 above a leaf canopy,
			// so open water and trees do not pin them low.
			if (this.level().getFluidState(waterSurface.below()).is(FluidTags.WATER))
				maximum = Math.max(maximum, waterSurface.getY() + MAX_FLIGHT_HEIGHT);

			BlockPos column = BlockPos.containing(x, this.getY(), z);
			if (this.level().hasChunkAt(column)) {
				BlockPos canopy = this.level().getHeightmapPos(
						Heightmap.Types.MOTION_BLOCKING, column);
				if (this.level().getBlockState(canopy.below()).is(BlockTags.LEAVES))
					maximum = Math.max(maximum, canopy.getY() + 2.5);
			}
		}

		if (
				this.isTamed()
		) {
			double floor = getTamedTerrainY(x, z);
			double ceilingLimit = getTamedCeilingY(x, z) - this.getBbHeight() - 0.05;
			// Tamed ceiling is terrain + 8 or the block ceiling limit, whichever is lower, and
			// never below the tamed minimum.
			return Math.max(
					this.getMinimumFlightY(x, z),
					Math.min(
							floor + MAX_FLIGHT_HEIGHT,
							ceilingLimit
					)
			);
		}
		RavenGroup group =
				this.getRavenGroup();

		if (
				group != null
						&& group.isNesting()
						&& group.getNestPos() != null
						&& group.isInNestDimension(this)
		) {
			// A nesting group's members may always climb to 8 above the nest, and a live revenge
			// target in this level raises the limit to 8 above it.
			maximum = Math.max(
					maximum,
					group.getNestPos().getY() + MAX_FLIGHT_HEIGHT
			);
		}

		LivingEntity target =
				this.getRevengeTarget();

		if (
				target != null
						&& target.isAlive()
						&& !target.isRemoved()
						&& target.level()
						== this.level()
		) {
			maximum = Math.max(
					maximum,
					target.getY()
							+ MAX_FLIGHT_HEIGHT
			);
		}
		// The maximum is never below the minimum for the same column; getMinimumFlightY never
		// calls this method, so there is no recursion.
		maximum = Math.max(maximum, this.getMinimumFlightY(x, z));

		return maximum;
	}

	@Override
	public double clampFlightY(
			double x,
			double z,
			double desiredY
	) {
		double minY = this.getMinimumFlightY(x, z);
		double maxY = this.getMaximumFlightY(x, z);
		// If the bounds ever cross, the minimum wins.
		return Math.max(minY, Math.min(desiredY, maxY));
	}

	@Override
	@Nullable
	public Vec3 findCollisionFreeFlightPosition(Vec3 preferred) {
		double minY = this.getMinimumFlightY(preferred.x, preferred.z);
		double maxY = this.getMaximumFlightY(preferred.x, preferred.z);
		double y = Math.max(minY, Math.min(preferred.y, maxY));
		for (double offset = 0.0; offset <= maxY - minY + 0.25; offset += 0.25)
			for (int direction : new int[]{-1, 1}) {
				double candidateY = y + direction * offset;
				if (candidateY < minY || candidateY > maxY) continue;
				Vec3 candidate = new Vec3(preferred.x, candidateY, preferred.z);
				if (this.level().noCollision(this, this.getBoundingBox().move(
						candidate.x - this.getX(), candidate.y - this.getY(),
						candidate.z - this.getZ()))) return candidate;
			}
		return null;
	}

	@Override
	public boolean isTakeoffBlocked() {
		// Juveniles, weakened ravens, leashed ravens on the ground and falling ravens cannot take
		// off; a leashed raven already in the air is not blocked.
		if (this.isJuvenile()) return true;
		if (this.hasEffect(MobEffects.WEAKNESS)) return true;
		if (this.isLeashed() && this.onGround()) return true;
		return this.isFalling();
	}

	@Override
	public boolean isNestMovementBlockedByLeash() {
		// A leash on a member of a nesting group stops nest movement; updateLeashFlightState also
		// ends its fleeing.
		return this.isLeashed() && this.ravenGroup != null && this.ravenGroup.isNesting();
	}

	private void updateLeashFlightState() {
		if (!this.isLeashed()) return;
		if (this.isNestMovementBlockedByLeash()) {
			this.navigation.stop();
			this.endFleeing();
		}
		RavenState state = this.getRavenState();
		// A leashed raven in a flight state is held in idle flight one block above the ground, and
		// lower when a tamed raven's ceiling requires it.
		if (this.onGround() || (state != RavenState.FLYING && state != RavenState.IDLE_FLYING
				&& state != RavenState.FLEEING && state != RavenState.REVENGE)) return;
		if (state != RavenState.IDLE_FLYING)
			this.triggerAnim("action_controller", "flying_into_idle_flying");
		this.setRavenState(RavenState.IDLE_FLYING);
		this.setNoGravity(true);
		this.navigation.stop();
		double leashFlightY = getSolidTerrainY(this.getX(), this.getZ()) + 1.0;
		if (this.isTamed()) leashFlightY = Math.min(leashFlightY,
				this.getTamedCeilingY(this.getX(), this.getZ()) - this.getBbHeight() - 0.05);
		this.getMoveControl().setWantedPosition(this.getX(), leashFlightY, this.getZ(), 0.55);
	}

	@Override
	public void playHurtAnimation() {
		RavenState state =
				this.getRavenState();

		// Juveniles always get their own hurt clip. Adults get one chosen from their pose, and
		// ravens resting, walking, swimming or feeding get none.
		if (this.isJuvenile()) {
			this.triggerAnim(
					"action_controller",
					"juvenile_hurt"
			);
			return;
		}

		if (
				state == RavenState.IDLE_FLYING
		) {
			this.triggerAnim(
					"action_controller",
					"idle_flying_hurt"
			);
			return;
		}

		if (
				state == RavenState.FLYING
						|| state == RavenState.FLEEING
						|| state == RavenState.REVENGE
		) {
			this.triggerAnim(
					"action_controller",
					"flying_hurt"
			);
			return;
		}

		if (
				state == RavenState.STAND
		) {
			this.triggerAnim(
					"action_controller",
					"stand_hurt"
			);
			if (this.isJuvenile()) {
				this.triggerAnim(
						"action_controller",
						"juvenile_hurt"
				);
			}
		}
	}

	@Override
	public void knockOutOfAir() {
		if (
				this.onGround()
						|| this.isFalling()
		) {
			return;
		}

		RavenState previous =
				this.getRavenState();

		this.navigation.stop();

		this.fallingFromProjectile = true;

		if (
				previous == RavenState.IDLE_FLYING
		) {
			this.triggerAnim(
					"action_controller",
					"idle_flying_into_falling"
			);
		} else {
			this.triggerAnim(
					"action_controller",
					"flying_into_falling"
			);
		}

		this.setRavenState(
				RavenState.FALLING
		);

		this.setNoGravity(
				false
		);
	}

	/**
	 * Runs every tick but acts only on the first grounded tick while falling. It stands the raven
	 * up and then flees if a threat or alarm is still active and takeoff is possible.
	 */
	private void tickFalling() {
		if (
				!this.isFalling()
						|| !this.onGround()
		) {
			return;
		}

		this.fallingFromProjectile = false;

		this.triggerAnim(
				"action_controller",
				"falling_ground_into_stand_idle"
		);

		this.setRavenState(
				RavenState.STAND
		);
		this.useGroundMovement();
		this.navigation.stop();

		if (
				this.isTakeoffBlocked()
		) {
			return;
		}

		if (
				this.getFleeThreat() != null
						|| this.hasGroupAlarm()
		) {
			this.beginFleeing();
		}
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		boolean hurt = super.hurtServer(level, source, amount);
		if (hurt && !this.isJuvenile()) RavensTower.LOGGER.info("Adult raven damage: id={}, source={}, amount={}, health={}, position={}, state={}", this.getUUID(), source.getMsgId(), amount, this.getHealth(), this.position(), this.getRavenState());

		if (
				hurt
						&& this.isAlive()
		) {
			if (!this.isFalling()) this.playHurtAnimation();

			Entity attacker = source.getEntity();
			if (!(attacker instanceof LivingEntity)) {
				this.environmentalDamagePosition = this.position();
				this.environmentalEscapeUntil = level.getGameTime() + 80L;
			}

			if (
					attacker instanceof Player player
							&& this.ravenGroup != null
							&& this.ravenGroup.isNesting()
			) {
				// Creative and spectator players do not trigger fleeing or revenge; the hit still
				// counts.
				if (
						player.isCreative()
								|| player.isSpectator()
				) return true;

				// Against a player hitting a nesting group: during a defense attack the player
				// becomes a group revenge target, otherwise the raven flees alone without alarming
				// the group.
				if (
						this.ravenGroup.isNestingDefenseAttack()
				) {
					this.clearFleeThreat();
					this.ravenGroup.addAggressiveRevengeTarget(player);
				} else {
					this.setFleeThreat(player);
					this.groupAlarm = false;
				}
			} else if (
					attacker instanceof LivingEntity livingAttacker
			) {
				// Against any other living attacker, or a player when the group is not nesting: a
				// group already avenging or defending adds the attacker as a revenge target;
				// otherwise the raven flees and alarms the group.
				if (
						this.ravenGroup != null
								&& (
								this.ravenGroup.isNestingDefenseAttack()
										|| this.ravenGroup.hasRevengeTargets()
						)
				) {
					this.clearFleeThreat();
					this.ravenGroup.addAggressiveRevengeTarget(livingAttacker);
				} else {
					this.setFleeThreat(livingAttacker);
					this.groupAlarm = true;
				}
			}

			return true;
		}

		return hurt;
	}

	@Override
	public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
		// Only falls caused by knockOutOfAir hurt, and then at 10% of the usual multiplier;
		// landings and ordinary drops never do.
		if (!this.fallingFromProjectile) return false;
		return super.causeFallDamage(distance, multiplier * 0.1F, source);
	}

	@Override
	public boolean hasEnvironmentalEscapeRequest() {
		// The request lasts 80 ticks from the last environmental hit and ends early on death or
		// clearEnvironmentalEscapeRequest.
		return this.environmentalDamagePosition != null && this.isAlive() && this.level().getGameTime() < this.environmentalEscapeUntil;
	}

	@Override
	@Nullable
	public Vec3 getEnvironmentalDamagePosition() {
		return this.hasEnvironmentalEscapeRequest() ? this.environmentalDamagePosition : null;
	}

	@Override
	public void clearEnvironmentalEscapeRequest() {
		this.environmentalDamagePosition = null;
		this.environmentalEscapeUntil = 0L;
	}

	@Override
	public void setFleeThreat(LivingEntity threat) {
		this.fleeThreat = threat;
	}

	@Override
	public LivingEntity getFleeThreat() {
		if (
				this.fleeThreat == null
						|| !this.fleeThreat.isAlive()
						|| this.fleeThreat.isRemoved()
		) {
			this.fleeThreat = null;
		}

		return this.fleeThreat;
	}

	@Override
	public void clearFleeThreat() {
		this.fleeThreat = null;
	}

	@Override
	public void receiveGroupAlarm() {
		this.groupAlarm = true;

		if (
				this.isResting()
		) {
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

	@Override
	public void beginFleeing() {
		if (
				this.isLeashed()
						|| this.isFalling()
						|| this.isFleeing()
		) {
			return;
		}

		this.groupAlarm = true;

		if (
				this.isResting()
		) {
			this.leaveResting();
			return;
		}
		if (
				this.isTakeoffBlocked()
		) {
			return;
		}

		this.enterFlying(true);

		this.setRavenState(
				RavenState.FLEEING
		);
	}

	@Override
	public void endFleeing() {
		if (!this.isFleeing()) return;

		if (this.onGround()) {
			this.useGroundMovement();
			this.setNoGravity(false);
			this.setRavenState(RavenState.STAND);
			return;
		}

		this.useFlightMovement();
		this.setNoGravity(true);
		this.setRavenState(RavenState.FLYING);
	}

	@Override
	public void enterJuvenilePanicking() {
		if (!this.isJuvenile()) return;
		if (this.getRavenState() == RavenState.PANICKING) return;

		if (this.getRavenState() == RavenState.RESTING) {
			this.getNavigation().stop();
			this.setDeltaMovement(Vec3.ZERO);
			this.setRavenState(RavenState.PANICKING);
			this.triggerAnim("action_controller", "juvenile_resting_into_panicking");
			return;
		}

		if (this.getRavenState() != RavenState.STAND) return;

		this.getNavigation().stop();
		this.setDeltaMovement(Vec3.ZERO);
		this.setRavenState(RavenState.PANICKING);
		this.triggerAnim("action_controller", "juvenile_into_panic");
	}

	@Override
	public void leaveJuvenilePanicking() {
		if (this.getRavenState() != RavenState.PANICKING) return;

		this.setDeltaMovement(Vec3.ZERO);
		this.setRavenState(RavenState.STAND);
		this.triggerAnim("action_controller", "juvenile_out_of_panic");
	}

	@Override
	protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKilled) {
		if (this.isJuvenile()) return;
		super.dropFromLootTable(level, source, playerKilled);
	}

	@Override
	public void beginRevenge(LivingEntity target) {
		if (
				target == null
						|| !target.isAlive()
						|| target.isRemoved()
		) {
			return;
		}

		if (this.revengeTarget != target) this.cancelRevengeAirAttack();
		this.revengeTarget = target;
		this.lastKnownRevengePosition = target.position();
		this.groupAlarm = false;

		if (
				this.isResting()
		) {
			this.leaveResting();
			return;
		}
		if (
				this.isTakeoffBlocked()
		) {
			return;
		}

		this.enterFlying(true);

		this.setRavenState(
				RavenState.REVENGE
		);
	}

	/**
	 * Movement is stopped and the strike clip is cut only when a strike or retreat was actually
	 * running.
	 */
	private void cancelRevengeAirAttack() {
		boolean hadAttack = this.airAttackActive || this.airAttackRetreatTarget != null;
		this.airAttackActive = false;
		this.airAttackTicks = 0;
		this.airAttackTarget = null;
		this.airAttackRetreatTarget = null;
		if (hadAttack) {
			this.navigation.stop();
			this.setDeltaMovement(Vec3.ZERO);
			this.stopTriggeredAnim("action_controller", "attack_1_air");
		}
	}

	/**
	 * Only the current revenge target, alive in this level and not a creative or spectator player,
	 * can keep being struck.
	 */
	private boolean isValidRevengeAirAttackTarget(LivingEntity target) {
		return target != null
				&& target == this.revengeTarget
				&& target.isAlive()
				&& !target.isRemoved()
				&& target.level() == this.level()
				&& (!(target instanceof Player player)
				|| (!player.isCreative() && !player.isSpectator()));
	}

	@Override
	public void endRevenge() {
		this.cancelRevengeAirAttack();
		this.revengeTarget = null;
		this.lastKnownRevengePosition = null;
		this.setRavenState(this.onGround() ? RavenState.STAND : RavenState.FLYING);
	}

	@Override
	public LivingEntity getRevengeTarget() {
		return this.revengeTarget;
	}

	@Override
	public double getAirAttackDistance(LivingEntity target) {
		return Math.sqrt(target.getBoundingBox().distanceToSqr(this.position()));
	}

	@Override
	public void performAirAttack(LivingEntity target) {
		if (
				target == null
						|| !target.isAlive()
						|| target.isRemoved()
						|| this.airAttackActive
		) return;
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
		RavensTower.LOGGER.info("Raven air attack started: raven={}, target={}, distance={}", this.getUUID(), target.getUUID(), this.getAirAttackDistance(target));
		this.triggerAnim("action_controller", "attack_1_air");
	}

	@Override
	public Vec3 getLastKnownRevengePosition() {
		return this.lastKnownRevengePosition;
	}

	@Override
	public void updateLastKnownRevengePosition(
			Vec3 position
	) {
		if (position == null) return;
		this.lastKnownRevengePosition = position;
	}

	/**
	 * Damage grows with the group's revenge target count: 1 → 2, 2 → 2.5, 3 → 3, 4 or more → 3.5.
	 * An empty list or no group gives 2.
	 */
	private double getRevengeAttackDamage() {
		if (
				this.ravenGroup == null
		) {
			return 2.0D;
		}

		int targetCount =
				this.ravenGroup.getRevengeTargets().size();

		return switch (
				targetCount
				) {
			case 1 -> 2.0D;
			case 2 -> 2.5D;
			case 3 -> 3.0D;

			default -> targetCount >= 4
					? 3.5D
					: 2.0D;
		};
	}

	/**
	 * The strike hits on its fifth tick if the target is within 2 blocks, and ends on the tenth
	 * with a retreat. An invalid target cancels it at any tick.
	 */
	private void tickAirAttack() {
		if (!this.airAttackActive) return;
		if (!this.isValidRevengeAirAttackTarget(this.airAttackTarget)) {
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
		++this.airAttackTicks;
		if (this.airAttackTicks == 5) {
			LivingEntity target = this.airAttackTarget;
			if (target != null
					&& target.isAlive()
					&& this.getAirAttackDistance(target) <= 2.0
					&& this.level() instanceof ServerLevel serverLevel) {
				AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
				if (attackDamage != null) {
					double normalDamage = attackDamage.getBaseValue();
					// Attack damage is doubled for the hit only: with 3 revenge targets the strike
					// deals 6. The finally block restores the base value even if doHurtTarget
					// throws.
					attackDamage.setBaseValue(this.getRevengeAttackDamage() * 2.0);
					try {
						boolean hit = this.doHurtTarget(serverLevel, target);
						RavensTower.LOGGER.info("Raven air attack hit: raven={}, target={}, accepted={}", this.getUUID(), target.getUUID(), hit);
					} finally {
						attackDamage.setBaseValue(normalDamage);
					}
				} else this.doHurtTarget(serverLevel, target);
			}
		}
		if (this.airAttackTicks < 10) return;
		LivingEntity target = this.airAttackTarget;
		this.airAttackActive = false;
		this.airAttackTicks = 0;
		this.airAttackTarget = null;
		this.enterFlying(false);
		if (target == null || !target.isAlive()) return;
		// The retreat point is 5 blocks away from the target horizontally and 2.5 up, clamped into
		// the flight bounds. A raven directly above the target retreats toward +Z.
		Vec3 away = this.position().subtract(target.position());
		away = new Vec3(away.x, 0.0, away.z);
		if (away.lengthSqr() < 0.0001) away = new Vec3(0.0, 0.0, 1.0);
		away = away.normalize().scale(5.0);
		Vec3 retreat = this.position().add(away).add(0.0, 2.5, 0.0);
		double retreatY = this.clampFlightY(retreat.x, retreat.z, retreat.y);
		this.airAttackRetreatTarget = new Vec3(retreat.x, retreatY, retreat.z);
		this.navigation.moveTo(this.airAttackRetreatTarget.x, this.airAttackRetreatTarget.y, this.airAttackRetreatTarget.z, 1.25);
	}

	@Override
	public void finishAirAttackRetreat() {
		this.airAttackRetreatTarget = null;
	}

	@Override
	public void die(DamageSource source) {
		Entity attacker = source.getEntity();
		RavenGroup group = this.ravenGroup;
		if (!this.isJuvenile()) RavensTower.LOGGER.info("Adult raven died: id={}, source={}, attacker={}, position={}, state={}", this.getUUID(), source.getMsgId(), attacker == null ? "none" : attacker.getUUID(), this.position(), this.getRavenState());
		super.die(source);
		if (this.isTamed() && this.level() instanceof ServerLevel serverLevel)
			RavenTowerSavedData.get(serverLevel.getServer()).forgetDeadTamedRaven(this.getUUID());
		if (group == null) return;
		group.remove(this);
		if (this.level() instanceof ServerLevel nestLevel) group.endEmptyNestingIfGroupGone(nestLevel);
		if (!(attacker instanceof Player player)) return;

		// Killing a nesting juvenile starts a defense attack while other juveniles remain.
		// Otherwise nesting ends and plain revenge starts. Killing an adult always starts revenge.
		if (
				this.isJuvenile()
						&& group.isNesting()
		) {
			if (
					group.getJuvenileCount()
							> 0
			) {
				group.startNestingDefenseAttack(player);
			} else {
				group.endNesting(
						this.level().getGameTime()
				);

				group.startRevenge(player);
			}

			return;
		}

		group.startRevenge(player);
	}

	/**
	 * Adds one tick of age per server tick; at 24000 ticks the juvenile becomes an adult.
	 */
	private void tickJuvenileGrowth() {
		if (!this.isJuvenile()) return;

		int newAge =
				this.getJuvenileAge() + 1;

		this.setJuvenileAge(
				newAge
		);

		if (
				newAge < JUVENILE_GROWTH_TICKS
		) {
			return;
		}

		this.becomeAdult();
	}

	private void becomeAdult() {
		if (!this.isJuvenile()) return;

		RavenGroup group =
				this.getRavenGroup();

		// Group capacity is checked before the raven stops counting as a juvenile, so a full group
		// is detected correctly.
		boolean groupHasAdultSpace =
				group == null
						|| group.getAdultCount()
						< RavenGroup.MAX_ADULTS;

		this.setJuvenile(false);
		this.setJuvenileAge(JUVENILE_GROWTH_TICKS);
		if (this.level() instanceof ServerLevel serverLevel)
			serverLevel.sendParticles(
					ParticleTypes.HAPPY_VILLAGER,
					this.getX(),
					this.getY() + 0.5D,
					this.getZ(),
					8,
					0.25D,
					0.25D,
					0.25D,
					0.0D
			);

		if (
				group != null
						&& group.isNesting()
						&& group.getNestPos() != null
		) {
			this.leavingNestAfterGrowth = true;
			this.growthNestGroup = group;
		}

		// A new adult in a group that already has RavenGroup.MAX_ADULTS adults leaves it.
		if (
				!groupHasAdultSpace
						&& group != null
		) {
			this.setRavenGroup(null);
		}

		this.navigation.stop();
		this.setNoGravity(false);
		this.useGroundMovement();
		this.setRavenState(RavenState.STAND);
		this.refreshDimensions();

		// A raven that grew up at a nest flies up to 3 blocks above it. The group is notified
		// later by tickLeavingNestAfterGrowth.
		if (
				this.leavingNestAfterGrowth
		) {
			this.enterIdleFlying();

			BlockPos nestPos =
					this.growthNestGroup
							.getNestPos();

			if (nestPos != null) {
				double targetX =
						nestPos.getX() + 0.5D;

				double targetY =
						nestPos.getY() + 3.0D;

				double targetZ =
						nestPos.getZ() + 0.5D;

				this.navigation.moveTo(
						targetX,
						targetY,
						targetZ,
						1.0D
				);
			}
		}
	}

	/**
	 * Waits until the new adult is 2 blocks (squared 4) from the nest centre before notifying the
	 * group. If the nest has disappeared, the tracking is dropped without notice.
	 */
	private void tickLeavingNestAfterGrowth() {
		if (!this.leavingNestAfterGrowth) return;
		if (this.growthNestGroup == null) return;

		BlockPos nestPos =
				this.growthNestGroup
						.getNestPos();

		if (nestPos == null) {
			this.leavingNestAfterGrowth =
					false;

			this.growthNestGroup =
					null;

			return;
		}

		double nestCenterX =
				nestPos.getX() + 0.5D;

		double nestCenterY =
				nestPos.getY() + 0.5D;

		double nestCenterZ =
				nestPos.getZ() + 0.5D;

		double distanceSqr =
				this.distanceToSqr(
						nestCenterX,
						nestCenterY,
						nestCenterZ
				);

		if (
				distanceSqr < 4.0D
		) {
			return;
		}

		RavenGroup group =
				this.growthNestGroup;

		this.leavingNestAfterGrowth =
				false;

		this.growthNestGroup =
				null;

		group.onJuvenileBecameAdult(
				this.level().getGameTime()
		);
	}

	@Override
	public void move(MoverType type, Vec3 requested) {
		// Wild ravens stop before moving out of usable habitat.
		if (!this.level().isClientSide() && type == MoverType.SELF && !this.isTamed() && !this.isLeashed()
				&& !this.isJuvenile() && !this.isFalling() && RavenWildHabitat.canUse(this, this.blockPosition())) {
			int steps = Math.max(1, (int) Math.ceil(requested.length() / 0.25));
			for (int i = 1; i <= steps; ++i) {
				Vec3 point = this.position().add(requested.scale((double) i / steps));
				if (!RavenWildHabitat.canUse(this, BlockPos.containing(point))) {
					this.navigation.stop();
					this.setDeltaMovement(Vec3.ZERO);
					this.setSpeed(0.0F);
					requested = Vec3.ZERO;
					break;
				}
			}
		}
		// Keep controlled flight above the minimum flight height.
		if (!this.level().isClientSide() && this.isControlledAirState() && !this.isLeashed() && !this.landingInProgress
				&& !this.isPerformingBreedingTask() && !this.airAttackActive) {
			double floor = this.getMinimumFlightY(this.getX() + requested.x, this.getZ() + requested.z);
			if (this.getY() + requested.y < floor) {
				requested = this.getY() >= floor
						? new Vec3(requested.x, floor - this.getY(), requested.z)
						: new Vec3(requested.x, Math.max(0.12, requested.y), requested.z);
			}
		}
		// Short idle flights never overshoot the wanted point horizontally.
		if (!this.level().isClientSide() && this.isControlledAirState() && this.entityData.get(DATA_SHORT_IDLE_FLIGHT)
				&& !this.airAttackActive) {
			double dx = this.getMoveControl().getWantedX() - this.getX();
			double dz = this.getMoveControl().getWantedZ() - this.getZ();
			double remaining = Math.sqrt(dx * dx + dz * dz);
			double length = Math.sqrt(requested.x * requested.x + requested.z * requested.z);
			if (remaining <= 0.04) {
				requested = new Vec3(0.0, requested.y, 0.0);
				this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
			} else if (length > remaining) {
				requested = new Vec3(requested.x * remaining / length, requested.y, requested.z * remaining / length);
			}
		}
		// Limit how steeply a flying raven may descend relative to its horizontal speed.
		if (!this.level().isClientSide() && this.getRavenState() == RavenState.FLYING && !this.landingInProgress
				&& !this.isPerformingBreedingTask() && !this.airAttackActive && !this.isLeashed() && !this.isTakeoffBlocked()
				&& requested.y < 0.0) {
			double horizontal = Math.sqrt(requested.x * requested.x + requested.z * requested.z);
			double maximumDescent = Math.max(0.04, Math.min(0.16, horizontal * 0.5));
			if (requested.y < -maximumDescent) {
				requested = new Vec3(requested.x, -maximumDescent, requested.z);
				Vec3 velocity = this.getDeltaMovement();
				if (velocity.y < -maximumDescent) this.setDeltaMovement(velocity.x, -maximumDescent, velocity.z);
			}
		}
		// A leashed raven stays close to the ground.
		if (!this.level().isClientSide() && this.isLeashed() && this.isControlledAirState()) {
			double maximumY = this.getSolidTerrainY(this.getX() + requested.x, this.getZ() + requested.z) + 1.0;
			if (this.isTamed()) maximumY = Math.min(maximumY,
					this.getTamedCeilingY(this.getX() + requested.x, this.getZ() + requested.z) - this.getBbHeight() - 0.05);
			double allowedRise = Math.max(0.0, maximumY - this.getY());
			if (requested.y > allowedRise) {
				requested = new Vec3(requested.x, allowedRise, requested.z);
				Vec3 velocity = this.getDeltaMovement();
				if (velocity.y > allowedRise) this.setDeltaMovement(velocity.x, allowedRise, velocity.z);
			}
		}
		super.move(type, requested);
	}

	@Override
	public boolean isControlledAirState() {
		RavenState state = this.getRavenState();
		return state == RavenState.FLYING || state == RavenState.IDLE_FLYING
				|| state == RavenState.FLEEING || state == RavenState.REVENGE;
	}

	private void enforceMovementPhysics() {
		// The short-flight flag is cleared outside air states so it cannot carry over into ground
		// animations.
		if (!this.isControlledAirState()) this.entityData.set(DATA_SHORT_IDLE_FLIGHT, false);
		RavenState state = this.getRavenState();
		// An adult that loses its footing takes off instead of falling.
		if (!this.isJuvenile() && (state == RavenState.STAND || state == RavenState.WALK || state == RavenState.HOP)
				&& !this.onGround() && !this.isInWater() && !this.isLeashed() && !this.isTakeoffBlocked()
				&& (state != RavenState.HOP || !this.isValidGroundSupport(this.blockPosition().below()))
				&& this.level().noCollision(this, this.getBoundingBox().move(0.0, -0.05, 0.0))) {
			Vec3 d = this.getDeltaMovement();
			if (d.x * d.x + d.z * d.z > 0.0001) this.enterFlying(false);
			else this.enterIdleFlying();
		}
		if (this.isControlledAirState()) {
			this.setNoGravity(true);
			if (!this.landingInProgress && !this.isPerformingBreedingTask() && !this.airAttackActive && !this.isLeashed()
					&& !RavenWildFlightMotion.isCalmWild(this)) {
				double minY = this.getMinimumFlightY(this.getX(), this.getZ());
				double maxY = this.getMaximumFlightY(this.getX(), this.getZ());
				Vec3 movement = this.getDeltaMovement();
				double horizontalSpeed = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
				// The minimum is raised to the terrain minimum 4 blocks ahead, so the raven climbs
				// before reaching rising ground; the maximum still caps it.
				if (horizontalSpeed > 0.001 && !this.isWildInsideBuilding()) {
					// Look ahead along the flight direction so rising terrain is cleared in time.
					double lookAheadDistance = 4.0;
					double lookAheadX = this.getX() + movement.x / horizontalSpeed * lookAheadDistance;
					double lookAheadZ = this.getZ() + movement.z / horizontalSpeed * lookAheadDistance;
					double aheadMinY = this.getMinimumFlightY(lookAheadX, lookAheadZ);
					minY = Math.min(Math.max(minY, aheadMinY), maxY);
				}
				// Out-of-bounds height is corrected by aiming the move control at the clamped
				// height. When the path there collides, the navigation path is recomputed instead.
				if (this.getY() < minY || this.getY() > maxY) {
					double correctedY = Math.max(minY, Math.min(this.getY(), maxY));
					double wantedX = this.navigation.isDone() ? this.getX() : this.getMoveControl().getWantedX();
					double wantedZ = this.navigation.isDone() ? this.getZ() : this.getMoveControl().getWantedZ();
					Vec3 correction = new Vec3(wantedX - this.getX(), correctedY - this.getY(), wantedZ - this.getZ());
					if (this.level().noCollision(this, this.getBoundingBox().expandTowards(correction)))
						this.getMoveControl().setWantedPosition(wantedX, correctedY, wantedZ, 0.55);
					else if (!this.navigation.isDone()) this.navigation.recomputePath();
				}
			}
			return;
		}
		// Falling keeps gravity on so the knocked-down raven drops.
		if (this.isFalling()) {
			this.setNoGravity(false);
			return;
		}
		if (!this.onGround() && (this.getRavenState() == RavenState.FLYING || this.getRavenState() == RavenState.IDLE_FLYING
				|| this.getRavenState() == RavenState.FLEEING || this.getRavenState() == RavenState.REVENGE)) {
			this.setRavenState(RavenState.FLYING);
			this.setNoGravity(true);
			return;
		}
		// Every ground state leaves with gravity on.
		this.setNoGravity(false);
	}

	@Override
	public void tick() {
        if (!this.level().isClientSide() && this.isLeashed() && this.isFleeing()) {
            this.endFleeing();
            this.clearFleeThreat();
            this.clearGroupAlarm();
        }
        if (!this.level().isClientSide() && this.isTamed()
				&& RavenEntityConversion.migrateLoaded(this)) return;
		if (!this.level().isClientSide()) {
			if (--this.groupJoinCooldown <= 0) {
				this.groupJoinCooldown = 40;
				this.tryJoinNearbyGroup();
			}
			if (this.ravenGroup != null) this.ravenGroup.tick(this);
		}
		super.tick();

		if (
				this.level().isClientSide()
		) {
			return;
		}
		if (this.isTamed()) {
			// Tamed ravens may path through doors; wild ravens keep the constructor's door
			// settings.
			this.groundNavigation.getNodeEvaluator().setCanPassDoors(true);
			this.flyingNavigation.getNodeEvaluator().setCanPassDoors(true);
		}
		// Every 20 ticks a tamed raven refreshes its record in the tower saved data and tries
		// automatic registration.
		if (this.isTamed()
				&& this.tickCount % 20 == 0
				&& this.level() instanceof ServerLevel serverLevel) {
			RavenTowerSavedData data = RavenTowerSavedData.get(serverLevel.getServer());
			data.rememberTamedRaven(this);
			data.tryAutoRegisterRaven(this);
		}
		this.tickJuvenileGrowth();
		this.tickLeavingNestAfterGrowth();
		this.syncMovementSystemToState();
		this.updateLeashFlightState();
		this.enforceMovementPhysics();
		this.tickFalling();
		this.tickAirAttack();
		RavenGroundSeparation.separateAdults(this);
		if (this.isJuvenile() && this.ravenGroup != null
				&& this.ravenGroup.getNestPos() != null
				&& this.ravenGroup.isInNestDimension(this)) {
			RavenNestPlacement.constrainJuvenile(this, this.ravenGroup.getNestPos());
			RavenNestPlacement.separateJuveniles(this, this.ravenGroup.getNestPos());
		}
		// Revenge resumes every tick while the target lives and the raven is free to fly, which
		// completes the takeoff that beginRevenge skipped for a resting raven.
		if (this.revengeTarget != null && this.revengeTarget.isAlive() && !this.revengeTarget.isRemoved() && !this.isInRevenge() && !this.isResting()
				&& !this.isFalling() && !this.isTakeoffBlocked()) this.beginRevenge(this.revengeTarget);

		if (
				this.isInWater()
						&& !this.isFalling()
		) {
			if (
					!this.isSwimmingState()
			) {
				this.enterSwimming();
			}

			Vec3 movement =
					this.getDeltaMovement();

			LivingEntity swimmingThreat = this.getFleeThreat();
			// A raven that cannot take off swims directly away from its flee threat at speed 0.12.
			// Any raven in water gets at least 0.05 upward velocity so it stays afloat.
			if (this.isTakeoffBlocked() && swimmingThreat != null) {
				double dx = this.getX() - swimmingThreat.getX();
				double dz = this.getZ() - swimmingThreat.getZ();
				double horizontalLength = Math.sqrt(dx * dx + dz * dz);
				if (horizontalLength > 0.001) {
					double swimX = dx / horizontalLength, swimZ = dz / horizontalLength;
					this.setYRot((float) (Math.atan2(swimZ, swimX) * (180.0 / Math.PI) - 90.0));
					this.yBodyRot = this.getYRot();
					this.setSpeed(0.12F);
					this.setXxa(0.0F);
					this.setZza(1.0F);
				}
				if (movement.y < 0.05) {
					this.setDeltaMovement(movement.x, 0.05D, movement.z);
				}
			} else {
				this.setXxa(0.0F);
				this.setZza(0.0F);

				if (movement.y < 0.05) {
					this.setDeltaMovement(movement.x, 0.05D, movement.z);
				}
			}

			// Ravens able to fly leave water straight into flight on the same tick.
			if (!this.isTakeoffBlocked() && !this.isLeashed()) this.leaveWaterIntoFlight();
		} else if (
				this.isSwimmingState()
		) {
			// After leaving water a swimming raven stands if grounded, otherwise takes off when it
			// can.
			if (
					this.onGround()
			) {
				this.setRavenState(RavenState.STAND);
				this.useGroundMovement();
				this.setNoGravity(false);
			} else if (
					!this.isTakeoffBlocked()
			) {
				this.leaveWaterIntoFlight();
			}
		}
	}

	@Override
	protected float getSoundVolume() {
		return 0.35F;
	}

	/**
	 * Keyframe sound names may carry a four-character extension, which is stripped before
	 * matching. Names not listed play nothing.
	 */
	private void playWildAnimationSound(String name) {
		if (name == null) {
			return;
		}

		if (name.endsWith(".mp3") || name.endsWith(".ogg")) {
			name = name.substring(0, name.length() - 4);
		}

		SoundEvent sound = switch (name) {
			case "flying_into_stand_idle" -> ModSounds.FLYING_INTO_STAND_IDLE.get();
			case "attack_1_air" -> ModSounds.ATTACK_1_AIR.get();
			case "baby_raven_ambient" -> ModSounds.BABY_RAVEN_AMBIENT.get();
			default -> null;
		};

		if (sound != null) this.playSound(sound, 0.35F, 1.0F);
	}

	@Override
	protected SoundEvent getAmbientSound() {
		return this.isJuvenile()
				? ModSounds.BABY_RAVEN_AMBIENT.get()
				: ModSounds.RAVEN_AMBIENT.get();
	}

	@Override
	public void setFollowingTamedOwnerRoute(boolean following) {
		this.followingTamedOwnerRoute = following;
	}

	@Override
	@Nullable
	public Vec3 findTamedOwnerFlightPosition(Player owner) {
		if (!this.isTamed() || owner == null || !owner.isAlive()
				|| owner.level() != this.level()
				|| !owner.getUUID().equals(this.getRavenOwnerUUID())) return null;
		double x = owner.getX(), z = owner.getZ();
		double minimumY = owner.getY() + 0.05;
		double maximumY = this.getTamedCeilingY(x, z, owner.getY()) - this.getBbHeight() - 0.05;
		if (maximumY < minimumY) return null;
		double preferredY = Math.min(owner.getY() + MIN_FLIGHT_HEIGHT, maximumY);
		int steps = (int) Math.ceil((preferredY - minimumY) / 0.25);
		for (int step = 0; step <= steps; ++step) {
			double y = Math.max(minimumY, preferredY - step * 0.25);
			Vec3 candidate = new Vec3(x, y, z);
			if (this.level().noCollision(this, this.getBoundingBox().move(candidate.subtract(this.position())))) return candidate;
		}
		return null;
	}

	/**
	 * Only a switch between flying and idle flying is locked, until flightStateLockedUntil, and
	 * never while landing; every other state change passes.
	 */
	private boolean isFlightStateChangeLocked(RavenState requested) {
		RavenState current = this.getRavenState();
		boolean switchingFlightState =
				(current == RavenState.FLYING && requested == RavenState.IDLE_FLYING)
						|| (current == RavenState.IDLE_FLYING && requested == RavenState.FLYING);
		return switchingFlightState && !this.isLandingInProgress() && this.level().getGameTime() < this.flightStateLockedUntil;
	}
}
