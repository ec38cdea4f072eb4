/*
 * Carries a container id and a raven UUID. A hand-written codec writes them as a var-int followed
 * by a 16-byte UUID.
 */
package com.quavizo.ravenstower.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record RavenDeskRemoveDeadRavenPayload(int containerId, UUID ravenId) implements RavenPayload {
	public static final Type<RavenDeskRemoveDeadRavenPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_desk_remove_dead_raven"));
	/**
	 * encode writes through the record accessors, and decode reads the fields back in the same
	 * order. Changing the order on one side alone makes every later read wrong.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskRemoveDeadRavenPayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override
				public RavenDeskRemoveDeadRavenPayload decode(RegistryFriendlyByteBuf buffer) {
					// Arguments evaluate left to right, so the id is read before the UUID,
					// matching encode.
					return new RavenDeskRemoveDeadRavenPayload(buffer.readVarInt(), buffer.readUUID());
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buffer, RavenDeskRemoveDeadRavenPayload payload) {
					buffer.writeVarInt(payload.containerId());
					buffer.writeUUID(payload.ravenId());
				}
			};

	@Override
	public Type<RavenDeskRemoveDeadRavenPayload> type() {
		return TYPE;
	}
}
