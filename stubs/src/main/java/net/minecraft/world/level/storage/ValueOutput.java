// Stand-in for Minecraft's ValueOutput: not the real interface.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/// Where a block entity or entity writes its fields. TagValueOutput writes into a CompoundTag.
public interface ValueOutput {
    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, T value);

    ValueOutput child(String key);

    void discard(String key);
}
