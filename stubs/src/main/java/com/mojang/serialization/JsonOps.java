// Stand-in for DataFixerUpper's JsonOps: not the real class.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.Map;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * JSON through the tag codecs: objects become compounds, arrays lists, strings string tags,
 * booleans byte tags, whole numbers int (or long) tags and other numbers double tags.
 * Numeric codecs accept any number tag, so a JSON file decodes with the same codecs.
 */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public Tag toTag(JsonElement json) {
        if (json == null || json instanceof JsonNull) throw new DecodeException("null is not a value");
        if (json instanceof JsonObject obj) {
            CompoundTag c = new CompoundTag();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (!(e.getValue() instanceof JsonNull)) c.put(e.getKey(), toTag(e.getValue()));
            }
            return c;
        }
        if (json instanceof JsonArray arr) {
            ListTag l = new ListTag();
            for (JsonElement e : arr) l.add(toTag(e));
            return l;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return ByteTag.valueOf(p.getAsBoolean());
        if (p.isString()) return StringTag.valueOf(p.getAsString());
        BigDecimal d = p.getAsBigDecimal();
        try {
            // The tag type is picked here from the value: 3.0 passes longValueExact and gives an
            // int tag, 2147483648 a long tag and 1.5 a double tag; the real JsonOps works on JSON
            // elements directly and makes no such choice.
            long l = d.longValueExact();
            return l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
        } catch (ArithmeticException notWhole) {
            return DoubleTag.valueOf(d.doubleValue());
        }
    }

    @Override
    public JsonElement fromTag(Tag tag) {
        if (tag instanceof CompoundTag c) {
            JsonObject obj = new JsonObject();
            for (Map.Entry<String, Tag> e : c.entrySet()) obj.add(e.getKey(), fromTag(e.getValue()));
            return obj;
        }
        if (tag instanceof ListTag l) {
            JsonArray arr = new JsonArray();
            for (Tag t : l) arr.add(fromTag(t));
            return arr;
        }
        if (tag instanceof StringTag s) return new JsonPrimitive(s.value());
        if (tag instanceof NumericTag n) return new JsonPrimitive(n.box());
        JsonArray arr = new JsonArray();
        if (tag instanceof IntArrayTag a) for (int v : a.getAsArray()) arr.add(v);
        return arr;
    }
}
