/*
 * Lets players knock flying ravens out of the air with projectiles; only projectiles owned by a
 * player count. A snowball, egg or raven egg that hits an airborne raven knocks it down directly.
 * An arrow does so only if its potion contents include weakness. A weakness splash potion knocks
 * down every airborne raven close enough that its scaled weakness would not end within 20 ticks.
 * Each knock-down sets the shooter as the raven's flee threat, alarms its group and drops it from
 * the air.
 */
package com.quavizo.ravenstower.event;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.ThrownRavenEgg;
import com.quavizo.ravenstower.platform.event.ProjectileImpactEvent;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class RavenProjectileEvents {
    private RavenProjectileEvents() {}

    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        HitResult hitResult = event.getRayTraceResult();
        if (!(projectile.getOwner() instanceof Player shooter)) return;

        // Splash potions are handled before the hit type is checked, because they act on an area
        // whatever they hit.
        if (projectile instanceof ThrownSplashPotion potion) {
            handleSplashWeakness(potion, hitResult, shooter);
            return;
        }

        if (!(hitResult instanceof EntityHitResult entityHit)) return;
        Entity target = entityHit.getEntity();
        // Ravens already on the ground or falling are ignored, so they are not knocked down a
        // second time.
        if (!(target instanceof AbstractRavenEntity raven) || raven.onGround() || raven.isFalling()) return;

        if (projectile instanceof Snowball || projectile instanceof ThrownEgg || projectile instanceof ThrownRavenEgg) {
            knockDownRaven(raven, shooter);
            return;
        }
        if (!(projectile instanceof Arrow arrow)) return;

        // The arrow's potion is read from its pickup item; a plain arrow has empty contents and
        // does nothing.
        PotionContents contents = arrow.getPickupItemStackOrigin().getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        if (!containsWeakness(contents)) return;
        knockDownRaven(raven, shooter);
    }

    private static void handleSplashWeakness(ThrownSplashPotion potion, HitResult hitResult, Player shooter) {
        ItemStack potionStack = potion.getItem();
        PotionContents contents = potionStack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        if (!containsWeakness(contents)) return;

        float durationScale = potionStack.getOrDefault(DataComponents.POTION_DURATION_SCALE, 1.0F);
        // Moves the potion's box to the hit point, then widens it 4 blocks horizontally and 2
        // vertically for the search.
        AABB potionBox = potion.getBoundingBox().move(hitResult.getLocation().subtract(potion.position()));
        AABB areaOfEffect = potionBox.inflate(4.0, 2.0, 4.0);
        float margin = ProjectileUtil.computeMargin(potion);
        for (LivingEntity target : potion.level().getEntitiesOfClass(LivingEntity.class, areaOfEffect)) {
            if (!(target instanceof AbstractRavenEntity raven) || raven.onGround() || raven.isFalling() || !raven.isAffectedByPotions()) continue;
            // Squared gap between the two boxes, with the raven's box widened by the margin; 16 is
            // 4 squared, so only ravens within 4 blocks count.
            double distance = potionBox.distanceToSqr(raven.getBoundingBox().inflate(margin));
            if (distance >= 16.0) continue;
            // Intensity falls linearly from 1 at contact to 0 at 4 blocks. Example: a squared gap
            // of 4 is 2 blocks, giving 0.5, so an 1800-tick weakness at scale 1 becomes (int)(900
            // + 0.5) = 900 ticks, which passes the 20-tick test.
            double intensity = 1.0 - Math.sqrt(distance) / 4.0;
            boolean weaknessApplies = false;
            for (MobEffectInstance effect : contents.getAllEffects()) {
                if (!effect.getEffect().equals(MobEffects.WEAKNESS)) continue;
                int duration = effect.mapDuration(ticks -> (int)(intensity * ticks * durationScale + 0.5));
                MobEffectInstance scaledEffect = new MobEffectInstance(
                    effect.getEffect(), duration, effect.getAmplifier(), effect.isAmbient(), effect.isVisible()
                );
                // The scaled effect is only built to test its length and is not applied here; near
                // the edge of the area the weakness becomes too short and the raven is left alone.
                if (!scaledEffect.endsWithin(20)) {
                    weaknessApplies = true;
                    break;
                }
            }
            if (weaknessApplies) knockDownRaven(raven, shooter);
        }
    }

    private static boolean containsWeakness(PotionContents contents) {
        for (MobEffectInstance effect : contents.getAllEffects()) {
            if (effect.getEffect().equals(MobEffects.WEAKNESS)) return true;
        }
        return false;
    }

    private static void knockDownRaven(AbstractRavenEntity raven, Player shooter) {
        raven.setFleeThreat(shooter);
        raven.receiveGroupAlarm();
        raven.knockOutOfAir();
    }
}
