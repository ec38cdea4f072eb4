/*
 * Carries a container id and up to 512 desk tower entries over the network. The hand-written codec
 * writes the id and the entry count as var-ints, then each entry through the entry's own codec.
 * The compact constructor, the decoder and the encoder all enforce the same 512 limit. An
 * oversized list therefore fails before any list is allocated on read and before any byte is
 * written on send.
 */
package com.quavizo.ravenstower.network;

import com.quavizo.ravenstower.tower.RavenDeskTowerEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenDeskTowersPayload(
        int containerId,
        List<RavenDeskTowerEntry> towers
) implements RavenPayload {
    public RavenDeskTowersPayload {
        // List.copyOf makes the stored list unmodifiable and throws on null elements. The size
        // check runs on that copy.
        towers = List.copyOf(towers); if (towers.size() > 512) throw new IllegalArgumentException("Too many desk entries");
    }

    public static final Type<RavenDeskTowersPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_desk_towers"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskTowersPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override public RavenDeskTowersPayload decode(RegistryFriendlyByteBuf buffer) {
            int containerId = buffer.readVarInt(); int count = buffer.readVarInt();
            // A negative or too-large count, such as 600, throws here, before new ArrayList(600)
            // reserves space for entries that are never read.
            if (count < 0 || count > 512) throw new IllegalArgumentException("Invalid tower entry count: " + count);
            List<RavenDeskTowerEntry> entries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) entries.add(RavenDeskTowerEntry.STREAM_CODEC.decode(buffer));
            return new RavenDeskTowersPayload(containerId, entries);
        }

        @Override public void encode(RegistryFriendlyByteBuf buffer, RavenDeskTowersPayload payload) {
            if (payload.towers().size() > 512) throw new IllegalArgumentException("Too many tower entries");
            // Field order must match decode: container id, then count, then the entries.
            buffer.writeVarInt(payload.containerId()); buffer.writeVarInt(payload.towers().size());
            for (RavenDeskTowerEntry entry : payload.towers()) RavenDeskTowerEntry.STREAM_CODEC.encode(buffer, entry);
        }
    };

    @Override public Type<RavenDeskTowersPayload> type() { return TYPE; }
}
