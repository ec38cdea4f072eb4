// Stand-in for Fabric API's PayloadTypeRegistry: not the real interface.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.LoopbackNetwork;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Payload types and their codecs, one registry per direction. */
public interface PayloadTypeRegistry {
    <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec);

    /** Payloads the server sends to the client. */
    static PayloadTypeRegistry playS2C() {
        return LoopbackNetwork.CLIENTBOUND;
    }

    /** Payloads the client sends to the server. */
    static PayloadTypeRegistry playC2S() {
        return LoopbackNetwork.SERVERBOUND;
    }
}
