// Stand-in for Minecraft's MobEffects: not the real class.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The status effects, registered as minecraft:<name> in BuiltInRegistries.MOB_EFFECT. */
public final class MobEffects {
    public static final Holder<MobEffect> WEAKNESS = register("weakness");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name),
                new MobEffect(name));
    }
}
