// Stand-in for Minecraft's ThrownSplashPotion: not the real class.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

/**
 * A thrown splash potion: where it lands, living entities within 4 blocks get its effects,
 * shortened by their distance (half at 2 blocks); effects of 20 ticks or less are dropped.
 */
public class ThrownSplashPotion extends ThrowableItemProjectile {
    public ThrownSplashPotion(EntityType<? extends ThrownSplashPotion> type, Level level) {
        super(type, level);
    }

    public ThrownSplashPotion(Level level, LivingEntity owner, ItemStack item) {
        super(EntityType.SPLASH_POTION, owner, level, item);
    }

    public ThrownSplashPotion(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.SPLASH_POTION, x, y, z, level, item);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.SPLASH_POTION;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    protected void onHit(HitResult hit) {
        if (!level().isClientSide()) splash(hit);
        super.onHit(hit);
    }

    private void splash(HitResult hit) {
        ItemStack stack = getItem();
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        float scale = stack.getOrDefault(DataComponents.POTION_DURATION_SCALE, 1.0F);
        AABB area = getBoundingBox().move(hit.getLocation().subtract(position())).inflate(4.0, 2.0, 4.0);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAffectedByPotions)) {
            double distanceSqr = hit.getLocation().distanceToSqr(target.position());
            if (distanceSqr >= 16.0) continue;
            double intensity = 1.0 - Math.sqrt(distanceSqr) / 4.0;
            // Minecraft applies instant effects at once and gives the directly hit entity full
            // intensity; this stub handles neither and treats every effect as timed.
            for (MobEffectInstance effect : contents.getAllEffects()) {
                int duration = effect.mapDuration(ticks -> (int) (intensity * ticks * scale + 0.5));
                MobEffectInstance scaled = new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier(),
                        effect.isAmbient(), effect.isVisible());
                if (!scaled.endsWithin(20)) target.addEffect(scaled);
            }
        }
    }
}
