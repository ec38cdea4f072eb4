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
import java.util.Optional;
import java.util.function.IntFunction;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.VarInt;

/** Stream codecs for plain values and containers. */
public final class ByteBufCodecs {
    private static final int MAX_PREALLOCATION = 65536;

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);

    /** Any tag, in the binary tag form. */
    private static final StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(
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

    /** A VarInt byte count, then the UTF-8 bytes; longer than maxLength characters is an error both ways. */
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

    /** A count, then each element; more than maxSize elements is an error both ways. */
    private static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of(
                (buf, values) -> {
                    // Oversize counts throw IllegalArgumentException here, while the game throws
                    // Netty's EncoderException on write and DecoderException on read.
                    if (values.size() > maxSize) throw new IllegalArgumentException(values.size() + " elements exceed the limit of " + maxSize);
                    VarInt.write(buf, values.size());
                    for (V v : values) codec.encode(buf, v);
                },
                buf -> {
                    int n = VarInt.read(buf);
                    if (n < 0 || n > maxSize) throw new IllegalArgumentException(n + " elements exceed the limit of " + maxSize);
                    C out = factory.apply(Math.min(n, MAX_PREALLOCATION));
                    for (int i = 0; i < n; i++) out.add(codec.decode(buf));
                    return out;
                });
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec, Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    /** Sends the value as the tag tree its codec writes. */
    public static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        // Failures throw IllegalArgumentException here, while the game's version throws
        // DecoderException or EncoderException.
        return TAG.map(
                tag -> codec.parse(NbtOps.INSTANCE, tag).getOrThrow(msg -> new IllegalArgumentException("Failed to decode: " + msg)),
                value -> codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(msg -> new IllegalArgumentException("Failed to encode: " + msg)));
    }
}
