// Stand-in for Minecraft's NbtOps: not the real class.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

/** The tag format itself: codecs work on tags, so this converts nothing. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag toTag(Tag input) {
        return input;
    }

    @Override
    public Tag fromTag(Tag tag) {
        return tag;
    }
}
