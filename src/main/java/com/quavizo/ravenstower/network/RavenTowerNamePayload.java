/*
 * Sends a container id and a tower name. The composite codec writes the id as a var-int and then
 * the name as UTF-8 capped at 30 characters.
 */
package com.quavizo.ravenstower.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenTowerNamePayload(int containerId, String name) implements RavenPayload {
    public static final Type<RavenTowerNamePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_tower_name"));

    /**
     * The argument order fixes the wire order. A name longer than 30 characters throws on both
     * encode and decode, so the record is never built from an overlong string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RavenTowerNamePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RavenTowerNamePayload::containerId,
                    ByteBufCodecs.stringUtf8(30), RavenTowerNamePayload::name,
                    RavenTowerNamePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
