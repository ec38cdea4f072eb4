/*
 * Replaces eligible tamed ravens with courier raven entities that keep the same UUID, owner and
 * profession. join converts ravens as they enter a server level. tick retries, once every 20
 * ticks, ravens that were skipped at join, for example because they were leashed. UUIDs whose
 * replacement the level refused are kept in a static in-memory set and never retried.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.ModEntities;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.platform.CourierChunkPins;
import com.quavizo.ravenstower.platform.event.EntityJoinLevelEvent;
import com.quavizo.ravenstower.platform.event.LivingEvent;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;

public final class RavenCourierEvents {
    public static final CourierChunkPins TICKETS = new CourierChunkPins();
    private static final Set<UUID> failed = new HashSet<>();

    /**
     * The exact-class test means subclasses of TamedRavenEntity are never eligible; juveniles and
     * untamed ravens are excluded as well.
     */
    public static boolean eligible(TamedRavenEntity raven) {
        return raven.getClass() == TamedRavenEntity.class && raven.isTamed() && !raven.isJuvenile()
                && (raven.getProfession() == RavenProfession.MESSENGER
                || raven.getProfession() == RavenProfession.CARGO
                || raven.getProfession() == RavenProfession.HUNTING);
    }

    /**
     * The copy takes the old UUID and is marked persistent so it does not despawn. It throws if
     * the owner or the profession did not carry over through restoreFrom.
     */
    private static CourierRavenEntity copy(TamedRavenEntity old, ServerLevel level) {
        CourierRavenEntity raven = ModEntities.COURIER_RAVEN.get().create(level, EntitySpawnReason.CONVERSION);
        if (raven == null) throw new IllegalStateException("Cannot create courier");
        raven.restoreFrom(old);
        raven.setUUID(old.getUUID());
        raven.setPersistenceRequired();
        if (!Objects.equals(old.getRavenOwnerUUID(), raven.getRavenOwnerUUID())
                || raven.getProfession() != old.getProfession()) {
            throw new IllegalStateException("Courier identity mismatch");
        }
        return raven;
    }

    /**
     * Returns true only once the replacement has been added; this method does not discard the
     * original entity.
     */
    public static boolean join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof TamedRavenEntity old)
                || !eligible(old)) return false;
        if (failed.contains(old.getUUID())) return false;
        // Leashed and mounted ravens are left alone here; tick applies the same test, so they
        // convert after they are freed.
        if (old.isLeashed() || old.isPassenger() || old.isVehicle()) return false;
        CourierRavenEntity raven = copy(old, level);
        if (level.addFreshEntity(raven)) return true;
        failed.add(old.getUUID());
        return false;
    }

    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof TamedRavenEntity old)
                || !(old.level() instanceof ServerLevel level)
                || old.isRemoved() || !eligible(old) || old.tickCount % 20 != 0
                || failed.contains(old.getUUID())
                || old.isLeashed() || old.isPassenger() || old.isVehicle()) return;
        CourierRavenEntity replacement = copy(old, level);
        // The old raven is removed before the replacement is added, because both share one UUID.
        old.discard();
        // On refusal the UUID is marked failed and a plain tamed raven is rebuilt from the
        // replacement's state. It throws if even that raven cannot be created or added.
        if (!level.addFreshEntity(replacement)) {
            failed.add(old.getUUID());
            TamedRavenEntity restored = ModEntities.TAMED_RAVEN.get()
                    .create(level, EntitySpawnReason.CONVERSION);
            if (restored == null) {
                throw new IllegalStateException("Courier conversion rollback unavailable");
            }
            restored.restoreFrom(replacement);
            if (!level.addFreshEntity(restored)) {
                throw new IllegalStateException("Courier conversion rollback rejected");
            }
        }
    }
}
