/*
 * Carries a container id and an achievement id string. A composite codec serializes them as a
 * var-int followed by a UTF-8 string.
 */
package com.quavizo.ravenstower.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record RavenClaimAchievementRewardPayload(int containerId, String achievementId) implements RavenPayload {
	public static final Type<RavenClaimAchievementRewardPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "claim_achievement_reward"));
	/**
	 * The string codec caps the id at 128 characters: a longer id fails to encode, and a longer
	 * one on the wire fails to decode.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenClaimAchievementRewardPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, RavenClaimAchievementRewardPayload::containerId,
			ByteBufCodecs.stringUtf8(128), RavenClaimAchievementRewardPayload::achievementId,
			RavenClaimAchievementRewardPayload::new
	);

	@Override public Type<RavenClaimAchievementRewardPayload> type() { return TYPE; }
}
