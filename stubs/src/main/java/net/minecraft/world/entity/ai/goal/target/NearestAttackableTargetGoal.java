// Stand-in for Minecraft's NearestAttackableTargetGoal: not the real class.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the nearest living entity of a class within the mob's follow range its target; keeps
 * it while it lives, stays in range and (when sight is required) is not out of sight too long.
 */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private static final int UNSEEN_MEMORY_TICKS = 60;

    protected final Mob mob;
    protected final Class<T> targetType;
    protected final boolean mustSee;
    protected final int randomInterval;
    @Nullable
    protected LivingEntity target;
    private int unseenTicks;

    /** Looks for a target on about one full tick in ten. */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.randomInterval = 10;
        this.mustSee = mustSee;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected void findTarget() {
        double range = getFollowDistance();
        AABB area = mob.getBoundingBox().inflate(range, 4.0, range);
        List<T> candidates = mob.level().getEntitiesOfClass(targetType, area, this::isValidTarget);
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (T candidate : candidates) {
            double d = mob.distanceToSqr(candidate);
            if (d < best) {
                best = d;
                nearest = candidate;
            }
        }
        this.target = nearest;
    }

    private boolean isValidTarget(LivingEntity candidate) {
        // Minecraft scales the search range down for invisible or partly hidden targets, to no
        // less than 2 blocks; this stub compares against the plain follow range.
        if (candidate == mob || !mob.canAttack(candidate)) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(candidate) > range * range) return false;
        return !mustSee || mob.getSensing().hasLineOfSight(candidate);
    }

    @Override
    public void start() {
        mob.setTarget(target);
        unseenTicks = 0;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity current = mob.getTarget();
        if (current == null) current = target;
        // Minecraft also drops a same-team target or an invulnerable player; this stub checks only
        // life, canAttack, range and sight.
        if (current == null || !current.isAlive() || !mob.canAttack(current)) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(current) > range * range) return false;
        if (mustSee) {
            if (mob.getSensing().hasLineOfSight(current)) {
                unseenTicks = 0;
            } else if (++unseenTicks > UNSEEN_MEMORY_TICKS) {
                return false;
            }
        }
        mob.setTarget(current);
        return true;
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        target = null;
    }
}
