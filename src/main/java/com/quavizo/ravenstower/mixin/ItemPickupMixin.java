package com.quavizo.ravenstower.mixin;

import com.quavizo.ravenstower.event.RavenStolenEggPickupEvents;
import com.quavizo.ravenstower.platform.event.EntityItemPickupEvent;
import com.quavizo.ravenstower.platform.event.Result;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class ItemPickupMixin {
    /**
     * Runs when a touching player is about to take the stack, after the pickup delay. A denied
     * pickup takes nothing: the handler denies a stolen egg it already moved with its whole
     * clutch, so it is not added again.
     */
    @Inject(method = "playerTouch", cancellable = true, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Inventory;add(Lnet/minecraft/world/item/ItemStack;)Z"))
    private void raven$pickup(Player player, CallbackInfo callback) {
        ItemEntity item = (ItemEntity) (Object) this;
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, item);
        RavenStolenEggPickupEvents.onStolenEggPickup(event);
        if (event.getResult() == Result.DENY) {
            callback.cancel();
        }
    }
}
