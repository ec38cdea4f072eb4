// Stand-in for Minecraft's ParticleOptions: not the real interface.
package net.minecraft.core.particles;

/** What a particle spawn asks for; nothing is drawn. */
public interface ParticleOptions {
}
