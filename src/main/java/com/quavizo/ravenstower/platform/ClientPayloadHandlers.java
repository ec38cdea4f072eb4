/*
 * Registers a client-side global receiver for a payload type. It adapts Fabric's context into
 * PayloadContext with the client as the executor, so handlers can queue work onto the client
 * thread.
 */
package com.quavizo.ravenstower.platform;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

final class ClientPayloadHandlers {
    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            BiConsumer<T, PayloadContext> handler) {
        ClientPlayNetworking.registerGlobalReceiver(type,
                (payload, context) -> handler.accept(payload, new PayloadContext(context.player(), context.client())));
    }
}
