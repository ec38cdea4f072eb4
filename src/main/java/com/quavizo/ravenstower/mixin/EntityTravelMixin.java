package com.quavizo.ravenstower.mixin;

import com.quavizo.ravenstower.cargo.RavenCargoEvents;
import com.quavizo.ravenstower.platform.event.EntityTravelToDimensionEvent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityTravelMixin {
    /**
     * Runs before an entity is moved by a teleport, while it is still in the level it leaves. A
     * player's teleport does not call this one: ServerPlayerTravelMixin hooks it.
     */
    @Inject(method = "teleport", at = @At("HEAD"))
    private void raven$leaving(TeleportTransition transition, CallbackInfoReturnable<Entity> callback) {
        RavenCargoEvents.leaving(new EntityTravelToDimensionEvent((Entity) (Object) this, transition.newLevel().dimension()));
    }
}
