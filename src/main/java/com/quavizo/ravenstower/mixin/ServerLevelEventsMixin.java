/*
 * Adds two server-level hooks. After each non-passenger entity tick, the entity is forwarded to
 * `RavenFabricEvents.entityTick`. At the start of `addFreshEntity`, a join event is built and
 * offered first to the entity conversion handler, then to the courier handler. If either one
 * claims the event, the call returns false and the entity is never added.
 */
package com.quavizo.ravenstower.mixin;

import com.quavizo.ravenstower.courier.RavenCourierEvents;
import com.quavizo.ravenstower.entity.RavenEntityConversion;
import com.quavizo.ravenstower.platform.RavenFabricEvents;
import com.quavizo.ravenstower.platform.event.EntityJoinLevelEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class ServerLevelEventsMixin {
    @Inject(method = "tickNonPassenger", at = @At("TAIL"))
    private void raven$tick(Entity entity, CallbackInfo callback) {
        RavenFabricEvents.entityTick(entity);
    }

    @Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true)
    private void raven$convert(Entity entity, CallbackInfoReturnable<Boolean> callback) {
        var event = new EntityJoinLevelEvent(entity, (ServerLevel) (Object) this);
        // The `||` short-circuits, so the courier handler is not consulted once conversion has
        // claimed the entity.
        if (RavenEntityConversion.onJoin(event) || RavenCourierEvents.join(event)) {
            // Setting a return value on a cancellable injection cancels the method, and callers
            // see false.
            callback.setReturnValue(false);
        }
    }
}
