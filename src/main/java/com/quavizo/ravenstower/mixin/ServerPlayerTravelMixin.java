package com.quavizo.ravenstower.mixin;

import com.quavizo.ravenstower.cargo.RavenCargoEvents;
import com.quavizo.ravenstower.platform.event.EntityTravelToDimensionEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerTravelMixin {
    /**
     * Runs before a player is moved by a teleport, while it is still in the level it leaves. The
     * descriptor picks the player's own method, not the bridge that stands for Entity's.
     */
    @Inject(method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;",
            at = @At("HEAD"))
    private void raven$leaving(TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> callback) {
        RavenCargoEvents.leaving(new EntityTravelToDimensionEvent((ServerPlayer) (Object) this, transition.newLevel().dimension()));
    }
}
