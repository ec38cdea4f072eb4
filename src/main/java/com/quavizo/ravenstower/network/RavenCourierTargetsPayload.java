/*
 * Carries a container id and up to 256 courier targets. Each target has target and tower UUIDs, a
 * mobile flag, an optional holder UUID, a label, a seal number and a holder name. The compact
 * constructor copies the list and enforces the cap. The hand-written codec checks the count before
 * reading any entry, and writes the holder only for mobile targets so that encode and decode stay
 * in step.
 */
package com.quavizo.ravenstower.network;

import com.quavizo.ravenstower.courier.RavenCourierTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenCourierTargetsPayload(
		int containerId,
		List<RavenCourierTarget> targets) implements RavenPayload {
	/**
	 * List.copyOf makes an unmodifiable copy and throws on a null element, so later changes to the
	 * caller's list don't reach the payload. The size check runs on the copy, so 257 targets throw
	 * here, and decoded lists pass through this check as well.
	 */
	public RavenCourierTargetsPayload {
		targets = List.copyOf(targets);
		if (targets.size() > 256) {
			throw new IllegalArgumentException("Too many courier targets");
		}
	}

	public static final Type<RavenCourierTargetsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "courier_targets"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenCourierTargetsPayload> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public RavenCourierTargetsPayload decode(RegistryFriendlyByteBuf buffer) {
			int id = buffer.readVarInt();
			int n = buffer.readVarInt();
			// A var-int can carry a negative number, so both bounds are checked before the loop. A
			// count of 300 throws without reading a single entry.
			if (n < 0 || n > 256) {
				throw new IllegalArgumentException("targets");
			}
			List<RavenCourierTarget> list = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				UUID target = buffer.readUUID();
				UUID tower = buffer.readUUID();
				boolean mobile = buffer.readBoolean();
				// The holder is only sent for mobile targets
				UUID holder = mobile ? buffer.readUUID() : null;
				list.add(new RavenCourierTarget(
						target, tower, holder, mobile, buffer.readUtf(256), buffer.readVarInt(), buffer.readUtf(64)));
			}
			return new RavenCourierTargetsPayload(id, list);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buffer, RavenCourierTargetsPayload payload) {
			buffer.writeVarInt(payload.containerId);
			buffer.writeVarInt(payload.targets.size());
			for (RavenCourierTarget target : payload.targets) {
				buffer.writeUUID(target.id());
				buffer.writeUUID(target.tower());
				buffer.writeBoolean(target.mobile());
				// This branch must mirror the conditional read in decode; writing the holder for
				// every target would shift all the bytes that follow.
				if (target.mobile()) {
					buffer.writeUUID(target.holder());
				}
				buffer.writeUtf(target.label(), 256);
				buffer.writeVarInt(target.sealNumber());
				buffer.writeUtf(target.holderName(), 64);
			}
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
