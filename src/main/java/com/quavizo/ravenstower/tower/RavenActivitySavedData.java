/*
 * Persists, once per server, the set of raven UUIDs currently counted as away, and counts how many
 * of a tower's registered, living ravens are in that set. update takes a raven and its tower and
 * recomputes that raven's state. It marks the data dirty only when membership actually changes.
 * count reads the set together with the tower registry in RavenTowerSavedData.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.quavizo.ravenstower.courier.CourierStage;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RavenActivitySavedData extends SavedData {
    /**
     * Saved as a plain list of UUIDs. Loading collects the list back into the set, so repeated
     * UUIDs collapse to one.
     */
    public static final Codec<RavenActivitySavedData> CODEC = UUIDUtil.CODEC.listOf().xmap(RavenActivitySavedData::new, d -> List.copyOf(d.away));
    public static final SavedDataType<RavenActivitySavedData> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_activity"), RavenActivitySavedData::new, CODEC, null);

    // Ravens currently away from their tower or busy on a job
    private final Set<UUID> away = new HashSet<>();

    public RavenActivitySavedData() {
    }

    private RavenActivitySavedData(List<UUID> ids) {
        this.away.addAll(ids);
    }

    /**
     * Always stored in the overworld's data storage, so ravens in every dimension share one
     * instance. It is created empty if none exists yet.
     */
    public static RavenActivitySavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void update(TamedRavenEntity raven, RavenTowerRecord tower) {
        // Base rule: a living, tamed, non-juvenile raven with a known tower is away when it is in
        // another dimension or outside the tower area.
        boolean busy = raven.isAlive() && raven.isTamed() && !raven.isJuvenile()
                && tower != null && (!raven.level().dimension().equals(tower.getDimension())
                || !RavenTowerSavedData.isWithinTowerArea(tower, raven.getX(), raven.getY(), raven.getZ()));
        // Courier ravens are also busy during an expedition that is not paused for a cage, or a
        // courier job whose stage is not WAITING_HOME. This applies even when the base rule found
        // them at home or the tower is null.
        if (raven.isAlive() && raven instanceof CourierRavenEntity c) {
            busy |= (c.expedition().active() && !c.expedition().pausedForCage()) || (c.courier().active() && c.courier().stage != CourierStage.WAITING_HOME);
        }
        // add and remove report whether the set changed, so a raven already in the matching state
        // triggers no save.
        boolean changed = busy ? away.add(raven.getUUID()) : away.remove(raven.getUUID());
        if (changed) {
            setDirty();
        }
    }

    public int count(RavenTowerRecord tower, RavenTowerSavedData data) {
        // A raven counts only if it is registered to this tower, is in the away set, and has a
        // registry entry not marked dead. A raven with no entry is skipped.
        return (int) tower.getRegisteredRavens().stream().filter(away::contains).filter(id -> {
            var entry = data.getRavenEntry(id);
            return entry != null && !entry.dead();
        }).count();
    }
}
