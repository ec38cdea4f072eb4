/*
 * Keeps a process-wide map from group id to group. A group is found only after register, and
 * remove or clear take groups out again.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class RavenGroupRegistry {
    private static final Map<UUID, RavenGroup> GROUPS = new HashMap<>();

    private RavenGroupRegistry() {
    }

    public static RavenGroup get(UUID groupId) {
        if (groupId == null) return null;
        return GROUPS.get(groupId);
    }

    /**
     * Creates a group without registering it, so get misses it until register is called.
     */
    public static RavenGroup getOrCreate(UUID groupId) {
        RavenGroup existing = GROUPS.get(groupId);
        if (existing != null) return existing;
        return new RavenGroup(groupId);
    }

    public static void register(RavenGroup group) {
        if (group == null) return;
        GROUPS.put(group.getGroupId(), group);
    }

    public static boolean isRestPositionAvailable(AbstractRavenEntity raven, BlockPos position) {
        if (raven == null || position == null) return false;
        for (RavenGroup group : GROUPS.values()) {
            // Every registered group must accept the position.
            if (!group.isLocalRestPositionAvailable(raven, position)) return false;
        }
        // With no registered groups, every position counts as available.
        return true;
    }

    public static void remove(UUID groupId) {
        if (groupId == null) return;
        GROUPS.remove(groupId);
    }

    public static void clear() {
        GROUPS.clear();
    }
}
