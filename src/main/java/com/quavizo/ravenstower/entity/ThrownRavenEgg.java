package com.quavizo.ravenstower.entity;

import com.quavizo.ravenstower.item.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * A thrown raven egg. It carries the stack it was thrown as, so it is drawn as that egg, and it
 * breaks on whatever it hits. Knocking a flying raven down is handled by RavenProjectileEvents,
 * as for snowballs and eggs.
 */
public class ThrownRavenEgg extends ThrowableItemProjectile {
    public ThrownRavenEgg(EntityType<ThrownRavenEgg> type, Level level) {
        super(type, level);
    }

    /**
     * Shown only when no stack was set on the projectile.
     */
    @Override
    protected Item getDefaultItem() {
        return ModItems.RAVEN_EGG_COMMON.get();
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Only the server removes the egg; the client follows through the entity removal.
        if (!level().isClientSide()) {
            discard();
        }
    }
}
