/*
 * Logs rate-limited debug lines about wild adult ravens on the server, only when the
 * ravens_tower.wildTrace system property is true. Each event name is throttled per raven by game
 * time. All output is capped at 40 lines per wall-clock second and 4000 per run, and the number of
 * dropped lines is printed with the next line that gets through.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.RavensTower;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class WildRavenTrace {
    private WildRavenTrace() {}

    private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("ravens_tower.wildTrace", "false"));

    /**
     * Weak keys let a raven's timestamps be dropped once the raven itself is no longer referenced.
     */
    private static final Map<AbstractRavenEntity, Map<String, Long>> LAST = new WeakHashMap<>();
    private static long windowAt = System.nanoTime();
    private static int windowCount;
    private static int total;
    private static int suppressed;

    public static void event(AbstractRavenEntity raven, String event, String detail) {
        if (!ENABLED || raven.level().isClientSide() || raven.isTamed() || raven.isJuvenile()) return;
        long now = raven.level().getGameTime();
        Map<String, Long> eventTimes = LAST.computeIfAbsent(raven, ignored -> new HashMap<>());
        Long previous = eventTimes.get(event);
        // Pose start events (pose-…-start) may repeat after 2 ticks; every other event name must
        // wait 20 ticks.
        boolean animationStart = event.startsWith("pose-") && event.endsWith("-start");
        long requiredTicks = animationStart ? 2L : 20L;
        if (previous != null && now - previous < requiredTicks) {
            suppressed++;
            return;
        }

        long nanos = System.nanoTime();
        // The per-second window runs on wall-clock nanoTime, not game ticks.
        if (nanos - windowAt >= 1_000_000_000L) {
            windowAt = nanos;
            windowCount = 0;
        }
        if (windowCount >= 40 || total >= 4000) {
            suppressed++;
            return;
        }

        // The timestamp is recorded only when a line is actually logged, so events dropped by the
        // global cap do not start a new throttle interval.
        eventTimes.put(event, now);
        windowCount++;
        total++;
        RavensTower.LOGGER.info(
            "[WILD-TRACE] id={} tick={} dim={} state={} pos={} velocity={} onGround={} landing={} event={} detail={} suppressed={}",
            raven.getUUID(), now, raven.level().dimension().identifier(), raven.getRavenState(), raven.position(),
            raven.getDeltaMovement(), raven.onGround(), raven.isLandingInProgress(), event, detail, suppressed
        );
        // The suppressed count restarts once it has been printed.
        suppressed = 0;
        // Once total reaches 4000, the check above blocks every later line for the rest of the
        // run.
        if (total == 4000) {
            RavensTower.LOGGER.info("[WILD-TRACE] Session limit reached; restart the client to record another session.");
        }
    }
}
