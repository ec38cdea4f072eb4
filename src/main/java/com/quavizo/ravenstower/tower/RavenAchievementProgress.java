/*
 * Stores per-objective counters and whether the reward was claimed. The codec makes both fields
 * optional, defaulting to an empty map and false, so older or partial data still loads.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

public record RavenAchievementProgress(Map<String, Integer> objectiveProgress, boolean rewardClaimed) {
    public static final Codec<RavenAchievementProgress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("objective_progress", Map.of())
                    .forGetter(RavenAchievementProgress::objectiveProgress),
            Codec.BOOL.optionalFieldOf("reward_claimed", false).forGetter(RavenAchievementProgress::rewardClaimed)
    ).apply(instance, RavenAchievementProgress::new));

    /**
     * Keeps only entries with a non-blank ID and a non-null count, clamps negative counts to 0,
     * and stores an immutable copy. For example, {a: -3, a key of only spaces: 2} becomes {a: 0}.
     * A null map throws here.
     */
    public RavenAchievementProgress {
        Map<String, Integer> sanitized = new HashMap<>();
        objectiveProgress.forEach((objectiveId, progress) -> {
            if (objectiveId != null && !objectiveId.isBlank() && progress != null) {
                sanitized.put(objectiveId, Math.max(0, progress));
            }
        });
        objectiveProgress = Map.copyOf(sanitized);
    }

    public static RavenAchievementProgress empty() {
        return new RavenAchievementProgress(Map.of(), false);
    }

    public int getObjectiveProgress(String objectiveId) {
        return this.objectiveProgress.getOrDefault(objectiveId, 0);
    }
}
