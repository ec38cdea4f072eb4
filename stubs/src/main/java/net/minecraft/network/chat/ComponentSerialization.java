// Stand-in for Minecraft's ComponentSerialization: not the real class.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DecodeException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * Components as tag trees: {text: ".."} or {translate: "..", fallback: "..", with: [..]},
 * plus style fields (color, bold, italic, underlined, strikethrough, obfuscated, font) and
 * extra: [siblings]. Arguments that are components nest; strings and numbers stay plain.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public Tag encodeTag(Component value) {
            return encode(value);
        }

        @Override
        public Component decodeTag(Tag tag) {
            return decode(tag);
        }
    };

    private ComponentSerialization() {
    }

    private static Tag encode(Component c) {
        CompoundTag t = new CompoundTag();
        if (c.getContents() instanceof TranslatableContents tr) {
            t.putString("translate", tr.getKey());
            if (tr.getFallback() != null) t.putString("fallback", tr.getFallback());
            if (tr.getArgs().length > 0) {
                ListTag with = new ListTag();
                for (Object arg : tr.getArgs()) with.add(encodeArg(arg));
                t.put("with", with);
            }
        } else if (c.getContents() instanceof PlainTextContents p) {
            t.putString("text", p.text());
        } else {
            // Other contents are flattened to plain text here, whereas Minecraft writes keybind,
            // score, selector and nbt contents under their own fields.
            t.putString("text", c.getString());
        }
        // Only these style fields are kept; Minecraft also writes click and hover events and
        // insertion.
        Style s = c.getStyle();
        // Colour is written as an int here, whereas Minecraft writes a string: a colour name or a
        // #RRGGBB hex.
        if (s.getColor() != null) t.putInt("color", s.getColor().getValue());
        putFlag(t, "bold", s.rawBold());
        putFlag(t, "italic", s.rawItalic());
        putFlag(t, "underlined", s.rawUnderlined());
        putFlag(t, "strikethrough", s.rawStrikethrough());
        putFlag(t, "obfuscated", s.rawObfuscated());
        if (s.rawFont() instanceof FontDescription.Resource r) t.putString("font", r.id().toString());
        if (!c.getSiblings().isEmpty()) {
            ListTag extra = new ListTag();
            for (Component sib : c.getSiblings()) extra.add(encode(sib));
            t.put("extra", extra);
        }
        return t;
    }

    private static void putFlag(CompoundTag t, String key, Boolean v) {
        if (v != null) t.putBoolean(key, v);
    }

    private static Tag encodeArg(Object arg) {
        if (arg instanceof Component c) return encode(c);
        if (arg instanceof Integer i) return IntTag.valueOf(i);
        if (arg instanceof Long l) return LongTag.valueOf(l);
        if (arg instanceof Float f) return FloatTag.valueOf(f);
        if (arg instanceof Double d) return DoubleTag.valueOf(d);
        if (arg instanceof Boolean b) return ByteTag.valueOf(b);
        return StringTag.valueOf(String.valueOf(arg));
    }

    private static Object decodeArg(Tag tag) {
        if (tag instanceof CompoundTag) return decode(tag);
        if (tag instanceof StringTag s) return s.value();
        if (tag instanceof NumericTag n) return n.box();
        throw new DecodeException("Bad translation argument: " + tag);
    }

    private static Component decode(Tag tag) {
        if (tag instanceof StringTag s) return Component.literal(s.value());
        // A list tag fails here; Minecraft's codec reads a list as its first component with the
        // rest appended as siblings.
        CompoundTag t = tag.asCompound().orElseThrow(() -> new DecodeException("Not a component: " + tag));
        MutableComponent c;
        if (t.contains("translate")) {
            String key = t.getString("translate").orElseThrow(() -> new DecodeException("translate is not a string"));
            List<Object> args = new ArrayList<>();
            for (Tag a : t.getListOrEmpty("with")) args.add(decodeArg(a));
            c = MutableComponent.create(new TranslatableContents(key, t.getString("fallback").orElse(null), args.toArray()));
        } else {
            c = Component.literal(t.getString("text").orElseThrow(() -> new DecodeException("Component has no text: " + t)));
        }
        Style s = Style.EMPTY;
        if (t.contains("color")) s = s.withColor(t.getIntOr("color", 0));
        if (t.contains("bold")) s = s.withBold(t.getBooleanOr("bold", false));
        if (t.contains("italic")) s = s.withItalic(t.getBooleanOr("italic", false));
        if (t.contains("underlined")) s = s.withUnderlined(t.getBooleanOr("underlined", false));
        if (t.contains("strikethrough")) s = s.withStrikethrough(t.getBooleanOr("strikethrough", false));
        if (t.contains("obfuscated")) s = s.withObfuscated(t.getBooleanOr("obfuscated", false));
        if (t.contains("font")) s = s.withFont(new FontDescription.Resource(Identifier.parse(t.getStringOr("font", "minecraft:default"))));
        c.setStyle(s);
        for (Tag e : t.getListOrEmpty("extra")) c.append(decode(e));
        return c;
    }
}
