// Stand-in for Minecraft's RegistryAccess: not the real interface.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Access to all registries; the stand-in has only the built-in ones. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    @SuppressWarnings("unchecked")
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
                Object found = ((Registry<Object>) (Registry<?>) registries).getValue(registryKey.identifier());
                if (found == null) throw new IllegalStateException("Missing registry: " + registryKey.identifier());
                return (Registry<T>) found;
            }
        };
    }
}
