// Stand-in for Minecraft's UUIDUtil: not the real class.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DecodeException;
import io.netty.buffer.ByteBuf;
import java.util.UUID;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamCodec;

/** UUID codecs: as four ints in a tree, as two longs on the wire. */
public final class UUIDUtil {
    public static final Codec<UUID> CODEC = new Codec<>() {
        @Override
        public Tag encodeTag(UUID id) {
            return new IntArrayTag(uuidToIntArray(id));
        }

        @Override
        public UUID decodeTag(Tag tag) {
            int[] v = intArray(tag);
            // A length other than four throws DecodeException in this stub, unlike Minecraft's
            // UUID codec, which returns an error result instead of throwing.
            if (v.length != 4) throw new DecodeException("UUID needs 4 ints, got " + v.length);
            return uuidFromIntArray(v);
        }
    };
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public UUID decode(ByteBuf buf) {
            return new UUID(buf.readLong(), buf.readLong());
        }

        @Override
        public void encode(ByteBuf buf, UUID id) {
            buf.writeLong(id.getMostSignificantBits());
            buf.writeLong(id.getLeastSignificantBits());
        }
    };

    private UUIDUtil() {
    }

    private static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    private static UUID uuidFromIntArray(int[] v) {
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** An int array tag, or a list of numbers (as JSON gives), as ints. */
    static int[] intArray(Tag tag) {
        if (tag instanceof IntArrayTag a) return a.getAsArray();
        if (tag instanceof ListTag l) {
            int[] v = new int[l.size()];
            for (int i = 0; i < v.length; i++) {
                Tag t = l.get(i);
                v[i] = t.asInt().orElseThrow(() -> new DecodeException("Not a number: " + t));
            }
            return v;
        }
        throw new DecodeException("Not an int array: " + tag);
    }
}
