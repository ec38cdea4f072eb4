// Stand-in for Minecraft's RegistryFriendlyByteBuf: not the real class.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** A FriendlyByteBuf that also knows the registries (for writing registry entries by id). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    /** Over the built-in registries (the stand-in has no others). */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        this(source, RegistryAccess.BUILTIN);
    }

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }
}
