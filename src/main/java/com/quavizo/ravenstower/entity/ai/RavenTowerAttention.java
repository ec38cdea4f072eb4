/*
 * Called per raven, it makes an idle, tamed, adult raven with a profession, standing inside its
 * active tower's area, slowly turn toward the nearest player within 6 blocks. Each blocking
 * condition is checked up front, and any one of them exits with no effect. Couriers on an active
 * job must also be sitting on their cargo seat.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.cargo.RavenExpeditionAssignments;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Subtle spatial awareness for ravens physically near their own tower. When no movement, cage,
 * leash, breeding, alarm or revenge behavior is active, a raven may briefly turn toward a nearby player.
 */
public final class RavenTowerAttention {
    private RavenTowerAttention() {
    }

    public static void tick(TamedRavenEntity r) {
        if (!(r.level() instanceof ServerLevel level) || !r.isTamed() || r.isJuvenile()
                || r.getProfession() == RavenProfession.NONE || r.getRavenState() != RavenState.STAND
                || r.isInRevenge() || r.hasTowerAlarm() || r.isPerformingBreedingTask()
                || r.isLeashed() || r.getCageContaining() != null || !r.getNavigation().isDone())
            return;
        RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer()).getActiveTowerForRaven(r);
        if (tower == null || !RavenTowerSavedData.isWithinTowerArea(tower, r.getX(), r.getY(), r.getZ()))
            return;
        if (r instanceof CourierRavenEntity courier && (courier.courier().active() || courier.expedition().active())) {
            // An active courier only watches players while it sits on its cargo seat.
            RavenExpeditionAssignments.Entry home = RavenExpeditionAssignments.get(level).home(r.getUUID());
            Vec3 seat = home == null ? null : RavenWorkplacePlacement.getCargoSeat(level, home.pos()).orElse(null);
            // A squared distance of 0.01 means the courier must be within 0.1 blocks of the seat.
            // A missing home or seat also exits.
            if (seat == null || r.position().distanceToSqr(seat) > 0.01) return;
        }
        Player player = level.getNearestPlayer(r, 6.0);
        if (player == null || !player.isAlive() || player.isSpectator() || !r.hasLineOfSight(player)) return;
        r.getLookControl().setLookAt(player, 10.0f, 10.0f);
        double dx = player.getX() - r.getX(), dz = player.getZ() - r.getZ();
        // Skips the yaw step when the player is within 0.1 blocks horizontally, where atan2 gives
        // no useful direction.
        if (dx * dx + dz * dz < 0.01) return;
        // Shifts the atan2 angle, measured from +X, by 90 degrees into entity yaw. A player due +Z
        // gives 90 minus 90, which is yaw 0.
        float target = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
        // The turn is capped at 6 degrees per call and takes the shorter way round through
        // wrapDegrees, so a 30-degree gap closes over five calls. Body yaw is matched so the whole
        // raven turns.
        r.setYRot(r.getYRot() + Mth.clamp(Mth.wrapDegrees(target - r.getYRot()), -6.0f, 6.0f));
        r.yBodyRot = r.getYRot();
    }
}
