package com.quavizo.ravenstower.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Registers payload types and codecs with Fabric networking. Server-bound handlers are bound at
 * once; client-bound handlers are kept until registerClient() binds them on the client.
 */
public final class PayloadRegistry {
    /**
     * Client handlers collected by playToClient. They are static because registerClient() runs
     * later, from the client initializer, without this instance.
     */
    private static final List<ClientBinding<?>> CLIENT_HANDLERS = new ArrayList<>();

    /**
     * The version groups registrations as the caller writes them. Every payload of the mod uses
     * the same version, so it does not change how a payload is registered.
     */
    public Registrar registrar(String version) {
        return new Registrar();
    }

    /**
     * Binds every client-bound handler collected so far. Call once, after the main initializer
     * registered the payloads.
     */
    public static void registerClient() {
        for (ClientBinding<?> binding : CLIENT_HANDLERS) binding.bind();
    }

    public static final class Registrar {
        private Registrar() {
        }

        /** A payload the server sends to the client; the handler runs on the client. */
        public <T extends CustomPacketPayload> Registrar playToClient(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, PayloadContext> handler) {
            PayloadTypeRegistry.playS2C().register(type, codec);
            CLIENT_HANDLERS.add(new ClientBinding<>(type, handler));
            return this;
        }

        /**
         * A payload the client sends to the server; the handler runs on the server with the
         * sending player, and queued work runs on the server.
         */
        public <T extends CustomPacketPayload> Registrar playToServer(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, PayloadContext> handler) {
            PayloadTypeRegistry.playC2S().register(type, codec);
            ServerPlayNetworking.registerGlobalReceiver(type,
                    (payload, context) -> handler.accept(payload, new PayloadContext(context.player(), context.server())));
            return this;
        }
    }

    private record ClientBinding<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            BiConsumer<T, PayloadContext> handler) {
        void bind() {
            ClientPayloadHandlers.register(type, handler);
        }
    }
}
