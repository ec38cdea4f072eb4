// Stand-in for Minecraft's client main class: not the real class.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.impl.networking.LoopbackNetwork;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

/**
 * The host's part of a start: loads the mods as Fabric Loader does (mixins applied by the agent,
 * then the main and client entry points), starts a single-player world from a folder, logs one
 * player in, spawns the entities named on the command line beside the player, runs ticks, stops
 * the server (saving the world) and exits.
 * Usage: Main [world folder] [ticks] [entity id...]
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 20;
        ServerPlayer player = start(world, "Player");
        MinecraftServer server = player.level().getServer();
        for (FabricLoaderImpl.ModMetadata mod : FabricLoaderImpl.INSTANCE.getMods()) {
            if (mod.mainEntrypoints().isEmpty()) continue;
            Map<String, Integer> counts = registered(mod.id());
            counts.put("payload_type (to client)", count(LoopbackNetwork.CLIENTBOUND.ids(), mod.id()));
            counts.put("payload_type (to server)", count(LoopbackNetwork.SERVERBOUND.ids(), mod.id()));
            System.out.println("mod " + mod.id() + " registered: " + counts);
        }
        ServerLevel level = (ServerLevel) player.level();
        for (int i = 2; i < args.length; i++) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(args[i]));
            Entity entity = type.create(level, EntitySpawnReason.COMMAND);
            entity.setPos(player.getX() + 2, player.getY() + 1, player.getZ());
            System.out.println("spawned " + args[i] + ": added " + level.addFreshEntity(entity));
        }
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            Minecraft.getInstance().tick();
            Minecraft.getInstance().extractFrame(0, 0);
        }
        Map<String, Integer> entities = new TreeMap<>();
        for (Entity entity : level.getAllEntities()) entities.merge(entity.getClass().getSimpleName(), 1, Integer::sum);
        System.out.println("after " + ticks + " ticks the overworld holds " + entities);
        System.out.println("mixins applied to " + MixinAgent.applied() + ", failures " + MixinAgent.failures().size());
        stop();
        System.out.println("server stopped, world saved in " + world.toAbsolutePath());
    }

    /** Loads the mods (once per process) and starts a single-player world; returns the player. */
    public static ServerPlayer start(Path world, String playerName) {
        FabricLoaderImpl.INSTANCE.launch();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        return Minecraft.getInstance().startSingleplayer(new IntegratedServer(world), new GameProfile(id, playerName));
    }

    /** Stops the running single-player server and leaves the world. */
    public static void stop() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getSingleplayerServer().stop();
        minecraft.disconnect();
    }

    private static Map<String, Integer> registered(String namespace) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            int n = count(registry.keySet(), namespace);
            if (n > 0) counts.put(BuiltInRegistries.REGISTRY.getKey(registry).getPath(), n);
        }
        return counts;
    }

    private static int count(Iterable<Identifier> ids, String namespace) {
        int n = 0;
        for (Identifier id : ids) if (id.getNamespace().equals(namespace)) n++;
        return n;
    }
}
