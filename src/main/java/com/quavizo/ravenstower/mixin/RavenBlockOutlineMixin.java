/*
 * Client-side mixin that suppresses the block selection outline whenever the crosshair is on one
 * of the tower's custom blocks. At the start of `extractBlockOutline`, it reads the block at the
 * current hit position from the client level. If that block belongs to any of the listed block
 * classes, it cancels the whole method, so no outline is extracted for it. Every other block, and
 * any hit that is not a block, keeps the normal outline.
 */
package com.quavizo.ravenstower.mixin;

import com.quavizo.ravenstower.block.RavenCageBlock;
import com.quavizo.ravenstower.block.RavenCageCollisionBlock;
import com.quavizo.ravenstower.block.RavenDeskBlock;
import com.quavizo.ravenstower.block.RavenFurnitureBlock;
import com.quavizo.ravenstower.block.RavenFurniturePartBlock;
import com.quavizo.ravenstower.block.RavenHatchBlock;
import com.quavizo.ravenstower.block.RavenNestBlock;
import com.quavizo.ravenstower.block.RavenPerchBlock;
import com.quavizo.ravenstower.block.RavenWallSealBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
public abstract class RavenBlockOutlineMixin {
    @Inject(method = "extractBlockOutline", at = @At("HEAD"), cancellable = true)
    private void raven$outline(CallbackInfo callback) {
        var minecraft = Minecraft.getInstance();
        // With no loaded level, or when the crosshair hits nothing or an entity, the method
        // returns without cancelling.
        if (minecraft.level == null || !(minecraft.hitResult instanceof BlockHitResult hit)) {
            return;
        }

        var block = minecraft.level.getBlockState(hit.getBlockPos()).getBlock();
        if (block instanceof RavenNestBlock
                || block instanceof RavenWallSealBlock
                || block instanceof RavenDeskBlock
                || block instanceof RavenCageCollisionBlock
                || block instanceof RavenCageBlock
                || block instanceof RavenHatchBlock
                || block instanceof RavenFurnitureBlock
                || block instanceof RavenFurniturePartBlock
                || block instanceof RavenPerchBlock) {
            // Cancelling at HEAD skips the whole vanilla method, so no outline is produced.
            callback.cancel();
        }
    }
}
