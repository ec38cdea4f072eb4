// Stand-in for Minecraft's PoiTypes: not the real class.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holds one key and registers nothing, unlike Minecraft's PoiTypes.
 */
public final class PoiTypes {
    static final ResourceKey<Registry<PoiType>> REGISTRY_KEY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("point_of_interest_type"));

    public static final ResourceKey<PoiType> NETHER_PORTAL = ResourceKey.create(REGISTRY_KEY, Identifier.withDefaultNamespace("nether_portal"));

    private PoiTypes() {
    }
}
