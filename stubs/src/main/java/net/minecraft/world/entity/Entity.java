// Stand-in for Minecraft's Entity: not the real class.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

/**
 * Anything in a level that is not a block: position, motion, box, rotations, ids, riding,
 * custom name, removal and saving. move() applies motion against the level's block
 * collision boxes.
 */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double fallDistance;
    public int tickCount;
    public int invulnerableTime;
    public boolean noPhysics;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean invulnerable;
    private boolean invisible;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    @Nullable
    public PortalProcessor portalProcess;
    private int portalCooldown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(0.0, 0.0, 0.0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** Moves the entity into another level object (dimension change, or a level made later). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    // ---- position, box, rotation ----

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public ChunkPos chunkPosition() {
        return ChunkPos.containing(blockPosition);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = makeBoundingBox();
    }

    /** Places the entity and turns it, as when it is first put into a level. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /**
     * Always STANDING in this stub, while Minecraft reads the pose from the entity's synced data.
     */
    public Pose getPose() {
        return Pose.STANDING;
    }

    /** Reads the dimensions again (they may depend on the entity's state) and rebuilds the box. */
    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
        this.bb = makeBoundingBox();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    /** The unit vector the entity looks along (yaw 0 faces +Z, pitch up is negative). */
    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) setDeltaMovement(deltaMovement.add(0.0, -gravity, 0.0));
    }

    /** Adds input (strafe, up, forward), turned by the yaw and scaled by speed, to the motion. */
    public void moveRelative(float speed, Vec3 input) {
        double lengthSqr = input.lengthSqr();
        if (lengthSqr < 1.0E-7) return;
        Vec3 scaled = (lengthSqr > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        setDeltaMovement(deltaMovement.add(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }

    /** Moves by the given step, stopped by the level's block collision boxes. */
    public void move(MoverType type, Vec3 movement) {
        // The MoverType is ignored here, while Minecraft's move handles piston pushes on their own
        // path and, after moving, applies the block speed factor and the effects of the blocks
        // touched.
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > 1.0E-14) {
            setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        }
        boolean xCollided = Math.abs(movement.x - allowed.x) > 1.0E-5;
        boolean zCollided = Math.abs(movement.z - allowed.z) > 1.0E-5;
        this.horizontalCollision = xCollided || zCollided;
        this.verticalCollision = Math.abs(movement.y - allowed.y) > 1.0E-5;
        boolean landed = verticalCollision && movement.y < 0.0;
        setOnGround(landed);
        checkFallDamage(allowed.y, landed);
        if (horizontalCollision) {
            setDeltaMovement(xCollided ? 0.0 : deltaMovement.x, deltaMovement.y, zCollided ? 0.0 : deltaMovement.z);
        }
        if (verticalCollision) {
            setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        }
    }

    public float maxUpStep() {
        return 0.0F;
    }

    protected Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        if (movement.lengthSqr() == 0.0) return movement;
        List<AABB> obstacles = collisionBoxes(box.expandTowards(movement.x, movement.y, movement.z));
        Vec3 allowed = collideBoxes(movement, box, obstacles);
        float step = maxUpStep();
        boolean horizontalBlocked = allowed.x != movement.x || allowed.z != movement.z;
        if (step > 0.0F && horizontalBlocked && (onGround() || movement.y < 0.0 && allowed.y != movement.y)) {
            // Try to climb a low edge: rise by the step height, move across, then settle down.
            AABB start = box;
            List<AABB> stepObstacles = collisionBoxes(start.expandTowards(movement.x, step, movement.z));
            Vec3 up = collideBoxes(new Vec3(0.0, step, 0.0), start, stepObstacles);
            Vec3 across = collideBoxes(new Vec3(movement.x, 0.0, movement.z), start.move(0.0, up.y, 0.0), stepObstacles);
            Vec3 down = collideBoxes(new Vec3(0.0, -up.y + Math.min(0.0, movement.y), 0.0),
                    start.move(across.x, up.y, across.z), stepObstacles);
            Vec3 stepped = new Vec3(across.x, up.y + down.y, across.z);
            if (stepped.horizontalDistanceSqr() > allowed.horizontalDistanceSqr() + 1.0E-7) return stepped;
        }
        return allowed;
    }

    private List<AABB> collisionBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : level.getBlockCollisions(this, area)) boxes.addAll(shape.toAabbs());
        return boxes;
    }

    private static Vec3 collideBoxes(Vec3 movement, AABB box, List<AABB> obstacles) {
        double dx = movement.x;
        double dy = movement.y;
        double dz = movement.z;
        if (dy != 0.0) {
            for (AABB o : obstacles) dy = clipY(o, box, dy);
            box = box.move(0.0, dy, 0.0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            for (AABB o : obstacles) dz = clipZ(o, box, dz);
            box = box.move(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            for (AABB o : obstacles) dx = clipX(o, box, dx);
            box = box.move(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) {
            for (AABB o : obstacles) dz = clipZ(o, box, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    private static final double EPS = 1.0E-7;

    private static boolean overlaps(double aMin, double aMax, double bMin, double bMax) {
        return aMin < bMax - EPS && aMax > bMin + EPS;
    }

    private static double clipX(AABB o, AABB b, double d) {
        if (!overlaps(b.minY, b.maxY, o.minY, o.maxY) || !overlaps(b.minZ, b.maxZ, o.minZ, o.maxZ)) return d;
        if (d > 0.0 && o.minX >= b.maxX - EPS) return Math.min(d, o.minX - b.maxX);
        if (d < 0.0 && o.maxX <= b.minX + EPS) return Math.max(d, o.maxX - b.minX);
        return d;
    }

    private static double clipY(AABB o, AABB b, double d) {
        if (!overlaps(b.minX, b.maxX, o.minX, o.maxX) || !overlaps(b.minZ, b.maxZ, o.minZ, o.maxZ)) return d;
        if (d > 0.0 && o.minY >= b.maxY - EPS) return Math.min(d, o.minY - b.maxY);
        if (d < 0.0 && o.maxY <= b.minY + EPS) return Math.max(d, o.maxY - b.minY);
        return d;
    }

    private static double clipZ(AABB o, AABB b, double d) {
        if (!overlaps(b.minX, b.maxX, o.minX, o.maxX) || !overlaps(b.minY, b.maxY, o.minY, o.maxY)) return d;
        if (d > 0.0 && o.minZ >= b.maxZ - EPS) return Math.min(d, o.minZ - b.maxZ);
        if (d < 0.0 && o.maxZ <= b.minZ + EPS) return Math.max(d, o.maxZ - b.minZ);
        return d;
    }

    protected void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            if (fallDistance > 0.0 && level instanceof ServerLevel) {
                // Damage goes straight to causeFallDamage with multiplier 1, while Minecraft hands
                // the landing to the block below through its fallOn, which some blocks use to
                // soften or change the fall.
                causeFallDamage(fallDistance, 1.0F, new DamageSource("fall"));
            }
            fallDistance = 0.0;
        } else if (isNoGravity() || isInWater()) {
            // Held up (flying, hovering) or in water: not falling.
            fallDistance = 0.0;
        } else if (dy < 0.0) {
            fallDistance -= dy;
        }
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // Returns false and does nothing else in this stub, while Minecraft's Entity passes the
        // fall on to its passengers unless the type is immune to fall damage.
        return false;
    }

    public boolean isInWater() {
        // Checks only the fluid at blockPosition, while Minecraft's isInWater returns a flag that
        // is updated each tick from the fluids touching the whole box.
        return level.getFluidState(blockPosition).is(FluidTags.WATER);
    }

    public boolean isInLava() {
        return level.getFluidState(blockPosition).is(FluidTags.LAVA);
    }

    // ---- pushing ----

    public boolean isPushable() {
        return false;
    }

    /** Pushes this entity and the other apart when their boxes overlap. */
    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || this.noPhysics) return;
        double dx = other.getX() - this.getX();
        double dz = other.getZ() - this.getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01) return;
        double d = Math.sqrt(max);
        dx /= d;
        dz /= d;
        double factor = Math.min(1.0, 1.0 / d);
        dx *= factor * 0.05;
        dz *= factor * 0.05;
        if (!this.isVehicle() && this.isPushable()) this.push(-dx, 0.0, -dz);
        if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    // ---- distances ----

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Only motion history, riding, invulnerability time, the tick count and portals are
        // handled here, while Minecraft's baseTick also deals with fluids, fire, lava and falling
        // out of the world.
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        this.yRotO = getYRot();
        this.xRotO = getXRot();
        if (vehicle != null && vehicle.isRemoved()) stopRiding();
        if (invulnerableTime > 0) invulnerableTime--;
        tickCount++;
        if (level instanceof ServerLevel && !isPassenger()) handlePortal();
    }

    // ---- portals

    private static final int PORTAL_COOLDOWN = 300;

    /// Standing in a portal block starts (or goes on with) portalProcess; once the wait is over
    /// the portal's destination is reached through teleport. After a journey the entity must
    /// step out of any portal and stay out for the cooldown before the next one.
    private void handlePortal() {
        BlockPos inside = portalBlockInside();
        if (inside == null || portalCooldown > 0) {
            portalProcess = null;
            portalCooldown = inside == null ? Math.max(0, portalCooldown - 1) : PORTAL_COOLDOWN;
            return;
        }
        Portal portal = (Portal) level.getBlockState(inside).getBlock();
        if (portalProcess == null || !portalProcess.isSamePortal(portal))
            portalProcess = new PortalProcessor(portal, inside);
        if (!portalProcess.tickInside(getPortalWaitTime()))
            return;
        TeleportTransition transition = portal.getPortalDestination((ServerLevel) level, this, inside);
        if (transition == null)
            return;
        portalCooldown = PORTAL_COOLDOWN;
        teleport(transition);
    }

    /// The lowest portal block the entity's box is in, or null.
    @Nullable
    private BlockPos portalBlockInside() {
        AABB box = getBoundingBox().inflate(-1.0E-3);
        BlockPos found = null;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (level.getBlockState(pos).getBlock() instanceof Portal && (found == null || pos.getY() < found.getY()))
                found = pos;
        }
        return found;
    }

    /// Ticks an entity stands in a portal before it is carried.
    protected int getPortalWaitTime() {
        return 0;
    }

    /// Moves this entity to the transition's position; into another level it leaves its level's
    /// list and joins the other (a mixin target: the entity leaving for another dimension).
    @Nullable
    public Entity teleport(TeleportTransition transition) {
        if (isRemoved())
            return null;
        ServerLevel destination = transition.newLevel();
        if (level != destination) {
            stopRiding();
            ejectPassengers();
            level.removeEntityFromList(this);
            setLevel(destination);
        }
        setPos(transition.position());
        if (!destination.entitiesView().contains(this))
            destination.addFreshEntity(this);
        return this;
    }

    /** A passenger's tick: its vehicle carries it. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    // ---- state ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isInvisibleTo(Player player) {
        // No team check is made here, while Minecraft lets members of a team that can see friendly
        // invisibles see each other.
        return !player.isSpectator() && isInvisible();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    /** Damage on the server; plain entities take none. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    /** A player's right click on the entity. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** A player touching the entity (item pickup and the like). */
    public void playerTouch(Player player) {
    }

    /**
     * Plays nothing in this stub, while Minecraft's Entity plays the sound at its position unless
     * the entity is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    @Nullable
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack.copy());
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- names ----

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    // ---- removal ----

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        this.removalReason = reason;
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
    }

    /**
     * Only KILLED and DISCARDED exist in this stub, and both destroy the entity and are never
     * saved, so save() returns false for every removed entity. Minecraft also has reasons for
     * chunk unloading and dimension change, and some of these keep the entity saved.
     */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    // ---- riding ----

    /** Mounts the vehicle; without force, only when the vehicle takes this passenger. */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) {
            if (v == this) return false;
        }
        if (!force && (!vehicle.canAddPassenger(this) || isShiftKeyDown())) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return vehicle != null && vehicle == other.vehicle || vehicle == other || other.vehicle == this;
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    public void positionRider(Entity passenger) {
        if (!hasPassenger(passenger)) return;
        passenger.setPos(getPassengerRidingPosition(passenger));
    }

    /** Where a passenger sits: on top of this entity's box. */
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(0.0, getBbHeight(), 0.0);
    }

    // ---- saving ----

    /** Writes "id" (the type's key) and the entity's data; false when it should not be saved. */
    public boolean save(ValueOutput output) {
        if (isRemoved() && !removalReason.shouldSave()) return false;
        Identifier key = EntityType.getKey(type);
        if (key == null) return false;
        output.putString("id", key.toString());
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        // Position, motion and rotation go under separate keys here (X, MotionX, Yaw and so on),
        // and the UUID and custom name are plain strings. Minecraft writes Pos, Motion and
        // Rotation lists, the UUID as an int array and the name as a text component, so the two
        // formats do not read each other's data.
        output.putDouble("X", getX());
        output.putDouble("Y", getY());
        output.putDouble("Z", getZ());
        output.putDouble("MotionX", deltaMovement.x);
        output.putDouble("MotionY", deltaMovement.y);
        output.putDouble("MotionZ", deltaMovement.z);
        output.putFloat("Yaw", getYRot());
        output.putFloat("Pitch", getXRot());
        output.putDouble("FallDistance", fallDistance);
        output.putBoolean("OnGround", onGround());
        output.putBoolean("Invulnerable", invulnerable);
        output.putString("UUID", uuid.toString());
        if (customName != null) output.putString("CustomName", customName.getString());
        if (customNameVisible) output.putBoolean("CustomNameVisible", true);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (invisible) output.putBoolean("Invisible", true);
        output.putInt("TicksLived", tickCount);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        setPos(input.getDoubleOr("X", 0.0), input.getDoubleOr("Y", 0.0), input.getDoubleOr("Z", 0.0));
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        setDeltaMovement(input.getDoubleOr("MotionX", 0.0), input.getDoubleOr("MotionY", 0.0), input.getDoubleOr("MotionZ", 0.0));
        setYRot(input.getFloatOr("Yaw", 0.0F));
        setXRot(input.getFloatOr("Pitch", 0.0F));
        this.yRotO = getYRot();
        this.xRotO = getXRot();
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        this.fallDistance = input.getDoubleOr("FallDistance", 0.0);
        setOnGround(input.getBooleanOr("OnGround", false));
        this.invulnerable = input.getBooleanOr("Invulnerable", false);
        input.getString("UUID").ifPresent(s -> {
            try {
                this.uuid = UUID.fromString(s);
            } catch (IllegalArgumentException ignored) {
            }
        });
        this.customName = input.getString("CustomName").map(s -> (Component) Component.literal(s)).orElse(null);
        this.customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        this.noGravity = input.getBooleanOr("NoGravity", false);
        this.invisible = input.getBooleanOr("Invisible", false);
        this.tickCount = input.getIntOr("TicksLived", 0);
        readAdditionalSaveData(input);
        refreshDimensions();
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    /** Copies another entity's saved state (all but its UUID) into this one, as conversions do. */
    public void restoreFrom(Entity other) {
        TagValueOutput output = TagValueOutput.create();
        other.saveWithoutId(output);
        output.discard("UUID");
        load(new TagValueInput(output.buildResult()));
        this.portalProcess = other.portalProcess;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + ", id=" + id + ", pos=" + position + "]";
    }
}
