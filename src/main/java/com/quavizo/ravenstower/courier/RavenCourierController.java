/*
 * Drives a courier raven through its delivery job: it flies out to a target tower or to a player
 * holding a seal, reserves and lands on a reception perch, waits there, then flies back to a home
 * perch or to expedition furniture. tick dispatches on the job's stage, and maintenance keeps the
 * raven's pinned chunks in step with a shared load budget. Every move goes through travel or
 * approachSeat, which first secure a budget journey and chunk pins through prepareTravel and
 * otherwise freeze the raven in place. Cross-dimension legs are steered to a nether portal entry,
 * and the pinned chunk set survives save and load.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.cargo.RavenExpeditionAssignments;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.ai.RavenFlightClearance;
import com.quavizo.ravenstower.entity.ai.RavenTowerFlightRoute;
import com.quavizo.ravenstower.entity.ai.RavenWorkplacePlacement;
import com.quavizo.ravenstower.sound.ModSounds;
import com.quavizo.ravenstower.tower.RavenPerchSavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class RavenCourierController {
    private final CourierRavenEntity raven;
    private final RavenTowerFlightRoute route;
    /**
     * Packed positions of chunks this controller has pinned through keepChunk. Most removals are
     * paired with freeChunk; prepareDimensionChange instead drops every pin at once through
     * budget().releasePins.
     */
    private final java.util.Set<Long> chunks = new java.util.HashSet<>();
    /**
     * Chunks of the reception perch currently being tried during reservation. updateChunks keeps
     * them only while OUTBOUND, and they are cleared once a perch is reserved.
     */
    private final java.util.Set<Long> receptionChunks = new java.util.HashSet<>();
    /**
     * Set by reserveReception when it stopped because a perch chunk could not be pinned or was not
     * loaded yet; outbound then hovers near the seal instead of turning home.
     */
    private boolean reservationPending;
    /**
     * Portal cache: the target block, the dimension it was looked up for, the tick after which
     * lookup may repeat (100 ticks apart), and the tick lookups began failing, or -1 while they
     * succeed.
     */
    private BlockPos portalEntry; private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> portalDestination; private long nextPortalSearch; private long missingPortalSince = -1;

    /**
     * Releases every pin for this raven in one budget call and resets the grid, movement and
     * portal cache, so the next tick re-pins and searches for a portal from scratch.
     */
    public void prepareDimensionChange() { budget().releasePins(raven.getUUID()); chunks.clear(); receptionChunks.clear(); gridReady = false; pause(); portalEntry = null; portalDestination = null; missingPortalSince = -1; }

    /**
     * Returns true only when the journey is granted and the whole chunk grid is pinned; on false
     * the raven has already been frozen by holdForLoading.
     */
    public boolean prepareExpeditionTravel() { return prepareTravel(); }

    /**
     * Steers toward a nether portal leading to destination. If the two dimensions are not a linked
     * pair, an outbound job turns home and other stages just hold. The entry is looked up again
     * when none is cached, when the destination changes, or every 100 ticks; an outbound raven
     * that finds none for over 200 ticks gives up and returns. A cached entry whose block is no
     * longer a portal is dropped and searched for on the next call. Otherwise the entry slides
     * down to the lowest portal block in its column, and the raven aims 0.1 above that block's
     * bottom, centred, with landing set.
     */
    public void followPortal(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> destination, Vec3 target, UUID owner, boolean samePortal) {
        if (!RavenNetherRoutes.pair(level().dimension(), destination)) { if (job().stage == CourierStage.OUTBOUND) returnHome(); else holdForLoading(); return; }
        long now = level().getGameTime();
        if (portalEntry == null || !destination.equals(portalDestination) || now >= nextPortalSearch) { portalEntry = RavenNetherRoutes.get(level()).entry(raven, destination, target, owner, samePortal); portalDestination = destination; nextPortalSearch = now + 100L; }
        if (portalEntry == null) { holdForLoading(); if (missingPortalSince < 0) missingPortalSince = now; if (job().stage == CourierStage.OUTBOUND && now - missingPortalSince > 200L) returnHome(); return; }
        // Only checked when the chunk is loaded; while unloaded the cached position is trusted and
        // flown toward.
        missingPortalSince = -1; if (level().hasChunkAt(portalEntry)) { if (!level().getBlockState(portalEntry).is(net.minecraft.world.level.block.Blocks.NETHER_PORTAL)) { portalEntry = null; nextPortalSearch = 0; return; } while (level().getBlockState(portalEntry.below()).is(net.minecraft.world.level.block.Blocks.NETHER_PORTAL)) portalEntry = portalEntry.below(); }
        travel(new Vec3(portalEntry.getX() + 0.5, portalEntry.getY() + 0.1, portalEntry.getZ() + 0.5), true);
    }

    /**
     * Inputs of the last updateChunks call. If the centre chunk, radius, perch and reception set
     * all match and the grid was fully pinned, updateChunks returns early; the starting values
     * keep the first call from matching.
     */
    private long lastGrid = Long.MIN_VALUE; private int lastRadius = -1; private BlockPos lastPerch; private java.util.Set<Long> lastReception = java.util.Set.of();
    /**
     * leg is the current waypoint; progress is the position sampled every 40 ticks for stuck
     * detection; takeoffTarget is a short hop used to lift off the ground; nextTakeoff limits
     * takeoff attempts to one per 20 ticks; cruising is true while more than 12 blocks from the
     * destination.
     */
    private Vec3 leg; private Vec3 progress; private Vec3 takeoffTarget; private long nextTakeoff; private boolean cruising;

    private RavenCourierLoadBudget budget() { return RavenCourierLoadBudget.get(level().getServer()); }

    /**
     * The two stages that need a budget journey before moving.
     */
    private boolean travellingStage() { return job().stage == CourierStage.OUTBOUND || job().stage == CourierStage.RETURNING; }

    /**
     * Freezes the raven while the budget or chunks are unavailable. The stuck timer is reset and
     * the next check is pushed 40 ticks out, so waiting is not counted as being blocked. A running
     * seat timer is restarted, so outbound's 400-tick seat timeout counts only unblocked time.
     */
    private void holdForLoading() { long now = level().getGameTime();
        blockedSince = 0L; nextProgress = now + 40L; progress = raven.position();
        if (seatAttemptSince != 0L) { seatAttemptSince = now; }
        pause();
        raven.getNavigation().stop();
        // Airborne ravens switch to idle flight unless falling or weakened.
        if (raven.isControlledAirState() && !raven.isFalling() && !raven.hasEffect(net.minecraft.world.effect.MobEffects.WEAKNESS)) { raven.enterIdleFlying(); }
        raven.getMoveControl().setWantedPosition(raven.getX(), raven.getY(), raven.getZ(), 0);
        raven.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO); }

    /**
     * departed tells the budget the raven is already in flight. A refusal drops queued pins; an
     * unpinned grid just holds. Once airborne with a granted journey, budgetDeparted stays true
     * until arrival.
     */
    private boolean prepareTravel() {
        boolean departed = budgetDeparted || raven.isControlledAirState();
        if (!budget().requestJourney(raven, departed)) { releaseQueuedPins(); holdForLoading(); return false; }
        if (!updateChunks()) { holdForLoading(); return false; }
        if (raven.isControlledAirState()) budgetDeparted = true; return true;
    }

    /**
     * Frees each held chunk, then asks the budget to drop any pin still recorded for this raven,
     * and marks the grid unready so the next updateChunks rebuilds it.
     */
    private void releaseQueuedPins() { for (long pos : new java.util.HashSet<>(chunks)) freeChunk(net.minecraft.world.level.ChunkPos.unpack(pos));
        budget().releasePins(raven.getUUID()); chunks.clear(); receptionChunks.clear(); gridReady = false; }

    public boolean isCruising() { return cruising; }
    /**
     * nextPlan limits leg planning to once every 10 ticks; nextProgress is the next stuck check;
     * blockedSince is the tick the raven stopped moving, or 0 while it moves.
     */
    private long nextPlan; private long nextProgress; private long blockedSince;
    /**
     * Threat cache, refreshed every 20 ticks by avoidDanger.
     */
    private long nextThreat; private LivingEntity threat;
    /**
     * Perch positions whose landing timed out, mapped to the game tick until which
     * reserveReception skips them (1200 ticks after the timeout).
     */
    private final java.util.Map<BlockPos, Long> failedSeats = new java.util.HashMap<>();
    /**
     * Tick a reception perch was reserved; 0 means no seat timer is running.
     */
    private long seatAttemptSince;

    public RavenCourierController(CourierRavenEntity raven) {
        this.raven = raven;
        this.route = new RavenTowerFlightRoute(raven);
    }

    private RavenCourierJob job() { return raven.courier(); }

    private ServerLevel level() { return (ServerLevel) raven.level(); }

    private RavenTowerSavedData towers() { return RavenTowerSavedData.get(level().getServer()); }

    /**
     * With no courier job but an active or called expedition, pins are kept unless the raven is
     * leashed or caged; with neither, all pins go. Every 20th raven tick, travelling ravens renew
     * their journey and grid, dropping pins if refused, while other stages only refresh pins. A
     * mobile job whose holder is found dead turns home.
     */
    public void maintenance() {
        if (!job().active() && (raven.expedition().active() || raven.expedition().called())) {
            if (raven.isLeashed() || raven.getClosedCageContaining() != null) releaseChunks();
            return;
        }
        if (!job().active()) { releaseChunks(); return; }
        if (raven.tickCount % 20 == 0) {
            if (travellingStage()) { if (budget().requestJourney(raven, budgetDeparted || raven.isControlledAirState())) updateChunks(); else releaseQueuedPins(); }
            else updateChunks();
            if (job().mobile && job().holder != null && (job().stage == CourierStage.OUTBOUND || job().stage == CourierStage.WAITING_MOBILE)) {
                // A holder that cannot be looked up is left to outbound and waitWithPlayer.
                var p = RavenCourierAccess.player(level().getServer(), job().holder); if (p != null && !p.isAlive()) returnHome();
            }
        }
    }

    /**
     * Stops steering only; pins, budget and the reservation are untouched.
     */
    public void pause() { route.clear(); leg = null; takeoffTarget = null; cruising = false; }

    /**
     * Travel stages must first secure a journey, and on failure the raven is already frozen. In
     * other stages, once the raven is grounded and not falling, the budget is told it arrived.
     * Expedition defence and danger avoidance run before the stage handler and can take the whole
     * tick.
     */
    public void tick() {
        if (!job().active()) return;
        long now = level().getGameTime();
        if (travellingStage()) { if (!prepareTravel()) return; }
        else if (!raven.isControlledAirState() && !raven.isFalling()) { budget().arrived(raven.getUUID()); budgetDeparted = false; }
        if (raven.expedition().tickCourierDefence()) return;
        if (avoidDanger(now)) return;
        switch (job().stage) {
            case OUTBOUND -> outbound();
            case RETURNING -> returning();
            case WAITING_TOWER, WAITING_HOME -> waitAtPerch();
            case WAITING_MOBILE -> waitWithPlayer();
            default -> {}
        }
    }

    /**
     * The threat is the raven's own flee threat, or else the nearest cat, ocelot or wolf within a
     * box inflated by 6 blocks. Fleeing happens only within 10 blocks (100 squared).
     */
    private boolean avoidDanger(long now) {
        if (now >= nextThreat) { nextThreat = now + 20L; threat = raven.getFleeThreat();
            if (threat == null) threat = level().getEntitiesOfClass(LivingEntity.class,
                raven.getBoundingBox().inflate(6D), e -> e instanceof net.minecraft.world.entity.animal.feline.Cat || e instanceof net.minecraft.world.entity.animal.feline.Ocelot || e instanceof net.minecraft.world.entity.animal.wolf.Wolf).stream()
                .min(java.util.Comparator.comparingDouble(raven::distanceToSqr)).orElse(null); }
        if (threat == null || !threat.isAlive() || raven.distanceToSqr(threat) > 100D) return false;
        // For non-messengers, flee threats other than cats, ocelots and wolves are ignored.
        if (raven.getProfession() != RavenProfession.MESSENGER && !(threat instanceof net.minecraft.world.entity.animal.feline.Cat) && !(threat instanceof net.minecraft.world.entity.animal.feline.Ocelot) && !(threat instanceof net.minecraft.world.entity.animal.wolf.Wolf)) return false;
        // Horizontal direction away from the threat; if the two nearly overlap (under 0.1 blocks),
        // +x is used.
        Vec3 away = raven.position().subtract(threat.position()).multiply(1, 0, 1); if (away.lengthSqr() < .01) away = new Vec3(1, 0, 0);
        // Target is 5 blocks away and 2 up. Example: raven at (0,64,0), cat at (3,64,4) gives away
        // (-3,0,-4), normalised (-0.6,0,-0.8), and safe (-3,66,-4).
        Vec3 safe = raven.position().add(away.normalize().scale(5)).add(0, 2, 0);
        // The journey result is not checked; fleeing proceeds as long as the chunk grid is pinned.
        budget().requestJourney(raven, true); if (!updateChunks()) { holdForLoading(); return true; } budgetDeparted = true; route.follow(safe, 1.2D); return true;
    }

    private void outbound() {
        var home = towers().getTower(job().home);
        if (home == null || !home.isActive()) { returnHome(); return; }
        // A mobile delivery targets a player rather than a tower.
        if (job().mobile) {
            var player = RavenCourierAccess.player(level().getServer(), job().holder);
            if (player != null && !player.isAlive()) { returnHome(); return; }
            // Visible means same level and within 4 blocks (16 squared).
            boolean visible = player != null && player.level() == level() && raven.distanceToSqr(player) <= 16;
            if (!visible) {
                // Otherwise whoever now holds the seal becomes the holder, so the raven follows
                // the seal if it changes hands.
                player = RavenCourierAccess.findSealHolder(level().getServer(), job().seal, job().target);
                if (player == null) { returnHome(); return; } job().holder = player.getUUID();
            }
            if (player.level() != level()) { followPortal(player.level().dimension(), player.position(), player.getUUID(), true); return; }
            // Arrival counts the delivery and switches to waiting beside the player.
            if (visible) { raven.career().delivered(); job().reached = true; job().stage = CourierStage.WAITING_MOBILE; pause(); RavenCourierAccess.recordMobileArrival(raven, player); raven.playSound(ModSounds.RAVEN_ATTENTION.get(), 1F, 1F); attention(); return; }
            travel(player.position().add(0, 1, 0), false); return;
        }
        var target = towers().getTower(job().target);
        if (target == null || !target.isActive()) { returnHome(); return; }
        if (!target.getDimension().equals(level().dimension())) {
            followPortal(target.getDimension(), Vec3.atCenterOf(target.getSealPos()), null, false); return;
        }
        Vec3 center = Vec3.atCenterOf(target.getSealPos());
        // Beyond 32 blocks of the seal (1024 squared) the raven just flies to 5 above it, and
        // reservation waits until it is close.
        if (raven.position().distanceToSqr(center) > 1024D) { travel(center.add(0, 5, 0), false); return; }
        // Reservation is redone whenever the perch is missing or no longer valid.
        if (job().perch == null || !validReservedPerch()) {
            releaseReservation();
            if (!reserveReception(target)) {
                // No perch and nothing pending means no usable reception perch, so the raven turns
                // home.
                if (!reservationPending) { returnHome(); return; }
                // Within 4 blocks of the seal it hovers in place until a reservation can be
                // completed.
                if (raven.position().distanceToSqr(center) > 16D) travel(center.add(0, 3, 0), false);
                else { raven.enterIdleFlying(); raven.getNavigation().stop(); raven.getMoveControl().setWantedPosition(raven.getX(), raven.getY(), raven.getZ(), 0); raven.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO); }
                return;
            }
            pause();
            // Starts the seat timer checked below.
            seatAttemptSince = level().getGameTime();
        }
        // If landing has not succeeded within 400 ticks, the perch is skipped for 1200 ticks and
        // released, and the next call reserves another.
        if (seatAttemptSince != 0L && level().getGameTime() - seatAttemptSince > 400L) { failedSeats.put(job().perch, level().getGameTime() + 1200L); releaseReservation(); seatAttemptSince = 0L; return; }
        if (approachSeat(job().perch)) { raven.career().delivered(); job().stage = CourierStage.WAITING_TOWER; job().reached = true; attention(); RavenCourierAccess.recordArrival(raven, target); }
    }

    /**
     * Tries the target tower's perches from nearest to farthest, skipping other dimensions and
     * timed-out perches. Returns false with reservationPending set when it must wait for a chunk,
     * or with it clear when no perch accepted.
     */
    private boolean reserveReception(RavenTowerRecord target) {
        reservationPending = false;
        var entries = RavenPerchSavedData.get(level().getServer()).getEntries(target.getTowerId(), true);
        for (var e : entries.stream().sorted(java.util.Comparator.comparingDouble(entry -> raven.distanceToSqr(Vec3.atCenterOf(entry.pos())))).toList()) {
            if (!e.dimension().equals(level().dimension().identifier().toString()) || failedSeats.getOrDefault(e.pos(), 0L) > level().getGameTime()) continue;
            net.minecraft.world.level.ChunkPos cp = net.minecraft.world.level.ChunkPos.containing(e.pos());
            // When moving to a perch in another chunk, pins for the old reception chunks are
            // freed, except those the raven's own grid needs.
            if (!receptionChunks.isEmpty() && !receptionChunks.contains(cp.pack())) {
                for (long old : new java.util.HashSet<>(receptionChunks)) if (!chunksForCurrentPosition().contains(old)) { freeChunk(net.minecraft.world.level.ChunkPos.unpack(old)); chunks.remove(old); }
                receptionChunks.clear();
            }
            receptionChunks.add(cp.pack());
            // Pin refused: wait, and the next call resumes from the nearest perch.
            if (!keepChunk(cp)) { reservationPending = true; return false; }
            chunks.add(cp.pack());
            // Chunk pinned but not yet loaded: wait as well.
            if (!level().hasChunkAt(e.pos())) { reservationPending = true; return false; }
            // Succeeds only if the block is still a reception perch numbered to the target tower
            // and accepts this raven. The perch's chunk is then kept through job().perch, so the
            // reception set is cleared.
            if (level().getBlockEntity(e.pos()) instanceof RavenPerchBlockEntity perch && perch.isReception()
                && target.getTowerId().equals(perch.getNumberingTowerId()) && perch.reserveCourier(raven.getUUID())) { job().perch = e.pos(); receptionChunks.clear(); return true; }
        }
        return false;
    }

    /**
     * Valid only while the block is a reception perch numbered to the target tower and its courier
     * guest is this raven.
     */
    private boolean validReservedPerch() { return job().perch != null && level().getBlockEntity(job().perch) instanceof RavenPerchBlockEntity p
        && p.isReception() && job().target.equals(p.getNumberingTowerId()) && raven.getUUID().equals(p.getCourierGuest()); }

    /**
     * The perch block is told only when its chunk is loaded; the job's perch is cleared
     * regardless.
     */
    public void releaseReservation() { if (job().perch != null && level().hasChunkAt(job().perch)
        && level().getBlockEntity(job().perch) instanceof RavenPerchBlockEntity p) p.releaseCourier(raven.getUUID()); job().perch = null; }

    /**
     * continuing is true when the raven is still airborne or falling with a journey; then the
     * budget keeps the journey and budgetDeparted stays true, otherwise the budget is told it
     * arrived.
     */
    public void returnHome() {
        boolean continuing = budget().hasJourney(raven.getUUID()) && (raven.isControlledAirState() || raven.isFalling());
        // A raven waiting at the target with cargo records a dispatch from that tower back to
        // home.
        if (job().waiting() && !job().inventory.isEmpty() && job().target != null) {
            var source = towers().getTower(job().target); var home = towers().getTower(job().home);
            if (source != null && home != null) RavenCourierAccess.recordDispatch(raven, source,
                new RavenCourierTarget(home.getTowerId(), home.getTowerId(), null, false, home.getName()));
        }
        releaseReservation(); receptionChunks.clear(); job().stage = CourierStage.RETURNING; pause(); blockedSince = 0L; seatAttemptSince = 0L;
        if (!continuing) budget().arrived(raven.getUUID());
        budgetDeparted = continuing;
    }

    private void returning() {
        var home = towers().getTower(job().home);
        // Home tower gone or inactive: finish the job, completing any expedition return first.
        if (home == null || !home.isActive()) { if (raven.expedition().returning()) raven.expedition().completeReturn(); finish(); return; }
        if (!home.getDimension().equals(level().dimension())) {
            followPortal(home.getDimension(), Vec3.atCenterOf(home.getSealPos()), null, false);
            return;
        }
        Vec3 center = Vec3.atCenterOf(home.getSealPos());
        // Outside the home tower area the raven flies to 5 above the home seal.
        if (!RavenTowerSavedData.isWithinTowerArea(home, raven.getX(), raven.getY(), raven.getZ())) { travel(center.add(0, 5, 0), false); return; }
        // Expedition ravens return to their assigned furniture instead of a home perch.
        if (raven.expedition().returning()) {
            var assigned = RavenExpeditionAssignments.get(level()).home(raven.getUUID());
            if (assigned == null || !assigned.dimension().equals(level().dimension().identifier().toString())) {
                raven.expedition().completeReturn(); finish(); return;
            }
            // The furniture's chunk is pinned and the raven waits without moving until it loads.
            if (!level().hasChunkAt(assigned.pos())) { keepChunk(net.minecraft.world.level.ChunkPos.containing(assigned.pos())); return; }
            // Furniture no longer present: the assignment is removed and the return completes.
            if (!(level().getBlockEntity(assigned.pos()) instanceof RavenFurnitureBlockEntity)) {
                RavenExpeditionAssignments.get(level()).remove(level(), assigned.pos()); raven.expedition().completeReturn(); finish(); return;
            }
            job().perch = assigned.pos();
            if (approachSeat(assigned.pos())) { BlockPos pos = assigned.pos(); finish(); raven.expedition().arrivedHome(pos); }
            return;
        }
        // An empty-handed raven stops as soon as it is inside the tower area.
        if (job().inventory.isEmpty()) { finish(); return; }
        var p = RavenPerchSavedData.get(level().getServer()).getHomePerch(raven.getUUID());
        // The home perch must belong to this home tower.
        if (p == null || !p.towerId().equals(home.getTowerId().toString())) { finish(); return; }
        // Unloaded perch: fly toward it until its chunk is loaded.
        if (!level().hasChunkAt(p.pos())) { travel(Vec3.atCenterOf(p.pos()).add(0, 1, 0), false); return; }
        // A reception perch is not accepted as a home perch.
        if (!(level().getBlockEntity(p.pos()) instanceof RavenPerchBlockEntity perch) || perch.isReception()) { finish(); return; }
        job().perch = p.pos(); if (approachSeat(p.pos())) { job().stage = CourierStage.WAITING_HOME; attention(); RavenCourierAccess.recordArrival(raven, home); }
    }

    private void waitAtPerch() {
        if (job().stage == CourierStage.WAITING_TOWER) {
            var target = towers().getTower(job().target); if (target == null || !target.isActive()) { returnHome(); return; }
            // Reservation lost: go back to OUTBOUND, which reserves again.
            if (!validReservedPerch()) { job().stage = CourierStage.OUTBOUND; job().perch = null; return; }
        } else {
            // Waiting at home ends once the cargo inventory is emptied.
            if (job().inventory.isEmpty()) { finish(); return; }
            if (job().perch == null || !(level().getBlockEntity(job().perch) instanceof RavenPerchBlockEntity)) { finish(); return; }
        }
        Vec3 seat = seat(job().perch); if (seat == null) { if (job().stage == CourierStage.WAITING_TOWER) { releaseReservation(); job().stage = CourierStage.OUTBOUND; } else finish(); return; }
        // Drifted more than 0.3 blocks (0.09 squared) or still airborne: approach the seat again.
        if (raven.position().distanceToSqr(seat) > .09D || raven.isControlledAirState()) { approachSeat(job().perch); return; }
        raven.getNavigation().stop(); raven.getMoveControl().setWantedPosition(raven.getX(), raven.getY(), raven.getZ(), 0); raven.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    private void waitWithPlayer() {
        var p = RavenCourierAccess.player(level().getServer(), job().holder); if (p == null) { returnHome(); return; }
        if (!p.isAlive()) { returnHome(); return; }
        if (p.level() != level()) { followPortal(p.level().dimension(), p.position(), p.getUUID(), true); return; }
        // Beyond 3 blocks (9 squared) it follows to 1 above the player's feet.
        if (raven.distanceToSqr(p) > 9D) { travel(p.position().add(0, 1, 0), false); return; }
        if (!raven.onGround()) {
            // Tries the 3x3 blocks around the player's feet and lands on the first one that allows
            // it, routing there at 0.8 speed if the direct landing fails.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                BlockPos feet = BlockPos.containing(p.getX() + x, p.getY(), p.getZ() + z);
                if (raven.canLandAt(feet)) { if (!raven.landAt(feet)) route.follow(Vec3.atBottomCenterOf(feet), .8D); return; }
            }
            // No landable block: hover in place.
            raven.enterIdleFlying();
            raven.getMoveControl().setWantedPosition(raven.getX(), raven.getY(), raven.getZ(), 0);
            raven.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        }
    }

    /**
     * Cargo and messenger ravens use different seat placements; null when the placement gives
     * none.
     */
    private Vec3 seat(BlockPos pos) { return (raven.getProfession() == RavenProfession.CARGO ? RavenWorkplacePlacement.getCargoSeat(level(), pos)
        : RavenWorkplacePlacement.getMessengerSeat(level(), pos)).orElse(null); }

    /**
     * Returns true only when landAtWorkplace succeeds; every other path only moves the raven
     * closer.
     */
    private boolean approachSeat(BlockPos pos) { cruising = false; Vec3 seat = seat(pos); if (seat == null) return false;
        if (raven.landAtWorkplace(seat)) { pause(); return true; }
        double horizontal = Math.pow(seat.x - raven.getX(), 2) + Math.pow(seat.z - raven.getZ(), 2);
        // Final descent applies within 0.05 blocks horizontally (0.0025 squared), at most 1 block
        // above the seat, and only while airborne; the raven then sinks straight down at 0.12.
        boolean finalDescent = horizontal <= .0025D && raven.getY() >= seat.y && raven.getY() - seat.y < 1.0D && raven.isControlledAirState();
        raven.setLandingInProgress(finalDescent);
        if (finalDescent) raven.moveVerticallyInIdleFlight(seat.y, .12D);
        else if (raven.position().distanceToSqr(seat) < 16D) route.follow(seat.add(0, .25D, 0), 1.0D);
        else travel(seat.add(0, .5D, 0), true); return false; }

    /**
     * Returns without moving when prepareTravel fails.
     */
    private void travel(Vec3 destination, boolean landing) { if (!prepareTravel()) return; raven.setLandingInProgress(false); long now = level().getGameTime();
        // A takeoff hop in progress is followed until within 0.1 blocks of it, then replanning
        // starts from the air.
        if (takeoffTarget != null) { if (raven.position().distanceToSqr(takeoffTarget) > .01D) { route.followCageExit(takeoffTarget, 1.0D); return; }
            takeoffTarget = null; route.clear(); leg = null;
        }
        // A grounded raven tries to take off once every 20 ticks. It checks eight directions 45
        // degrees apart, starting toward the destination, each a hop 1 block out and 0.8 up, and
        // takes the first with a clear path. If none is clear, it waits.
        if (!raven.isControlledAirState()) { if (now < nextTakeoff) return; nextTakeoff = now + 20L;
            Vec3 dir = destination.subtract(raven.position()).multiply(1, 0, 1).normalize(); double base = Math.atan2(dir.z, dir.x);
            for (int i = 0; i < 8; i++) { double a = base + i * Math.PI / 4D;
                Vec3 candidate = raven.position().add(Math.cos(a), .8D, Math.sin(a));
                if (RavenFlightClearance.isClearSegment(raven, raven.position(), candidate)) { takeoffTarget = candidate; route.followCageExit(candidate, 1.0D); return; } }
            return;
        }
        // Cruising flags a destination more than 12 blocks away.
        double distance = raven.position().distanceTo(destination); cruising = distance > 12.0D;
        // No leg and the plan timer not yet expired: hover in place.
        if (leg == null && now < nextPlan) { raven.enterIdleFlying(); raven.getMoveControl().setWantedPosition(raven.getX(), raven.getY(), raven.getZ(), 0); return; }
        // Replans when there is no leg or, once the timer has passed, when within 2 blocks of the
        // leg (4 squared).
        if (leg == null || now >= nextPlan && raven.position().distanceToSqr(leg) < 4) {
            nextPlan = now + 10L; if (distance <= 12.0D) leg = destination;
            else { Vec3 dir = destination.subtract(raven.position()).multiply(1, 0, 1).normalize(); Vec3 forward = raven.position().add(dir.scale(10));
                int groundY = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(forward.x), (int) Math.floor(forward.z));
                // Ground height is the higher of the heightmap and the raven's own solid-terrain
                // check.
                double terrain = Math.max(groundY, raven.getSolidTerrainY(forward.x, forward.z));
                double cruiseY;
                // Under a ceiling the raven moves toward the destination's height by at most 2 per
                // leg; at y 70 heading for y 60, cruiseY is 68.
                if (level().dimensionType().hasCeiling()) { cruiseY = raven.getY() + Math.clamp(destination.y - raven.getY(), -2.0D, 2.0D); }
                else { cruiseY = terrain + 5.5D + Math.sin((raven.getUUID().getLeastSignificantBits() & 255L) * .1D) * 1.0D; cruiseY = raven.getY() + Math.clamp(cruiseY - raven.getY(), -2.0D, 2.0D); }
                Vec3 safetyFallback = null;
                leg = null;
                // Candidate heights are cruiseY, the raven's current height, and cruiseY plus 2
                // and plus 4. The first clear point is kept as a fallback, and the first reachable
                // in a clear straight line wins.
                for (double add : new double[] { 0.0D, raven.getY() - cruiseY, 2.0D, 4.0D }) { Vec3 p = new Vec3(forward.x, cruiseY + add, forward.z);
                    if (RavenFlightClearance.isClearAt(raven, p)) { if (safetyFallback == null) safetyFallback = p;
                        if (RavenFlightClearance.isClearSegment(raven, raven.position(), p)) { leg = p; break; }
                    } }
                // Nothing clear ahead: a sidestep 6 blocks perpendicular, one side then the other.
                // If neither is clear, the leg stays null and the raven does not move.
                if (leg == null) leg = safetyFallback; if (leg == null) for (int side : new int[] { 1, -1 }) { Vec3 p = raven.position().add(-dir.z * 6 * side, 0, dir.x * 6 * side); if (RavenFlightClearance.isClearAt(raven, p)) { leg = p; break; } }
            }
        }
        // Every 40 ticks, moving less than 0.2 blocks (0.04 squared) marks the raven blocked and
        // forces a new plan.
        if (now >= nextProgress) { nextProgress = now + 40L; if (progress != null && progress.distanceToSqr(raven.position()) < .04D) { if (blockedSince == 0L) blockedSince = now; leg = null; route.clear(); } else blockedSince = 0L; progress = raven.position();
            // An outbound raven blocked for over 400 ticks gives up and turns home.
            if (blockedSince != 0L && now - blockedSince > 400L && job().stage == CourierStage.OUTBOUND) { returnHome(); return; } }
        if (leg != null) route.followCageExit(leg, 1.2D); }

    private void attention() { raven.triggerAnim("action_controller", "tower_attention"); }

    private void finish() {
        // A cargo raven that reached its target outside an expedition rests for 6000 ticks.
        if (job().reached && raven.getProfession() == RavenProfession.CARGO && !raven.expedition().active()) {
            raven.recovery().begin(6000L);
        }
        raven.career().stopDelivery();
        releaseReservation();
        job().stage = CourierStage.IDLE;
        job().reached = false;
        pause();
        releaseChunks();
        raven.setLandingInProgress(false);
    }

    /**
     * Radius 0, the raven's own chunk only, applies while waiting on the ground with no departed
     * journey; otherwise it is the 3x3 around it.
     */
    private java.util.Set<Long> chunksForCurrentPosition() {
        java.util.Set<Long> keep = new java.util.LinkedHashSet<>();
        net.minecraft.world.level.ChunkPos cp = raven.chunkPosition(); keep.add(cp.pack());
        int horizontal = job().waiting() && !budgetDeparted && !raven.isControlledAirState() ? 0 : 1;
        for (int x = cp.x() - horizontal; x <= cp.x() + horizontal; x++)
            for (int z = cp.z() - horizontal; z <= cp.z() + horizontal; z++)
            keep.add(net.minecraft.world.level.ChunkPos.pack(x, z));
        return keep;
    }

    /**
     * Rebuilds the pin grid only when its inputs changed or the last attempt was incomplete. The
     * grid is the raven's own grid plus its perch's chunk, plus the reception chunks while
     * OUTBOUND.
     */
    private boolean updateChunks() {
        long center = raven.chunkPosition().pack(); int radius = job().waiting() && !budgetDeparted && !raven.isControlledAirState() ? 0 : 1;
        if (gridReady && lastGrid == center && lastRadius == radius && java.util.Objects.equals(lastPerch, job().perch) && lastReception.equals(receptionChunks)) return true;
        java.util.Set<Long> keep = chunksForCurrentPosition();
        if (job().perch != null) keep.add(net.minecraft.world.level.ChunkPos.containing(job().perch).pack());
        if (job().stage == CourierStage.OUTBOUND) keep.addAll(receptionChunks);
        // Drop budget requests for anything outside the new grid and the chunks still pinned.
        java.util.Set<Long> wanted = new java.util.HashSet<>(keep); wanted.addAll(chunks);
        budget().retainRequests(raven.getUUID(), level(), wanted);
        boolean ready = true;
        // Pins each wanted chunk; any refusal leaves the grid unready.
        for (long pos : keep) { var chunk = net.minecraft.world.level.ChunkPos.unpack(pos); if (keepChunk(chunk)) chunks.add(pos); else ready = false; }
        // Old pins are freed only after the whole new grid is pinned, so the raven keeps its
        // previous coverage while switching.
        if (ready) { for (long pos : new java.util.HashSet<>(chunks)) if (!keep.contains(pos)) { var chunk = net.minecraft.world.level.ChunkPos.unpack(pos); freeChunk(chunk); chunks.remove(pos); } }
        // Inputs are cached even when not ready, but gridReady false makes the next call retry.
        gridReady = ready; lastGrid = center; lastRadius = radius; lastPerch = job().perch; lastReception = java.util.Set.copyOf(receptionChunks); return ready;
    }

    /**
     * True when the budget grants or already holds a pin on this chunk for the raven.
     */
    private boolean keepChunk(net.minecraft.world.level.ChunkPos pos) { return budget().ensure(raven, pos); }

    private void freeChunk(net.minecraft.world.level.ChunkPos pos) { budget().freePin(level(), raven.getUUID(), pos); }

    /**
     * True once the raven is airborne with a granted journey; later journey requests report it as
     * departed. It is cleared on arrival.
     */
    private boolean budgetDeparted;
    /**
     * Whether the last updateChunks pinned the whole grid; false forces a rebuild.
     */
    private boolean gridReady;

    /**
     * Only the departed flag and the pinned chunk list are stored; the grid cache, portal state
     * and seat timers start from defaults after loading, and the grid is rebuilt on the next
     * update.
     */
    public void save(net.minecraft.world.level.storage.ValueOutput output) {
        output.putBoolean("budget_departed", budgetDeparted);
        output.store("chunks", com.mojang.serialization.Codec.LONG.listOf(), new java.util.ArrayList<>(chunks));
    }

    public void load(net.minecraft.world.level.storage.ValueInput input) {
        budgetDeparted = input.getBooleanOr("budget_departed", false);
        chunks.clear();
        // A missing list loads as empty.
        chunks.addAll(input.read("chunks", com.mojang.serialization.Codec.LONG.listOf()).orElse(java.util.List.of()));
    }

    /**
     * Frees each pinned chunk, then releases the raven's whole budget entry, not only its pins.
     */
    public void releaseChunks() { for (long pos : chunks) { var chunk = net.minecraft.world.level.ChunkPos.unpack(pos); freeChunk(chunk); }
        chunks.clear(); receptionChunks.clear(); budget().release(raven.getUUID()); budgetDeparted = false; gridReady = false; }
}
