// Stand-in for Minecraft's TeleportTransition: not the real class.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Where a portal carries an entity: the level and the position there. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position) {
}
