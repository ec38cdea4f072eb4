// Stand-in for Minecraft's HolderLookup: not the real interface.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** Looks registries up; the stand-in's only lookup is the Provider (RegistryAccess.BUILTIN). */
public interface HolderLookup<T> {
    /** Gives the registries by their keys (the stand-in answers from BuiltInRegistries). */
    interface Provider {
        <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey);
    }
}
