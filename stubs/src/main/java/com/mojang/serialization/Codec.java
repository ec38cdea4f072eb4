// Stand-in for DataFixerUpper's Codec: not the real interface.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Turns a value into a tag tree and back. encodeTag/decodeTag are the core (decodeTag throws
 * DecodeException on bad input); encodeStart/parse wrap them in a DataResult for any DynamicOps.
 */
public interface Codec<A> {
    Tag encodeTag(A value);

    A decodeTag(Tag tag);

    /**
     * DataFixerUpper's Codec has no tag methods and encodes straight through any DynamicOps; in
     * this stub every format goes through an NBT Tag tree, which encodeTag builds and ops.fromTag
     * then converts.
     */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success(ops.fromTag(encodeTag(value)));
        } catch (RuntimeException e) {
            // Failures here carry only the exception's message and never a partial result, whereas
            // DataFixerUpper's codecs can report a partial value alongside an error.
            return DataResult.error(() -> String.valueOf(e.getMessage()));
        }
    }

    /**
     * Decoding likewise converts the input to a Tag first with ops.toTag and then reads it with
     * decodeTag, instead of reading the input through the DynamicOps as DataFixerUpper does.
     */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(decodeTag(ops.toTag(input)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> String.valueOf(e.getMessage()));
        }
    }

    /** A required field of a record. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public void encodeInto(A value, CompoundTag map) {
                map.put(name, self.encodeTag(value));
            }

            @Override
            public A decodeFrom(CompoundTag map) {
                Tag tag = map.get(name);
                if (tag == null) throw new DecodeException("No key " + name + " in " + map);
                try {
                    return self.decodeTag(tag);
                } catch (DecodeException e) {
                    throw new DecodeException(name + ": " + e.getMessage());
                }
            }
        };
    }

    /** An optional field: empty when missing; left out when empty. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public void encodeInto(Optional<A> value, CompoundTag map) {
                value.ifPresent(v -> map.put(name, self.encodeTag(v)));
            }

            @Override
            public Optional<A> decodeFrom(CompoundTag map) {
                Tag tag = map.get(name);
                if (tag == null) return Optional.empty();
                try {
                    return Optional.of(self.decodeTag(tag));
                } catch (DecodeException e) {
                    throw new DecodeException(name + ": " + e.getMessage());
                }
            }
        };
    }

    /** An optional field with a default: the default when missing; left out when equal to the default. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(
                o -> o.orElse(defaultValue),
                v -> Objects.equals(v, defaultValue) ? Optional.empty() : Optional.of(v));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public Tag encodeTag(List<A> value) {
                ListTag list = new ListTag();
                for (A a : value) list.add(self.encodeTag(a));
                return list;
            }

            @Override
            public List<A> decodeTag(Tag tag) {
                ListTag list = tag.asList().orElseThrow(() -> new DecodeException("Not a list: " + tag));
                List<A> out = new ArrayList<>(list.size());
                for (Tag t : list) out.add(self.decodeTag(t));
                return Collections.unmodifiableList(out);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public Tag encodeTag(S value) {
                return self.encodeTag(from.apply(value));
            }

            @Override
            public S decodeTag(Tag tag) {
                return to.apply(self.decodeTag(tag));
            }
        };
    }

    Codec<String> STRING = new Codec<>() {
        @Override
        public Tag encodeTag(String value) {
            return StringTag.valueOf(value);
        }

        @Override
        public String decodeTag(Tag tag) {
            return tag.asString().orElseThrow(() -> new DecodeException("Not a string: " + tag));
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public Tag encodeTag(Boolean value) {
            return ByteTag.valueOf(value);
        }

        @Override
        public Boolean decodeTag(Tag tag) {
            return tag.asBoolean().orElseThrow(() -> new DecodeException("Not a boolean: " + tag));
        }
    };

    Codec<Integer> INT = number(IntTag::valueOf, Number::intValue);
    Codec<Long> LONG = number(LongTag::valueOf, Number::longValue);

    private static <N extends Number> Codec<N> number(Function<N, Tag> wrap, Function<Number, N> unwrap) {
        return new Codec<>() {
            @Override
            public Tag encodeTag(N value) {
                return wrap.apply(value);
            }

            @Override
            public N decodeTag(Tag tag) {
                return unwrap.apply(tag.asNumber().orElseThrow(() -> new DecodeException("Not a number: " + tag)));
            }
        };
    }

    /** INT limited to min..max (inclusive) both ways. */
    static Codec<Integer> intRange(int min, int max) {
        return new Codec<>() {
            private Integer check(Integer v) {
                if (v < min || v > max) throw new DecodeException("Value " + v + " outside of range [" + min + ":" + max + "]");
                return v;
            }

            @Override
            public Tag encodeTag(Integer value) {
                return INT.encodeTag(check(value));
            }

            @Override
            public Integer decodeTag(Tag tag) {
                return check(INT.decodeTag(tag));
            }
        };
    }

    /** A map stored as a compound; the key codec must write strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public Tag encodeTag(Map<K, V> value) {
                CompoundTag map = new CompoundTag();
                for (Map.Entry<K, V> e : value.entrySet()) {
                    Tag key = keyCodec.encodeTag(e.getKey());
                    String k = key.asString().orElseThrow(() -> new DecodeException("Map key is not a string: " + key));
                    map.put(k, valueCodec.encodeTag(e.getValue()));
                }
                return map;
            }

            @Override
            public Map<K, V> decodeTag(Tag tag) {
                CompoundTag map = tag.asCompound().orElseThrow(() -> new DecodeException("Not a map: " + tag));
                Map<K, V> out = new LinkedHashMap<>();
                for (Map.Entry<String, Tag> e : map.entrySet()) {
                    out.put(keyCodec.decodeTag(StringTag.valueOf(e.getKey())), valueCodec.decodeTag(e.getValue()));
                }
                return Collections.unmodifiableMap(out);
            }
        };
    }
}
