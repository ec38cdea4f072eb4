/*
 * Turns server-side damage from a living attacker into tower defense alerts. If a tamed raven is
 * hit and has an active assigned tower, it alerts that tower only while it stands inside the
 * tower's area. If it has no assigned tower, it alerts every active tower where its owner is a
 * member at its position. A damaged player alerts every active tower they belong to at their own
 * position.
 */
package com.quavizo.ravenstower.event;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.ai.RavenTowerDefense;
import com.quavizo.ravenstower.platform.event.LivingDamageEvent;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class RavenTowerDefenseEvents {
	private RavenTowerDefenseEvents() {
	}

	public static void onDamage(LivingDamageEvent event) {
		// Hits of zero or negative damage raise no alert.
		if (event.getAmount() <= 0) return;
		if (!(event.getEntity().level() instanceof ServerLevel level)) return;
		// Damage without a living source entity, such as falls or fire, is ignored.
		if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;

		RavenTowerSavedData towerData = RavenTowerSavedData.get(level.getServer());
		LivingEntity victim = event.getEntity();

		if (victim instanceof AbstractRavenEntity raven && raven.isTamed()) {
			RavenTowerRecord assignedTower = towerData.getActiveTowerForRaven(raven);

			// A raven hit outside its assigned tower's area raises no alert, and there is no
			// fallback to its owner's other towers.
			if (assignedTower != null) {
				if (RavenTowerSavedData.isWithinTowerArea(assignedTower, raven.getX(), raven.getY(), raven.getZ())) {
					RavenTowerDefense.alert(level, assignedTower, attacker);
				}
			} else {
				for (RavenTowerRecord tower : towerData.getActiveTowersForMemberAt(
						raven.getRavenOwnerUUID(),
						level.dimension(),
						raven.position()
				)) {
					RavenTowerDefense.alert(level, tower, attacker);
				}
			}
		}

		if (victim instanceof Player player) {
			for (RavenTowerRecord tower : towerData.getActiveTowersForMemberAt(
					player.getUUID(),
					level.dimension(),
					player.position()
			)) {
				RavenTowerDefense.alert(level, tower, attacker);
			}
		}
	}
}
