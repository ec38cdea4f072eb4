/*
 * Holds the server-wide, persisted state of raven towers. That state is tower records, the owner
 * of each known living tamed raven, the desk list entries per raven, and each player's achievement
 * progress and recipe unlocks. One codec writes all of it to the overworld's data storage, and
 * methods that change state call setDirty so the change gets saved. Towers move from ACTIVE to
 * DORMANT or DESTROYED through markDormant, markDestroyed and handlePlayerSealRemoval, and each of
 * these marks the tower's connections inactive first. Ravens join towers through area and
 * ownership checks, and each link between two towers is a pair of connection entries that share
 * one id. The desk and reward methods check the real desk blocks in the world before they change
 * anything.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.quavizo.ravenstower.armor.FieldArmorRules;
import com.quavizo.ravenstower.armor.MessengerArmorRules;
import com.quavizo.ravenstower.block.ModBlocks;
import com.quavizo.ravenstower.block.RavenDeskBlock;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.progression.RavenRewardChoices;
import com.quavizo.ravenstower.progression.RavenStats;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

public final class RavenTowerSavedData extends SavedData {
    /**
     * UUIDs are stored as their canonical string and parsed back with UUID.fromString when
     * loading.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    /**
     * Only "towers" is required; the other five keys fall back to empty maps, so saved data
     * without them still decodes. Every getter hands the codec a copy, so encoding works on a
     * snapshot and not on the live maps.
     */
    private static final Codec<RavenTowerSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RavenTowerRecord.CODEC.listOf().fieldOf("towers")
                    .forGetter(RavenTowerSavedData::getRecordsForSaving),
            Codec.unboundedMap(UUID_CODEC, UUID_CODEC).optionalFieldOf("tamed_raven_owners", Map.of())
                    .forGetter(data -> Map.copyOf(data.tamedRavenOwners)),
            Codec.unboundedMap(UUID_CODEC, RavenDeskRavenEntry.CODEC).optionalFieldOf("raven_entries", Map.of())
                    .forGetter(data -> Map.copyOf(data.ravenEntries)),
            Codec.unboundedMap(UUID_CODEC, Codec.INT).optionalFieldOf("raven_numbers", Map.of())
                    .forGetter(data -> Map.copyOf(data.ravenNumbers)),
            Codec.unboundedMap(UUID_CODEC, Codec.unboundedMap(Codec.STRING, RavenAchievementProgress.CODEC))
                    .optionalFieldOf("achievement_progress", Map.of())
                    .forGetter(RavenTowerSavedData::getAchievementProgressForSaving),
            Codec.unboundedMap(UUID_CODEC, Codec.STRING.listOf()).optionalFieldOf("achievement_unlocks", Map.of())
                    .forGetter(data -> Map.copyOf(data.achievementUnlocks))
    ).apply(instance, RavenTowerSavedData::new));

    /**
     * Binds the id "ravens_tower:raven_towers" to the no-arg constructor for a world with no
     * stored data, and to CODEC for loading existing data.
     */
    public static final SavedDataType<RavenTowerSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ravens_tower", "raven_towers"),
            RavenTowerSavedData::new,
            CODEC,
            null
    );

    /**
     * Keyed by each record's own tower id. DESTROYED towers stay in this map, so most lookups
     * below filter on status.
     */
    private final Map<UUID, RavenTowerRecord> towers = new HashMap<>();
    /**
     * Maps a raven id to its owner id while the raven is known to be alive. forgetDeadTamedRaven
     * removes the entry, and hasLivingTamedRaven scans the values.
     */
    private final Map<UUID, UUID> tamedRavenOwners = new HashMap<>();
    /**
     * One desk list entry per raven id. A dead raven keeps its entry, flagged dead, until
     * removeDisplayedDeadRaven deletes it.
     */
    private final Map<UUID, RavenDeskRavenEntry> ravenEntries = new HashMap<>();
    private final Map<UUID, Integer> ravenNumbers = new HashMap<>();
    /**
     * Player id, then achievement id, then that player's progress on that achievement.
     */
    private final Map<UUID, Map<String, RavenAchievementProgress>> achievementProgress = new HashMap<>();
    /**
     * Player id to the unlock ids earned so far; claimAchievementReward adds only ids that start
     * with "recipe:".
     */
    private final Map<UUID, List<String>> achievementUnlocks = new HashMap<>();

    /**
     * Radius of the horizontal disc around the centre of the seal block that counts as the tower's
     * area.
     */
    public static final double TOWER_HORIZONTAL_RADIUS = 20.0D;
    public static final double TOWER_VERTICAL_RANGE = 30.0D;
    /**
     * findConflictingTower turns this into a minimum seal spacing of 2 × 20 − 10 = 30 blocks
     * horizontally.
     */
    public static final double MAX_TOWER_OVERLAP = 10.0D;

    /**
     * Always read from the overworld's storage, so the server has one instance for every
     * dimension. Several methods compare the result with this to refuse work on any other
     * instance.
     */
    public static RavenTowerSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public RavenTowerSavedData() {
    }

    private RavenTowerSavedData(
            List<RavenTowerRecord> records,
            Map<UUID, UUID> tamedRavenOwners,
            Map<UUID, RavenDeskRavenEntry> ravenEntries,
            Map<UUID, Integer> ravenNumbers,
            Map<UUID, Map<String, RavenAchievementProgress>> achievementProgress,
            Map<UUID, List<String>> achievementUnlocks
    ) {
        // Records are keyed by their own id; if two records share an id, the later one replaces
        // the earlier.
        for (RavenTowerRecord record : records) {
            this.towers.put(record.getTowerId(), record);
        }
        this.tamedRavenOwners.putAll(tamedRavenOwners);
        this.ravenEntries.putAll(ravenEntries);
        this.ravenNumbers.putAll(ravenNumbers);
        // Each inner map is copied into a HashMap so the later put calls in the achievement
        // methods work whatever map type the decoder produced.
        achievementProgress.forEach((playerId, progress) -> this.achievementProgress.put(playerId, new HashMap<>(progress)));
        // Null and blank ids are dropped, and duplicates are removed keeping the first. The result
        // is unmodifiable, so claimAchievementReward copies the list before adding to it.
        achievementUnlocks.forEach((playerId, unlocks) -> this.achievementUnlocks.put(
                playerId,
                unlocks.stream().filter(id -> id != null && !id.isBlank()).distinct().toList()
        ));
        // Runs last because it looks up connection targets in the towers map that was filled
        // above.
        migrateLegacyConnections();
    }

    private List<RavenTowerRecord> getRecordsForSaving() {
        return new ArrayList<>(this.towers.values());
    }

    public RavenTowerRecord getTower(UUID towerId) {
        return this.towers.get(towerId);
    }

    /**
     * Dormant towers are included; only destroyed ones are left out.
     */
    public List<RavenTowerRecord> getOwnedTowers(UUID ownerId) {
        return this.towers.values().stream()
                .filter(tower -> tower.isOwnedBy(ownerId))
                .filter(tower -> tower.getStatus() != RavenTowerStatus.DESTROYED)
                .toList();
    }

    /**
     * Matches the exact seal block in the same dimension, dormant towers included. This is how
     * reactivateTowerAt finds a tower and how createTower refuses a second tower on the same seal.
     */
    public RavenTowerRecord findExistingTowerAt(ResourceKey<Level> dimension, BlockPos sealPos) {
        for (RavenTowerRecord tower : this.towers.values()) {
            if (tower.getStatus() != RavenTowerStatus.DESTROYED
                    && tower.getDimension().equals(dimension)
                    && tower.getSealPos().equals(sealPos)) {
                return tower;
            }
        }
        return null;
    }

    /**
     * A name that is blank after stripping is accepted and skips the availability check. Any other
     * name must pass isValidTowerName and must not match the name of another active tower.
     */
    public RavenTowerRecord createTower(UUID ownerId, ResourceKey<Level> dimension, BlockPos sealPos, String name) {
        String normalizedName = normalizeTowerName(name);
        if (!normalizedName.isEmpty() && !isTowerNameAvailable(normalizedName, null)) {
            throw new IllegalArgumentException("Der Rabenturmname ist ungültig oder bereits vergeben.");
        }

        // A dormant tower on the same seal blocks creation through findExistingTowerAt, although
        // findConflictingTower only looks at active towers.
        if (findExistingTowerAt(dimension, sealPos) != null || findConflictingTower(dimension, sealPos, null) != null) {
            throw new IllegalStateException("An dieser Position besteht bereits ein Rabenturm oder die erlaubte Gebietsüberschneidung wird überschritten.");
        }

        // A new tower gets a random id and starts ACTIVE.
        RavenTowerRecord tower = new RavenTowerRecord(UUID.randomUUID(), ownerId, dimension, sealPos, normalizedName, RavenTowerStatus.ACTIVE);
        this.towers.put(tower.getTowerId(), tower);
        setDirty();
        return tower;
    }

    /**
     * Only the owner can do this, and only on an active tower. Connections are marked inactive
     * before the status change. Registered ravens stay on the record, unlike the owner path of
     * handlePlayerSealRemoval.
     */
    public boolean markDormant(UUID towerId, UUID ownerId) {
        RavenTowerRecord tower = getTower(towerId);
        if (tower == null || !tower.isOwnedBy(ownerId) || !tower.isActive()) {
            return false;
        }

        invalidateTowerConnections(tower);
        tower.markDormant();
        setDirty();
        return true;
    }

    /**
     * The spacing check ignores this tower's own id so it doesn't conflict with itself. The
     * record's reactivate makes the final status decision, and a false result leaves nothing
     * dirty.
     */
    public boolean reactivate(UUID towerId, UUID ownerId) {
        RavenTowerRecord tower = getTower(towerId);
        if (tower == null || !tower.isOwnedBy(ownerId)) {
            return false;
        }
        if (findConflictingTower(tower.getDimension(), tower.getSealPos(), tower.getTowerId()) != null) {
            return false;
        }

        if (!tower.reactivate()) {
            return false;
        }
        setDirty();
        return true;
    }

    /**
     * Anyone can trigger this, and ownership is not checked. A second call on the same tower
     * returns false.
     */
    public boolean markDestroyed(UUID towerId) {
        RavenTowerRecord tower = getTower(towerId);
        if (tower == null || tower.getStatus() == RavenTowerStatus.DESTROYED) {
            return false;
        }

        invalidateTowerConnections(tower);
        tower.markDestroyed();
        setDirty();
        return true;
    }

    /**
     * The availability check ignores this tower's id, so an owner can change only the letter case
     * of the tower's own name. Unlike createTower, a blank name is refused because
     * isValidTowerName rejects an empty string.
     */
    public boolean renameTower(UUID towerId, UUID ownerId, String name) {
        RavenTowerRecord tower = getTower(towerId);
        if (tower == null || !tower.isOwnedBy(ownerId) || tower.getStatus() == RavenTowerStatus.DESTROYED) {
            return false;
        }

        String normalized = normalizeTowerName(name);
        if (!isTowerNameAvailable(normalized, towerId)) {
            return false;
        }

        tower.setName(normalized);
        setDirty();
        return true;
    }

    /**
     * Returns the first non-destroyed tower that lists the raven, in HashMap order. registerRaven
     * keeps a raven out of a second tower, so normally there is at most one match.
     */
    public RavenTowerRecord findAssignedTower(UUID ravenId) {
        for (RavenTowerRecord tower : this.towers.values()) {
            if (tower.getStatus() != RavenTowerStatus.DESTROYED && tower.containsRaven(ravenId)) {
                return tower;
            }
        }
        return null;
    }

    /**
     * A raven already in another tower may move only when that tower is dormant, or when the actor
     * owns the target and is just a member, not the owner, of the old tower. A raven already in
     * the target tower returns false.
     */
    private boolean registerRaven(UUID towerId, UUID actingPlayerId, UUID ravenId) {
        RavenTowerRecord target = getTower(towerId);
        if (target == null || !target.isActive() || !target.canUseTower(actingPlayerId)) {
            return false;
        }

        RavenTowerRecord previous = findAssignedTower(ravenId);
        if (previous != null) {
            if (previous.getTowerId().equals(target.getTowerId())) {
                return false;
            }

            boolean movingFromDormantTower = previous.getStatus() == RavenTowerStatus.DORMANT;
            boolean leavingSharedTower = target.isOwnedBy(actingPlayerId)
                    && !previous.isOwnedBy(actingPlayerId)
                    && previous.isMember(actingPlayerId);

            if (!movingFromDormantTower && !leavingSharedTower) {
                return false;
            }
        }

        // Every registered raven counts against the tower, dead ones too: they stay on the desk's
        // list, which holds at most MAX_ADULT_RAVENS entries, until they are removed there.
        if (!target.addRaven(ravenId, target.getRegisteredRavens().size())) {
            return false;
        }

        // The raven is added to the target before it is taken off the old tower. If the removal
        // fails, the addition is undone so the raven is never listed in two towers.
        if (previous != null && !previous.removeRaven(ravenId)) {
            target.removeRaven(ravenId);
            return false;
        }

        setDirty();
        return true;
    }

    /**
     * Checks the live entity before the id-based overload runs. The raven must be alive, tamed,
     * owned by the actor, in the target's dimension and inside the target's area.
     */
    public boolean registerRaven(UUID towerId, UUID actingPlayerId, AbstractRavenEntity raven) {
        if (actingPlayerId == null || raven == null || !(raven.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        // Refuses the call when this instance is not the one the server's storage returns.
        if (RavenTowerSavedData.get(serverLevel.getServer()) != this || !raven.isAlive() || raven.isRemoved()
                || !raven.isTamed() || !actingPlayerId.equals(raven.getRavenOwnerUUID())) {
            return false;
        }

        RavenTowerRecord target = getTower(towerId);
        if (target == null || !target.isActive() || !target.canUseTower(actingPlayerId)
                || !target.getDimension().equals(serverLevel.dimension())) {
            return false;
        }

        if (!isWithinTowerArea(target, raven.getX(), raven.getY(), raven.getZ())) {
            return false;
        }

        return registerRaven(towerId, actingPlayerId, raven.getUUID());
    }

    /**
     * Candidates are the actor's usable, active, named towers whose area contains the raven. They
     * are tried in order: the owner's own towers first, then the nearest seal centre, then tower
     * id as a fixed tie-break. For example, a member tower 5 blocks away is tried after the
     * owner's own tower 15 blocks away.
     */
    public void tryAutoRegisterRaven(AbstractRavenEntity raven) {
        if (raven == null || !(raven.level() instanceof ServerLevel level)) {
            return;
        }
        if (RavenTowerSavedData.get(level.getServer()) != this || !raven.isAlive() || raven.isRemoved() || !raven.isTamed()) {
            return;
        }

        UUID ownerId = raven.getRavenOwnerUUID();
        if (ownerId == null) {
            return;
        }

        List<RavenTowerRecord> candidates = this.towers.values().stream()
                .filter(RavenTowerRecord::isActive)
                .filter(tower -> !tower.getName().isBlank())
                .filter(tower -> tower.canUseTower(ownerId))
                .filter(tower -> tower.getDimension().equals(level.dimension()))
                .filter(tower -> isWithinTowerArea(tower, raven.getX(), raven.getY(), raven.getZ()))
                .sorted(Comparator
                        .comparingInt((RavenTowerRecord tower) -> tower.isOwnedBy(ownerId) ? 0 : 1)
                        .thenComparingDouble(tower -> {
                            // Squared 3D distance from the raven to the centre of the seal block,
                            // height included, although the area test itself treats height
                            // separately.
                            BlockPos pos = tower.getSealPos();
                            double dx = raven.getX() - (pos.getX() + 0.5D);
                            double dy = raven.getY() - (pos.getY() + 0.5D);
                            double dz = raven.getZ() - (pos.getZ() + 0.5D);
                            return dx * dx + dy * dy + dz * dz;
                        })
                        .thenComparing(RavenTowerRecord::getTowerId))
                .toList();

        for (RavenTowerRecord candidate : candidates) {
            // Goes through the public overload, which checks the entity again for each candidate.
            if (registerRaven(candidate.getTowerId(), ownerId, raven)) {
                return;
            }
            // If the raven already sits in this candidate, the registration failed only for that
            // reason, so the loop stops and does not try to move the raven to a lower-ranked
            // tower.
            if (candidate.containsRaven(raven.getUUID())) {
                return;
            }
        }
    }

    /**
     * Returns a tower only when the raven is assigned to it, the tower is active and the raven's
     * owner may use it; otherwise null.
     */
    public RavenTowerRecord getActiveTowerForRaven(AbstractRavenEntity raven) {
        if (!raven.isTamed()) {
            return null;
        }

        RavenTowerRecord tower = findAssignedTower(raven.getUUID());
        return tower != null && tower.isActive() && tower.canUseTower(raven.getRavenOwnerUUID()) ? tower : null;
    }

    /**
     * In both outcomes the tower's connections are marked inactive. If the owner removes the seal,
     * every raven is unregistered and the tower goes dormant (OWNER_DROP). If anyone else removes
     * it, the tower is destroyed with its raven list left in place, but findAssignedTower skips
     * destroyed towers.
     */
    public RavenSealRemovalResult handlePlayerSealRemoval(UUID towerId, UUID actingPlayerId) {
        RavenTowerRecord tower = getTower(towerId);
        if (tower == null || !tower.isActive()) {
            return RavenSealRemovalResult.INVALID;
        }

        invalidateTowerConnections(tower);

        if (tower.isOwnedBy(actingPlayerId)) {
            for (UUID ravenId : tower.getRegisteredRavens()) {
                tower.removeRaven(ravenId);
            }
            tower.markDormant();
            setDirty();
            return RavenSealRemovalResult.OWNER_DROP;
        }

        tower.markDestroyed();
        setDirty();
        return RavenSealRemovalResult.FOREIGN_DESTROYED;
    }

    /**
     * Returns the tower only when it is dormant, owned by the caller and reactivate succeeds;
     * otherwise null, with no change.
     */
    public RavenTowerRecord reactivateTowerAt(UUID ownerId, ResourceKey<Level> dimension, BlockPos sealPos) {
        RavenTowerRecord tower = findExistingTowerAt(dimension, sealPos);
        if (tower == null || !tower.isOwnedBy(ownerId) || tower.getStatus() != RavenTowerStatus.DORMANT) {
            return null;
        }

        if (!reactivate(tower.getTowerId(), ownerId)) {
            return null;
        }
        return tower;
    }

    /**
     * The area is a vertical cylinder around the centre of the seal block. For example, with the
     * seal at (0,64,0) and the point at (12.5,90,16.5): dx=12, dz=16, so 144+256=400 ≤ 400, and
     * dy=25.5 ≤ 30, so the point is inside.
     */
    public static boolean isWithinTowerArea(RavenTowerRecord tower, double x, double y, double z) {
        BlockPos sealPos = tower.getSealPos();
        double dx = x - (sealPos.getX() + 0.5D);
        double dy = y - (sealPos.getY() + 0.5D);
        double dz = z - (sealPos.getZ() + 0.5D);
        return dx * dx + dz * dz <= TOWER_HORIZONTAL_RADIUS * TOWER_HORIZONTAL_RADIUS
                && Math.abs(dy) <= TOWER_VERTICAL_RANGE;
    }

    /**
     * Tests the centre of the given block. Areas may overlap, so the first active tower found in
     * HashMap order is returned.
     */
    public RavenTowerRecord findActiveTowerContaining(ResourceKey<Level> dimension, BlockPos pos) {
        for (RavenTowerRecord tower : this.towers.values()) {
            if (tower.isActive()
                    && tower.getDimension().equals(dimension)
                    && isWithinTowerArea(tower, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D)) {
                return tower;
            }
        }
        return null;
    }

    /**
     * Only the owner of an active tower can add members; the record's addMember result also
     * decides success.
     */
    public boolean addTowerMember(UUID towerId, UUID actingPlayerId, UUID memberId) {
        RavenTowerRecord tower = getTower(towerId);
        if (tower == null || !tower.isActive() || !tower.isOwnedBy(actingPlayerId) || !tower.addMember(memberId)) {
            return false;
        }
        setDirty();
        return true;
    }

    /**
     * Two active towers conflict when they are in the same dimension, their seals are within 60
     * blocks vertically, and they are closer than 30 blocks horizontally. Whole block coordinates
     * are enough here because the +0.5 offsets cancel in the differences. For example, seals 25
     * blocks apart give 625 < 900, a conflict; seals exactly 30 apart give 900, which is allowed.
     */
    public RavenTowerRecord findConflictingTower(
            ResourceKey<Level> dimension,
            BlockPos sealPos,
            UUID ignoredTowerId
    ) {
        double minimumDistance = TOWER_HORIZONTAL_RADIUS * 2.0D - MAX_TOWER_OVERLAP;
        double minimumDistanceSquared = minimumDistance * minimumDistance;

        for (RavenTowerRecord tower : this.towers.values()) {
            if (!tower.isActive() || !tower.getDimension().equals(dimension) || tower.getTowerId().equals(ignoredTowerId)) {
                continue;
            }

            BlockPos otherPos = tower.getSealPos();
            double dy = (double) sealPos.getY() - otherPos.getY();
            // Each area reaches 30 blocks up and down, so two areas can overlap vertically only
            // when their seals are at most 60 blocks apart.
            if (Math.abs(dy) > TOWER_VERTICAL_RANGE * 2.0D) {
                continue;
            }

            double dx = (double) sealPos.getX() - otherPos.getX();
            double dz = (double) sealPos.getZ() - otherPos.getZ();
            if (dx * dx + dz * dz < minimumDistanceSquared) {
                return tower;
            }
        }

        return null;
    }

    /**
     * Matches the stored desk position, which is the lower half of the desk, among active towers
     * only.
     */
    public RavenTowerRecord findTowerForDesk(ResourceKey<Level> dimension, BlockPos deskPos) {
        for (RavenTowerRecord tower : this.towers.values()) {
            if (tower.isActive() && tower.getDimension().equals(dimension) && tower.getDeskPos().filter(deskPos::equals).isPresent()) {
                return tower;
            }
        }
        return null;
    }

    /**
     * Binds a desk in several steps. The chunk must be loaded, and the caller must own the active
     * tower in this dimension with the desk inside its area. Both desk halves must be present and
     * face the same way. No other active tower may hold this desk, and the previously bound desk
     * must be gone.
     */
    public boolean bindDesk(UUID towerId, UUID actingPlayerId, ServerLevel level, BlockPos deskPos) {
        if (actingPlayerId == null
                || deskPos == null
                || RavenTowerSavedData.get(level.getServer()) != this
                || !level.hasChunkAt(deskPos)) {
            return false;
        }

        RavenTowerRecord tower = getTower(towerId);
        if (tower == null || !tower.isActive() || !tower.isOwnedBy(actingPlayerId)
                || !tower.getDimension().equals(level.dimension())
                || !isWithinTowerArea(tower, deskPos.getX() + 0.5D, deskPos.getY() + 0.5D, deskPos.getZ() + 0.5D)) {
            return false;
        }

        // The lower half is expected at deskPos and the upper half directly above it.
        var lowerState = level.getBlockState(deskPos);
        if (!lowerState.is(ModBlocks.RAVENS_DESK.get())
                || lowerState.getValue(RavenDeskBlock.HALF) != DoubleBlockHalf.LOWER) {
            return false;
        }
        var upperState = level.getBlockState(deskPos.above());
        if (!upperState.is(ModBlocks.RAVENS_DESK.get())
                || upperState.getValue(RavenDeskBlock.HALF) != DoubleBlockHalf.UPPER
                || upperState.getValue(RavenDeskBlock.FACING) != lowerState.getValue(RavenDeskBlock.FACING)) {
            return false;
        }

        RavenTowerRecord assigned = findTowerForDesk(level.dimension(), deskPos);
        if (assigned != null && !assigned.getTowerId().equals(towerId)) {
            return false;
        }

        // Moving to a new desk is refused while the old position is unloaded or still holds a desk
        // block, so a tower never points away from a desk that still stands.
        BlockPos previousPos = tower.getDeskPos().orElse(null);
        if (previousPos != null && !previousPos.equals(deskPos)) {
            if (!level.hasChunkAt(previousPos)) {
                return false;
            }

            if (level.getBlockState(previousPos).is(ModBlocks.RAVENS_DESK.get())) {
                return false;
            }
        }

        // Rebinding the same position still returns true; setDirty runs only when the record
        // reports a change.
        if (tower.setDeskPos(deskPos)) {
            setDirty();
        }
        return true;
    }

    /**
     * Checks towers of every status in this dimension, and marks dirty only if some record reports
     * a cleared desk.
     */
    public void handleDeskRemoval(ResourceKey<Level> dimension, BlockPos deskPos) {
        boolean changed = false;
        for (RavenTowerRecord tower : this.towers.values()) {
            if (tower.getDimension().equals(dimension) && tower.clearDeskPos(deskPos)) {
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * Null becomes an empty string; strip removes leading and trailing whitespace as defined by
     * Character.isWhitespace.
     */
    public static String normalizeTowerName(String name) {
        return name == null ? "" : name.strip();
    }

    /**
     * A valid name is 1 to 30 UTF-16 chars after stripping, with no ISO control characters such as
     * a line break.
     */
    public static boolean isValidTowerName(String name) {
        String normalized = normalizeTowerName(name);
        if (normalized.isEmpty() || normalized.length() > 30) {
            return false;
        }

        for (int i = 0; i < normalized.length(); i++) {
            if (Character.isISOControl(normalized.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The comparison ignores letter case, so "Rabe" and "rabe" collide. Only active towers reserve
     * a name, so names of dormant or destroyed towers can be taken again.
     */
    public boolean isTowerNameAvailable(String name, UUID ignoredTowerId) {
        String normalized = normalizeTowerName(name);
        if (!isValidTowerName(normalized)) {
            return false;
        }

        for (RavenTowerRecord tower : this.towers.values()) {
            if (tower.isActive()
                    && !tower.getTowerId().equals(ignoredTowerId)
                    && normalizeTowerName(tower.getName()).equalsIgnoreCase(normalized)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the raven's owner and rebuilds its desk entry from the live entity. setDirty runs
     * only when something actually changed.
     */
    public void rememberTamedRaven(AbstractRavenEntity raven) {
        if (raven == null || !(raven.level() instanceof ServerLevel level)) {
            return;
        }
        if (RavenTowerSavedData.get(level.getServer()) != this || !raven.isAlive() || raven.isRemoved() || !raven.isTamed()) {
            return;
        }

        UUID ownerId = raven.getRavenOwnerUUID();
        if (ownerId == null) {
            return;
        }

        UUID ravenId = raven.getUUID();
        // The old owner returned by put feeds the change check at the end.
        UUID previousOwner = this.tamedRavenOwners.put(ravenId, ownerId);
        RavenDeskRavenEntry previous = this.ravenEntries.get(ravenId);
        Component nameComponent = raven.getCustomName();
        String customName = nameComponent == null ? "" : nameComponent.getString();

        // Only the owner's other living, unnamed ravens with a positive number occupy a number.
        Set<Integer> occupiedNumbers = new HashSet<>();
        for (RavenDeskRavenEntry entry : this.ravenEntries.values()) {
            if (entry.ownerId().equals(ownerId)
                    && !entry.ravenId().equals(ravenId)
                    && !entry.dead()
                    && entry.customName().isBlank()
                    && entry.number() > 0) {
                occupiedNumbers.add(entry.number());
            }
        }

        int number;
        if (!customName.isBlank()) {
            // A named raven keeps its earlier number if it still has the same owner, or else gets
            // 1. Named ravens never occupy numbers, so they don't block unnamed ones.
            number = previous != null && previous.ownerId().equals(ownerId) ? previous.number() : 1;
        } else if (previous != null
                && previous.ownerId().equals(ownerId)
                && previous.customName().isBlank()
                && previous.number() > 0
                && !occupiedNumbers.contains(previous.number())) {
            // An unnamed raven keeps its previous number only while no other living unnamed raven
            // of the owner holds it.
            number = previous.number();
        } else {
            number = 1;
            // Picks the smallest free positive number. For example, with 1 and 3 occupied, the new
            // raven gets 2.
            while (occupiedNumbers.contains(number)) {
                number++;
            }
        }
        // Armor is the field armor tier id if there is one, else the messenger armor tier id, else
        // empty. Stats are a snapshot only for TamedRavenEntity, and the entry is always written
        // as alive.
        RavenDeskRavenEntry updated = new RavenDeskRavenEntry(
                ravenId,
                ownerId,
                customName,
                number,
                raven.getVariant().getId(),
                raven.getProfession().getId(),
                false,
                raven instanceof TamedRavenEntity field && FieldArmorRules.tier(field) != null ? FieldArmorRules.tier(field).id
                        : raven instanceof TamedRavenEntity messenger && MessengerArmorRules.tier(messenger) != null
                        ? MessengerArmorRules.tier(messenger).id
                        : "",
                raven instanceof TamedRavenEntity tamed ? RavenStats.snapshot(tamed) : ""
        );
        this.ravenEntries.put(ravenId, updated);
        // Record equality compares every field, so an unchanged raven does not mark the data
        // dirty.
        if (!ownerId.equals(previousOwner) || !updated.equals(previous)) setDirty();
    }

    /**
     * Drops the owner mapping and flags the entry dead, keeping its name, number, armor and stats
     * so the desk can still show it. Calling it again does nothing.
     */
    public void forgetDeadTamedRaven(UUID ravenId) {
        boolean changed = this.tamedRavenOwners.remove(ravenId) != null;
        RavenDeskRavenEntry previous = this.ravenEntries.get(ravenId);
        if (previous != null && !previous.dead()) {
            this.ravenEntries.put(ravenId, new RavenDeskRavenEntry(
                    previous.ravenId(), previous.ownerId(), previous.customName(),
                    previous.number(), previous.variantId(), previous.professionId(), true, previous.armor(), previous.stats()
            ));
            changed = true;
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * Scans every value, so the cost grows with the number of known tamed ravens.
     */
    public boolean hasLivingTamedRaven(UUID ownerId) {
        return ownerId != null && this.tamedRavenOwners.containsValue(ownerId);
    }

    /**
     * Even in a shared tower, a viewer sees only their own ravens, dead ones included, ordered by
     * number and then by raven id.
     */
    public List<RavenDeskRavenEntry> getRavenEntriesForTower(UUID towerId, UUID viewerId) {
        RavenTowerRecord tower = getTower(towerId);
        if (tower == null || !tower.isActive() || !tower.canUseTower(viewerId)) {
            return List.of();
        }

        return tower.getRegisteredRavens().stream()
                .map(this.ravenEntries::get)
                .filter(Objects::nonNull)
                .filter(entry -> entry.ownerId().equals(viewerId))
                .sorted(Comparator.comparingInt(RavenDeskRavenEntry::number)
                        .thenComparing(RavenDeskRavenEntry::ravenId))
                .toList();
    }

    // Zaehlt die lebendigen, im Turm registrierten Raben, aufgeschluesselt nach Profession.
    public record TowerAdultRavenCounts(int tamed, int messenger, int cargo, int hunting) {
        public int total() {
            return this.tamed + this.messenger + this.cargo + this.hunting;
        }
    }

    /**
     * A missing or inaccessible tower, or a null viewer, gives all zeros. Ravens with no entry are
     * skipped along with dead ones.
     */
    public TowerAdultRavenCounts getTowerAdultRavenCounts(UUID towerId, UUID viewerId) {
        RavenTowerRecord tower = getTower(towerId);
        if (tower == null || !tower.isActive() || viewerId == null || !tower.canUseTower(viewerId)) {
            return new TowerAdultRavenCounts(0, 0, 0, 0);
        }

        int tamed = 0;
        int messenger = 0;
        int cargo = 0;
        int hunting = 0;
        for (UUID ravenId : tower.getRegisteredRavens()) {
            RavenDeskRavenEntry entry = this.ravenEntries.get(ravenId);
            if (entry == null || entry.dead()) {
                continue;
            }
            switch (RavenProfession.byId(entry.professionId())) {
                case NONE -> tamed++;
                case MESSENGER -> messenger++;
                case CARGO -> cargo++;
                case HUNTING -> hunting++;
            }
        }
        return new TowerAdultRavenCounts(tamed, messenger, cargo, hunting);
    }

    /**
     * Works on towers of any status the viewer can use, but only for a dead raven that the viewer
     * owns and that is listed in that tower. The entry is deleted only after the tower has dropped
     * the raven.
     */
    public boolean removeDisplayedDeadRaven(UUID towerId, UUID viewerId, UUID ravenId) {
        if (towerId == null || viewerId == null || ravenId == null) {
            return false;
        }

        RavenTowerRecord tower = getTower(towerId);
        RavenDeskRavenEntry entry = this.ravenEntries.get(ravenId);
        if (tower == null || !tower.canUseTower(viewerId) || entry == null || !entry.dead()
                || !entry.ownerId().equals(viewerId) || !tower.containsRaven(ravenId)) {
            return false;
        }
        if (!tower.removeRaven(ravenId)) {
            return false;
        }

        this.ravenEntries.remove(ravenId);
        setDirty();
        return true;
    }

    /**
     * Results of connectTowers, listed in the order its checks run, except SUCCESS.
     */
    public enum TowerConnectionResult {
        SUCCESS,
        ALREADY_CONNECTED,
        SAME_TOWER,
        SOURCE_FULL,
        TARGET_FULL,
        INVALID_TOWER,
        NO_PERMISSION
    }

    /**
     * Only the source owner's permission is checked; the target tower needs a free slot but no
     * consent from its owner. Each side receives an entry with the same connection id, pointing at
     * the other tower and carrying that tower's owner, name and Nether flag.
     */
    public TowerConnectionResult connectTowers(UUID sourceTowerId, UUID targetTowerId, UUID actingPlayerId) {
        if (sourceTowerId == null || targetTowerId == null || actingPlayerId == null) {
            return TowerConnectionResult.INVALID_TOWER;
        }

        RavenTowerRecord source = getTower(sourceTowerId);
        RavenTowerRecord target = getTower(targetTowerId);
        if (source == null || target == null || !source.isActive() || !target.isActive()) {
            return TowerConnectionResult.INVALID_TOWER;
        }
        if (!source.isOwnedBy(actingPlayerId)) {
            return TowerConnectionResult.NO_PERMISSION;
        }
        if (sourceTowerId.equals(targetTowerId)) {
            return TowerConnectionResult.SAME_TOWER;
        }
        if (source.isConnectedTo(targetTowerId) || target.isConnectedTo(sourceTowerId)) {
            return TowerConnectionResult.ALREADY_CONNECTED;
        }
        if (!source.hasFreeConnectionSlot()) {
            return TowerConnectionResult.SOURCE_FULL;
        }
        if (!target.hasFreeConnectionSlot()) {
            return TowerConnectionResult.TARGET_FULL;
        }

        UUID connectionId = UUID.randomUUID();
        var sourceEntry = new RavenTowerConnection(connectionId, targetTowerId, target.getOwnerId(), target.getName(), true, target.getDimension().equals(Level.NETHER));
        var targetEntry = new RavenTowerConnection(connectionId, sourceTowerId, source.getOwnerId(), source.getName(), true, source.getDimension().equals(Level.NETHER));

        if (!source.addConnection(sourceEntry)) {
            return TowerConnectionResult.INVALID_TOWER;
        }
        // If the target refuses the entry, the source entry is removed again so neither side keeps
        // half a connection.
        if (!target.addConnection(targetEntry)) {
            source.removeConnection(connectionId);
            return TowerConnectionResult.INVALID_TOWER;
        }

        setDirty();
        return TowerConnectionResult.SUCCESS;
    }

    /**
     * Only the source owner can disconnect. The matching entry is removed from the target as well
     * when the target record still exists, whatever its status.
     */
    public boolean disconnectTowers(UUID sourceTowerId, UUID connectionId, UUID actingPlayerId) {
        if (sourceTowerId == null || connectionId == null || actingPlayerId == null) {
            return false;
        }

        RavenTowerRecord source = getTower(sourceTowerId);
        if (source == null || !source.isActive() || !source.isOwnedBy(actingPlayerId)) {
            return false;
        }

        var connection = source.getConnection(connectionId);
        if (connection == null) {
            return false;
        }

        RavenTowerRecord target = getTower(connection.getTargetTowerId());
        if (!source.removeConnection(connectionId)) {
            return false;
        }
        if (target != null) {
            target.removeConnection(connectionId);
        }

        setDirty();
        return true;
    }

    /**
     * Marks inactive every connection owned by the removed tower and every connection in other
     * towers that points at it. For connections that are still active, the target's current name
     * is saved first, so the desk keeps showing it after the change.
     */
    private void invalidateTowerConnections(RavenTowerRecord removedTower) {
        UUID removedTowerId = removedTower.getTowerId();
        for (RavenTowerRecord source : this.towers.values()) {
            for (RavenTowerConnection connection : source.getConnections()) {
                boolean belongsToRemovedTower = source.getTowerId().equals(removedTowerId);
                boolean pointsToRemovedTower = connection.getTargetTowerId().equals(removedTowerId);
                if (!belongsToRemovedTower && !pointsToRemovedTower) {
                    continue;
                }

                if (connection.isActive()) {
                    RavenTowerRecord target = getTower(connection.getTargetTowerId());
                    if (target != null) {
                        connection.updateActiveTowerName(target.getName());
                    }
                }
                connection.markInactive();
            }
        }
    }

    /**
     * Turns each tower's plain list of connected tower ids into connection entries whose target
     * record exists. The id is a name-based UUID built from the two tower ids in sorted order, so
     * both sides of a pair, and every repeated run, get the same id. An entry is active only when
     * both towers are active.
     */
    private void migrateLegacyConnections() {
        boolean changed = false;

        for (RavenTowerRecord source : this.towers.values()) {
            for (UUID targetTowerId : source.getConnectedTowers()) {
                RavenTowerRecord target = getTower(targetTowerId);
                if (target == null) {
                    continue;
                }

                UUID sourceTowerId = source.getTowerId();
                String first;
                String second;
                // Sorting by UUID.compareTo makes A→B and B→A produce the same string, and so the
                // same connection id.
                if (sourceTowerId.compareTo(targetTowerId) < 0) {
                    first = sourceTowerId.toString();
                    second = targetTowerId.toString();
                } else {
                    first = targetTowerId.toString();
                    second = sourceTowerId.toString();
                }

                UUID connectionId = UUID.nameUUIDFromBytes(
                        ("ravens_tower:legacy_connection:" + first + ":" + second)
                                .getBytes(StandardCharsets.UTF_8)
                );
                var connection = new RavenTowerConnection(
                        connectionId,
                        targetTowerId,
                        target.getOwnerId(),
                        target.getName(),
                        source.isActive() && target.isActive(),
                        target.getDimension().equals(Level.NETHER)
                );
                if (source.importLegacyConnection(connection)) {
                    changed = true;
                }
            }
        }

        if (changed) {
            setDirty();
        }
    }

    /**
     * Builds the desk's list of connections and refreshes them as a side effect. Active links get
     * the target's current name, owner name and distance; links whose target is missing or not
     * active are marked inactive. A read can therefore make the data dirty.
     */
    public List<RavenDeskTowerEntry> getTowerEntriesForDesk(MinecraftServer server, UUID sourceTowerId, UUID viewerId) {
        RavenTowerRecord source = getTower(sourceTowerId);
        if (source == null || !source.isActive() || !source.canUseTower(viewerId)) {
            return List.of();
        }

        List<RavenDeskTowerEntry> entries = new ArrayList<>();
        boolean changed = false;
        for (RavenTowerConnection connection : source.getConnections()) {
            RavenTowerRecord target = getTower(connection.getTargetTowerId());
            // A link counts as active only if the connection is flagged active and the target
            // still exists and is active.
            boolean active = connection.isActive() && target != null && target.isActive();

            if (active) {
                changed |= connection.updateActiveTowerName(target.getName());
                changed |= refreshActiveConnectionDetails(server, source, connection);
            } else {
                changed |= connection.markInactive();
            }

            entries.add(new RavenDeskTowerEntry(
                    connection.getConnectionId(),
                    connection.getTargetTowerId(),
                    connection.getTargetOwnerId(),
                    connection.getTargetTowerName(),
                    active,
                    connection.isTargetNether(),
                    connection.getTargetOwnerName(),
                    connection.getDistanceBlocks()
            ));
        }

        if (changed) {
            setDirty();
        }
        return List.copyOf(entries);
    }

    /**
     * Logs a dispatch only when several checks pass. Both sides of the connection must be active
     * and point back at each other under the same id. The sender must be able to use the source
     * and the recipient the target. The raven must be alive, owned by the sender, registered in
     * the source, and mapped to the sender in tamedRavenOwners.
     */
    public boolean recordRavenDispatch(
            UUID sourceTowerId,
            UUID connectionId,
            UUID senderId,
            String senderName,
            UUID recipientId,
            String recipientName,
            UUID ravenId,
            String ravenName
    ) {
        if (sourceTowerId == null || connectionId == null || senderId == null || recipientId == null
                || ravenId == null || senderName == null || recipientName == null || ravenName == null) {
            return false;
        }

        RavenTowerRecord source = getTower(sourceTowerId);
        if (source == null || !source.isActive() || !source.canUseTower(senderId)) {
            return false;
        }

        var outgoing = source.getConnection(connectionId);
        if (outgoing == null || !outgoing.isActive()) {
            return false;
        }

        RavenTowerRecord target = getTower(outgoing.getTargetTowerId());
        if (target == null || !target.isActive() || !target.canUseTower(recipientId)) {
            return false;
        }

        var incoming = target.getConnection(connectionId);
        if (incoming == null || !incoming.isActive() || !incoming.getTargetTowerId().equals(sourceTowerId)) {
            return false;
        }

        RavenDeskRavenEntry ravenEntry = this.ravenEntries.get(ravenId);
        if (ravenEntry == null || ravenEntry.dead() || !ravenEntry.ownerId().equals(senderId)
                || !source.containsRaven(ravenId) || !senderId.equals(this.tamedRavenOwners.get(ravenId))) {
            return false;
        }

        // The timestamp is wall-clock milliseconds, and the same entry object is added to the
        // outgoing and incoming sides.
        RavenTowerTimelineEntry entry = new RavenTowerTimelineEntry(
                System.currentTimeMillis(),
                senderId,
                senderName,
                recipientId,
                recipientName,
                ravenId,
                ravenName,
                ravenEntry.professionId()
        );

        outgoing.addTimelineEntry(entry);
        incoming.addTimelineEntry(entry);
        setDirty();
        return true;
    }

    /**
     * The owner name is updated only while the target owner is online. Distance is the rounded
     * straight-line distance between the seals, or -1 across dimensions. For example, seals 30 and
     * 40 blocks apart on x and z give distSqr 2500, so 50.
     */
    private boolean refreshActiveConnectionDetails(
            MinecraftServer server,
            RavenTowerRecord source,
            RavenTowerConnection connection
    ) {
        if (!connection.isActive()) {
            return false;
        }

        RavenTowerRecord target = getTower(connection.getTargetTowerId());
        if (target == null || !target.isActive()) {
            return false;
        }

        boolean changed = false;
        ServerPlayer owner = server.getPlayerList().getPlayer(connection.getTargetOwnerId());
        if (owner != null) {
            changed |= connection.updateActiveOwnerName(owner.getName().getString());
        }

        long distance = -1L;
        if (source.getDimension().equals(target.getDimension())) {
            distance = Math.round(Math.sqrt(source.getSealPos().distSqr(target.getSealPos())));
        }
        changed |= connection.updateActiveDistance(distance);
        return changed;
    }

    /**
     * Builds an immutable two-level copy for the codec.
     */
    private Map<UUID, Map<String, RavenAchievementProgress>> getAchievementProgressForSaving() {
        Map<UUID, Map<String, RavenAchievementProgress>> snapshot = new HashMap<>();
        this.achievementProgress.forEach((playerId, progress) -> snapshot.put(playerId, Map.copyOf(progress)));
        return Map.copyOf(snapshot);
    }

    /**
     * Missing players or achievements give the empty progress, never null.
     */
    public RavenAchievementProgress getAchievementProgress(UUID playerId, String achievementId) {
        Map<String, RavenAchievementProgress> playerProgress = this.achievementProgress.get(playerId);
        return playerProgress == null
                ? RavenAchievementProgress.empty()
                : playerProgress.getOrDefault(achievementId, RavenAchievementProgress.empty());
    }

    public Map<String, RavenAchievementProgress> getPlayerAchievementProgress(UUID playerId) {
        Map<String, RavenAchievementProgress> progress = this.achievementProgress.get(playerId);
        return progress == null ? Map.of() : Map.copyOf(progress);
    }

    public boolean hasAchievementUnlock(UUID playerId, String unlockId) {
        return this.achievementUnlocks.getOrDefault(playerId, List.of()).contains(unlockId);
    }

    /**
     * Adds to one objective, capped at its target, and leaves the other objectives as they were.
     * The sum is computed as a long so a huge amount can't overflow; for example, target 10,
     * current 8 and amount 5 give 10. Nothing changes once the reward is claimed or the objective
     * is complete.
     */
    public boolean addAchievementObjectiveProgress(
            UUID playerId,
            RavenAchievementDefinition achievement,
            String objectiveId,
            int amount
    ) {
        if (playerId == null || achievement == null || objectiveId == null || amount <= 0) return false;
        RavenAchievementObjective objective = achievement.findObjective(objectiveId);
        if (objective == null) return false;

        RavenAchievementProgress previous = getAchievementProgress(playerId, achievement.id());
        if (previous.rewardClaimed() || objective.isCompleted(previous)) return false;

        int current = previous.getObjectiveProgress(objectiveId);
        int updated = (int) Math.min(objective.target(), (long) current + amount);
        Map<String, Integer> objectives = new HashMap<>(previous.objectiveProgress());
        objectives.put(objectiveId, updated);
        this.achievementProgress.computeIfAbsent(playerId, ignored -> new HashMap<>()).put(
                achievement.id(),
                new RavenAchievementProgress(objectives, previous.rewardClaimed())
        );
        setDirty();
        return true;
    }

    /**
     * Commits nothing until every reward item has been spawned, so a failure leaves progress and
     * unlocks untouched. The desk's lower half must be loaded, bound to an active tower the player
     * can use, and inside that tower's area.
     */
    public boolean claimAchievementReward(ServerPlayer player, ServerLevel level, BlockPos deskPos, String achievementId) {
        if (player == null || level == null || deskPos == null || achievementId == null) return false;
        if (!player.isAlive() || player.level() != level
                || RavenTowerSavedData.get(level.getServer()) != this
                || !level.hasChunkAt(deskPos)) {
            return false;
        }

        BlockState deskState = level.getBlockState(deskPos);
        if (!deskState.is(ModBlocks.RAVENS_DESK.get())
                || deskState.getValue(RavenDeskBlock.HALF) != DoubleBlockHalf.LOWER) {
            return false;
        }

        RavenTowerRecord tower = findTowerForDesk(level.dimension(), deskPos);
        if (tower == null || !tower.isActive() || !tower.canUseTower(player.getUUID())
                || !isWithinTowerArea(
                tower,
                deskPos.getX() + 0.5D,
                deskPos.getY() + 0.5D,
                deskPos.getZ() + 0.5D
        )) {
            return false;
        }

        String artifactFamily = "";
        // The id may carry a choice after a pipe: "x|y" claims achievement "x" with artifact
        // family "y". A family is accepted only when the achievement defines an artifact size.
        int choiceSeparator = achievementId.indexOf('|');
        if (choiceSeparator >= 0) {
            artifactFamily = achievementId.substring(choiceSeparator + 1);
            achievementId = achievementId.substring(0, choiceSeparator);
        }

        RavenAchievementDefinition achievement = RavenAchievements.get(achievementId);
        if (achievement == null) return false;
        UUID playerId = player.getUUID();
        RavenAchievementProgress progress = getAchievementProgress(playerId, achievementId);
        if (!achievement.canClaimReward(progress)) return false;
        RavenAchievementReward reward = achievement.reward();
        String artifactSize = RavenRewardChoices.size(achievement);
        List<ItemStack> rewardItems = new ArrayList<>();
        // The reward stacks are copied because the loop below shrinks them.
        reward.items().forEach(stack -> rewardItems.add(stack.copy()));
        if (!artifactSize.isEmpty()) {
            ItemStack artifact = RavenRewardChoices.artifact(artifactFamily, artifactSize);
            if (artifact.isEmpty()) return false;
            rewardItems.add(artifact);
        } else if (!artifactFamily.isEmpty()) {
            return false;
        }
        List<String> unlocks = new ArrayList<>(this.achievementUnlocks.getOrDefault(playerId, List.of()));

        for (String unlockId : reward.unlockIds()) {
            // Only ids starting with "recipe:" are recorded, each at most once.
            if (unlockId.startsWith("recipe:") && !unlocks.contains(unlockId)) {
                unlocks.add(unlockId);
            }
        }

        List<ItemEntity> spawnedItems = new ArrayList<>();
        for (ItemStack rewardStack : rewardItems) {
            // Splits each stack by its maximum size; for example, 100 items of a 64-stack item
            // drop as 64 and then 36.
            while (!rewardStack.isEmpty()) {
                int count = Math.min(rewardStack.getCount(), rewardStack.getMaxStackSize());
                ItemStack dropStack = rewardStack.copyWithCount(count);
                rewardStack.shrink(count);
                // Drops appear 2.05 blocks above the lower desk position, which places them above
                // the upper half.
                ItemEntity drop = new ItemEntity(
                        level,
                        deskPos.getX() + 0.5D,
                        deskPos.getY() + 2.05D,
                        deskPos.getZ() + 0.5D,
                        dropStack
                );
                drop.setDefaultPickUpDelay();
                // If any drop can't be added, the ones already spawned are discarded and the claim
                // fails with no state change.
                if (!level.addFreshEntity(drop)) {
                    drop.discard();
                    for (ItemEntity spawned : spawnedItems) {
                        spawned.discard();
                    }
                    return false;
                }
                spawnedItems.add(drop);
            }
        }
        // Saves the unlocks and marks the reward as claimed, keeping the objective progress so it
        // can still be read.
        this.achievementUnlocks.put(playerId, List.copyOf(unlocks));
        this.achievementProgress.computeIfAbsent(playerId, ignored -> new HashMap<>())
                .put(achievementId, new RavenAchievementProgress(progress.objectiveProgress(), true));
        setDirty();
        return true;
    }

    /**
     * Returns every active tower the player can use whose area contains the position; overlapping
     * areas can yield several.
     */
    public List<RavenTowerRecord> getActiveTowersForMemberAt(UUID playerId, ResourceKey<Level> dimension, Vec3 position) {
        if (playerId == null) return List.of();
        return this.towers.values().stream()
                .filter(RavenTowerRecord::isActive)
                .filter(tower -> tower.getDimension().equals(dimension))
                .filter(tower -> tower.canUseTower(playerId))
                .filter(tower -> isWithinTowerArea(tower, position.x, position.y, position.z))
                .toList();
    }

    /**
     * Gives the raw stored entry, which may be flagged dead, or null when the raven is unknown.
     */
    public RavenDeskRavenEntry getRavenEntry(UUID ravenId) {
        return this.ravenEntries.get(ravenId);
    }
}
