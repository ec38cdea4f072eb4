// Stand-in for Minecraft's Packet: not the real interface.
package net.minecraft.network.protocol;

/** A message between client and server; T names the side that handles it. */
public interface Packet<T> {
}
