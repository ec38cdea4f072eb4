// Stand-in for Minecraft's Fluid: not the real class.
package net.minecraft.world.level.material;

public final class Fluid {
    private final String name;

    Fluid(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
