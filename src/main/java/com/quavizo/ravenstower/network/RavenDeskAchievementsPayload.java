/*
 * Carries a container id and a map from achievement id to progress. The map goes through the
 * progress type's data codec, adapted into a stream codec, and the constructor keeps an
 * unmodifiable copy of it.
 */
package com.quavizo.ravenstower.network;

import com.mojang.serialization.Codec;
import com.quavizo.ravenstower.tower.RavenAchievementProgress;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record RavenDeskAchievementsPayload(
		int containerId,
		Map<String, RavenAchievementProgress> progress) implements RavenPayload {
	public static final Type<RavenDeskAchievementsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "desk_achievements"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskAchievementsPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, RavenDeskAchievementsPayload::containerId,
			ByteBufCodecs.fromCodec(Codec.unboundedMap(Codec.STRING, RavenAchievementProgress.CODEC)), RavenDeskAchievementsPayload::progress,
			RavenDeskAchievementsPayload::new);

	public RavenDeskAchievementsPayload {
		// Map.copyOf throws on a null key or value. It also runs for decoded payloads, because the
		// composite codec builds the record through this constructor.
		progress = Map.copyOf(progress);
	}

	@Override
	public Type<RavenDeskAchievementsPayload> type() {
		return TYPE;
	}
}
