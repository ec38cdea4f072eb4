/*
 * Maps raven XP to levels 1 to 5 and computes delivery and expedition XP awards and the level stat
 * multiplier.
 */
package com.quavizo.ravenstower.progression;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

public final class RavenLevels {
    /**
     * Level i+1 starts at THRESHOLDS[i]; 5000 XP or more is level 5.
     */
    public static final int[] THRESHOLDS = {0, 500, 1500, 3000, 5000};

    public static int level(int xp) {
        int level = 1;
        // 1600 XP passes 500 and 1500 but not 3000, giving level 3.
        for (int i = 1; i < THRESHOLDS.length; i++) if (xp >= THRESHOLDS[i]) level = i + 1;
        return level;
    }

    public static int next(int xp) {
        int lvl = level(xp);
        // Returns the next threshold, or 5000 at the top level.
        return lvl == 5 ? 5000 : THRESHOLDS[lvl];
    }

    public static double factor(AbstractRavenEntity raven) {
        if (!(raven instanceof TamedRavenEntity tamed) || !tamed.isTamed() || tamed.isJuvenile()
                || tamed.getProfession() == RavenProfession.NONE) return 1.0D;
        // Adds 1.5% per level above 1: level 5 gives 1.06; inactive ravens stay at 1.0.
        return 1.0D + (level(tamed.career().xp()) - 1) * 0.015D;
    }

    public static int deliveryXp(double distance) {
        // Base 10 plus 1 per 10 blocks, capped at 100: 250 blocks gives 35.
        return Math.min(100, 10 + (int) Math.floor(Math.max(0, distance) / 10));
    }

    public static int expeditionXp(long ticks) {
        // Below 2400 ticks nothing; then 5 per full 1200 ticks, capped at 100: 3000 ticks gives
        // 10.
        return ticks < 2400 ? 0 : Math.min(100, (int) (ticks / 1200) * 5);
    }

    private RavenLevels() {}
}
