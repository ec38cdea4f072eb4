/*
 * Forwards projectile impacts to RavenProjectileEvents. At the start of hitTargetOrDeflect, it
 * wraps the projectile and its hit result in a ProjectileImpactEvent.
 */
package com.quavizo.ravenstower.mixin;

import com.quavizo.ravenstower.event.RavenProjectileEvents;
import com.quavizo.ravenstower.platform.event.ProjectileImpactEvent;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The mixin targets the Projectile base class, so the handler casts this to Projectile to build
 * the event.
 */
@Mixin(Projectile.class)
public abstract class ProjectileImpactMixin {
    /**
     * Every block or entity a projectile strikes passes here, before the projectile's own onHit.
     */
    @Inject(method = "hitTargetOrDeflect", at = @At("HEAD"))
    private void raven$impact(HitResult hit, CallbackInfoReturnable<ProjectileDeflection> callback) {
        // Nothing is read back from the event and the callback is never cancelled, so the handler
        // cannot stop the hit from going ahead.
        RavenProjectileEvents.onProjectileImpact(new ProjectileImpactEvent((Projectile) (Object) this, hit));
    }
}
