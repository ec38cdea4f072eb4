// Stand-in for Minecraft's FeatureFlagSet: not the real class.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
}
