// Stand-in for Minecraft's StreamMemberEncoder: not the real interface.
package net.minecraft.network.codec;

/** Writes a value to a buffer, value first (for instance methods like write(buf)). */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
