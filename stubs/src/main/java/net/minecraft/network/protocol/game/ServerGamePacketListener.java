// Stand-in for Minecraft's ServerGamePacketListener: not the real interface.
package net.minecraft.network.protocol.game;

/** The server side of a game connection (names the side of serverbound packets). */
public interface ServerGamePacketListener {
}
