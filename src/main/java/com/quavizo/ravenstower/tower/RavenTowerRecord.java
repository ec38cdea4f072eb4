/*
 * Describes one tower. Its identity and placement are fixed: tower id, owner, dimension and seal
 * position. The rest can change: a name, a lifecycle status, an optional desk position, sets of
 * registered ravens, members and plain connected tower ids, and a list of RavenTowerConnection
 * objects. Ravens, members, plain tower ids and connections can be added only while the status is
 * ACTIVE, and markDormant or markDestroyed deactivates every connection. Plain tower ids and
 * connections share one slot limit, and importLegacyConnection moves a target from the first to
 * the second.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class RavenTowerRecord {

    /**
     * Every field after status is optional, so older saves load with empty lists and no desk.
     * Status is stored by enum name, and valueOf throws on an unknown name. Decoding runs the full
     * constructor chain, so its filtering also applies to loaded data: the owner is dropped from
     * members, self links are skipped, and repeated connection ids are skipped.
     */
    public static final Codec<RavenTowerRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.xmap(UUID::fromString, UUID::toString).fieldOf("tower_id")
                    .forGetter(RavenTowerRecord::getTowerId),
            Codec.STRING.xmap(UUID::fromString, UUID::toString).fieldOf("owner_id")
                    .forGetter(RavenTowerRecord::getOwnerId),
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(RavenTowerRecord::getDimension),
            BlockPos.CODEC.fieldOf("seal_pos").forGetter(RavenTowerRecord::getSealPos),
            Codec.STRING.fieldOf("name").forGetter(RavenTowerRecord::getName),
            Codec.STRING.xmap(RavenTowerStatus::valueOf, Enum::name).fieldOf("status")
                    .forGetter(RavenTowerRecord::getStatus),
            Codec.STRING.xmap(UUID::fromString, UUID::toString).listOf()
                    .optionalFieldOf("registered_ravens", List.of())
                    .forGetter(RavenTowerRecord::getRegisteredRavens),
            Codec.STRING.xmap(UUID::fromString, UUID::toString).listOf()
                    .optionalFieldOf("members", List.of())
                    .forGetter(RavenTowerRecord::getMembers),
            BlockPos.CODEC.optionalFieldOf("desk_pos").forGetter(RavenTowerRecord::getDeskPos),
            Codec.STRING.xmap(UUID::fromString, UUID::toString).listOf()
                    .optionalFieldOf("connected_towers", List.of())
                    .forGetter(RavenTowerRecord::getConnectedTowers),
            RavenTowerConnection.CODEC.listOf().optionalFieldOf("connections", List.of())
                    .forGetter(RavenTowerRecord::getConnections)
    ).apply(instance, (towerId, ownerId, dimension, sealPos, name, status, registeredRavens, members,
                       deskPos, connectedTowers, connections) ->
            new RavenTowerRecord(towerId, ownerId, dimension, sealPos, name, status, registeredRavens, members,
                    deskPos, connectedTowers, connections)));

    /**
     * addRaven checks this cap against a count passed in by the caller, not against the size of
     * registeredRavens.
     */
    public static final int MAX_ADULT_RAVENS = 24;
    public static final int MAX_CAGES = MAX_ADULT_RAVENS;
    public static final int MAX_JUVENILE_RAVENS = 6;
    public static final int MAX_GUEST_RAVENS = 10;
    /**
     * This one cap covers connectedTowers and connections together; see hasFreeConnectionSlot.
     */
    public static final int MAX_CONNECTED_TOWERS = 30;

    private final UUID towerId;
    private final UUID ownerId;
    private final ResourceKey<Level> dimension;
    private final BlockPos sealPos;
    /**
     * These are insertion-ordered sets, so duplicates collapse and the getters return ids in the
     * order they were first added.
     */
    private final Set<UUID> registeredRavens = new LinkedHashSet<>();
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Set<UUID> connectedTowers = new LinkedHashSet<>();
    /**
     * This is a list, not a set, so the constructor and addConnection enforce that connection ids
     * are unique.
     */
    private final List<RavenTowerConnection> connections = new ArrayList<>();
    private String name;
    private RavenTowerStatus status;
    /**
     * Null when no desk is set; getDeskPos wraps it in an Optional.
     */
    private BlockPos deskPos;

    public RavenTowerRecord(UUID towerId,
                            UUID ownerId,
                            ResourceKey<Level> dimension,
                            BlockPos sealPos,
                            String name,
                            RavenTowerStatus status) {
        this.towerId = Objects.requireNonNull(towerId);
        this.ownerId = Objects.requireNonNull(ownerId);
        this.dimension = Objects.requireNonNull(dimension);
        // immutable() keeps a mutable position passed in from changing the stored seal position
        // later.
        this.sealPos = Objects.requireNonNull(sealPos).immutable();
        this.name = Objects.requireNonNull(name);
        this.status = Objects.requireNonNull(status);
    }

    public RavenTowerRecord(UUID towerId,
                            UUID ownerId,
                            ResourceKey<Level> dimension,
                            BlockPos sealPos,
                            String name,
                            RavenTowerStatus status,
                            List<UUID> registeredRavens) {
        this(towerId, ownerId, dimension, sealPos, name, status);
        // Duplicate raven ids collapse into one entry.
        this.registeredRavens.addAll(registeredRavens);
    }

    public RavenTowerRecord(UUID towerId,
                            UUID ownerId,
                            ResourceKey<Level> dimension,
                            BlockPos sealPos,
                            String name,
                            RavenTowerStatus status,
                            List<UUID> registeredRavens,
                            List<UUID> members) {
        this(towerId, ownerId, dimension, sealPos, name, status, registeredRavens);
        for (UUID memberId : members) {
            // The owner is never stored as a member. For example, members [owner, A, A, null] load
            // as [A].
            if (memberId != null && !isOwnedBy(memberId)) {
                this.members.add(memberId);
            }
        }
    }

    public RavenTowerRecord(UUID towerId,
                            UUID ownerId,
                            ResourceKey<Level> dimension,
                            BlockPos sealPos,
                            String name,
                            RavenTowerStatus status,
                            List<UUID> registeredRavens,
                            List<UUID> members,
                            Optional<BlockPos> deskPos) {
        this(towerId, ownerId, dimension, sealPos, name, status, registeredRavens, members);
        // An empty Optional leaves the desk unset.
        this.deskPos = deskPos.map(BlockPos::immutable).orElse(null);
    }

    public RavenTowerRecord(UUID towerId,
                            UUID ownerId,
                            ResourceKey<Level> dimension,
                            BlockPos sealPos,
                            String name,
                            RavenTowerStatus status,
                            List<UUID> registeredRavens,
                            List<UUID> members,
                            Optional<BlockPos> deskPos,
                            List<UUID> connectedTowers) {
        this(towerId, ownerId, dimension, sealPos, name, status, registeredRavens, members, deskPos);
        for (UUID connectedTowerId : connectedTowers) {
            // Nulls and links to this tower itself are dropped, duplicates collapse, and no slot
            // cap is applied while loading.
            if (connectedTowerId != null && !connectedTowerId.equals(this.towerId)) {
                this.connectedTowers.add(connectedTowerId);
            }
        }
    }

    public RavenTowerRecord(UUID towerId,
                            UUID ownerId,
                            ResourceKey<Level> dimension,
                            BlockPos sealPos,
                            String name,
                            RavenTowerStatus status,
                            List<UUID> registeredRavens,
                            List<UUID> members,
                            Optional<BlockPos> deskPos,
                            List<UUID> connectedTowers,
                            List<RavenTowerConnection> connections) {
        this(towerId, ownerId, dimension, sealPos, name, status, registeredRavens, members, deskPos, connectedTowers);
        // Records the ids seen during this load, so only the first connection with a given id is
        // kept.
        Set<UUID> loadedConnectionIds = new LinkedHashSet<>();
        for (RavenTowerConnection connection : connections) {
            // Skips a null entry, a link to this tower itself, and any repeated connection id.
            // Unlike addConnection, this step applies no slot cap and no check for another active
            // link to the same target.
            if (connection == null || connection.getTargetTowerId().equals(this.towerId)
                    || !loadedConnectionIds.add(connection.getConnectionId())) {
                continue;
            }

            this.connections.add(connection);
            // Works like markDormant and markDestroyed: connections loaded onto a tower that isn't
            // ACTIVE are deactivated.
            if (!isActive()) {
                connection.markInactive();
            }
        }
    }

    public List<UUID> getRegisteredRavens() {
        return List.copyOf(registeredRavens);
    }

    public boolean containsRaven(UUID ravenId) {
        return registeredRavens.contains(ravenId);
    }

    /**
     * The cap uses the count the caller passes in: 24 refuses and 23 allows. The add is also
     * refused when the tower isn't ACTIVE or the raven is already registered.
     */
    boolean addRaven(UUID ravenId, long currentRavenCount) {
        if (!isActive() || currentRavenCount >= MAX_ADULT_RAVENS || registeredRavens.contains(ravenId)) {
            return false;
        }

        return registeredRavens.add(ravenId);
    }

    /**
     * Allowed in any status, so a dormant or destroyed tower can still release ravens.
     */
    boolean removeRaven(UUID ravenId) {
        return registeredRavens.remove(ravenId);
    }

    public UUID getTowerId() {
        return towerId;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public BlockPos getSealPos() {
        return sealPos;
    }

    public String getName() {
        return name;
    }

    public RavenTowerStatus getStatus() {
        return status;
    }

    public boolean isOwnedBy(UUID playerId) {
        return ownerId.equals(playerId);
    }

    public boolean isActive() {
        return status == RavenTowerStatus.ACTIVE;
    }

    public void setName(String name) {
        this.name = Objects.requireNonNull(name);
    }

    /**
     * Only ACTIVE moves to DORMANT; on a dormant or destroyed tower this does nothing.
     */
    public void markDormant() {
        if (status == RavenTowerStatus.ACTIVE) {
            status = RavenTowerStatus.DORMANT;
            markAllConnectionsInactive();
        }
    }

    /**
     * Only DORMANT returns to ACTIVE, so a destroyed tower can't come back this way. Connections
     * stay inactive after reactivation because RavenTowerConnection has no way to reactivate one.
     */
    public boolean reactivate() {
        if (status != RavenTowerStatus.DORMANT) {
            return false;
        }

        status = RavenTowerStatus.ACTIVE;
        return true;
    }

    public List<UUID> getMembers() {
        return List.copyOf(members);
    }

    public boolean isMember(UUID playerId) {
        return playerId != null && members.contains(playerId);
    }

    /**
     * The owner and members can still use a dormant tower; only DESTROYED shuts everyone out.
     */
    public boolean canUseTower(UUID playerId) {
        return playerId != null
                && status != RavenTowerStatus.DESTROYED
                && (isOwnedBy(playerId) || isMember(playerId));
    }

    /**
     * Refused for null, for the owner, or while the tower isn't ACTIVE. Also returns false for an
     * existing member, because the set rejects duplicates.
     */
    boolean addMember(UUID playerId) {
        if (playerId == null || !isActive() || isOwnedBy(playerId)) {
            return false;
        }

        return members.add(playerId);
    }

    public Optional<BlockPos> getDeskPos() {
        return Optional.ofNullable(deskPos);
    }

    /**
     * Returns false when the position is unchanged, so only a real move reports true. Works in any
     * status.
     */
    boolean setDeskPos(BlockPos pos) {
        BlockPos immutablePos = Objects.requireNonNull(pos).immutable();
        if (immutablePos.equals(deskPos)) {
            return false;
        }

        deskPos = immutablePos;
        return true;
    }

    /**
     * Clears the desk only when the caller names the stored position, so a request for a stale or
     * different position leaves the current desk in place.
     */
    boolean clearDeskPos(BlockPos expectedPos) {
        if (deskPos == null || !deskPos.equals(expectedPos)) {
            return false;
        }

        deskPos = null;
        return true;
    }

    /**
     * Unconditional, unlike markDormant: any status, including DORMANT, becomes DESTROYED.
     */
    public void markDestroyed() {
        status = RavenTowerStatus.DESTROYED;
        markAllConnectionsInactive();
    }

    public List<UUID> getConnectedTowers() {
        return List.copyOf(connectedTowers);
    }

    /**
     * A target counts as connected if it is a plain id in connectedTowers or the target of an
     * active connection; inactive connections to it don't count.
     */
    public boolean isConnectedTo(UUID targetTowerId) {
        if (targetTowerId == null) {
            return false;
        }

        return connectedTowers.contains(targetTowerId)
                || connections.stream().anyMatch(connection -> connection.isActive()
                && connection.getTargetTowerId().equals(targetTowerId));
    }

    /**
     * Inactive connections still take slots. For example, 20 connections in any state plus 10
     * plain ids make 30, leaving no free slot.
     */
    public boolean hasFreeConnectionSlot() {
        return connections.size() + connectedTowers.size() < MAX_CONNECTED_TOWERS;
    }

    /**
     * Refused for null, for this tower's own id, for a tower that isn't ACTIVE, or when slots are
     * full. Also returns false for an id already present.
     */
    boolean addConnectedTower(UUID targetTowerId) {
        if (targetTowerId == null || targetTowerId.equals(towerId) || !isActive()
                || !hasFreeConnectionSlot()) {
            return false;
        }

        return connectedTowers.add(targetTowerId);
    }

    boolean removeConnectedTower(UUID targetTowerId) {
        return connectedTowers.remove(targetTowerId);
    }

    public List<RavenTowerConnection> getConnections() {
        return List.copyOf(connections);
    }

    /**
     * Scans the list in order, and returns null instead of throwing for a null or unknown id.
     */
    public RavenTowerConnection getConnection(UUID connectionId) {
        if (connectionId == null) {
            return null;
        }

        for (RavenTowerConnection connection : connections) {
            if (connection.getConnectionId().equals(connectionId)) {
                return connection;
            }
        }
        return null;
    }

    /**
     * An inactive connection is accepted even if the target is already connected, but an active
     * one is refused in that case. For example, with an active link to tower T, a new active link
     * to T fails while a new inactive link to T is added.
     */
    boolean addConnection(RavenTowerConnection connection) {
        if (connection == null || !isActive() || !hasFreeConnectionSlot()
                || connection.getTargetTowerId().equals(towerId)
                || getConnection(connection.getConnectionId()) != null) {
            return false;
        }
        if (connection.isActive() && isConnectedTo(connection.getTargetTowerId())) {
            return false;
        }

        return connections.add(connection);
    }

    boolean removeConnection(UUID connectionId) {
        // Removes by id whatever the active state, which frees that slot; returns false when no
        // connection has the id.
        return connections.removeIf(connection -> connection.getConnectionId().equals(connectionId));
    }

    boolean markConnectionInactive(UUID connectionId) {
        RavenTowerConnection connection = getConnection(connectionId);
        // False for an unknown id or for a connection that is already inactive.
        return connection != null && connection.markInactive();
    }

    private void markAllConnectionsInactive() {
        for (RavenTowerConnection connection : connections) {
            connection.markInactive();
        }
    }

    /**
     * Turns a plain connectedTowers id into a full connection to the same target, and requires
     * that target id to be listed in connectedTowers. If a connection with the same connection id
     * already exists, the given one isn't added, but the plain id is still removed and true
     * returned. Status and slot count aren't checked; slot use doesn't grow, since one plain id is
     * removed for at most one connection added.
     */
    boolean importLegacyConnection(RavenTowerConnection connection) {
        if (connection == null || connection.getTargetTowerId().equals(towerId)
                || !connectedTowers.contains(connection.getTargetTowerId())) {
            return false;
        }

        if (getConnection(connection.getConnectionId()) == null) {
            connections.add(connection);
        }

        connectedTowers.remove(connection.getTargetTowerId());
        return true;
    }
}
