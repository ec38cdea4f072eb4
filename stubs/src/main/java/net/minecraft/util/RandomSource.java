// Stand-in for Minecraft's RandomSource: not the real interface.
package net.minecraft.util;

import java.util.Random;

/** A seedable random source. */
public interface RandomSource {
    /**
     * Backed here by java.util.Random, seeded from an unseeded Random, unlike Minecraft, whose
     * create returns its own LegacyRandomSource.
     */
    static RandomSource create() {
        return new Simple(new Random().nextLong());
    }

    int nextInt(int bound);

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** The plain implementation over java.util.Random. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
