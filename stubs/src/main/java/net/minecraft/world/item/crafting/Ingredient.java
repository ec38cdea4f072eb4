// Stand-in for Minecraft's Ingredient: not the real class.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DecodeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Accepts a stack whose item is one of a list, or a member of an item tag. */
public final class Ingredient implements Predicate<ItemStack> {
    /** "minecraft:diamond", ["minecraft:diamond", "minecraft:emerald"] or "#namespace:tag". */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public Tag encodeTag(Ingredient ingredient) {
            List<String> entries = ingredient.entries();
            if (entries.size() == 1) {
                return StringTag.valueOf(entries.get(0));
            }
            ListTag list = new ListTag();
            entries.forEach(entry -> list.add(StringTag.valueOf(entry)));
            return list;
        }

        @Override
        public Ingredient decodeTag(Tag tag) {
            if (tag.asString().isPresent()) {
                return fromEntries(List.of(tag.asString().get()));
            }
            ListTag list = tag.asList().orElseThrow(() -> new DecodeException("Not an ingredient: " + tag));
            List<String> entries = new ArrayList<>();
            for (Tag element : list) {
                entries.add(element.asString().orElseThrow(() -> new DecodeException("Not an item id: " + element)));
            }
            return fromEntries(entries);
        }
    };

    /** The entry count, then each entry as written in CODEC. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, ingredient) -> {
                // Entries go over the wire as id strings; Minecraft's stream codec writes registry
                // ids, or the tag key for a tag.
                List<String> entries = ingredient.entries();
                buf.writeVarInt(entries.size());
                entries.forEach(buf::writeUtf);
            },
            buf -> {
                int size = buf.readVarInt();
                List<String> entries = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    entries.add(buf.readUtf());
                }
                return fromEntries(entries);
            });

    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = List.copyOf(items);
        this.tag = tag;
    }

    private static Ingredient fromEntries(List<String> entries) {
        if (entries.size() == 1 && entries.get(0).startsWith("#")) {
            return new Ingredient(List.of(), TagKey.create(Registries.ITEM, Identifier.parse(entries.get(0).substring(1))));
        }
        if (entries.isEmpty()) {
            throw new DecodeException("An ingredient needs at least one item");
        }
        Items.bootstrap();
        List<Item> items = new ArrayList<>();
        for (String entry : entries) {
            Identifier id = Identifier.parse(entry);
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                throw new DecodeException("Unknown item: " + entry);
            }
            items.add(BuiltInRegistries.ITEM.getValue(id));
        }
        return new Ingredient(items, null);
    }

    private List<String> entries() {
        if (tag != null) {
            return List.of("#" + tag.location());
        }
        return items.stream().map(item -> BuiltInRegistries.ITEM.getKey(item).toString()).toList();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return tag != null ? tag.contains(stack.getItem()) : items.contains(stack.getItem());
    }

    /** The accepted items (a tag's members in id order). */
    public Stream<Holder<Item>> items() {
        // A tag's members are sorted by item id here; Minecraft streams the tag's holders in the
        // tag's own order, as reference holders rather than direct ones.
        Stream<Item> accepted = tag == null ? items.stream()
                : tag.members().stream().sorted(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()));
        return accepted.map(Holder::direct);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ingredient ingredient && ingredient.entries().equals(entries());
    }

    @Override
    public int hashCode() {
        return entries().hashCode();
    }

    @Override
    public String toString() {
        return "Ingredient" + entries();
    }
}
