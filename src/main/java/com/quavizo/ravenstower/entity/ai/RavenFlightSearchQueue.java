/*
 * Spreads resumable work units across server ticks. enqueue files each unit, per server, into one
 * of three FIFO deques by its urgent and graphSearch flags. On each post-tick event, tick resumes
 * units within a 4 ms wall-clock budget. A unit that reports itself unfinished goes back to a
 * tail, and a server's state is dropped once every deque is empty or the server stops.
 */
package com.quavizo.ravenstower.entity.ai;

import com.quavizo.ravenstower.platform.event.ServerStoppedEvent;
import com.quavizo.ravenstower.platform.event.ServerTickEvent;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** Per-server priority queue for interruptible flight pathfinding, run within a time budget each tick. */
public final class RavenFlightSearchQueue {
    public interface Work {
        /**
         * Returns true once the unit is finished; false puts it back in the queue. The deadline is
         * a System.nanoTime value the unit is given to yield by.
         */
        boolean advance(long deadline);

        default boolean urgent() {
            return false;
        }

        /** Whether this unit performs graph exploration. */
        default boolean graphSearch() {
            return false;
        }
    }

    private static final class QueueState {
        final ArrayDeque<Work> urgent = new ArrayDeque<>();
        final ArrayDeque<Work> quick = new ArrayDeque<>();
        final ArrayDeque<Work> graph = new ArrayDeque<>();

        /**
         * A unit that reports both urgent and graphSearch goes to the urgent deque.
         */
        void add(Work work) {
            (work.urgent() ? urgent : work.graphSearch() ? graph : quick).addLast(work);
        }

        boolean empty() {
            return urgent.isEmpty() && quick.isEmpty() && graph.isEmpty();
        }
    }

    private static final Map<MinecraftServer, QueueState> QUEUES = new HashMap<>();
    private static final long TICK_BUDGET = 4_000_000L;

    public static void enqueue(MinecraftServer server, Work work) {
        QUEUES.computeIfAbsent(server, ignored -> new QueueState()).add(work);
    }

    public static void tick(ServerTickEvent.Post event) {
        QueueState queue = QUEUES.get(event.server());
        if (queue == null) return;
        long deadline = System.nanoTime() + TICK_BUDGET;
        long quickSpent = 0L;
        long urgentSpent = 0L;
        while (!queue.empty() && System.nanoTime() < deadline) {
            // Urgent units may use half the budget (2 ms) while other work waits, and quick units
            // a quarter (1 ms) while graph work waits. Graph units take whatever remains.
            boolean urgent = !queue.urgent.isEmpty()
                    && (urgentSpent < TICK_BUDGET / 2 || (queue.quick.isEmpty() && queue.graph.isEmpty()));
            boolean quick = !urgent && !queue.quick.isEmpty()
                    && (quickSpent < TICK_BUDGET / 4 || queue.graph.isEmpty());
            Work work = (urgent ? queue.urgent : quick ? queue.quick : queue.graph).removeFirst();
            long before = System.nanoTime();
            // Each resume gets at most 0.5 ms, clipped to the tick deadline.
            long slice = Math.min(deadline, System.nanoTime() + 500_000L);
            // Re-adding reads the flags again, so a unit can move between deques between slices.
            if (!work.advance(slice)) queue.add(work);
            if (urgent) urgentSpent += System.nanoTime() - before;
            if (quick) quickSpent += System.nanoTime() - before;
        }
        if (queue.empty()) QUEUES.remove(event.server());
    }

    public static void stopped(ServerStoppedEvent event) {
        QUEUES.remove(event.getServer());
    }
}
