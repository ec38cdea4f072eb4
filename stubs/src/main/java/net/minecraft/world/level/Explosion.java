// Stand-in for Minecraft's Explosion: not the real interface.
package net.minecraft.world.level;

public interface Explosion {
    BlockInteraction getBlockInteraction();

    enum BlockInteraction {
        TRIGGER_BLOCK
    }
}
