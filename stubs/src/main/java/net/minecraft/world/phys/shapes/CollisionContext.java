// Stand-in for Minecraft's CollisionContext: not the real class.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }
}
