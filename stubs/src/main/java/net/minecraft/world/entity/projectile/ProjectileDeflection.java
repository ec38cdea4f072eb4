// Stand-in for Minecraft's ProjectileDeflection: not the real interface.
package net.minecraft.world.entity.projectile;

/** How a projectile is turned away by what it hits; NONE when nothing deflects it. */
public interface ProjectileDeflection {
    ProjectileDeflection NONE = new ProjectileDeflection() {
    };
}
