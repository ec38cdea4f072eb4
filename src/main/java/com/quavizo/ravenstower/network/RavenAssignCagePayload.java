/*
 * Client-to-server request that assigns a raven, by UUID, to the cage at a block position;
 * ModNetworking hands it to the open desk menu with the matching container id. The codec writes
 * the container id as a var-int, then the UUID, then the position, and reads them back in that
 * same order.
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

public record RavenAssignCagePayload(int containerId, UUID ravenId, BlockPos cagePos) implements RavenPayload {
    /**
     * The "raven_assign_cage" identifier keeps this payload apart from the perch payload, whose
     * fields and codec have the same shape.
     */
    public static final Type<RavenAssignCagePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_assign_cage"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RavenAssignCagePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    RavenAssignCagePayload::containerId,
                    UUIDUtil.STREAM_CODEC,
                    RavenAssignCagePayload::ravenId,
                    BlockPos.STREAM_CODEC,
                    RavenAssignCagePayload::cagePos,
                    RavenAssignCagePayload::new
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
