// Stand-in for Minecraft's TagKey: not the real class.
package net.minecraft.tags;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A named set of registry values. Keys are interned (create gives the same object for the same
 * name) and each holds its members: whoever creates the values adds them (e.g. Blocks adds logs
 * to BlockTags.LOGS) and checks like BlockState.is(tag) ask contains.
 */
public final class TagKey<T> {
    private static final ConcurrentHashMap<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Set<T> members = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return (TagKey<T>) VALUES.computeIfAbsent(registry.identifier() + " / " + location, k -> new TagKey<>(registry, location));
    }

    public Identifier location() {
        return location;
    }

    public boolean contains(T value) {
        return members.contains(value);
    }

    /** A snapshot of the members. */
    public Set<T> members() {
        synchronized (members) {
            Set<T> copy = Collections.newSetFromMap(new IdentityHashMap<>());
            copy.addAll(members);
            return Collections.unmodifiableSet(copy);
        }
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
