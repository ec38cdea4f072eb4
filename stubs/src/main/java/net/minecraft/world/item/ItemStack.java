// Stand-in for Minecraft's ItemStack: not the real class.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;

/** An item, a count and a component map (the item's defaults plus what was set on the stack). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** A non-empty stack: {id, count, components}. */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(stack -> stack.getItem().identifier().toString()),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            StackComponents.CODEC.optionalFieldOf("components", StackComponents.NONE).forGetter(StackComponents::of)
    ).apply(instance, (id, count, components) -> components.applyTo(itemById(id), count)));

    /** Like CODEC, but an empty stack is written as a record without an id. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("id").forGetter(stack -> stack.isEmpty()
                    ? Optional.empty() : Optional.of(stack.getItem().identifier().toString())),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            StackComponents.CODEC.optionalFieldOf("components", StackComponents.NONE).forGetter(StackComponents::of)
    ).apply(instance, (id, count, components) -> id.isEmpty()
            ? EMPTY : components.applyTo(itemById(id.get()), count)));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item.asItem(), 1);
    }

    ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.defaultComponents());
    }

    static Item itemById(String id) {
        Items.bootstrap();
        Identifier identifier = Identifier.parse(id);
        // An unknown id gives null here and then the empty stack; Minecraft's codecs fail to
        // decode an unknown item id.
        return BuiltInRegistries.ITEM.containsKey(identifier) ? BuiltInRegistries.ITEM.getValue(identifier) : null;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 64);
    }

    /** Takes up to amount items off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets a component and returns the value it replaces; null removes it. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    /** Custom name, else item name, else the item's translated name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : getItem().getName(this);
    }

    /** Uses up items, unless the entity is a player in creative mode. */
    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.getAbilities().instabuild) {
            shrink(amount);
        }
    }

    /** Adds damage to a damageable stack; at its maximum the stack breaks (shrinks by one). */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        Integer maxDamage = get(DataComponents.MAX_DAMAGE);
        if (isEmpty() || maxDamage == null || amount <= 0) {
            return;
        }
        if (entity instanceof Player player && player.getAbilities().instabuild) {
            return;
        }
        // The full amount is added and the unbreakable component is not checked; Minecraft first
        // lets the unbreaking enchantment reduce the damage and, when the stack breaks, also plays
        // the break sound and notifies the entity.
        int damage = getOrDefault(DataComponents.DAMAGE, 0) + amount;
        if (damage >= maxDamage) {
            shrink(1);
            set(DataComponents.DAMAGE, 0);
        } else {
            set(DataComponents.DAMAGE, damage);
        }
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() && second.isEmpty();
        }
        return first.item == second.item && first.components.equals(second.components);
    }

    /** The components that differ from the item's defaults (what a save has to keep). */
    Map<DataComponentType<?>, Object> changedComponents() {
        Map<DataComponentType<?>, Object> changed = new LinkedHashMap<>();
        Map<DataComponentType<?>, Object> defaults = getItem().defaultComponents();
        components.forEach((type, value) -> {
            if (!Objects.equals(defaults.get(type), value)) {
                changed.put(type, value);
            }
        });
        return changed;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
