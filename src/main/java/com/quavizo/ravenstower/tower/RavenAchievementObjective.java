/*
 * Holds one countable goal with a target of at least 1. It reads its count from a
 * RavenAchievementProgress by its own ID, so a missing entry counts as 0.
 */
package com.quavizo.ravenstower.tower;

public record RavenAchievementObjective(String id, String descriptionKey, int target) {
    public RavenAchievementObjective(String id, String descriptionKey, int target) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Objective ID must not be empty");
        }
        if (descriptionKey == null || descriptionKey.isBlank()) {
            throw new IllegalArgumentException("Objective description key must not be empty");
        }
        if (target < 1) {
            throw new IllegalArgumentException("Objective target must be at least 1");
        }
        this.id = id;
        this.descriptionKey = descriptionKey;
        this.target = target;
    }

    public int getProgress(RavenAchievementProgress progress) {
        // Caps the displayed value at the target; for example, target 5 with 7 recorded gives 5.
        // isCompleted compares the uncapped value.
        return Math.min(this.target, progress.getObjectiveProgress(this.id));
    }

    public boolean isCompleted(RavenAchievementProgress progress) {
        return progress.getObjectiveProgress(this.id) >= this.target;
    }
}
