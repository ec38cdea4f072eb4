/*
 * Defers registry writes until register() runs. register(name, supplier) only records a holder
 * with the id namespace:name. The no-argument register() resolves the target registry, then calls
 * each supplier in declaration order, registers the value and binds its holder. Blocks and Items
 * override createHolder to hand out typed holders, and Blocks can also build block properties with
 * the block's id already set.
 */
package com.quavizo.ravenstower.platform;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Collects entries under one namespace and creates nothing until register() runs. Then each
 * supplier runs in declaration order, its value goes into the registry under namespace:name and
 * the entry's holder is bound.
 */
public class DeferredRegister<T> {
    /**
     * Used only when registry is null, to look the registry up by its identifier; it is null when
     * a Registry object was passed to create.
     */
    private final ResourceKey<? extends Registry<T>> registryKey;
    /**
     * Not final: it starts as null for key-based registers and is filled by resolveRegistry on
     * first use.
     */
    private Registry<T> registry;
    private final String namespace;
    /**
     * A LinkedHashMap keeps insertion order, so register() creates and registers entries in the
     * order they were declared.
     */
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, Registry<T> registry, String namespace) {
        this.registryKey = registryKey;
        this.registry = registry;
        this.namespace = namespace;
    }

    /**
     * The registry itself is looked up only when register() runs.
     */
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        // The registry stays null here; resolveRegistry fetches it from the root registry when
        // register() runs.
        return new DeferredRegister<>(registryKey, null, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        // registryKey is null here, which is fine because resolveRegistry skips the lookup when
        // registry is already set.
        return new DeferredRegister<>(null, registry, namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    /**
     * The holder's id is namespace:name.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        // createHolder is overridable, which is how Blocks and Items return DeferredBlock and
        // DeferredItem holders from this same method.
        DeferredHolder<T, I> holder = createHolder(Identifier.fromNamespaceAndPath(namespace, name));
        entries.put(holder, supplier);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(Identifier id) {
        return new DeferredHolder<>(id);
    }

    /**
     * A read-only live view in declaration order; holders added later by register(name, supplier)
     * also appear in it.
     */
    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    protected String getNamespace() {
        return namespace;
    }

    /**
     * Runs once, during setup.
     */
    public void register() {
        // The registry is resolved once, before the loop, so every entry goes into the same
        // registry.
        Registry<T> target = resolveRegistry();
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            bindEntry(target, entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void bindEntry(Registry<T> target, DeferredHolder<T, I> holder, Supplier<? extends T> supplier) {
        I value = (I) supplier.get();
        // The value is registered before the holder is bound. If Registry.register throws, the
        // holder stays unbound.
        Registry.register(target, holder.getId(), value);
        holder.bind(value);
    }

    @SuppressWarnings("unchecked")
    private Registry<T> resolveRegistry() {
        if (registry == null) {
            // Looks the registry up by the key's identifier in the registry of registries; the
            // cast relies on that key naming a Registry<T>.
            registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(registryKey.identifier());
        }
        return registry;
    }

    /**
     * Block entries: registerBlock sets the block's id on its properties before building it.
     */
    public static final class Blocks extends DeferredRegister<Block> {
        private Blocks(String namespace) {
            super(Registries.BLOCK, null, namespace);
        }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            // The cast holds because createHolder below makes every holder of this register a
            // DeferredBlock.
            return (DeferredBlock<B>) super.<B>register(name, supplier);
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name,
                Function<BlockBehaviour.Properties, ? extends B> factory,
                Supplier<BlockBehaviour.Properties> properties) {
            // The key is built from the same namespace and name as the holder id, so the block's
            // properties carry the id it is registered under.
            ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(getNamespace(), name));
            // properties.get() and the factory both run inside the supplier, so nothing is built
            // until register() runs.
            return register(name, () -> factory.apply(properties.get().setId(key)));
        }

        @Override
        protected <I extends Block> DeferredHolder<Block, I> createHolder(Identifier id) {
            return new DeferredBlock<>(id);
        }
    }

    /**
     * Item entries; the mod sets each item's id itself.
     */
    public static final class Items extends DeferredRegister<Item> {
        private Items(String namespace) {
            super(Registries.ITEM, null, namespace);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            // The cast holds because createHolder below makes every holder of this register a
            // DeferredItem.
            return (DeferredItem<I>) super.<I>register(name, supplier);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(Identifier id) {
            return new DeferredItem<>(id);
        }
    }
}
