// Stand-in for Minecraft's RegistryAccess: not the real interface.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;

/** Access to all registries; the stand-in has only the built-in ones. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    @SuppressWarnings("unchecked")
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
        };
    }
}
