// Stand-in for DataFixerUpper's DynamicOps: not the real interface.
package com.mojang.serialization;

import net.minecraft.nbt.Tag;

/** A data format. The stand-in's codecs work on tag trees; an ops converts its format to and from them. */
public interface DynamicOps<T> {
    Tag toTag(T input);

    T fromTag(Tag tag);
}
