// Stand-in for Minecraft's ServerChunkCache: not the real class.
// Every chunk counts as loaded;
// tickets are kept but load nothing.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<ChunkPos, List<Ticket>> tickets = new HashMap<>();

    public record Ticket(TicketType type, int radius) {
    }

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /**
     * Makes a new LevelChunk on every call and never gives null, unlike Minecraft, which returns
     * the loaded chunk or null.
     */
    public LevelChunk getChunkNow(int x, int z) {
        return new LevelChunk(level, new ChunkPos(x, z));
    }

    public synchronized void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfAbsent(pos, k -> new ArrayList<>()).add(new Ticket(type, radius));
    }

    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
        return CompletableFuture.completedFuture(getChunkNow(pos.x(), pos.z()));
    }

    public synchronized void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        List<Ticket> list = tickets.get(pos);
        if (list == null)
            return;
        list.remove(new Ticket(type, radius));
        if (list.isEmpty())
            tickets.remove(pos);
    }
}
