// Stand-in for Minecraft's SavedDataType: not the real class.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/// How to make a fresh SavedData and how to encode it. The last argument stands for the data-fix
/// type, which the stand-in does not use (the mod passes null).
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
        Object dataFixType) {
}
