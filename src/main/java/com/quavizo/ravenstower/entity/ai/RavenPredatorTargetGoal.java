/*
 * Extends the vanilla nearest-target goal for ravens so that a predator whose current raven target
 * is dead or high in the air switches to the closest reachable raven nearby. The parent tick
 * always runs first. The extra check only acts when the mob's target is already a raven, and it
 * keeps the old target if no alternative qualifies.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.entity.AbstractRavenEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.phys.AABB;

/** Allows predators to retarget ravens while their current raven is off-ground and out of reach. */
public class RavenPredatorTargetGoal extends NearestAttackableTargetGoal<AbstractRavenEntity> {
    private final Mob predator;
    private int retargetCooldown;

    public RavenPredatorTargetGoal(Mob predator) {
        super(predator, AbstractRavenEntity.class, true);
        this.predator = predator;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.retargetCooldown > 0) {
            this.retargetCooldown--;
            return;
        }
        // Resetting to 10 before any check makes the search run once every 11 ticks, even when it
        // exits early.
        this.retargetCooldown = 10;
        if (!(this.predator.getTarget() instanceof AbstractRavenEntity current)) return;
        // A raven counts as reachable when it is on the ground or no more than 2 blocks above the
        // predator's feet. For a predator at y 64, a raven at y 66 is reachable and one at 66.5 is
        // not.
        boolean reachable = current.isAlive() && (current.onGround() || current.getY() <= this.predator.getY() + 2.0);
        if (reachable) return;

        // The current raven is out of reach: switch to the nearest reachable raven close by, if any.
        AABB box = this.predator.getBoundingBox().inflate(12.0, 4.0, 12.0);
        // The box reaches 12 blocks sideways and 4 vertically beyond the predator's bounding box.
        // The filter uses the same reachability rule and leaves out the current target.
        List<AbstractRavenEntity> candidates = this.predator.level().getEntitiesOfClass(AbstractRavenEntity.class, box,
            raven -> raven.isAlive() && raven != current && (raven.onGround() || raven.getY() <= this.predator.getY() + 2.0));
        AbstractRavenEntity replacement = candidates.stream()
            .min(Comparator.comparingDouble(this.predator::distanceToSqr))
            .orElse(null);
        if (replacement != null) this.predator.setTarget(replacement);
    }
}
