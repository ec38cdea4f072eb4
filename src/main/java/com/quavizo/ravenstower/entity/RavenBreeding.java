/*
 * Decides raven breeding outcomes from group data. createBreedingResult first tries a cross-group
 * pairing behind a 95 % gate and otherwise falls back to two parents from inside the group, whose
 * variants are hybridised. The class is stateless; all randomness comes from the RandomSource the
 * caller passes in.
 */
package com.quavizo.ravenstower.entity;

import com.quavizo.ravenstower.entity.ai.RavenGroup;

import net.minecraft.util.RandomSource;

public final class RavenBreeding {
	private RavenBreeding() {}

	/**
	 * A non-null foreignGroup marks a cross-group result; internal results always carry null
	 * there.
	 */
	public record BreedingResult(
		AbstractRavenEntity parentA,
		AbstractRavenEntity parentB,
		RavenVariant variant,
		RavenGroup foreignGroup
	) {
		public boolean isCrossGroup() {
			return foreignGroup != null;
		}
	}

	/** Hybridization between two existing variants. Equal variants are stable. */
	public static RavenVariant rollVariant(RavenVariant a, RavenVariant b, RandomSource random) {
		// A missing variant on either parent yields COMMON.
		if (a == null || b == null) return RavenVariant.COMMON;
		if (a == b) return a;
		// isPair ignores order, so GREY+COMMON takes this branch too; the float is the chance of
		// the first-listed variant, e.g. COMMON+EIS with nextFloat 0.45 < 0.60 gives COMMON.
		if (isPair(a, b, RavenVariant.COMMON, RavenVariant.GREY)) return chance(random, 0.50f, RavenVariant.COMMON, RavenVariant.GREY);
		if (isPair(a, b, RavenVariant.COMMON, RavenVariant.EIS)) return chance(random, 0.60f, RavenVariant.COMMON, RavenVariant.EIS);
		if (isPair(a, b, RavenVariant.GREY, RavenVariant.EIS)) return chance(random, 0.60f, RavenVariant.GREY, RavenVariant.EIS);
		if (isPair(a, b, RavenVariant.COMMON, RavenVariant.MIDNIGHT)) return chance(random, 0.70f, RavenVariant.COMMON, RavenVariant.MIDNIGHT);
		if (isPair(a, b, RavenVariant.GREY, RavenVariant.MIDNIGHT)) return chance(random, 0.70f, RavenVariant.GREY, RavenVariant.MIDNIGHT);
		if (isPair(a, b, RavenVariant.COMMON, RavenVariant.LEGION)) return chance(random, 0.80f, RavenVariant.COMMON, RavenVariant.LEGION);
		if (isPair(a, b, RavenVariant.GREY, RavenVariant.LEGION)) return chance(random, 0.80f, RavenVariant.GREY, RavenVariant.LEGION);
		if (isPair(a, b, RavenVariant.EIS, RavenVariant.MIDNIGHT)) return chance(random, 0.60f, RavenVariant.EIS, RavenVariant.MIDNIGHT);
		if (isPair(a, b, RavenVariant.EIS, RavenVariant.LEGION)) return chance(random, 0.70f, RavenVariant.EIS, RavenVariant.LEGION);
		if (isPair(a, b, RavenVariant.MIDNIGHT, RavenVariant.LEGION)) return chance(random, 0.55f, RavenVariant.MIDNIGHT, RavenVariant.LEGION);
		// Fallback for any pair not matched above.
		return RavenVariant.COMMON;
	}

