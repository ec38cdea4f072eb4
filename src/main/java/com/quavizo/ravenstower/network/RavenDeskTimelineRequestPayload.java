/*
 * Carries a container id, a connection UUID and a page number. These fields have the same types
 * and order as the first three fields of the timeline page payload.
 */
package com.quavizo.ravenstower.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record RavenDeskTimelineRequestPayload(int containerId, UUID connectionId, int page) implements RavenPayload {
	public static final Type<RavenDeskTimelineRequestPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_desk_timeline_request"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskTimelineRequestPayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override
				public RavenDeskTimelineRequestPayload decode(RegistryFriendlyByteBuf buffer) {
					// The record has no compact constructor, so any page value, negative included,
					// decodes unchanged. A negative var-int takes five bytes on the wire.
					return new RavenDeskTimelineRequestPayload(
							buffer.readVarInt(),
							buffer.readUUID(),
							buffer.readVarInt());
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buffer, RavenDeskTimelineRequestPayload payload) {
					// These writes must stay in the order decode reads them: var-int, UUID,
					// var-int.
					buffer.writeVarInt(payload.containerId());
					buffer.writeUUID(payload.connectionId());
					buffer.writeVarInt(payload.page());
				}
			};

	@Override
	public Type<RavenDeskTimelineRequestPayload> type() {
		return TYPE;
	}
}
