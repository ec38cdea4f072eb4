// Stand-in for the saved part of Minecraft's item component patch: not the real code.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.component.CustomData;

/** Components that differ from the item's defaults and are kept when a stack is saved or sent. */
record StackComponents(Optional<CustomData> customData, Optional<Component> customName,
        Optional<Component> itemName, Optional<Integer> damage) {
    static final StackComponents NONE = new StackComponents(Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty());

    /**
     * Only custom data, custom name, item name and damage are kept when a stack is saved or sent;
     * Minecraft's component patch keeps every changed component and also records removed defaults.
     */
    static final Codec<StackComponents> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            CustomData.CODEC.optionalFieldOf("minecraft:custom_data").forGetter(StackComponents::customData),
            ComponentSerialization.CODEC.optionalFieldOf("minecraft:custom_name").forGetter(StackComponents::customName),
            ComponentSerialization.CODEC.optionalFieldOf("minecraft:item_name").forGetter(StackComponents::itemName),
            Codec.INT.optionalFieldOf("minecraft:damage").forGetter(StackComponents::damage)
    ).apply(instance, StackComponents::new));

    static StackComponents of(ItemStack stack) {
        Map<DataComponentType<?>, Object> changed = stack.changedComponents();
        return new StackComponents(
                Optional.ofNullable((CustomData) changed.get(DataComponents.CUSTOM_DATA)),
                Optional.ofNullable((Component) changed.get(DataComponents.CUSTOM_NAME)),
                Optional.ofNullable((Component) changed.get(DataComponents.ITEM_NAME)),
                Optional.ofNullable((Integer) changed.get(DataComponents.DAMAGE)));
    }

    /** A new stack of the item with these components set; an unknown item gives the empty stack. */
    ItemStack applyTo(Item item, int count) {
        if (item == null || item == Items.AIR || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item, count);
        customData.ifPresent(value -> stack.set(DataComponents.CUSTOM_DATA, value));
        customName.ifPresent(value -> stack.set(DataComponents.CUSTOM_NAME, value));
        itemName.ifPresent(value -> stack.set(DataComponents.ITEM_NAME, value));
        damage.ifPresent(value -> stack.set(DataComponents.DAMAGE, value));
        return stack;
    }
}
