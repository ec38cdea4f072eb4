/*
 * Carries a container id and a list of cage entries. They are encoded as a var-int followed by a
 * length-prefixed list, and each entry uses the entry type's own stream codec.
 */
package com.quavizo.ravenstower.network;

import com.quavizo.ravenstower.tower.RavenDeskCageEntry;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RavenDeskCagesPayload(int containerId, List<RavenDeskCageEntry> cages) implements RavenPayload {
	public RavenDeskCagesPayload {
		// The copy is unmodifiable and throws on a null entry. Decoded lists also pass through
		// here, since the codec creates the record via this constructor.
		cages = List.copyOf(cages);
	}

	public static final Type<RavenDeskCagesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_desk_cages"));
	/**
	 * list() takes no size argument, so only the int range limits how many entries a list may
	 * declare.
	 */
	private static final StreamCodec<RegistryFriendlyByteBuf, List<RavenDeskCageEntry>> CAGES_CODEC = RavenDeskCageEntry.STREAM_CODEC.apply(ByteBufCodecs.list());
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskCagesPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, RavenDeskCagesPayload::containerId,
			CAGES_CODEC, RavenDeskCagesPayload::cages,
			RavenDeskCagesPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
