/*
 * Loads the server's courier settings from a key-value file under the world folder, writing a
 * default file first if none exists. Each setting is a static holder that other code reads through
 * get. A load either applies every value from the file or, on any error, resets all six to their
 * initial values and logs. Values from an earlier load never survive a later one.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.RavensTower;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class CourierBudgetConfig {
    public enum Profile {
        AUTOMATISCH(1, 1, 1, 2),
        SPARSAM(2, 1, 1, 2),
        AUSGEGLICHEN(4, 1, 2, 1),
        LEISTUNGSSTARK(8, 2, 4, 1);

        /**
         * Package-visible and final; each profile fixes these four numbers in constructor order.
         */
        final int journeys, starts, concurrent, interval;

        Profile(int journeys, int starts, int concurrent, int interval) {
            this.journeys = journeys;
            this.starts = starts;
            this.concurrent = concurrent;
            this.interval = interval;
        }
    }

    public static final class Setting<T> {
        private final T initial;
        /**
         * Volatile so values written by load are visible to threads that call get afterwards.
         */
        private volatile T value;

        private Setting(T initial) {
            this.initial = initial;
            this.value = initial;
        }

        public T get() { return this.value; }

        private void reset() { this.value = this.initial; }
    }

    public static final Setting<Profile> PROFILE = new Setting<>(Profile.AUTOMATISCH);
    public static final Setting<Boolean> ADAPTIVE = new Setting<>(true);
    public static final Setting<Double> PAUSE_MS = new Setting<>(40.0D);
    public static final Setting<Double> RESUME_MS = new Setting<>(30.0D);
    public static final Setting<Integer> STABLE_TICKS = new Setting<>(100);
    public static final Setting<Integer> AUTO_MAXIMUM = new Setting<>(8);

    public static void load(MinecraftServer server) {
        // Start from initial values, so readers see defaults rather than a previous server's
        // settings while the file is read.
        PROFILE.reset();
        ADAPTIVE.reset();
        PAUSE_MS.reset();
        RESUME_MS.reset();
        STABLE_TICKS.reset();
        AUTO_MAXIMUM.reset();
        Path path = server.getWorldPath(LevelResource.ROOT)
                .resolve("serverconfig/ravens_tower-couriers-server.toml");
        try {
            Files.createDirectories(path.getParent());
            // An existing file is never overwritten, only read.
            if (!Files.exists(path)) Files.writeString(path, """
                    profile = \"AUTOMATISCH\"
                    adaptiveDepartures = true
                    pauseDeparturesAboveMs = 40.0
                    resumeDeparturesBelowMs = 30.0
                    stableTicksBeforeResume = 100
                    automaticMaximumJourneys = 8
                    """.replace("\\\"", "\"").replace("\\n", "\n"));
            Properties file = new Properties();
            // Properties splits each line at the first '=' and skips the spaces after it, so a
            // value keeps its quotes and any trailing spaces, which the following lines strip.
            try (BufferedReader reader = Files.newBufferedReader(path)) { file.load(reader); }
            // The quoted name must match a constant exactly, so "sparsam" throws, and the catch
            // block then restores all defaults.
            PROFILE.value = Profile.valueOf(file.getProperty("profile", "AUTOMATISCH")
                    .replace("\"", "").strip());
            String rawAdaptive = file.getProperty("adaptiveDepartures", "true").strip();
            // Only exact lowercase true or false are accepted, because Boolean.parseBoolean would
            // quietly turn any other text into false.
            if (!rawAdaptive.equals("true") && !rawAdaptive.equals("false"))
                throw new IllegalArgumentException("Invalid adaptiveDepartures");
            ADAPTIVE.value = Boolean.parseBoolean(rawAdaptive);
            PAUSE_MS.value = number(file, "pauseDeparturesAboveMs", 40.0D, 10.0D, 500.0D);
            RESUME_MS.value = number(file, "resumeDeparturesBelowMs", 30.0D, 1.0D, 499.0D);
            // The cast truncates, so 150.9 becomes 150 ticks.
            STABLE_TICKS.value = (int) number(file, "stableTicksBeforeResume", 100D, 20D, 2400D);
            AUTO_MAXIMUM.value = (int) number(file, "automaticMaximumJourneys", 8D, 1D, 32D);
        } catch (Exception exception) {
            PROFILE.reset();
            ADAPTIVE.reset();
            PAUSE_MS.reset();
            RESUME_MS.reset();
            STABLE_TICKS.reset();
            AUTO_MAXIMUM.reset();
            RavensTower.LOGGER.error("Invalid courier configuration {}; using safe defaults", path, exception);
        }
    }

    private static double number(Properties file, String key, double fallback, double min, double max) {
        // A missing key parses the fallback instead. Text throws NumberFormatException, but "NaN"
        // and "Infinity" parse, which is why the finite check follows.
        double value = Double.parseDouble(file.getProperty(key, Double.toString(fallback)).strip());
        if (!Double.isFinite(value) || value < min || value > max)
            throw new IllegalArgumentException("Invalid " + key);
        return value;
    }

    private CourierBudgetConfig() {}
}
