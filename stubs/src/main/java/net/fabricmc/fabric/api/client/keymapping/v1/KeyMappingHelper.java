// Stand-in for Fabric API's KeyMappingHelper: not the real class.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    /** Adds the mapping to the game's key list; a mapping is added once. */
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        if (MAPPINGS.contains(keyMapping)) throw new IllegalArgumentException("Key mapping registered twice");
        MAPPINGS.add(keyMapping);
        return keyMapping;
    }
}
