/*
 * Carries a container id and a connection UUID, written by a hand-written codec as a var-int
 * followed by a 16-byte UUID.
 */
package com.quavizo.ravenstower.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record RavenDeskRemoveTowerPayload(int containerId, UUID connectionId) implements RavenPayload {
	public static final Type<RavenDeskRemoveTowerPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_desk_remove_tower"));
	/**
	 * decode and encode must agree on the field order. Swapping them on one side would turn the
	 * first bytes of the UUID into the container id.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskRemoveTowerPayload> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public RavenDeskRemoveTowerPayload decode(RegistryFriendlyByteBuf buffer) {
			// Left-to-right argument evaluation keeps the reads in the same order as the writes.
			return new RavenDeskRemoveTowerPayload(buffer.readVarInt(), buffer.readUUID());
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buffer, RavenDeskRemoveTowerPayload payload) {
			buffer.writeVarInt(payload.containerId());
			buffer.writeUUID(payload.connectionId());
		}
	};

	@Override
	public Type<RavenDeskRemoveTowerPayload> type() {
		return TYPE;
	}
}
