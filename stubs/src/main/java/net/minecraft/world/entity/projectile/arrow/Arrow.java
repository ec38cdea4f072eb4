// Stand-in for Minecraft's Arrow: not the real class.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A shot arrow: flies under gravity; an entity hit takes damage by the arrow's speed and, for
 * a tipped arrow, an eighth of its potion's effects; a block hit leaves it stuck there.
 */
public class Arrow extends Projectile {
    private ItemStack pickupItemStack = new ItemStack(Items.ARROW);
    private double baseDamage = 2.0;
    private boolean inGround;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, double x, double y, double z, ItemStack pickupItemStack) {
        this(EntityType.ARROW, level);
        setPos(x, y, z);
        this.pickupItemStack = pickupItemStack.copyWithCount(1);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickupItemStack) {
        this(level, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), pickupItemStack);
        setOwner(owner);
    }

    /** The arrow item this arrow was shot as (its potion contents for a tipped arrow). */
    public ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    public void tick() {
        super.tick();
        // Once stuck, this stub's arrow does nothing more: unlike Minecraft's, it never despawns
        // with time and players cannot pick it up.
        if (isRemoved() || inGround) return;
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        Vec3 motion = getDeltaMovement();
        Vec3 next = hit.getType() != HitResult.Type.MISS ? hit.getLocation() : position().add(motion);
        setPos(next);
        if (hit.getType() != HitResult.Type.MISS) hitTargetOrDeflect(hit);
        if (isRemoved() || inGround) return;
        setDeltaMovement(motion.scale(isInWater() ? 0.6 : 0.99));
        applyGravity();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // Minecraft adds a random critical bonus for a fully drawn bow; this stub adds none.
        int damage = (int) Math.ceil(Math.max(0.0, getDeltaMovement().length() * baseDamage));
        if (hit.getEntity().hurtServer(serverLevel, new DamageSource("arrow", getOwner(), this), damage)
                && hit.getEntity() instanceof LivingEntity living) {
            PotionContents contents = pickupItemStack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            for (MobEffectInstance effect : contents.getAllEffects()) {
                living.addEffect(new MobEffectInstance(effect.getEffect(), effect.mapDuration(d -> Math.max(d / 8, 1)),
                        effect.getAmplifier(), effect.isAmbient(), effect.isVisible()));
            }
        }
        // Discarded even when the hurt was refused; Minecraft's arrow bounces back instead.
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        inGround = true;
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("item", ItemStack.CODEC, pickupItemStack);
        output.putDouble("damage", baseDamage);
        output.putBoolean("inGround", inGround);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.pickupItemStack = input.read("item", ItemStack.CODEC).orElse(new ItemStack(Items.ARROW));
        this.baseDamage = input.getDoubleOr("damage", 2.0);
        this.inGround = input.getBooleanOr("inGround", false);
    }
}
