// Stand-in for Minecraft's ClientPacketListener: not the real class.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.impl.networking.LoopbackNetwork;
import net.minecraft.network.protocol.Packet;

/** The client's end of the connection: what it sends goes to the integrated server. */
public class ClientPacketListener {
    public void send(Packet<?> packet) {
        LoopbackNetwork.sendToServer(packet);
    }
}
