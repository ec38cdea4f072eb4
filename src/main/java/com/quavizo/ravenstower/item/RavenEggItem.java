package com.quavizo.ravenstower.item;

import com.quavizo.ravenstower.entity.ModEntities;
import com.quavizo.ravenstower.entity.ThrownRavenEgg;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A raven egg of one variant. Using it throws the egg like a chicken egg.
 */
public class RavenEggItem extends Item {
    public RavenEggItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Only the server spawns the projectile. One egg is used up unless the player is in creative
     * mode.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel serverLevel) {
            ThrownRavenEgg egg = new ThrownRavenEgg(ModEntities.THROWN_RAVEN_EGG.get(), serverLevel);
            egg.setOwner(player);
            // Starts just below the eyes and carries a single egg of the thrown stack, so it is
            // drawn as that variant.
            egg.setPos(player.getX(), player.getEyeY() - 0.1D, player.getZ());
            egg.setItem(stack.copyWithCount(1));
            // Same speed and spread as a thrown chicken egg: 1.5 blocks per tick, inaccuracy 1.
            egg.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 1.0F);
            serverLevel.addFreshEntity(egg);
        }
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
