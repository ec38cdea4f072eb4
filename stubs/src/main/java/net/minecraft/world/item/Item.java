// Stand-in for Minecraft's Item: not the real class.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** Block -> its item; BlockItem fills it. */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final ResourceKey<Item> id;
    private final Map<DataComponentType<?>, Object> components;
    private final boolean blockDescriptionPrefix;
    private final boolean fireResistant;
    private final Item repairItem;
    final EntityType<?> spawnEggType;

    public Item(Properties properties) {
        this.id = properties.id;
        this.components = new LinkedHashMap<>(properties.components);
        this.blockDescriptionPrefix = properties.blockDescriptionPrefix;
        this.fireResistant = properties.fireResistant;
        this.repairItem = properties.repairItem;
        this.spawnEggType = properties.spawnEggType;
    }

    /** The item that places the block, or air. */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item == null ? Items.AIR : item;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The item's id: the one given to setId, else the one it is registered under. */
    Identifier identifier() {
        if (id != null) {
            return id.identifier();
        }
        return BuiltInRegistries.ITEM.getKey(this);
    }

    /** The components every new stack of this item starts with. */
    Map<DataComponentType<?>, Object> defaultComponents() {
        return components;
    }

    String descriptionId() {
        Identifier identifier = identifier();
        // An item with no id and no registry entry gets item.unregistered here; Minecraft throws
        // when it needs the description id of an item whose id was never set.
        String name = identifier == null ? "unregistered" : identifier.getNamespace() + "." + identifier.getPath();
        return (blockDescriptionPrefix ? "block." : "item.") + name;
    }

    /** The name a stack of this item shows when it has no custom or item name. */
    public Component getName(ItemStack stack) {
        return Component.translatable(descriptionId());
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public String toString() {
        Identifier identifier = identifier();
        return identifier == null ? super.toString() : identifier.toString();
    }

    /** What a tooltip is built against; the stand-in passes EMPTY. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private boolean blockDescriptionPrefix;
        private boolean fireResistant;
        private Item repairItem;
        private EntityType<?> spawnEggType;

        public Properties() {
            // Minecraft's base component set also holds rarity, lore, enchantments and repair
            // cost; this stub starts with the stack size alone.
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        /** A damageable item stacks to one. */
        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties food(FoodProperties food) {
            // Minecraft's food also adds a consumable component, which is what lets use start
            // eating; this stub sets only the food component, and its use always passes.
            return component(DataComponents.FOOD, food);
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties fireResistant() {
            // This stub keeps only a flag; Minecraft records fire resistance as a damage-resistant
            // component on the item.
            this.fireResistant = true;
            return this;
        }

        public Properties repairable(Item repairItem) {
            this.repairItem = repairItem;
            return this;
        }

        public Properties spawnEgg(EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }
    }
}
