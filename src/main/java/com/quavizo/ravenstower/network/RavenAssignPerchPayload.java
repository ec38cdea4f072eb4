/*
 * Client-to-server request that assigns a raven, by UUID, to the perch at a block position;
 * ModNetworking passes it to the open desk menu's assignPerch only when the container ids match.
 * It has the same layout as the cage payload, with its own type identifier so the two are routed
 * to different menu methods.
 */
package com.quavizo.ravenstower.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenAssignPerchPayload(int containerId, UUID ravenId, BlockPos perchPos) implements RavenPayload {
    public static final Type<RavenAssignPerchPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_assign_perch"));

    /**
     * Field order on the wire is container id, raven UUID, then perch position, and decoding
     * follows the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RavenAssignPerchPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    RavenAssignPerchPayload::containerId,
                    UUIDUtil.STREAM_CODEC,
                    RavenAssignPerchPayload::ravenId,
                    BlockPos.STREAM_CODEC,
                    RavenAssignPerchPayload::perchPos,
                    RavenAssignPerchPayload::new
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
