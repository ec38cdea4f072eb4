/*
 * Immutable record of one timeline event on a connection. It holds a timestamp, the sender,
 * recipient and raven each as a UUID plus a display name, and an integer profession id. CODEC
 * writes it to saved data with UUIDs as strings, and STREAM_CODEC writes it to the network in a
 * fixed field order.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record RavenTowerTimelineEntry(
        long timestamp,
        UUID senderId,
        String senderName,
        UUID recipientId,
        String recipientName,
        UUID ravenId,
        String ravenName,
        int professionId
) {
    /**
     * A malformed string makes UUID.fromString throw during decoding.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<RavenTowerTimelineEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.fieldOf("timestamp").forGetter(RavenTowerTimelineEntry::timestamp),
            UUID_CODEC.fieldOf("sender_id").forGetter(RavenTowerTimelineEntry::senderId),
            Codec.STRING.fieldOf("sender_name").forGetter(RavenTowerTimelineEntry::senderName),
            UUID_CODEC.fieldOf("recipient_id").forGetter(RavenTowerTimelineEntry::recipientId),
            Codec.STRING.fieldOf("recipient_name").forGetter(RavenTowerTimelineEntry::recipientName),
            UUID_CODEC.fieldOf("raven_id").forGetter(RavenTowerTimelineEntry::ravenId),
            Codec.STRING.fieldOf("raven_name").forGetter(RavenTowerTimelineEntry::ravenName),
            Codec.INT.fieldOf("profession_id").forGetter(RavenTowerTimelineEntry::professionId)
    ).apply(instance, RavenTowerTimelineEntry::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, RavenTowerTimelineEntry> STREAM_CODEC =
            new StreamCodec<>() {
                // decode must read in exactly the order encode writes; swapping any two reads
                // misaligns every field after them.
                @Override
                public RavenTowerTimelineEntry decode(RegistryFriendlyByteBuf buffer) {
                    return new RavenTowerTimelineEntry(
                            buffer.readLong(),
                            buffer.readUUID(),
                            buffer.readUtf(),
                            buffer.readUUID(),
                            buffer.readUtf(),
                            buffer.readUUID(),
                            buffer.readUtf(),
                            buffer.readVarInt()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, RavenTowerTimelineEntry entry) {
                    buffer.writeLong(entry.timestamp());
                    buffer.writeUUID(entry.senderId());
                    // writeUtf and readUtf are both called with their default maximum length, so
                    // the two sides agree on the string limit.
                    buffer.writeUtf(entry.senderName());
                    buffer.writeUUID(entry.recipientId());
                    buffer.writeUtf(entry.recipientName());
                    buffer.writeUUID(entry.ravenId());
                    buffer.writeUtf(entry.ravenName());
                    // A VarInt keeps small non-negative profession ids to one byte on the wire,
                    // while a negative id takes five bytes.
                    buffer.writeVarInt(entry.professionId());
                }
            };
}
