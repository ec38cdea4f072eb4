/*
 * Remembers, per owner, which Nether portal led to which portal in the other dimension, and picks
 * the portal a raven should head for when crossing between Overworld and Nether. traversed()
 * records crossings into a list kept in overworld saved data. entry() reads that list: the owner's
 * latest link when asked to follow it, otherwise the link with the lowest combined distance.
 * Failing both, it takes the nearest live portal point of interest in the loaded chunks around the
 * raven. It returns null when nothing is found.
 */
package com.quavizo.ravenstower.courier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/** Persistent per-owner Nether portal links used for courier travel. */
public final class RavenNetherRoutes extends SavedData {
    /**
     * Dimensions are stored as identifier strings, compared against dimension keys converted with
     * toString.
     */
    public record Portal(String dimension, BlockPos pos) {
        public static final Codec<Portal> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dimension").forGetter(Portal::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Portal::pos)
        ).apply(i, Portal::new));
    }
    /**
     * tick is the caller-supplied time of the crossing. entry() uses it to pick an owner's most
     * recent link.
     */
    public record Link(String owner, Portal from, Portal to, long tick) {
        public static final Codec<Link> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("owner").forGetter(Link::owner),
                Portal.CODEC.fieldOf("from").forGetter(Link::from),
                Portal.CODEC.fieldOf("to").forGetter(Link::to),
                Codec.LONG.fieldOf("tick").forGetter(Link::tick)
        ).apply(i, Link::new));
    }
    public static final Codec<RavenNetherRoutes> CODEC = Link.CODEC.listOf()
            .xmap(RavenNetherRoutes::new, d -> List.copyOf(d.links));
    public static final SavedDataType<RavenNetherRoutes> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ravens_tower", "nether_courier_routes"),
            RavenNetherRoutes::new, CODEC, null);

    private final List<Link> links = new ArrayList<>();
    public RavenNetherRoutes() {}
    private RavenNetherRoutes(List<Link> list) { links.addAll(list); }

    /**
     * Always reads overworld storage, so every level shares one route list.
     */
    public static RavenNetherRoutes get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Only Overworld–Nether in either direction counts. Any other pair, including a dimension with
     * itself, is false.
     */
    public static boolean pair(ResourceKey<Level> from, ResourceKey<Level> to) {
        return from.equals(Level.OVERWORLD) && to.equals(Level.NETHER)
                || from.equals(Level.NETHER) && to.equals(Level.OVERWORLD);
    }

    /**
     * Crossings within one dimension are ignored. A new crossing replaces this owner's earlier
     * link from the same portal, so each owner keeps at most one link per starting portal. The
     * reverse crossing is stored as its own entry.
     */
    public void traversed(UUID owner, Portal from, Portal to, long tick) {
        if (from.dimension().equals(to.dimension())) return;
        String who = owner.toString();
        links.removeIf(l -> l.owner().equals(who) && l.from().equals(from));
        links.add(new Link(who, from, to, tick));
        setDirty();
    }

    public BlockPos entry(Entity raven, ResourceKey<Level> destination, Vec3 target, UUID owner, boolean followSamePortal) {
        if (!(raven.level() instanceof ServerLevel level) || !pair(level.dimension(), destination)) return null;
        String source = level.dimension().identifier().toString();
        String dest = destination.identifier().toString();
        List<Link> candidates = new ArrayList<>();
        for (Link l : links) {
            // Links recorded in the opposite direction are flipped, so one crossing serves trips
            // both ways.
            if (l.from().dimension().equals(source) && l.to().dimension().equals(dest)) candidates.add(l);
            else if (l.to().dimension().equals(source) && l.from().dimension().equals(dest)) candidates.add(new Link(l.owner(), l.to(), l.from(), l.tick()));
        }
        // A portal in a loaded chunk that is no longer a portal block is dropped. Portals in
        // unloaded chunks are kept because their block cannot be checked.
        candidates.removeIf(l -> level.hasChunkAt(l.from().pos()) && !level.getBlockState(l.from().pos()).is(Blocks.NETHER_PORTAL));
        // The owner's newest link wins regardless of distance, so the raven retraces the route it
        // last used.
        if (followSamePortal && owner != null) {
            Link recent = candidates.stream().filter(l -> l.owner().equals(owner.toString()))
                    .max(Comparator.comparingLong(Link::tick)).orElse(null);
            if (recent != null) return recent.from().pos();
        }
        // Cost is the squared distance from raven to source portal plus the squared distance from
        // destination portal to target. For example, 100 + 400 = 500 beats 300 + 300 = 600.
        Link best = candidates.stream().min(Comparator.comparingDouble(l ->
                raven.distanceToSqr(Vec3.atCenterOf(l.from().pos())) + l.to().pos().distToCenterSqr(target))).orElse(null);
        if (best != null) return best.from().pos();
        BlockPos found = null;
        double distance = Double.MAX_VALUE;
        // The fallback scans the 3×3 chunks around the raven.
        net.minecraft.world.level.ChunkPos center = raven.chunkPosition();
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                net.minecraft.world.level.ChunkPos cp = new net.minecraft.world.level.ChunkPos(center.x() + x, center.z() + z);
                // Chunks that are not already loaded are skipped rather than loaded.
                if (level.getChunkSource().getChunkNow(cp.x(), cp.z()) == null) continue;
                for (PoiRecord poi : level.getPoiManager()
                        .getInChunk(h -> h.is(PoiTypes.NETHER_PORTAL), cp, PoiManager.Occupancy.ANY).toList()) {
                    BlockPos pos = poi.getPos();
                    double d = raven.distanceToSqr(Vec3.atCenterOf(pos));
                    // A point-of-interest record can outlive its portal block, so the block state
                    // is checked before a position is accepted.
                    if (level.getBlockState(pos).is(Blocks.NETHER_PORTAL) && d < distance) {
                        found = pos;
                        distance = d;
                    }
                }
            }
        return found;
    }
}
