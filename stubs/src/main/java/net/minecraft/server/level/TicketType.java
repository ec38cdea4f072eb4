// Stand-in for Minecraft's TicketType: not the real class.
package net.minecraft.server.level;

/// A kind of chunk ticket: how long it lasts (0 = until removed) and its flags.
public record TicketType(long timeout, int flags) {
}
