/*
 * Carries a container id and a list of perch entries. A composite codec writes the id as a var-int
 * and then a count-prefixed list, with each entry delegated to the perch entry's stream codec.
 */
package com.quavizo.ravenstower.network;

import com.quavizo.ravenstower.tower.RavenDeskPerchEntry;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenDeskPerchesPayload(int containerId, List<RavenDeskPerchEntry> perches) implements RavenPayload {
	public RavenDeskPerchesPayload {
		// Both built and decoded payloads keep an unmodifiable copy, and a null element makes the
		// copy throw.
		perches = List.copyOf(perches);
	}

	public static final Type<RavenDeskPerchesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_desk_perches"));
	/**
	 * Without a size argument, list() puts no practical bound on the entry count. This field is
	 * private, so only STREAM_CODEC uses it.
	 */
	private static final StreamCodec<RegistryFriendlyByteBuf, List<RavenDeskPerchEntry>> PERCHES_CODEC = RavenDeskPerchEntry.STREAM_CODEC.apply(ByteBufCodecs.list());
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskPerchesPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, RavenDeskPerchesPayload::containerId,
			PERCHES_CODEC, RavenDeskPerchesPayload::perches,
			RavenDeskPerchesPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
