// Stand-in for Minecraft's PotionContents: not the real class.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

/** The effects a potion, splash potion or tipped arrow carries. */
public record PotionContents(List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(List.of());

    public PotionContents {
        customEffects = List.copyOf(customEffects);
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        return customEffects;
    }
}
