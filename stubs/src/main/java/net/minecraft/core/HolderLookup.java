// Stand-in for Minecraft's HolderLookup: not the real interface.
package net.minecraft.core;


/** Looks registries up; the stand-in's only lookup is the Provider (RegistryAccess.BUILTIN). */
public interface HolderLookup<T> {
    /** Gives the registries by their keys (the stand-in answers from BuiltInRegistries). */
    interface Provider {
    }
}
