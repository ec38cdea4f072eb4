// Stand-in for Minecraft's LivingEntity: not the real class.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * An entity with health, attributes, effects and equipment. Each tick it runs aiStep: the
 * mob's AI (Mob), jumping, then travel, which turns the movement inputs (xxa, yya, zza) and
 * the speed into motion and moves.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    protected boolean dead;
    protected float lastHurt;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    private float speed;
    protected boolean jumping;
    private int noJumpDelay;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private Player lastHurtByPlayer;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        // Minecraft needs default attributes registered for each living type and fails without
        // them, but this stub falls back to the plain living set.
        this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        this.health = getMaxHealth();
        this.yBodyRot = getYRot();
        this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Minecraft's living set has more entries, such as scale, jump strength and fall damage
        // multiplier, but this stub lists only these.
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.GRAVITY)
                .add(Attributes.STEP_HEIGHT);
    }

    // ---- attributes ----

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    // ---- damage and death ----

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerable() || isRemoved();
    }

    /**
     * Damage on the server. Hits within the invulnerability ticks only count by what they exceed
     * the last hit. Fires Fabric's AFTER_DAMAGE, and dies when health reaches 0.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (amount < 0.0F) amount = 0.0F;
        float base = amount;
        float taken;
        boolean fresh;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            taken = actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            taken = actuallyHurt(level, source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
            fresh = true;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity livingAttacker) {
            setLastHurtByMob(livingAttacker);
            livingAttacker.setLastHurtMob(this);
            if (attacker instanceof Player player) lastHurtByPlayer = player;
        }
        Entity direct = source.getDirectEntity();
        if (fresh && direct != null) {
            double dx = direct.getX() - getX();
            double dz = direct.getZ() - getZ();
            knockback(0.4, dx, dz);
        }
        if (isDeadOrDying()) {
            die(source);
        } else {
            // As Fabric's event: after damage that did not kill (a kill fires AFTER_DEATH instead).
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, taken, false);
        }
        return true;
    }

    /** Applies armour and takes the rest off health; returns what was taken. */
    protected float actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return 0.0F;
        // Only armour lowers the damage here, while Minecraft also applies Resistance, protection
        // enchantments and absorption hearts.
        float afterArmor = getDamageAfterArmorAbsorb(source, amount);
        if (afterArmor != 0.0F) setHealth(getHealth() - afterArmor);
        return afterArmor;
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        hurtArmor(source, amount);
        float armor = (float) getAttributeValue(Attributes.ARMOR);
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        if (armor <= 0.0F) return amount;
        float defense = Math.min(20.0F, Math.max(armor / 5.0F, armor - amount / (2.0F + toughness / 4.0F)));
        return amount * (1.0F - defense / 25.0F);
    }

    protected void hurtArmor(DamageSource source, float amount) {
    }

    /** Wears down the equipment in the given slots by the damage. */
    protected void doHurtEquipment(DamageSource source, float amount, EquipmentSlot... slots) {
        if (amount <= 0.0F) return;
        int wear = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : slots) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && stack.has(DataComponents.MAX_DAMAGE)) stack.hurtAndBreak(wear, this, slot);
        }
    }

    public void knockback(double strength, double dx, double dz) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        Vec3 motion = getDeltaMovement();
        double length = Math.sqrt(dx * dx + dz * dz);
        // For an offset this short, Minecraft picks a small random direction and still knocks
        // back, but this stub gives no knockback.
        if (length < 1.0E-5) return;
        double kx = dx / length * strength;
        double kz = dz / length * strength;
        setDeltaMovement(motion.x / 2.0 - kx, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - kz);
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        int damage = (int) Math.ceil((fallDistance - safe) * multiplier);
        if (damage <= 0) return false;
        if (level() instanceof ServerLevel serverLevel) hurtServer(serverLevel, source, damage);
        return true;
    }

    @Override
    public void kill(ServerLevel level) {
        invulnerableTime = 0;
        hurtServer(level, new DamageSource("genericKill"), Float.MAX_VALUE);
    }

    /** Death: drops (server) and Fabric's AFTER_DEATH; the body is removed 20 ticks later. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        // Unlike Minecraft, death here sets no dying pose, gives the killer no kill score and
        // sends clients no death event.
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            dropAllDeathLoot(serverLevel, source);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // The player credit here never runs out, while Minecraft forgets it after 100 ticks;
        // Minecraft also checks the mob loot game rule and drops equipment and experience, and
        // this stub does neither.
        dropFromLootTable(level, source, lastHurtByPlayer != null);
        dropCustomDeathLoot(level, source, lastHurtByPlayer != null);
    }

    /** The stand-in has no loot tables: nothing drops from here. */
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKilled) {
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean playerKilled) {
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
            this.lastHurtMobTimestamp = tickCount;
        }
    }

    public boolean canAttack(LivingEntity target) {
        // Minecraft also refuses players as targets on Peaceful, but this stub checks only game
        // mode and life.
        return !(target instanceof Player player && (player.isCreative() || player.isSpectator())) && target.isAlive();
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        if (!isAffectedByPotions()) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        // Minecraft merges the two: it keeps a longer duration at the same amplifier and holds a
        // weaker but longer effect as hidden. Here an equal or stronger effect replaces the old
        // one whole, even if it is shorter, and a weaker one is dropped.
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean isAffectedByPotions() {
        return !isDeadOrDying();
    }

    protected void tickEffects() {
        // Effects only count down here, while Minecraft's effect tick also runs each effect's
        // action on the entity, such as poison or regeneration.
        activeEffects.values().removeIf(effect -> !effect.tick());
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Puts the stack in the slot, moving its attribute modifiers (armour) onto this entity. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        applyItemModifiers(slot, old, false);
        // Minecraft applies equipment modifiers when it detects the change on a later tick, but
        // this stub moves them at once.
        equipment.put(slot, stack);
        applyItemModifiers(slot, stack, true);
    }

    private void applyItemModifiers(EquipmentSlot slot, ItemStack stack, boolean add) {
        if (stack.isEmpty()) return;
        ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) return;
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (!entry.slot().test(slot)) continue;
            AttributeInstance instance = getAttribute(entry.attribute());
            if (instance == null) continue;
            if (add) instance.addOrUpdateTransientModifier(entry.modifier());
            else instance.removeModifier(entry.modifier().id());
        }
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand.asEquipmentSlot());
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    // ---- rotations and inputs ----

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Acceleration per unit of input while in the air. */
    protected float getFlyingSpeed() {
        return getControllingPassenger() instanceof Player ? getSpeed() * 0.1F : 0.02F;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    protected float getJumpPower() {
        // This value is fixed here, while Minecraft derives it from the jump strength attribute
        // (0.42 by default), the block's jump factor and Jump Boost.
        return 0.42F;
    }

    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // Minecraft also adds a forward push of 0.2 when sprinting, which this stub leaves out.
        setDeltaMovement(motion.x, Math.max(getJumpPower(), motion.y), motion.z);
    }

    // ---- ticking ----

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
        tickEffects();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) aiStep();
        // The body follows the way the entity moves, or its head when standing.
        Vec3 motion = getDeltaMovement();
        if (motion.horizontalDistanceSqr() > 0.0025) {
            yBodyRot = Mth.approachDegrees(yBodyRot, getYRot(), 30.0F);
        } else {
            yBodyRot = Mth.approachDegrees(yBodyRot, yHeadRot, 10.0F);
        }
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(Math.abs(motion.x) < 0.003 ? 0.0 : motion.x, Math.abs(motion.y) < 0.003 ? 0.0 : motion.y,
                Math.abs(motion.z) < 0.003 ? 0.0 : motion.z);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (!level().isClientSide()) {
            serverAiStep();
        }
        if (jumping && noJumpDelay == 0) {
            if (isInWater() || isInLava()) {
                setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
            } else if (onGround()) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    /** The mob's AI (goals, navigation, controls); nothing for plain living entities. */
    protected void serverAiStep() {
    }

    /** Turns the inputs into motion (ground friction, air drag, water drag, gravity) and moves. */
    public void travel(Vec3 input) {
        if (isInWater() || isInLava()) {
            float drag = isInWater() ? 0.8F : 0.5F;
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 motion = getDeltaMovement().scale(drag);
            double gravity = getGravity();
            setDeltaMovement(motion.x, motion.y - gravity / 4.0, motion.z);
            return;
        }
        // Minecraft uses the friction of the block below, which is 0.6 for most blocks and more
        // for ice, but this stub fixes it at 0.6.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        float acceleration = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : getFlyingSpeed();
        moveRelative(acceleration, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double y = motion.y;
        if (!isNoGravity()) y -= getGravity();
        setDeltaMovement(motion.x * friction, y * 0.98, motion.z * friction);
    }

    protected void pushEntities() {
        if (level().isClientSide()) return;
        List<Entity> others = level().getEntities(this, getBoundingBox(), e -> e.isPushable() && !e.isSpectator());
        for (Entity other : others) {
            if (!isPassengerOfSameVehicle(other)) other.push(this);
        }
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceToSqr(from) > 128.0 * 128.0) return false;
        BlockHitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getLocation().distanceToSqr(from) >= to.distanceToSqr(from) - 1.0E-4;
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // These keys differ from Minecraft's save layout, which stores the effects as one
        // active_effects list and the equipment under a single equipment entry.
        output.putFloat("Health", getHealth());
        output.putInt("HurtTime", hurtTime);
        output.putInt("DeathTime", deathTime);
        getAttributes().save(output.child("attributes"));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = equipment.get(slot);
            if (stack != null && !stack.isEmpty()) output.store("equipment_" + slot.getName(), ItemStack.CODEC, stack);
        }
        int i = 0;
        for (MobEffectInstance effect : activeEffects.values()) {
            String id = effect.getEffect().unwrapKey().map(k -> k.identifier().toString()).orElse(null);
            if (id == null) continue;
            ValueOutput child = output.child("effect" + i++);
            child.putString("id", id);
            child.putInt("duration", effect.getDuration());
            child.putInt("amplifier", effect.getAmplifier());
            child.putBoolean("ambient", effect.isAmbient());
            child.putBoolean("visible", effect.isVisible());
        }
        output.putInt("effects", i);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        getAttributes().load(input.childOrEmpty("attributes"));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            input.read("equipment_" + slot.getName(), ItemStack.CODEC).ifPresent(stack -> setItemSlot(slot, stack));
        }
        activeEffects.clear();
        int count = input.getIntOr("effects", 0);
        for (int i = 0; i < count; i++) {
            ValueInput child = input.childOrEmpty("effect" + i);
            Identifier id = Identifier.tryParse(child.getStringOr("id", ""));
            if (id == null) continue;
            BuiltInRegistries.MOB_EFFECT.getOptional(id).ifPresent(effect -> {
                Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
                activeEffects.put(holder, new MobEffectInstance(holder, child.getIntOr("duration", 0),
                        child.getIntOr("amplifier", 0), child.getBooleanOr("ambient", false), child.getBooleanOr("visible", true)));
            });
        }
        this.health = Math.max(0.0F, Math.min(input.getFloatOr("Health", getMaxHealth()), getMaxHealth()));
        this.hurtTime = input.getIntOr("HurtTime", 0);
        this.deathTime = input.getIntOr("DeathTime", 0);
    }
}