	/** Cross-group roll; the tier follows the sizes of both groups. */
	public static RavenVariant rollCrossGroupVariant(RavenGroup homeGroup, RavenGroup otherGroup, RandomSource random) {
		int homeSize = homeGroup.getMembers().size();
		int otherSize = otherGroup.getMembers().size();

		int homeTier = getCrossGroupTier(homeSize);
		int otherTier = getCrossGroupTier(otherSize);

		int effectiveTier;
		// Tiers 1 and 3 meet in the middle, otherwise the larger tier wins: sizes 2 and 5 give
		// tiers 1 and 3, so tier 2; sizes 3 and 5 give tier 3.
		if ((homeTier == 1 && otherTier == 3) || (homeTier == 3 && otherTier == 1)) {
			effectiveTier = 2;
		} else {
			effectiveTier = Math.max(homeTier, otherTier);
		}

		float r = random.nextFloat();

		// Tier 1 bands: COMMON 13 %, GREY 12 %, then EIS, MIDNIGHT and LEGION 25 % each.
		if (effectiveTier == 1) {
			if (r < 0.13f) return RavenVariant.COMMON;
			if (r < 0.25f) return RavenVariant.GREY;
			if (r < 0.50f) return RavenVariant.EIS;
			if (r < 0.75f) return RavenVariant.MIDNIGHT;
			return RavenVariant.LEGION;
		}

		// Tier 2 bands: COMMON and GREY 5 % each, then EIS, MIDNIGHT and LEGION 30 % each.
		if (effectiveTier == 2) {
			if (r < 0.05f) return RavenVariant.COMMON;
			if (r < 0.10f) return RavenVariant.GREY;
			if (r < 0.40f) return RavenVariant.EIS;
			if (r < 0.70f) return RavenVariant.MIDNIGHT;
			return RavenVariant.LEGION;
		}

		// Tier 3 never yields COMMON or GREY: EIS 34 %, MIDNIGHT 33 %, LEGION 33 %.
		if (r < 0.34f) return RavenVariant.EIS;
		if (r < 0.67f) return RavenVariant.MIDNIGHT;
		return RavenVariant.LEGION;
	}

	/**
	 * Sizes up to 2 give tier 1, 3 to 4 give tier 2, and 5 or more give tier 3.
	 */
	private static int getCrossGroupTier(int groupSize) {
		if (groupSize <= 2) return 1;
		if (groupSize <= 4) return 2;
		return 3;
	}

	/** Egg drop curve: attempt 0 = 80 %, then 70 %, then 60 %. */
	public static boolean rollEggAttempt(int attemptIndex, RandomSource random) {
		// Any index other than 0, 1 or 2, negative ones included, always fails.
		return switch (attemptIndex) {
			case 0 -> random.nextFloat() < 0.80f;
			case 1 -> random.nextFloat() < 0.70f;
			case 2 -> random.nextFloat() < 0.60f;
			default -> false;
		};
	}

	/** Cross-group pairing is a 95 % gate before the tier roll. */
	public static boolean rollCrossGroupPairing(RandomSource random) {
		return random.nextFloat() < 0.95f;
	}

	public static BreedingResult createBreedingResult(RavenGroup myGroup, RavenGroup otherGroup, RandomSource random) {
		if (myGroup == null) return null;

		// Because of short-circuiting, the 95 % roll consumes a random value only when the groups
		// can cross-breed.
		if (otherGroup != null && myGroup.canCrossBreedWith(otherGroup) && rollCrossGroupPairing(random)) {
			AbstractRavenEntity[] crossParents = myGroup.selectCrossGroupParents(otherGroup);
			// If no cross parents are found after the gate passes, control falls through to
			// internal breeding.
			if (crossParents != null) {
				RavenVariant variant = rollCrossGroupVariant(myGroup, otherGroup, random);
				return new BreedingResult(crossParents[0], crossParents[1], variant, otherGroup);
			}
		}

		AbstractRavenEntity[] parents = myGroup.selectInternalParents();
		// Returns null when the group has no internal pair, just as it does for a null group.
		if (parents == null) return null;

		RavenVariant v1 = parents[0].getVariant();
		RavenVariant v2 = parents[1].getVariant();
		RavenVariant newVariant = rollVariant(v1, v2, random);

		return new BreedingResult(parents[0], parents[1], newVariant, null);
	}

	private static RavenVariant chance(RandomSource random, float aChance, RavenVariant a, RavenVariant b) {
		return random.nextFloat() < aChance ? a : b;
	}

	private static boolean isPair(
		RavenVariant a,
		RavenVariant b,
		RavenVariant left,
		RavenVariant right
	) {
		return a == left && b == right || a == right && b == left;
	}
}
