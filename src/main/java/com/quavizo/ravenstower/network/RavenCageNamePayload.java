/*
 * Carries a container id and a name of at most 30 characters. The composite codec writes them as a
 * var-int and then a UTF-8 string, and reads them back in the same order.
 */
package com.quavizo.ravenstower.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenCageNamePayload(int containerId, String name) implements RavenPayload {
	public static final Type<RavenCageNamePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_cage_name"));
	/**
	 * stringUtf8(30) rejects a name longer than 30 characters both when writing and when reading,
	 * so an oversized name never reaches the record.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenCageNamePayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT,
			RavenCageNamePayload::containerId,
			ByteBufCodecs.stringUtf8(30),
			RavenCageNamePayload::name,
			RavenCageNamePayload::new
	);

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
