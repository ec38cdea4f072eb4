// Stand-in for Minecraft's ServerGamePacketListenerImpl: not the real class.
package net.minecraft.server.network;

import net.fabricmc.fabric.impl.networking.LoopbackNetwork;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A server player's connection; the client is in the same process (LoopbackNetwork). */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Sends the packet to this player's client, if that client is the one in this process. */
    public void send(Packet<?> packet) {
        LoopbackNetwork.sendToClient(player, packet);
    }
}
