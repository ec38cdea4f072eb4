/*
 * A registry object identified by its id and filled in later. bind accepts one non-null value, and
 * any second bind throws. get throws until bind has run, so isPresent is the only check that never
 * throws.
 */
package com.quavizo.ravenstower.platform;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final Identifier id;
    private T value;

    protected DeferredHolder(Identifier id) { this.id = id; }

    protected void bind(T value) {
        if (this.value != null) throw new IllegalStateException("Already registered: " + id);
        this.value = Objects.requireNonNull(value);
    }

    @Override public T get() {
        if (value == null) throw new IllegalStateException("Not registered yet: " + id);
        return value;
    }

    public Identifier getId() { return id; }

    public boolean isPresent() { return value != null; }
}
