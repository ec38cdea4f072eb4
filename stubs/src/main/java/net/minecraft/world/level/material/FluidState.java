// Stand-in for Minecraft's FluidState: not the real class.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/// The fluid in a block: none, water or lava (source blocks only).
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(new Fluid("empty"));
    public static final FluidState WATER = new FluidState(new Fluid("water"));
    public static final FluidState LAVA = new FluidState(new Fluid("lava"));

    private final Fluid fluid;

    private FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }

    /// The fluid tags are minecraft:water and minecraft:lava, each holding its one fluid.
    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && tag.location().getNamespace().equals("minecraft")
                && tag.location().getPath().equals(fluid.name());
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid.name() + "}";
    }
}
