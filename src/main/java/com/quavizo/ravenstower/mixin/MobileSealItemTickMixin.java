/*
 * Hooks the end of every `ItemEntity` tick and hands the entity to
 * `RavenMobileSealEvents.onItemTick`. Because the hook runs at TAIL, the item's normal movement
 * and processing for that tick have already happened when the handler runs.
 */
package com.quavizo.ravenstower.mixin;

import com.quavizo.ravenstower.event.RavenMobileSealEvents;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class MobileSealItemTickMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void ravensTower$expireMobileSeal(CallbackInfo callback) {
        RavenMobileSealEvents.onItemTick((ItemEntity) (Object) this);
    }
}
