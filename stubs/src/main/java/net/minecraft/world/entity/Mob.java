// Stand-in for Minecraft's Mob: not the real class.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * A living entity with AI: each server tick it runs its target and goal selectors, its
 * navigation, then its move, look and jump controls. Also keeps leash, target, persistence
 * and equipment drop chances.
 */
public abstract class Mob extends LivingEntity {
    private static final double LEASH_SNAP_DISTANCE = 12.0;

    protected final GoalSelector goalSelector;
    protected final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl<?> moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    @Nullable
    private Entity leashHolder;
    @Nullable
    private UUID pendingLeashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl<>(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl<?> getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        this.zza = speed;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setYya(float yya) {
        this.yya = yya;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && !isRemoved()) tickLeash();
    }

    @Override
    public void aiStep() {
        if (noAi) return;
        super.aiStep();
    }

    /**
     * Every other tick (offset by the id) the selectors choose goals anew; on the others only
     * the running goals that ask for it are ticked.
     */
    @Override
    protected void serverAiStep() {
        sensing.tick();
        boolean fullTick = (tickCount + getId()) % 2 == 0 || tickCount <= 1;
        if (fullTick) {
            targetSelector.tick();
            goalSelector.tick();
        } else {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        }
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    // ---- spawning and persistence ----

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason,
            @Nullable SpawnGroupData groupData) {
        // Returns the group data untouched in this stub, unlike Minecraft, which also gives the
        // mob a random follow-range bonus and may make it left-handed.
        return groupData;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    // ---- interaction and combat ----

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        // An empty hand lets go of the player's own lead; a lead used on a free mob ties it.
        if (held.isEmpty() && isLeashed() && getLeashHolder() == player) {
            removeLeash();
            return InteractionResult.SUCCESS;
        }
        if (held.is(Items.LEAD) && !isLeashed()) {
            setLeashedTo(player, true);
            if (!player.getAbilities().instabuild) held.shrink(1);
            return InteractionResult.SUCCESS;
        }
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** A melee hit on the target with this mob's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Only the attack damage attribute counts in this stub, unlike Minecraft, which also adds
        // weapon enchantment effects and knockback to the hit.
        boolean hurt = target.hurtServer(level, new DamageSource("mob", this, this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    // ---- equipment drops ----

    /** A chance above 1 drops the item for sure. */
    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    protected float getDropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, 0.085F);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean playerKilled) {
        super.dropCustomDeathLoot(level, source, playerKilled);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getDropChance(slot);
            if (stack.isEmpty() || chance <= 0.0F) continue;
            // The playerKilled flag is ignored in this stub, so chances up to 1 roll on any death,
            // unlike Minecraft, where such drops need a player kill.
            if (chance > 1.0F || random.nextFloat() < chance) {
                spawnAtLocation(level, stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    // ---- leash ----

    public boolean isLeashed() {
        return leashHolder != null;
    }

    @Nullable
    public Entity getLeashHolder() {
        if (leashHolder == null && pendingLeashHolder != null && level() instanceof ServerLevel serverLevel) {
            Entity found = serverLevel.getEntity(pendingLeashHolder);
            if (found != null) {
                leashHolder = found;
                pendingLeashHolder = null;
            }
        }
        return leashHolder;
    }

    public void setLeashedTo(Entity holder, boolean broadcast) {
        // The broadcast flag is ignored in this stub, unlike Minecraft, which sends the new leash
        // link to clients when it is set.
        this.leashHolder = holder;
        this.pendingLeashHolder = null;
    }

    /** Lets go of the leash (no lead item is dropped). */
    public void removeLeash() {
        this.leashHolder = null;
        this.pendingLeashHolder = null;
    }

    public double leashDistanceTo(Entity holder) {
        return holder.position().distanceTo(position());
    }

    /** Beyond this distance the leash pulls the mob toward its holder. */
    public double leashElasticDistance() {
        return 6.0;
    }

    protected void tickLeash() {
        Entity holder = getLeashHolder();
        if (holder == null) return;
        if (!holder.isAlive() || holder.level() != level()) {
            removeLeash();
            return;
        }
        double distance = leashDistanceTo(holder);
        if (distance > LEASH_SNAP_DISTANCE) {
            removeLeash();
        } else if (distance > leashElasticDistance()) {
            Vec3 pull = holder.position().subtract(position()).normalize()
                    .scale(Math.min(0.4, (distance - leashElasticDistance()) * 0.1));
            setDeltaMovement(getDeltaMovement().add(pull));
        }
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) output.putBoolean("NoAI", true);
        for (Map.Entry<EquipmentSlot, Float> e : dropChances.entrySet()) {
            output.putFloat("DropChance_" + e.getKey().getName(), e.getValue());
        }
        UUID holder = leashHolder != null ? leashHolder.getUUID() : pendingLeashHolder;
        if (holder != null) output.putString("Leash", holder.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        this.noAi = input.getBooleanOr("NoAI", false);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            float chance = input.getFloatOr("DropChance_" + slot.getName(), -1.0F);
            if (chance >= 0.0F) dropChances.put(slot, chance);
        }
        Optional<String> leash = input.getString("Leash");
        this.leashHolder = null;
        this.pendingLeashHolder = null;
        leash.ifPresent(s -> {
            try {
                this.pendingLeashHolder = UUID.fromString(s);
            } catch (IllegalArgumentException ignored) {
            }
        });
    }
}
