// Stand-in for Minecraft's ClientGamePacketListener: not the real interface.
package net.minecraft.network.protocol.game;

/** The client side of a game connection (names the side of clientbound packets). */
public interface ClientGamePacketListener {
}
