// Stand-in for Minecraft's MinecraftServer: not the real class.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/// The integrated server: an overworld and a nether over one world folder, the player list and
/// the recipes. start() fires SERVER_STARTING and loads; tickServer() runs one tick; stop() fires
/// SERVER_STOPPING, saves every level and fires SERVER_STOPPED. Tasks given to execute() run at once.
public class MinecraftServer implements Executor {
    private static final int TICK_SAMPLES = 100;

    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final RecipeManager recipeManager = new RecipeManager();
    private final long[] tickTimesNanos = new long[TICK_SAMPLES];
    private int tickCount;
    private long averageTickTimeNanos;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        Blocks.AIR.defaultBlockState();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, worldFolder));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, DimensionType.NETHER,
                worldFolder == null ? null : worldFolder.resolve("DIM-1")));
        this.playerList = new PlayerList(this);
    }

    /// Loads the recipes, fires SERVER_STARTING, then loads each level's saved contents.
    public void start() {
        recipeManager.load();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        for (ServerLevel level : levels.values())
            level.load();
    }

    /// One tick: START_SERVER_TICK, each level (block entities, then entities), END_SERVER_TICK.
    public void tickServer() {
        long started = System.nanoTime();
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : levels.values())
            level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        long spent = System.nanoTime() - started;
        tickTimesNanos[tickCount % TICK_SAMPLES] = spent;
        averageTickTimeNanos = averageTickTimeNanos * (TICK_SAMPLES - 1) / TICK_SAMPLES + spent / TICK_SAMPLES;
    }

    /// Fires SERVER_STOPPING, logs the players out, saves each level, fires SERVER_STOPPED.
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers()))
            playerList.remove(player);
        for (ServerLevel level : levels.values())
            level.save();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }
}
