/*
 * Carries a projectile and its hit result; getEntity() returns the projectile itself, typed as
 * Entity, so code that reads getEntity() receives the projectile.
 */
package com.quavizo.ravenstower.platform.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public record ProjectileImpactEvent(Projectile getProjectile, HitResult getRayTraceResult) {
    public Entity getEntity() {
        return getProjectile;
    }
}
