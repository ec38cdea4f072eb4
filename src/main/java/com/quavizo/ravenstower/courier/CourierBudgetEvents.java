/*
 * On each server tick it revalidates courier tickets every 20th tick and advances that server's
 * load budget; when the server stops, it passes the server to the budget class.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.platform.event.ServerStoppedEvent;
import com.quavizo.ravenstower.platform.event.ServerTickEvent;

public final class CourierBudgetEvents {
    private CourierBudgetEvents() {}

    public static void tick(ServerTickEvent.Pre event) {
        if (event.server().getTickCount() % 20 == 0)
            RavenCourierEvents.TICKETS.validate(event.server());
        RavenCourierLoadBudget.get(event.server()).tick();
    }

    public static void stopped(ServerStoppedEvent event) {
        RavenCourierLoadBudget.stopped(event.getServer());
    }
}
