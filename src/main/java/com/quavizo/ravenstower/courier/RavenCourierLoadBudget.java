/*
 * Schedules courier ravens' long-range journeys and the chunk loads they need, keeping one budget
 * per server so that each owner gets a fair share. A raven calls requestJourney and either gets a
 * lease at once or waits in the persistent queue. Each server tick, tick runs its steps in a fixed
 * order: it samples load, pauses or resumes departures, finishes prefetches and pins their chunks,
 * reconciles leases with loaded entities, admits at most one queued raven, and then starts new
 * chunk loads within the current Limits. The leases, pinned and loads maps are shared state, and
 * the public release methods change them between ticks.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.RavensTower;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.platform.DeferredRegister;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Owner-fair scheduler for remote courier journeys and asynchronous chunk prefetches.
 */
public final class RavenCourierLoadBudget {
	public static final DeferredRegister<TicketType> TICKET_TYPES = DeferredRegister.create(Registries.TICKET_TYPE, "ravens_tower");
	/**
	 * This ticket is added when tick starts a cold load, and it is removed by discard or by the
	 * failure and timeout paths.
	 */
	public static final Supplier<TicketType> PREFETCH = TICKET_TYPES.register("courier_prefetch", () -> new TicketType(0L, 10));
	public static final Supplier<TicketType> PINS = TICKET_TYPES.register("courier_pins", () -> new TicketType(0L, 15));
	/**
	 * The weak keys let a dropped server instance be collected, and stopped also removes it
	 * explicitly.
	 */
	private static final Map<MinecraftServer, RavenCourierLoadBudget> INSTANCES = new WeakHashMap<>();

	public static RavenCourierLoadBudget get(MinecraftServer server) {
		return INSTANCES.computeIfAbsent(server, RavenCourierLoadBudget::new);
	}

	/**
	 * Leases, pins and loads held in memory are lost here, but queued entries persist in
	 * CourierQueueSavedData.
	 */
	public static void stopped(MinecraftServer server) {
		INSTANCES.remove(server);
		CourierClientPerformance.clear(server);
	}

	/**
	 * Identifies a chunk by dimension plus packed chunk coordinates, and serves as the key for
	 * both pin records and pending loads.
	 */
	public record Key(ResourceKey<Level> dimension, long chunk) {}
	public record Snapshot(int remoteJourneys, int waiting, int uniquePinnedChunks, int pendingChunks, int inFlightLoads, int startsThisTick, int peakConcurrentLoads, long totalColdLoads, boolean departuresPaused) {}

	/**
	 * journeys caps concurrent remote leases, starts caps prefetch starts per tick, concurrent
	 * caps in-flight loads, and interval is the number of ticks to wait after a tick that started
	 * loads.
	 */
	private record Limits(int journeys, int starts, int concurrent, int interval) {}

	/**
	 * Fixed profiles supply their own numbers, and the automatic profile derives them from the
	 * tuned journey target: a target of 3 gives Limits(3, 1, 2, 1), and a target of 2 gives one
	 * start, one load in flight and a 2-tick interval.
	 */
	private Limits limits() {
		CourierBudgetConfig.Profile profile = CourierBudgetConfig.PROFILE.get();
		if (profile != CourierBudgetConfig.Profile.AUTOMATISCH) {
			return new Limits(profile.journeys, profile.starts, profile.concurrent, profile.interval);
		}
		int target = automatic.limit();
		return target <= 2 ? new Limits(target, 1, 1, 2)
				: target <= 4 ? new Limits(target, 1, 2, 1)
				: new Limits(target, 2, 4, 1);
	}

	/** The current remote journey limit of the active profile. */
	public int effectiveJourneyLimit() {
		return limits().journeys();
	}

