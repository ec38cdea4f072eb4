// Stand-in for Minecraft's PortalProcessor: not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Portal;

/** The portal an entity is standing in, where it entered it and how long it has stood there. */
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

    Portal getPortal() {
        return portal;
    }

    /** One more tick inside; true once the entity has waited long enough to be carried. */
    boolean tickInside(int waitTime) {
        return ++portalTime >= waitTime;
    }
}
