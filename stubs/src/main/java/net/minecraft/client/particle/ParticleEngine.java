// Stand-in for Minecraft's ParticleEngine: not the real class.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.particles.ParticleOptions;

/** Keeps the most recent particles created; draws and ages none. */
public class ParticleEngine {
    private static final int LIMIT = 4096;
    private final Deque<Particle> particles = new ArrayDeque<>();

    public Particle createParticle(ParticleOptions options, double x, double y, double z,
                                   double xSpeed, double ySpeed, double zSpeed) {
        Particle particle = new Particle(options, x, y, z);
        particles.addLast(particle);
        if (particles.size() > LIMIT) particles.removeFirst();
        return particle;
    }
}
