// Stand-in for Minecraft's Particle: not the real class.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

/** A spawned particle: its options, position, speed and size. Drawn by nobody. */
public class Particle {
    private final ParticleOptions options;
    private final double x;
    private final double y;
    private final double z;
    private float size = 1f;

    public Particle(ParticleOptions options, double x, double y, double z) {
        this.options = options;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Particle scale(float factor) {
        size *= factor;
        return this;
    }
}
