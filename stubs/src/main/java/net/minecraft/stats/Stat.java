// Stand-in for Minecraft's Stat: not the real class.
package net.minecraft.stats;

/** One statistic: a stat type and the value it counts for. One instance per pair. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return type.getName() + ":" + value;
    }
}
