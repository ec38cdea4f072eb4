// Stand-in for Fabric API's BiomeSelectionContext: not the real interface.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A biome as a selector sees it; the stand-in knows a biome only by the dimensions it is found in. */
public interface BiomeSelectionContext {
    boolean canGenerateIn(ResourceKey<Level> dimension);
}
