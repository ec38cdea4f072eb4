// Stand-in for Minecraft's PortalProcessor: not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Portal;

/** The portal an entity is standing in and where it entered it. */
public class PortalProcessor {
    private final Portal portal;
    private BlockPos entryPosition;
    private int portalTime;

    public PortalProcessor(Portal portal, BlockPos entryPosition) {
        this.portal = portal;
        this.entryPosition = entryPosition;
    }

    public BlockPos getEntryPosition() {
        return entryPosition;
    }

    public boolean isSamePortal(Portal other) {
        return this.portal == other;
    }
}
