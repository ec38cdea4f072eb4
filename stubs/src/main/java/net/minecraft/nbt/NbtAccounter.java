// Stand-in for Minecraft's NbtAccounter: not the real class.
package net.minecraft.nbt;

/** A read budget; the stand-in never limits. */
public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
