/*
 * Carries a container id, a target UUID and a mobile flag, and serializes them with a hand-written
 * codec instead of a composite one.
 */
package com.quavizo.ravenstower.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenCourierSendPayload(int containerId, UUID target, boolean mobile) implements RavenPayload {
	public static final Type<RavenCourierSendPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "courier_send"));
	/**
	 * decode must read fields in exactly the order encode writes them: var-int id, 16-byte UUID,
	 * then a one-byte boolean. Reordering one side alone misreads every later field.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenCourierSendPayload> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public RavenCourierSendPayload decode(RegistryFriendlyByteBuf buffer) {
			// Java evaluates constructor arguments left to right, so the three reads happen in
			// field order.
			return new RavenCourierSendPayload(buffer.readVarInt(), buffer.readUUID(), buffer.readBoolean());
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buffer, RavenCourierSendPayload payload) {
			buffer.writeVarInt(payload.containerId);
			buffer.writeUUID(payload.target);
			buffer.writeBoolean(payload.mobile);
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
