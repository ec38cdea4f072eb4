// Stand-in for DataFixerUpper's MapCodec: not the real class.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Reads and writes a value as some fields of a compound (a record field, or a whole record). */
public abstract class MapCodec<A> {
    public abstract void encodeInto(A value, CompoundTag map);

    /** Throws DecodeException when the fields are missing or wrong. */
    public abstract A decodeFrom(CompoundTag map);

    /** This field as a part of a record of type O, read from the record by the getter. */
    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** As a codec writing a compound of its own. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public Tag encodeTag(A value) {
                CompoundTag map = new CompoundTag();
                self.encodeInto(value, map);
                return map;
            }

            @Override
            public A decodeTag(Tag tag) {
                return self.decodeFrom(tag.asCompound().orElseThrow(() -> new DecodeException("Not a map: " + tag)));
            }
        };
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public void encodeInto(B value, CompoundTag map) {
                self.encodeInto(from.apply(value), map);
            }

            @Override
            public B decodeFrom(CompoundTag map) {
                return to.apply(self.decodeFrom(map));
            }
        };
    }

}
