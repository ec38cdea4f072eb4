/*
 * Pairs a container id with a raven's UUID and a profession number. The composite codec writes
 * them as a var-int, a 16-byte UUID and a var-int, then builds the record from the three decoded
 * values in that order.
 */
package com.quavizo.ravenstower.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record RavenChooseProfessionPayload(int containerId, UUID ravenId, int professionId) implements RavenPayload {
	public static final Type<RavenChooseProfessionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_choose_profession"));
	/**
	 * The profession travels as a plain int with no range check here, so any value, negative
	 * included, decodes unchanged.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenChooseProfessionPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, RavenChooseProfessionPayload::containerId,
			UUIDUtil.STREAM_CODEC, RavenChooseProfessionPayload::ravenId,
			ByteBufCodecs.VAR_INT, RavenChooseProfessionPayload::professionId,
			RavenChooseProfessionPayload::new
	);

	@Override public Type<RavenChooseProfessionPayload> type() { return TYPE; }
}
