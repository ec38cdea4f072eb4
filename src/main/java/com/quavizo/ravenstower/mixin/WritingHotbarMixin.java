/*
 * Suppresses the hotbar while the writing screen is open by cancelling `extractItemHotbar` at its
 * start. Any other screen, or no screen at all, leaves the hotbar drawn as usual.
 */
package com.quavizo.ravenstower.mixin;

import com.quavizo.ravenstower.client.screen.RavenWritingScreen;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class WritingHotbarMixin {
    @Inject(method = "extractItemHotbar", at = @At("HEAD"), cancellable = true)
    private void ravensTower$hideWritingHotbar(
            GuiGraphicsExtractor graphics,
            DeltaTracker deltaTracker,
            CallbackInfo ci) {
        // `instanceof` is false for a null screen, so the hotbar still shows when no screen is
        // open.
        if (Minecraft.getInstance().gui.screen() instanceof RavenWritingScreen) {
            ci.cancel();
        }
    }
}
