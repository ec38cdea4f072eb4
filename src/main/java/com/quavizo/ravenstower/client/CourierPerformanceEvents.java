/*
 * Counts client ticks in a static counter and, on every twentieth tick, passes the current frame
 * rate to CourierClientPerformance for the integrated server. Nothing is reported without a
 * singleplayer server, without a level or while paused, and a skipped report waits for the next
 * multiple of 20.
 */
package com.quavizo.ravenstower.client;

import com.quavizo.ravenstower.courier.CourierClientPerformance;
import com.quavizo.ravenstower.platform.event.ClientTickEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

/** Reports the client's frame rate to the integrated server every 20 ticks. */
public final class CourierPerformanceEvents {
    private static int ticks;

    public static void tick(ClientTickEvent.Post event) {
        if (++ticks % 20 != 0) return;
        Minecraft client = Minecraft.getInstance();
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null || client.level == null || client.isPaused()) return;
        CourierClientPerformance.report(server, client.getFps());
    }
    private CourierPerformanceEvents() {}
}