	/**
	 * Sums the cumulative collection time across all collectors, with negative values clamped to
	 * zero.
	 */
	private static long gcMillis() {
		return ManagementFactory.getGarbageCollectorMXBeans().stream()
				.mapToLong(bean -> Math.max(0L, bean.getCollectionTime()))
				.sum();
	}
	/**
	 * The GC baseline is refreshed every 20 ticks even under a fixed profile, so switching to
	 * automatic does not see a long accumulated delta.
	 */
	private void updateAutomatic() {
		if (now() % 20L != 0L) return;
		long currentTime = System.nanoTime();
		long currentGc = gcMillis();
		// Gives the fraction of wall time spent in GC: 50 ms of collection over 1,000,000,000 ns
		// yields 50 × 1e6 / 1e9 = 0.05.
		double gcLoad = Math.max(0L, currentGc - lastGcMillis) * 1_000_000.0 / Math.max(1L, currentTime - lastSampleTime);
		lastSampleTime = currentTime;
		lastGcMillis = currentGc;
		if (CourierBudgetConfig.PROFILE.get() != CourierBudgetConfig.Profile.AUTOMATISCH) return;
		long[] ticks = server.getTickTimesNanos().clone();
		// Zero entries are unfilled slots and are dropped, and the sample is skipped until at
		// least 20 real tick times exist.
		ticks = Arrays.stream(ticks).filter(value -> value > 0L).sorted().toArray();
		if (ticks.length < 20) return;
		double average = Arrays.stream(ticks).average().orElse(0.0) / 1_000_000.0;
		// Nearest-rank 95th percentile: with 100 samples the index is ceil(95) − 1 = 94.
		double p95 = ticks[(int) Math.ceil(ticks.length * 0.95) - 1] / 1_000_000.0;
		Runtime runtime = Runtime.getRuntime();
		double heap = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
		int limit = CourierAutoBudget.hardwareCeiling(runtime.maxMemory(), runtime.availableProcessors(), CourierBudgetConfig.AUTO_MAXIMUM.get());
		// The boolean marks saturation, meaning the remote leases have reached the current target
		// while ravens are still queued.
		automatic.update(new CourierAutoBudget.Sample(average, p95, heap, gcLoad, CourierClientPerformance.fps(server)),
				remoteCount() >= automatic.limit() && queue().entries().size() > 0, limit, 20);
	}

	/**
	 * One Lease exists per raven holding a journey. remote decides whether it counts against the
	 * journey limit, seen records whether the entity has been observed since the grant, and
	 * awakeSince starts the stale-entry countdown.
	 */
	private static final class Lease {
		final UUID owner; ResourceKey<Level> dimension; final long granted; boolean remote; boolean seen; long awakeSince = -1L; long lastSeen;
		Lease(UUID owner, ResourceKey<Level> dimension, boolean remote, long granted) { this.owner = owner; this.dimension = dimension; this.remote = remote; this.granted = granted; this.lastSeen = granted; }
	}
	/**
	 * A pending prefetch of one chunk. requesters maps raven to owner in insertion order, future
	 * is non-null only while in flight, and retryAfter blocks restarts until that tick.
	 */
	private static final class Load {
		final Key key; final Map<UUID, UUID> requesters = new LinkedHashMap<>(); CompletableFuture<?> future; long retryAfter; long started;
		Load(Key key) { this.key = key; }
	}

	private final MinecraftServer server;
	private final Map<UUID, Lease> leases = new LinkedHashMap<>();
	private final Map<UUID, Set<Key>> pinned = new HashMap<>();
	private final Map<Key, Load> loads = new LinkedHashMap<>();
	/**
	 * lastLoadOwner is the round-robin cursor for nextLoad, and nextLoadTick is the earliest tick
	 * at which tick may start another load.
	 */
	private UUID lastLoadOwner; private boolean departuresPaused; private int stableTicks; private int startsThisTick; private int peakConcurrent; private long totalColdLoads; private long nextLoadTick;
	private final CourierAutoBudget automatic = new CourierAutoBudget();
	private long lastSampleTime = System.nanoTime();
	private long lastGcMillis = gcMillis();

	private RavenCourierLoadBudget(MinecraftServer server) { this.server = server; }
	private CourierQueueSavedData queue() { return CourierQueueSavedData.get(server); }
	private long now() { return server.getTickCount(); }
	/**
	 * Unowned ravens fall back to their own UUID, so each one forms its own fairness group.
	 */
	private UUID owner(CourierRavenEntity raven) { return raven.getRavenOwnerUUID() == null ? raven.getUUID() : raven.getRavenOwnerUUID(); }
	private ServerLevel level(Key key) { return server.getLevel(key.dimension()); }
	private static boolean travelling(CourierRavenEntity raven) { return raven.courier().stage == CourierStage.OUTBOUND || raven.courier().stage == CourierStage.RETURNING || raven.courier().stage == CourierStage.WAITING_MOBILE || raven.expedition().active() || raven.expedition().called(); }

