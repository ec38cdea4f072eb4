// Stand-in for Minecraft's ProjectileUtil: not the real class.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Finding what a moving projectile runs into. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** How much bigger than their boxes entities count for this projectile: 0 at first, up to 0.3. */
    public static float computeMargin(Entity projectile) {
        return Math.max(0.0F, Math.min(0.3F, (projectile.tickCount - 2) / 20.0F));
    }

    /** The first block, or else the first entity, on this tick's move. */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> canHit) {
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(projectile.getDeltaMovement());
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(projectile.getDeltaMovement()).inflate(1.0), canHit,
                computeMargin(projectile));
        return entityHit != null ? entityHit : hit;
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> canHit, float margin) {
        double best = Double.MAX_VALUE;
        EntityHitResult result = null;
        for (Entity candidate : level.getEntities(projectile, area, canHit)) {
            AABB box = candidate.getBoundingBox().inflate(margin);
            Optional<Vec3> clip = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (clip.isEmpty()) continue;
            double d = from.distanceToSqr(clip.get());
            if (d < best) {
                best = d;
                result = new EntityHitResult(candidate, clip.get());
            }
        }
        return result;
    }
}
