/*
 * Tests the courier load budget by rewriting the world's couriers server config, restarting so it
 * is read, and checking the values that take effect. A static server-tick listener, armed through
 * slowTicks, makes single ticks very slow so departures pause; a queued remote journey then waits
 * on its perch until fast ticks resume departures. The end compares the client's frame rate with
 * the value the server holds.
 */
package com.quavizo.ravenstower.courier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenPerchMenu;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** J25: the courier budget reads its config from the world, queues remote journeys, pauses them on slow ticks, pins chunks, takes the client's fps. */
class LoadBudgetTest {
    /** Ticks the server is made to spend 2.5 s on (a heavily loaded server). */
    static volatile int slowTicks;

    static {
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            // The decrement runs only while the counter is positive, so it stops at zero; setting
            // it to 1 slows exactly one tick.
            if (slowTicks > 0 && slowTicks-- > 0) {
                try {
                    // 2.5 s is far above the 10 ms pause threshold the first test writes.
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    @Test
    void remoteJourneyWaitsInQueueWhileTicksAreSlowThenDepartsWithPinnedChunks() throws Exception {
        TestHost.start();
        Path config = TestHost.server().getWorldPath(LevelResource.ROOT).resolve("serverconfig/ravens_tower-couriers-server.toml");
        assertTrue(Files.readString(config).contains("pauseDeparturesAboveMs = 40.0"));
        // Stricter values: pause above 10 ms, resume below 9 ms after 20 stable ticks; restart
        // reloads the file.
        Files.writeString(config, "profile = \"SPARSAM\"\npauseDeparturesAboveMs = 10.0\nresumeDeparturesBelowMs = 9.0\nstableTicksBeforeResume = 20\n");
        ServerPlayer player = TestHost.restart();
        assertEquals(CourierBudgetConfig.Profile.SPARSAM, CourierBudgetConfig.PROFILE.get());

        BlockPos farSeal = CourierScene.tower(player, 200, "Far");
        CourierScene.place(player, ModItems.RECEPTION_PERCH_BASIC.get(), 205, 3);
        CourierScene.tower(player, 0, "Home");
        CourierRavenEntity raven = CourierScene.raven(player, 0, RavenProfession.MESSENGER);
        CourierScene.connect(player, new BlockPos(3, 64, 0), farSeal);
        CourierScene.standAt(player, 0);
        MinecraftServer server = TestHost.server();
        RavenCourierLoadBudget budget = RavenCourierLoadBudget.get(server);

        RavenPerchMenu menu = CourierScene.openPerch(player, 0);
        slowTicks = 1;
        TestHost.tick(2);
        assertTrue(budget.snapshot().departuresPaused());
        // The goals are chosen anew only every other tick (by tick count and id): the dispatch, which ends the perch
        // call, lands just before such a tick, so the courier goal takes over before the idle goal can fly off.
        if ((raven.tickCount + 22 + raven.getId()) % 2 != 0) TestHost.tick(1);
        CourierScene.loadAndSend(player, menu, "Far");
        TestHost.tick(20);
        // While paused, the journey is still in the saved queue 20 ticks after the send instead of
        // starting.
        assertTrue(CourierQueueSavedData.get(server).contains(raven.getUUID()), "a remote journey is queued");
        assertTrue(raven.distanceToSqr(5.5, 65, 3.6) < 1, "and the raven keeps its perch");

        // Resuming needs 20 ticks below 9 ms in a row, so up to 300 ticks are allowed.
        for (int i = 0; i < 300 && budget.snapshot().departuresPaused(); i++) TestHost.tick(1);
        assertFalse(budget.snapshot().departuresPaused(), "departures resume on fast ticks");
        TestHost.tick(40);
        assertFalse(CourierQueueSavedData.get(server).contains(raven.getUUID()));
        // Dispatched, the raven leaves the queue and counts as the one remote journey.
        assertEquals(1, budget.snapshot().remoteJourneys());
        assertTrue(budget.snapshot().uniquePinnedChunks() > 0, "the flying raven pins its chunks");
        // A squared distance above 4 means more than 2 blocks from its perch spot.
        assertTrue(raven.distanceToSqr(5.5, 65, 3.6) > 4, "the raven departed");

        // Extracting frames for a little over a second gives the client a frame rate to report.
        long end = System.nanoTime() + 1_100_000_000L;
        while (System.nanoTime() < end) Minecraft.getInstance().extractFrame(0, 0);
        // 20 ticks let the client's reading reach CourierClientPerformance on the server.
        TestHost.tick(20);
        assertTrue(Minecraft.getInstance().getFps() > 0);
        assertEquals(Minecraft.getInstance().getFps(), CourierClientPerformance.fps(server), "the client reports its fps");
    }

    @Test
    void anInvalidConfigValueFallsBackToAllDefaults() throws Exception {
        TestHost.start();
        Path config = TestHost.server().getWorldPath(LevelResource.ROOT).resolve("serverconfig/ravens_tower-couriers-server.toml");
        // Three bad values: a non-boolean flag, a pause threshold of 5.0 and an unknown profile
        // name.
        for (String bad : new String[] {"adaptiveDepartures = yes", "pauseDeparturesAboveMs = 5.0", "profile = \"FAST\""}) {
            // Each file also holds valid values; the asserts show one bad key discards them too,
            // leaving profile AUTOMATISCH and maximum 8.
            Files.writeString(config, "profile = \"SPARSAM\"\nautomaticMaximumJourneys = 4\n" + bad + "\n");
            TestHost.restart();
            assertEquals(CourierBudgetConfig.Profile.AUTOMATISCH, CourierBudgetConfig.PROFILE.get(), bad);
            assertEquals(8, CourierBudgetConfig.AUTO_MAXIMUM.get(), bad);
        }
        // A file with only a valid profile keeps defaults for every other key, so the journey
        // limit reads 8.
        Files.writeString(config, "profile = \"LEISTUNGSSTARK\"\n");
        TestHost.restart();
        assertEquals(8, RavenCourierLoadBudget.get(TestHost.server()).effectiveJourneyLimit(), "missing keys keep their defaults");
    }
}