	/**
	 * Returns true when the target cannot be resolved in the raven's level, lies more than 2048
	 * blocks away, or any point sampled about every 16 blocks along the straight line is not
	 * player-loaded. At 100 blocks there are 7 segments, so 8 points, both ends included.
	 */
	private boolean remoteRoute(CourierRavenEntity raven) {
		if (!(raven.level() instanceof ServerLevel level)) return true;
		Vec3 target;
		// The expedition owner is the target only while no courier delivery is active.
		if (!raven.courier().active() && (raven.expedition().active() || raven.expedition().called())) {
			ServerPlayer player = raven.expedition().owner();
			if (player == null || player.level() != level) return true;
			target = player.position();
		} else if (raven.courier().mobile && raven.courier().stage != CourierStage.RETURNING) {
			ServerPlayer player = RavenCourierAccess.player(server, raven.courier().holder);
			if (player == null || player.level() != level) return true;
			target = player.position();
		} else {
			// A returning raven heads to its home tower, and any other raven heads to its target
			// tower.
			UUID tower = raven.courier().stage == CourierStage.RETURNING ? raven.courier().home : raven.courier().target;
			RavenTowerRecord record = RavenTowerSavedData.get(server).getTower(tower);
			if (record == null || !record.getDimension().equals(level.dimension())) return true;
			target = Vec3.atCenterOf(record.getSealPos());
		}

		double distance = raven.position().distanceTo(target);
		if (distance > 2048.0) return true;
		int samples = Math.max(1, (int) Math.ceil(distance / 16.0));
		for (int step = 0; step <= samples; step++) {
			Vec3 sample = raven.position().lerp(target, step / (double) samples);
			if (!playerLoaded(level, ChunkPos.containing(BlockPos.containing(sample)))) return true;
		}
		return false;
	}

