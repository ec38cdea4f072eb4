/*
 * Holds one link from a tower to a target tower. Its identifiers and nether flag are fixed; the
 * target name, owner name, distance, active flag and a timeline of sender, recipient and raven
 * entries can change. CODEC persists every field, and the last four are optional so data without
 * them loads with defaults: false, an empty list, an empty string and -1. Every package-private
 * mutator returns true only when it changed state, so callers can tell a real change from a no-op.
 * Each update method refuses work once the connection is inactive, and nothing sets active back to
 * true.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class RavenTowerConnection {

    /**
     * UUIDs are stored as strings, so a malformed string makes UUID.fromString throw while
     * decoding. Decoding goes through the nine-argument constructor, which copies the timeline and
     * requires a non-null owner name; the optional defaults supply values for fields that are
     * absent.
     */
    public static final Codec<RavenTowerConnection> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.xmap(UUID::fromString, UUID::toString).fieldOf("connection_id")
                    .forGetter(RavenTowerConnection::getConnectionId),
            Codec.STRING.xmap(UUID::fromString, UUID::toString).fieldOf("target_tower_id")
                    .forGetter(RavenTowerConnection::getTargetTowerId),
            Codec.STRING.xmap(UUID::fromString, UUID::toString).fieldOf("target_owner_id")
                    .forGetter(RavenTowerConnection::getTargetOwnerId),
            Codec.STRING.fieldOf("target_tower_name").forGetter(RavenTowerConnection::getTargetTowerName),
            Codec.BOOL.fieldOf("active").forGetter(RavenTowerConnection::isActive),
            Codec.BOOL.optionalFieldOf("target_nether", false).forGetter(RavenTowerConnection::isTargetNether),
            RavenTowerTimelineEntry.CODEC.listOf().optionalFieldOf("timeline", List.of())
                    .forGetter(RavenTowerConnection::getTimeline),
            Codec.STRING.optionalFieldOf("target_owner_name", "").forGetter(RavenTowerConnection::getTargetOwnerName),
            Codec.LONG.optionalFieldOf("distance_blocks", -1L).forGetter(RavenTowerConnection::getDistanceBlocks)
    ).apply(instance, (connectionId, targetTowerId, targetOwnerId, targetTowerName,
                       active, targetNether, timeline, targetOwnerName, distanceBlocks) ->
            new RavenTowerConnection(connectionId, targetTowerId, targetOwnerId, targetTowerName,
                    active, targetNether, timeline, targetOwnerName, distanceBlocks)));

    private final UUID connectionId;
    private final UUID targetTowerId;
    private final UUID targetOwnerId;
    private final boolean targetNether;
    /**
     * This is the connection's own mutable list. getTimeline hands out immutable snapshots, so
     * entries arrive only through the constructors or addTimelineEntry.
     */
    private final List<RavenTowerTimelineEntry> timeline = new ArrayList<>();
    private String targetTowerName;
    private boolean active;
    /**
     * An empty string means the owner name is not known. updateActiveOwnerName never sets it back
     * to blank.
     */
    private String targetOwnerName = "";
    /**
     * -1 means the distance is not known. updateActiveDistance accepts any value, including -1
     * again.
     */
    private long distanceBlocks = -1L;

    public RavenTowerConnection(UUID connectionId,
                                UUID targetTowerId,
                                UUID targetOwnerId,
                                String targetTowerName,
                                boolean active) {
        // Defaults targetNether to false.
        this(connectionId, targetTowerId, targetOwnerId, targetTowerName, active, false);
    }

    public RavenTowerConnection(UUID connectionId,
                                UUID targetTowerId,
                                UUID targetOwnerId,
                                String targetTowerName,
                                boolean active,
                                boolean targetNether) {
        // Null identifiers or a null name throw NullPointerException here, instead of failing
        // later inside calls such as targetTowerName.equals.
        this.connectionId = Objects.requireNonNull(connectionId);
        this.targetTowerId = Objects.requireNonNull(targetTowerId);
        this.targetOwnerId = Objects.requireNonNull(targetOwnerId);
        this.targetTowerName = Objects.requireNonNull(targetTowerName);
        this.active = active;
        this.targetNether = targetNether;
    }

    public RavenTowerConnection(UUID connectionId,
                                UUID targetTowerId,
                                UUID targetOwnerId,
                                String targetTowerName,
                                boolean active,
                                boolean targetNether,
                                List<RavenTowerTimelineEntry> timeline) {
        this(connectionId, targetTowerId, targetOwnerId, targetTowerName, active, targetNether);
        // List.copyOf throws on a null list or on any null element, so a timeline containing null
        // is rejected at construction.
        this.timeline.addAll(List.copyOf(timeline));
    }

    public RavenTowerConnection(UUID connectionId,
                                UUID targetTowerId,
                                UUID targetOwnerId,
                                String targetTowerName,
                                boolean active,
                                boolean targetNether,
                                List<RavenTowerTimelineEntry> timeline,
                                String targetOwnerName,
                                long distanceBlocks) {
        this(connectionId, targetTowerId, targetOwnerId, targetTowerName, active, targetNether, timeline);
        // The owner name must be non-null, although blank is accepted here. The distance is stored
        // as given.
        this.targetOwnerName = Objects.requireNonNull(targetOwnerName);
        this.distanceBlocks = distanceBlocks;
    }

    public boolean isTargetNether() {
        return targetNether;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public UUID getTargetTowerId() {
        return targetTowerId;
    }

    public UUID getTargetOwnerId() {
        return targetOwnerId;
    }

    public String getTargetTowerName() {
        return targetTowerName;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns false and changes nothing when the connection is inactive or the name is equal, so
     * an inactive connection keeps the last name it saw while active. A null name throws only on
     * an active connection, because the active check runs first.
     */
    boolean updateActiveTowerName(String name) {
        if (!active) {
            return false;
        }
        String updatedName = Objects.requireNonNull(name);
        if (targetTowerName.equals(updatedName)) {
            return false;
        }
        targetTowerName = updatedName;
        return true;
    }

    /**
     * Idempotent: the first call clears active and returns true, and later calls return false.
     */
    boolean markInactive() {
        if (!active) {
            return false;
        }
        active = false;
        return true;
    }

    /**
     * Edits to the returned list don't reach this connection.
     */
    public List<RavenTowerTimelineEntry> getTimeline() {
        return List.copyOf(timeline);
    }

    /**
     * A null entry returns false here instead of throwing as it would on the constructor path.
     */
    boolean addTimelineEntry(RavenTowerTimelineEntry entry) {
        if (!active || entry == null) {
            return false;
        }
        timeline.add(entry);
        return true;
    }

    public String getTargetOwnerName() {
        return targetOwnerName;
    }

    public long getDistanceBlocks() {
        return distanceBlocks;
    }

    /**
     * Null, blank (for example "  ") or unchanged names are ignored, so a known owner name is
     * never replaced by an empty one.
     */
    boolean updateActiveOwnerName(String ownerName) {
        if (!active || ownerName == null || ownerName.isBlank() || targetOwnerName.equals(ownerName)) {
            return false;
        }
        targetOwnerName = ownerName;
        return true;
    }

    /**
     * Compares against the stored value. With -1 stored, a call with 120 stores 120 and returns
     * true; a second call with 120 returns false.
     */
    boolean updateActiveDistance(long distanceBlocks) {
        if (!active || this.distanceBlocks == distanceBlocks) {
            return false;
        }

        this.distanceBlocks = distanceBlocks;
        return true;
    }
}
