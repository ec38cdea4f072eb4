/*
 * Raven variants with stable integer ids; byId falls back to COMMON for unknown ids.
 */
package com.quavizo.ravenstower.entity;

import net.minecraft.util.RandomSource;

public enum RavenVariant {
	COMMON(0),
	GREY(1),
	EIS(2),
	MIDNIGHT(3),
	LEGION(4);

	private final int id;

	RavenVariant(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * nextInt(100) gives 0 to 99: COMMON 36 %, GREY 36 %, EIS 15 %, MIDNIGHT 8 %, LEGION 5 %.
	 */
	public static RavenVariant rollSpawn(RandomSource random) {
		int roll = random.nextInt(100);

		if (roll < 36) return COMMON;
		if (roll < 72) return GREY;
		if (roll < 87) return EIS;
		if (roll < 95) return MIDNIGHT;
		return LEGION;
	}

	public static RavenVariant byId(int id) {
		for (RavenVariant v : values()) {
			if (v.id == id) return v;
		}

		return COMMON;
	}
}