	/**
	 * The chunk must already be loaded and must lie within a square of radius min(view,
	 * simulation) − 4 around some player in this level: with view 10 and simulation 8 the radius
	 * is 4, so a chunk 5 columns away does not count.
	 */
	private boolean playerLoaded(ServerLevel level, ChunkPos chunk) {
		if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) return false;
		int radius = Math.max(0, Math.min(this.server.getPlayerList().getViewDistance(), this.server.getPlayerList().getSimulationDistance()) - 4);
		return level.players().stream().anyMatch(player -> {
			ChunkPos centre = player.chunkPosition();
			return Math.abs(centre.x() - chunk.x()) <= radius && Math.abs(centre.z() - chunk.z()) <= radius;
		});
	}

	/** Returns false when the raven was scheduled rather than allowed to depart. */
	public boolean requestJourney(CourierRavenEntity raven, boolean departed) {
		// When this budget has no pin record for the raven, force tickets already present in any
		// level are adopted, so that later frees and releases cover them.
		if (!pinned.containsKey(raven.getUUID())) for (ServerLevel level : server.getAllLevels()) for (ChunkPos chunk : RavenCourierEvents.TICKETS.existing(level, raven.getUUID())) pinned.computeIfAbsent(raven.getUUID(), id -> new HashSet<>()).add(new Key(level.dimension(), chunk.pack()));
		Lease lease = leases.get(raven.getUUID());
		// An existing lease is refreshed and can be upgraded to remote but is never downgraded,
		// and any queue entry is dropped.
		if (lease != null) {
			lease.seen = true; lease.lastSeen = now(); lease.dimension = raven.level().dimension();
			if (!lease.remote && remoteRoute(raven)) lease.remote = true;
			queue().remove(raven.getUUID());
			return true;
		}
		boolean remote = remoteRoute(raven);
		// A remote route is queued if the raven has not yet departed or is already waiting, so a
		// raven already in flight and not queued gets a lease even when that exceeds the journey
		// limit.
		if ((!departed || queue().contains(raven.getUUID())) && remote) {
			queue().enqueue(raven.getUUID(), owner(raven), raven.level().dimension().identifier().toString(), raven.blockPosition());
			return false;
		}
		lease = new Lease(owner(raven), raven.level().dimension(), remote, now()); lease.seen = true;
		leases.put(raven.getUUID(), lease); queue().remove(raven.getUUID()); return true;
	}

	public boolean hasJourney(UUID raven) { return leases.containsKey(raven); }
	public void arrived(UUID raven) { leases.remove(raven); queue().remove(raven); }
	/**
	 * Keys are built with this level's dimension only, so requests this raven holds in other
	 * dimensions are also dropped, and loads left with no requester are discarded.
	 */
	public void retainRequests(UUID raven, ServerLevel level, Set<Long> wanted) { Set<Key> keys = new HashSet<>(); for (long chunk : wanted) keys.add(new Key(level.dimension(), chunk)); for (Load load : new ArrayList<>(loads.values())) if (!keys.contains(load.key)) { load.requesters.remove(raven); if (load.requesters.isEmpty()) discard(load); } }
	public boolean ensure(CourierRavenEntity raven, ChunkPos chunk) { return ensure((ServerLevel) raven.level(), raven.getUUID(), owner(raven), chunk); }
	/**
	 * A chunk that is already loaded is pinned and true is returned; otherwise the request is
	 * recorded, and tick's load loop starts it later.
	 */
	private boolean ensure(ServerLevel level, UUID raven, UUID owner, ChunkPos chunk) {
		Key key = new Key(level.dimension(), chunk.pack());
		if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) != null) { pin(level, raven, chunk); return true; }
		loads.computeIfAbsent(key, Load::new).requesters.put(raven, owner);
		return false;
	}
	/**
	 * Does nothing if the raven already pins this key, so repeated calls add no duplicate tickets.
	 */
	private void pin(ServerLevel level, UUID raven, ChunkPos chunk) { Key key = new Key(level.dimension(), chunk.pack()); if (pinned.getOrDefault(raven, Set.of()).contains(key)) return; RavenCourierEvents.TICKETS.forceChunk(level, raven, chunk.x(), chunk.z(), true, false); RavenCourierEvents.TICKETS.forceChunk(level, raven, chunk.x(), chunk.z(), false, true); pinned.computeIfAbsent(raven, ignored -> new HashSet<>()).add(new Key(level.dimension(), chunk.pack())); }
	/**
	 * An emptied set is removed, because wakeLeases treats the presence of a key in pinned as the
	 * raven holding pins.
	 */
	public void freePin(ServerLevel level, UUID raven, ChunkPos chunk) { RavenCourierEvents.TICKETS.forceChunk(level, raven, chunk.x(), chunk.z(), false, false); RavenCourierEvents.TICKETS.forceChunk(level, raven, chunk.x(), chunk.z(), false, true); Set<Key> chunks = pinned.get(raven); if (chunks != null) { chunks.remove(new Key(level.dimension(), chunk.pack())); if (chunks.isEmpty()) pinned.remove(raven); } }
	public void releasePins(UUID raven) { for (ServerLevel level : server.getAllLevels()) RavenCourierEvents.TICKETS.release(level, raven); for (Key key : new HashSet<>(pinned.getOrDefault(raven, Set.of()))) { ServerLevel level = level(key); if (level != null) freePin(level, raven, ChunkPos.unpack(key.chunk())); } pinned.remove(raven); for (Load load : new ArrayList<>(loads.values())) { load.requesters.remove(raven); if (load.requesters.isEmpty()) discard(load); } }
	public void release(UUID raven) { arrived(raven); releasePins(raven); }
	/**
	 * The prefetch ticket is removed only if the load was actually started.
	 */
	private void discard(Load load) { ServerLevel level = level(load.key); if (load.future != null && level != null) level.getChunkSource().removeTicketWithRadius(PREFETCH.get(), ChunkPos.unpack(load.key.chunk()), 0); loads.remove(load.key); }
	private int remoteCount() { return (int) leases.values().stream().filter(lease -> lease.remote).count(); }
	private int inFlight() { return (int) loads.values().stream().filter(load -> load.future != null).count(); }

	/**
	 * Order matters: finishLoads runs before admitNext so that completed chunks are pinned while
	 * leases still exist. The loop then starts loads until either cap is reached; with starts 2,
	 * concurrent 4 and three loads in flight, exactly one starts.
	 */
	public void tick() {
		startsThisTick = 0; updateAutomatic();
		updatePressure(server.getAverageTickTimeNanos() / 1_000_000.0); finishLoads(); wakeLeases(); if (!departuresPaused) admitNext();
		Limits limits = limits(); if (now() < nextLoadTick) return;
		while (startsThisTick < limits.starts && inFlight() < limits.concurrent) {
			// A load whose dimension no longer exists is dropped without counting as a start.
			Load load = nextLoad(); if (load == null) break; ServerLevel level = level(load.key); if (level == null) { discard(load); continue; }
			ChunkPos chunk = ChunkPos.unpack(load.key.chunk()); try { load.future = level.getChunkSource().addTicketAndLoadWithRadius(PREFETCH.get(), chunk, 0); load.started = now(); startsThisTick++; totalColdLoads++; peakConcurrent = Math.max(peakConcurrent, inFlight()); }
			catch (RuntimeException exception) { level.getChunkSource().removeTicketWithRadius(PREFETCH.get(), chunk, 0); load.future = null; load.retryAfter = now() + 100L; RavensTower.LOGGER.warn("Courier chunk prefetch will retry at {}", chunk, exception); break; }
		}
		// With an interval of 1 the next start may happen on the next tick, and with 2 one tick is
		// skipped.
		if (startsThisTick > 0) nextLoadTick = now() + limits.interval;
	}

	/**
	 * Hysteresis: departures pause above PAUSE_MS and resume only after STABLE_TICKS consecutive
	 * ticks below the resume threshold. The threshold is capped one millisecond under the pause
	 * level, so with pause 45 and resume 50 it becomes 44. A tick between the two values resets
	 * the count.
	 */
	private void updatePressure(double millis) {
		if (!CourierBudgetConfig.ADAPTIVE.get()) { departuresPaused = false; stableTicks = 0; return; }
		if (millis > CourierBudgetConfig.PAUSE_MS.get()) { departuresPaused = true; stableTicks = 0; }
		else if (departuresPaused) {
			double resume = Math.min(CourierBudgetConfig.RESUME_MS.get(), CourierBudgetConfig.PAUSE_MS.get() - 1.0);
			stableTicks = millis < resume ? stableTicks + 1 : 0;
			if (stableTicks >= CourierBudgetConfig.STABLE_TICKS.get()) { departuresPaused = false; stableTicks = 0; }
		}
	}

	/**
	 * A failed or cancelled load is retried after 100 ticks. A finished load whose chunk is still
	 * absent gets 200 ticks from its start before its ticket is dropped and a retry is scheduled.
	 */
	private void finishLoads() {
		for (Load load : new ArrayList<>(loads.values())) {
			if (load.future == null || !load.future.isDone()) continue;
			ServerLevel level = level(load.key); ChunkPos chunk = ChunkPos.unpack(load.key.chunk()); if (level == null) { discard(load); continue; } if (load.future.isCompletedExceptionally() || load.future.isCancelled()) { level.getChunkSource().removeTicketWithRadius(PREFETCH.get(), chunk, 0); load.future = null; load.retryAfter = now() + 100L; continue; }
			if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) { if (now() - load.started > 200L) { level.getChunkSource().removeTicketWithRadius(PREFETCH.get(), chunk, 0); load.future = null; load.retryAfter = now() + 100L; } continue; }
			// Only requesters still holding a lease, waiting in the queue or on an active delivery
			// get pins, and the pins are placed before discard removes the prefetch ticket.
			for (UUID raven : load.requesters.keySet()) { Entity entity = level.getEntity(raven); if (leases.containsKey(raven) || queue().contains(raven) || (entity instanceof CourierRavenEntity active && active.courier().active())) pin(level, raven, chunk); }
			discard(load);
		}
	}

	/**
	 * Picks the first eligible load of each owner, in load insertion order, and rotates to the
	 * owner after lastLoadOwner: with owners [A, B, C] and last B it picks C, and after C it picks
	 * A. An owner no longer present gives index −1 + 1 = 0.
	 */
	private Load nextLoad() {
		Map<UUID, Load> candidates = new LinkedHashMap<>();
		for (Load load : loads.values()) if (load.future == null && now() >= load.retryAfter && !load.requesters.isEmpty()) for (UUID owner : load.requesters.values()) candidates.putIfAbsent(owner, load);
		if (candidates.isEmpty()) return null;
		ArrayList<UUID> owners = new ArrayList<>(candidates.keySet()); int index = lastLoadOwner == null ? 0 : (owners.indexOf(lastLoadOwner) + 1) % owners.size(); lastLoadOwner = owners.get(index); return candidates.get(lastLoadOwner);
	}

	/**
	 * Grants at most one lease per call. The search starts after the persisted last owner (matched
	 * as a string) or at the first owner if none matches. Bad dimensions and loaded entities that
	 * are not travelling couriers are removed from the queue; leashed, falling or weakened ravens
	 * are skipped but stay queued.
	 */
	private void admitNext() {
		if (remoteCount() >= limits().journeys) return;
		Map<UUID, List<CourierQueueSavedData.Entry>> waiting = new LinkedHashMap<>();
		for (CourierQueueSavedData.Entry entry : queue().entries()) if (!leases.containsKey(entry.raven())) waiting.computeIfAbsent(entry.owner(), ignored -> new ArrayList<>()).add(entry);
		ArrayList<UUID> owners = new ArrayList<>(waiting.keySet()); if (owners.isEmpty()) return;
		int start = -1; for (int i = 0; i < owners.size(); i++) if (owners.get(i).toString().equals(queue().lastOwner())) start = i;
		for (int offset = 0; offset < owners.size(); offset++) {
			UUID owner = owners.get((start + 1 + offset) % owners.size());
			for (CourierQueueSavedData.Entry entry : waiting.get(owner)) {
				ServerLevel level; try { level = server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.parse(entry.dimension()))); } catch (RuntimeException invalid) { queue().remove(entry.raven()); continue; } if (level == null) { queue().remove(entry.raven()); continue; }
				Entity entity = level.getEntity(entry.raven()); if (entity != null && (!(entity instanceof CourierRavenEntity raven) || ((!raven.courier().active() && !raven.expedition().active() && !raven.expedition().called()) || !travelling(raven)))) { queue().remove(entry.raven()); continue; }
				if (entity instanceof CourierRavenEntity active && (active.isLeashed() || active.isFalling() || active.hasEffect(net.minecraft.world.effect.MobEffects.WEAKNESS))) continue;
				// An entity that is not loaded keeps its queue entry, so wakeLeases can still find
				// its position.
				Lease lease = new Lease(owner, level.dimension(), true, now()); leases.put(entry.raven(), lease); queue().granted(owner); ensure(level, entry.raven(), owner, ChunkPos.containing(entry.position())); if (entity instanceof CourierRavenEntity) { lease.seen = true; queue().remove(entry.raven()); } return;
			}
		}
	}

	/**
	 * A loaded raven refreshes its lease, which ends once no delivery or expedition is active. A
	 * lease never seen is released as stale 200 ticks after its pins exist and its queued chunk
	 * has loaded entities. A seen lease is released once its entity has been missing for 400
	 * ticks.
	 */
	private void wakeLeases() {
		for (Map.Entry<UUID, Lease> entry : new ArrayList<>(leases.entrySet())) { Lease lease = entry.getValue(); ServerLevel level = server.getLevel(lease.dimension); Entity entity = level == null ? null : level.getEntity(entry.getKey()); if (entity instanceof CourierRavenEntity raven) { lease.seen = true; lease.lastSeen = now(); if (!raven.courier().active() && !raven.expedition().active() && !raven.expedition().called()) release(entry.getKey()); }
			else if (!lease.seen) { CourierQueueSavedData.Entry waiting = queue().entry(entry.getKey()); boolean ready = waiting != null && level != null && level.areEntitiesLoaded(ChunkPos.containing(waiting.position()).pack()); if (pinned.containsKey(entry.getKey()) && ready) { if (lease.awakeSince < 0L) lease.awakeSince = now(); else if (now() - lease.awakeSince > 200L) { RavensTower.LOGGER.warn("Removing stale courier queue entry {} after its chunk entities finished loading", entry.getKey()); release(entry.getKey()); } } } else if (now() - lease.lastSeen > 400L && entity == null) release(entry.getKey()); }
	}

	/**
	 * Chunks pinned by several ravens are counted once.
	 */
	public Snapshot snapshot() { Set<Key> pinnedKeys = new HashSet<>(); pinned.values().forEach(pinnedKeys::addAll); return new Snapshot(remoteCount(), queue().entries().size(), pinnedKeys.size(), loads.size(), inFlight(), startsThisTick, peakConcurrent, totalColdLoads, departuresPaused); }

}
