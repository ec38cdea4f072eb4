/*
 * Resets the static raven group registry and tower defense state once the server has stopped, by
 * calling their clear methods.
 */
package com.quavizo.ravenstower.event;

import com.quavizo.ravenstower.entity.ai.RavenGroupRegistry;
import com.quavizo.ravenstower.entity.ai.RavenTowerDefense;
import com.quavizo.ravenstower.platform.event.ServerStoppedEvent;

public final class RavenServerEvents {
    private RavenServerEvents() {}

    public static void onServerStopped(ServerStoppedEvent event) {
        RavenGroupRegistry.clear();
        RavenTowerDefense.clear();
    }
}
