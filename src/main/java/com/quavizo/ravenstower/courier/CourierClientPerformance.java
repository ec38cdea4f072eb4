/*
 * Holds one latest frame-rate report, tagged with its server instance and a nanoTime stamp, and
 * returns it only to that same server within five seconds, otherwise 0.
 */
package com.quavizo.ravenstower.courier;

import net.minecraft.server.MinecraftServer;

public final class CourierClientPerformance {
    private record Reading(MinecraftServer server, int fps, long time) {}
    private static volatile Reading reading;

    public static void report(MinecraftServer server, int fps) {
        // The whole record is replaced in one volatile write, so readers never see a mix of two
        // reports.
        reading = new Reading(server, fps, System.nanoTime());
    }

    static int fps(MinecraftServer server) {
        Reading current = reading;
        return current != null && current.server() == server
                && System.nanoTime() - current.time() < 5_000_000_000L ? current.fps() : 0;
    }

    static void clear(MinecraftServer server) {
        Reading current = reading;
        // A report from another server instance is left in place.
        if (current != null && current.server() == server) reading = null;
    }

    private CourierClientPerformance() {}
}
