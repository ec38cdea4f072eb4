/*
 * Carries a container id and an action number, both written as var-ints by a composite codec in
 * the order the fields are declared.
 */
package com.quavizo.ravenstower.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenDeskSealActionPayload(int containerId, int action) implements RavenPayload {
	public static final Type<RavenDeskSealActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_desk_seal_action"));
	/**
	 * action is an unchecked int: whatever value arrives, negatives included, decodes as is, and
	 * nothing in this record maps it to a named action.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskSealActionPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT,
			RavenDeskSealActionPayload::containerId,
			ByteBufCodecs.VAR_INT,
			RavenDeskSealActionPayload::action,
			RavenDeskSealActionPayload::new
	);

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
