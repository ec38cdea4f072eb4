/*
 * Replaces tamed RavenEntity instances with TamedRavenEntity copies that keep the same UUID and
 * owner, and carries over any vehicle, passengers and leash. onJoin converts a raven as it joins a
 * server level, and migrateLoaded converts one that is already in the world. Both build the copy
 * through prepare and share PAUSED, where UUIDs are recorded after a failed insertion so later
 * passes leave that raven alone. Nothing in the class removes entries from PAUSED.
 */
package com.quavizo.ravenstower.entity;

import com.quavizo.ravenstower.RavensTower;
import com.quavizo.ravenstower.platform.event.EntityJoinLevelEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

/** Moves a legacy tamed raven's complete identity into its compatible entity. */
public final class RavenEntityConversion {
    private static final Set<UUID> PAUSED = new HashSet<>();

    private RavenEntityConversion() {
    }

    /**
     * Builds the copy with the CONVERSION reason, restores state, reuses the UUID and forces
     * persistence; it throws instead of returning a raven that lost its tamed state or its owner.
     */
    private static TamedRavenEntity prepare(RavenEntity old, ServerLevel level) {
        TamedRavenEntity replacement = ModEntities.TAMED_RAVEN.get().create(level, EntitySpawnReason.CONVERSION);
        if (replacement == null) throw new IllegalStateException("Tamed raven could not be created");
        replacement.restoreFrom(old);
        replacement.setUUID(old.getUUID());
        replacement.setPersistenceRequired();
        if (!replacement.isTamed() || !Objects.equals(old.getRavenOwnerUUID(), replacement.getRavenOwnerUUID())) {
            throw new IllegalStateException("Raven conversion would lose ownership");
        }
        return replacement;
    }

    /**
     * Returns true only after the replacement has been added; the old raven is not discarded here.
     */
    public static boolean onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof RavenEntity old)
                || !old.isTamed()
                || PAUSED.contains(old.getUUID())) return false;

        TamedRavenEntity replacement = prepare(old, level);
        // The passengers are copied first because startRiding on the replacement dismounts them
        // from the old raven, which changes the list being walked.
        var passengers = List.copyOf(old.getPassengers());
        Entity vehicle = old.getVehicle();
        Entity leasher = old.getLeashHolder();
        if (level.addFreshEntity(replacement)) {
            if (vehicle != null) replacement.startRiding(vehicle, true, false);
            for (Entity passenger : passengers) passenger.startRiding(replacement, true, false);
            // The old leash is cleared before the same holder is attached to the replacement.
            if (leasher != null) { old.removeLeash(); replacement.setLeashedTo(leasher, true); }
            return true;
        }
        // After a rejected insertion, later joins of this UUID pass through unconverted.
        PAUSED.add(old.getUUID());
        RavensTower.LOGGER.error("Tamed raven insertion rejected; keeping legacy raven {} intact", old.getUUID());
        return false;
    }

    public static boolean migrateLoaded(RavenEntity old) {
        // Skipped off the server, for removed entities and for paused UUIDs.
        if (!(old.level() instanceof ServerLevel level) || old.isRemoved() || PAUSED.contains(old.getUUID())) return false;

        TamedRavenEntity replacement = prepare(old, level);
        var passengers = List.copyOf(old.getPassengers());
        Entity vehicle = old.getVehicle();
        Entity leasher = old.getLeashHolder();
        // The old raven is detached and discarded before insertion, which frees the UUID that the
        // replacement reuses.
        if (leasher != null) old.removeLeash();
        old.discard();
        if (level.addFreshEntity(replacement)) {
            if (vehicle != null) replacement.startRiding(vehicle, true, false);
            for (Entity passenger : passengers) passenger.startRiding(replacement, true, false);
            if (leasher != null) replacement.setLeashedTo(leasher, true);
            return true;
        }

        // Recovery path: a plain raven is rebuilt from the replacement, which still holds the old
        // raven's state, and the UUID is paused so it is not converted again.
        RavenEntity recovered = ModEntities.RAVEN.get().create(level, EntitySpawnReason.CONVERSION);
        PAUSED.add(old.getUUID());
        if (recovered != null) {
            recovered.restoreFrom(replacement);
            if (!level.addFreshEntity(recovered)) {
                // A second rejected insertion throws.
                throw new IllegalStateException("Raven recovery insertion rejected: " + old.getUUID());
            }
            if (leasher != null) recovered.setLeashedTo(leasher, true);
            if (vehicle != null) recovered.startRiding(vehicle, true, false);
            for (Entity passenger : passengers) passenger.startRiding(recovered, true, false);
        }
        RavensTower.LOGGER.error("Tamed raven insertion rejected; recovered legacy raven {}", old.getUUID());
        // Returns true on this path as well, including when recovered is null, since the old
        // entity has already been discarded.
        return true;
    }
}
