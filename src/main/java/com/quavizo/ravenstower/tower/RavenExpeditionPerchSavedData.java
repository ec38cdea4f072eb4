/*
 * Keeps the set of expedition perch positions in the overworld's data storage, keyed like
 * RavenExpeditionNames, and keeps that name store and RavenExpeditionAssignments in step with it.
 * register records a position and, if it lies inside an active tower, ensures it has a label;
 * unregister drops the position from all three stores. count walks the current dimension's
 * positions, prunes any whose loaded chunk no longer holds an expedition perch furniture block
 * entity, and counts and labels those inside the tower area. positions runs count first and then
 * lists what is left.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.cargo.RavenExpeditionAssignments;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RavenExpeditionPerchSavedData extends SavedData {
    /**
     * Encodes a snapshot of the map; decoding copies the result into a mutable HashMap through the
     * private constructor.
     */
    private static final Codec<RavenExpeditionPerchSavedData> CODEC = Codec.unboundedMap(Codec.STRING, BlockPos.CODEC)
            .xmap(RavenExpeditionPerchSavedData::new, data -> Map.copyOf(data.positions));
    private static final SavedDataType<RavenExpeditionPerchSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ravens_tower", "expedition_perches"),
            RavenExpeditionPerchSavedData::new,
            CODEC,
            null
    );

    private final Map<String, BlockPos> positions;

    public RavenExpeditionPerchSavedData() {
        this(Map.of());
    }

    private RavenExpeditionPerchSavedData(Map<String, BlockPos> positions) {
        this.positions = new HashMap<>(positions);
    }

    public static RavenExpeditionPerchSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private static String key(ServerLevel level, BlockPos pos) {
        // Same "dimension/packedPos" format as RavenExpeditionNames, so removals in both stores
        // hit the same perch.
        return level.dimension().identifier() + "/" + pos.asLong();
    }

    public void register(ServerLevel level, BlockPos pos) {
        // Re-registering a known position does not mark dirty, but the tower lookup and label
        // ensure run on every call.
        if (positions.putIfAbsent(key(level, pos), pos.immutable()) == null) setDirty();
        RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer()).findActiveTowerContaining(level.dimension(), pos);
        if (tower != null) RavenExpeditionNames.get(level).ensure(level, tower, pos);
    }

    public void unregister(ServerLevel level, BlockPos pos) {
        // The other stores are cleared even when this position was not registered here.
        if (positions.remove(key(level, pos)) != null) setDirty();
        RavenExpeditionNames.get(level).remove(level, pos);
        RavenExpeditionAssignments.get(level).remove(level, pos);
    }

    public List<BlockPos> positions(ServerLevel level, RavenTowerRecord tower) {
        // count runs for its pruning and labelling; its number is ignored.
        count(level, tower);
        String prefix = level.dimension().identifier() + "/";
        return positions.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(prefix))
                .map(Map.Entry::getValue)
                // Only perches inside the tower's area are listed.
                .filter(pos -> RavenTowerSavedData.isWithinTowerArea(tower, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5))
                .sorted(Comparator.comparingLong(BlockPos::asLong))
                .toList();
    }

    public int count(ServerLevel level, RavenTowerRecord tower) {
        int count = 0;
        boolean changed = false;
        for (Iterator<Map.Entry<String, BlockPos>> iterator = positions.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, BlockPos> entry = iterator.next();
            String prefix = level.dimension().identifier() + "/";
            if (!entry.getKey().startsWith(prefix)) continue;
            BlockPos pos = entry.getValue();
            // Only positions in loaded chunks are checked; one in an unloaded chunk is kept and
            // still counted if it lies in the tower area.
            if (level.hasChunkAt(pos) && (!(level.getBlockEntity(pos) instanceof RavenFurnitureBlockEntity furniture)
                    || !furniture.asset().startsWith("expedition_perch_"))) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                iterator.remove();
                RavenExpeditionNames.get(level).remove(level, pos);
                RavenExpeditionAssignments.get(level).remove(level, pos);
                changed = true;
                continue;
            }
            // The block centre (+0.5 on each axis) is tested against the tower area.
            if (RavenTowerSavedData.isWithinTowerArea(tower, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) {
                RavenExpeditionNames.get(level).ensure(level, tower, pos);
                count++;
            }
        }
        if (changed) setDirty();
        return count;
    }
}
