// Stand-in for Minecraft's ItemStackTemplate: not the real class.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** An immutable recipe of a stack (item id, count, components) that makes fresh stacks. */
public final class ItemStackTemplate {
    public static final Codec<ItemStackTemplate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(template -> template.id),
            Codec.INT.optionalFieldOf("count", 1).forGetter(template -> template.count),
            StackComponents.CODEC.optionalFieldOf("components", StackComponents.NONE).forGetter(template -> template.components)
    ).apply(instance, ItemStackTemplate::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, template -> template.id,
            ByteBufCodecs.VAR_INT, template -> template.count,
            ByteBufCodecs.fromCodec(StackComponents.CODEC), template -> template.components,
            ItemStackTemplate::new);

    private final String id;
    private final int count;
    private final StackComponents components;

    private ItemStackTemplate(String id, int count, StackComponents components) {
        this.id = id;
        this.count = count;
        this.components = components;
    }

    public ItemStack create() {
        return components.applyTo(ItemStack.itemById(id), count);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStackTemplate template && template.id.equals(id) && template.count == count
                && template.components.equals(components);
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + count;
    }

    @Override
    public String toString() {
        return count + " " + id;
    }
}
