// Stand-in for Minecraft's DataComponentType: not the real class.
package net.minecraft.core.component;

/** A typed key of an item stack's component map. */
public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
