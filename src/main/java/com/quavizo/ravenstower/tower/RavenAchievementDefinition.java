/*
 * Describes one achievement as validated, immutable data: an ID, translation keys, a non-empty
 * list of objectives with unique IDs, and a reward. Completion queries take a
 * RavenAchievementProgress and hand each check to the objectives. A definition therefore holds no
 * progress of its own, and one instance can be checked against any number of progress records.
 */
package com.quavizo.ravenstower.tower;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public record RavenAchievementDefinition(String id,
                                         String titleKey,
                                         String descriptionKey,
                                         List<RavenAchievementObjective> objectives,
                                         RavenAchievementReward reward) {
    public RavenAchievementDefinition(String id,
                                      String titleKey,
                                      String descriptionKey,
                                      List<RavenAchievementObjective> objectives,
                                      RavenAchievementReward reward) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Achievement ID must not be empty");
        }
        if (titleKey == null || titleKey.isBlank()) {
            throw new IllegalArgumentException("Achievement title key must not be empty");
        }
        // A null description becomes the empty string, so hasDescription never has to handle null.
        descriptionKey = descriptionKey == null ? "" : descriptionKey;
        // The list is copied before the emptiness and duplicate checks, so the stored list is
        // immutable and later changes to the caller's list cannot reach it. A null list or a null
        // element fails at this line with an exception.
        objectives = List.copyOf(objectives);
        if (reward == null) {
            throw new IllegalArgumentException("Achievement reward must not be null");
        }
        if (objectives.isEmpty()) {
            throw new IllegalArgumentException("Achievement must have at least one objective");
        }

        // Rejects the second occurrence of an objective ID; for example, objectives with IDs
        // progress and progress fail on the second. Because IDs are unique, findObjective has at
        // most one match to return.
        Set<String> objectiveIds = new HashSet<>();
        for (RavenAchievementObjective objective : objectives) {
            if (!objectiveIds.add(objective.id())) {
                throw new IllegalArgumentException("Duplicate objective ID: " + objective.id());
            }
        }

        this.id = id;
        this.titleKey = titleKey;
        this.descriptionKey = descriptionKey;
        this.objectives = objectives;
        this.reward = reward;
    }

    public boolean hasDescription() {
        return !this.descriptionKey.isBlank();
    }

    /**
     * Returns true only if every objective is met. The constructor forbids an empty list, so this
     * can never be vacuously true.
     */
    public boolean isCompleted(RavenAchievementProgress progress) {
        for (RavenAchievementObjective objective : this.objectives) {
            if (!objective.isCompleted(progress)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Once rewardClaimed is set in the progress record, this stays false even though the
     * achievement is still completed.
     */
    public boolean canClaimReward(RavenAchievementProgress progress) {
        return this.isCompleted(progress) && !progress.rewardClaimed();
    }

    public int getCompletedObjectiveCount(RavenAchievementProgress progress) {
        int completed = 0;
        for (RavenAchievementObjective objective : this.objectives) {
            if (objective.isCompleted(progress)) {
                completed++;
            }
        }
        return completed;
    }

    public RavenAchievementObjective findObjective(String objectiveId) {
        for (RavenAchievementObjective objective : this.objectives) {
            if (objective.id().equals(objectiveId)) {
                return objective;
            }
        }
        return null;
    }
}
