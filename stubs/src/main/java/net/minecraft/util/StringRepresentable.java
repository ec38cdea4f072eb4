// Stand-in for Minecraft's StringRepresentable: not the real interface.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DecodeException;
import java.util.function.Supplier;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Something with a name for saving (enums used as block state values). */
public interface StringRepresentable {
    String getSerializedName();

    /** A codec writing an enum constant by its serialized name. */
    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values);
    }

    final class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Supplier<E[]> values;

        EnumCodec(Supplier<E[]> values) {
            this.values = values;
        }

        public E byName(String name) {
            for (E e : values.get()) if (e.getSerializedName().equals(name)) return e;
            return null;
        }

        public E byName(String name, E fallback) {
            E e = byName(name);
            return e != null ? e : fallback;
        }

        @Override
        public Tag encodeTag(E value) {
            return StringTag.valueOf(value.getSerializedName());
        }

        @Override
        public E decodeTag(Tag tag) {
            String name = tag.asString().orElseThrow(() -> new DecodeException("Not a string: " + tag));
            E e = byName(name);
            if (e == null) throw new DecodeException("Unknown element name: " + name);
            return e;
        }
    }
}
