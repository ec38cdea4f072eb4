// Stand-in for Minecraft's PlayerList: not the real class.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.impl.networking.LoopbackNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/// The players on the server. placeNewPlayer logs one in; remove logs one out.
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players)
            if (p.getUUID().equals(id))
                return p;
        return null;
    }

    /**
     * Fixed at 10 in this stub, unlike Minecraft's PlayerList, which returns the view distance
     * configured for the server.
     */
    public int getViewDistance() {
        return 10;
    }

    /**
     * Fixed at 10 in this stub, whereas Minecraft's PlayerList returns the server's configured
     * simulation distance.
     */
    public int getSimulationDistance() {
        return 10;
    }

    /// Makes the player, puts it in the overworld at the surface of 0,0, opens its connection,
    /// adds it to the list and fires SYNC_DATA_PACK_CONTENTS (joined = true).
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        BlockPos spawn = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO);
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        loadPlayerData(player);
        player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        level.addFreshEntity(player);
        LoopbackNetwork.initMenu(player, player.inventoryMenu);
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.invoker().onSyncDataPackContents(player, true);
        return player;
    }

    /// Logs the player out: closes its menu and takes it out of its level and the list.
    public void remove(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu)
            player.closeContainer();
        savePlayerData(player);
        player.level().removeEntityFromList(player);
        players.remove(player);
    }

    private Path playerFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.ROOT).resolve("playerdata").resolve(player.getUUID() + ".dat");
    }

    /// Writes the player (position, health, inventory...) to <world>/playerdata/<uuid>.dat.
    private void savePlayerData(ServerPlayer player) {
        TagValueOutput out = TagValueOutput.create();
        player.saveWithoutId(out);
        Path file = playerFile(player);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(out.buildResult(), file);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save player " + player.getUUID(), e);
        }
    }

    private void loadPlayerData(ServerPlayer player) {
        Path file = playerFile(player);
        if (!Files.isRegularFile(file))
            return;
        try {
            player.load(new TagValueInput(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load player " + player.getUUID(), e);
        }
    }
}
