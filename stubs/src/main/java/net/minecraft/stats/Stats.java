// Stand-in for Minecraft's Stats: not the real class.
package net.minecraft.stats;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/** The stat types the mod awards. */
public final class Stats {
    public static final StatType<Block> BLOCK_MINED = new StatType<>(BuiltInRegistries.BLOCK, "mined");

    private Stats() {
    }
}
