/*
 * Describes a tower link for the desk screen: the connection and tower ids, owner, name, state
 * flags, distance and, for mobile targets, a seal number. Its stream codec is written by hand, so
 * decode must read the fields in exactly the order encode writes them.
 */
package com.quavizo.ravenstower.tower;

import com.quavizo.ravenstower.courier.RavenCourierTarget;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;

public record RavenDeskTowerEntry(UUID connectionId, UUID towerId, UUID ownerId, String name,
                                  boolean connectionActive, boolean nether, String ownerName,
                                  long distanceBlocks, boolean mobile, int sealNumber) {
    /**
     * Builds a fixed, non-mobile entry with seal number 0.
     */
    public RavenDeskTowerEntry(UUID connectionId, UUID towerId, UUID ownerId, String name,
                               boolean connectionActive, boolean nether, String ownerName,
                               long distanceBlocks) {
        this(connectionId, towerId, ownerId, name, connectionActive, nether, ownerName, distanceBlocks, false, 0);
    }

    public Component displayName() {
        // Mobile targets get a name from RavenCourierTarget built from the name, seal number and
        // owner name; other towers show the plain name.
        return mobile
            ? RavenCourierTarget.mobileName(name, sealNumber, ownerName)
            : Component.literal(name);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskTowerEntry> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public RavenDeskTowerEntry decode(RegistryFriendlyByteBuf buf) {
                return new RavenDeskTowerEntry(
                    buf.readUUID(), buf.readUUID(), buf.readUUID(), buf.readUtf(30),
                    buf.readBoolean(), buf.readBoolean(), buf.readUtf(), buf.readLong(),
                    buf.readBoolean(), buf.readVarInt()
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, RavenDeskTowerEntry value) {
                buf.writeUUID(value.connectionId());
                buf.writeUUID(value.towerId());
                buf.writeUUID(value.ownerId());
                // writeUtf rejects names longer than 30 characters, so longer names must be
                // shortened before they are sent.
                buf.writeUtf(value.name(), 30);
                buf.writeBoolean(value.connectionActive());
                buf.writeBoolean(value.nether());
                buf.writeUtf(value.ownerName());
                buf.writeLong(value.distanceBlocks());
                buf.writeBoolean(value.mobile());
                buf.writeVarInt(value.sealNumber());
            }
        };
}
