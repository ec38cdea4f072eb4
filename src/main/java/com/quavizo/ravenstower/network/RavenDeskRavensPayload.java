/*
 * Carries a container id and a list of raven entries. A composite codec writes the id as a var-int
 * followed by a count-prefixed list, and each entry is serialized by the raven entry's stream
 * codec.
 */
package com.quavizo.ravenstower.network;

import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenDeskRavensPayload(int containerId, List<RavenDeskRavenEntry> ravens) implements RavenPayload {
	public RavenDeskRavensPayload {
		// The unmodifiable copy throws on null entries and also applies to decoded payloads, since
		// decoding goes through this constructor.
		ravens = List.copyOf(ravens);
	}

	public static final Type<RavenDeskRavensPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_desk_ravens"));
	/**
	 * list(24) bounds the list at 24 entries: a count prefix above 24 fails to decode, and a
	 * longer list fails to encode. This list codec is public, unlike the private list codecs in
	 * the cage and perch payloads.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, List<RavenDeskRavenEntry>> RAVENS_CODEC = RavenDeskRavenEntry.STREAM_CODEC.apply(ByteBufCodecs.list(24));
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskRavensPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, RavenDeskRavensPayload::containerId,
			RAVENS_CODEC, RavenDeskRavensPayload::ravens,
			RavenDeskRavensPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
