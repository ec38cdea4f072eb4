// Stand-in for Minecraft's ByteBufCodecs: not the real class.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import net.minecraft.core.Registry;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.resources.ResourceKey;

/** Stream codecs for plain values and containers. */
public final class ByteBufCodecs {
    public static final int MAX_LIST_SIZE = 65536;

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);

    /** Any tag, in the binary tag form. */
    public static final StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(
            (buf, tag) -> {
                try {
                    NbtIo.writeUnnamedTag(tag, new ByteBufOutputStream(buf));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            },
            buf -> {
                try {
                    return NbtIo.readUnnamedTag(new ByteBufInputStream(buf));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });

    private ByteBufCodecs() {
    }

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> FriendlyByteBuf.writeUtf(buf, s, maxLength), buf -> FriendlyByteBuf.readUtf(buf, maxLength));
    }

    /** A boolean "present" flag, then the value when present. */
    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of(
                (buf, value) -> {
                    buf.writeBoolean(value.isPresent());
                    value.ifPresent(v -> codec.encode(buf, v));
                },
                buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    /** A count, then each element; more than maxSize elements is an error both ways. */
    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of(
                (buf, values) -> {
                    if (values.size() > maxSize) throw new IllegalArgumentException(values.size() + " elements exceed the limit of " + maxSize);
                    VarInt.write(buf, values.size());
                    for (V v : values) codec.encode(buf, v);
                },
                buf -> {
                    int n = VarInt.read(buf);
                    if (n < 0 || n > maxSize) throw new IllegalArgumentException(n + " elements exceed the limit of " + maxSize);
                    C out = factory.apply(Math.min(n, MAX_LIST_SIZE));
                    for (int i = 0; i < n; i++) out.add(codec.decode(buf));
                    return out;
                });
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return map(factory, keyCodec, valueCodec, Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return StreamCodec.of(
                (buf, map) -> {
                    if (map.size() > maxSize) throw new IllegalArgumentException(map.size() + " entries exceed the limit of " + maxSize);
                    VarInt.write(buf, map.size());
                    for (Map.Entry<K, V> e : map.entrySet()) {
                        keyCodec.encode(buf, e.getKey());
                        valueCodec.encode(buf, e.getValue());
                    }
                },
                buf -> {
                    int n = VarInt.read(buf);
                    if (n < 0 || n > maxSize) throw new IllegalArgumentException(n + " entries exceed the limit of " + maxSize);
                    M out = factory.apply(Math.min(n, MAX_LIST_SIZE));
                    for (int i = 0; i < n; i++) {
                        K k = keyCodec.decode(buf);
                        out.put(k, valueCodec.decode(buf));
                    }
                    return out;
                });
    }

    /** Sends the value as the tag tree its codec writes. */
    public static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return TAG.map(
                tag -> codec.parse(net.minecraft.nbt.NbtOps.INSTANCE, tag).getOrThrow(msg -> new IllegalArgumentException("Failed to decode: " + msg)),
                value -> codec.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, value).getOrThrow(msg -> new IllegalArgumentException("Failed to encode: " + msg)));
    }

    /** A registry entry by its id in the registry the buffer's registry access gives. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> registryKey) {
        return StreamCodec.of(
                (buf, value) -> {
                    Registry<T> registry = buf.registryAccess().lookupOrThrow(registryKey);
                    int id = registry.getId(value);
                    if (id < 0) throw new IllegalArgumentException("Unregistered value in " + registryKey.identifier() + ": " + value);
                    VarInt.write(buf, id);
                },
                buf -> {
                    Registry<T> registry = buf.registryAccess().lookupOrThrow(registryKey);
                    int id = VarInt.read(buf);
                    T value = registry.byId(id);
                    if (value == null) throw new IllegalArgumentException("Unknown id " + id + " in " + registryKey.identifier());
                    return value;
                });
    }
}
