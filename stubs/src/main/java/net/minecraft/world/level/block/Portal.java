// Stand-in for Minecraft's Portal: not the real interface.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import org.jetbrains.annotations.Nullable;

/// Marks a block that carries entities to another dimension.
public interface Portal {
    /// Where an entity standing in this portal at pos is carried to, or null when nowhere.
    @Nullable
    default TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        return null;
    }
}
