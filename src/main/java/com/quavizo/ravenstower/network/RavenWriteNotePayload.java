/*
 * Sends a note from a container screen: its heading, its body text and whether it is signed. The
 * composite codec checks the length of each string while reading and writing.
 */
package com.quavizo.ravenstower.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenWriteNotePayload(
        int containerId,
        String heading,
        String text,
        boolean signed
) implements RavenPayload {
    public static final Type<RavenWriteNotePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "write_note"));

    /**
     * Wire order follows the pairs below: var-int container id, heading of at most 60 characters,
     * text of at most 1,000 characters, then a boolean. Any string over its cap throws instead of
     * being cut short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RavenWriteNotePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    RavenWriteNotePayload::containerId,
                    ByteBufCodecs.stringUtf8(60),
                    RavenWriteNotePayload::heading,
                    ByteBufCodecs.stringUtf8(1_000),
                    RavenWriteNotePayload::text,
                    ByteBufCodecs.BOOL,
                    RavenWriteNotePayload::signed,
                    RavenWriteNotePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
