/*
 * Client-to-server request that removes a note from the open archive menu, naming the menu's
 * container id, the entry's list index and the note's id. The codec writes the two var-ints and
 * then the string, in record order, and rebuilds the record from the same three fields.
 */
package com.quavizo.ravenstower.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenArchiveDeletePayload(int containerId, int index, String noteId) implements RavenPayload {
    public static final CustomPacketPayload.Type<RavenArchiveDeletePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ravens_tower", "archive_delete_note")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RavenArchiveDeletePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            RavenArchiveDeletePayload::containerId,
            ByteBufCodecs.VAR_INT,
            RavenArchiveDeletePayload::index,
            ByteBufCodecs.stringUtf8(36),
            RavenArchiveDeletePayload::noteId,
            RavenArchiveDeletePayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
