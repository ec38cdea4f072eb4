// Stand-in for Fabric API's Event: not the real class.
package net.fabricmc.fabric.api.event;

/** Keeps its listeners in order; invoker() calls them all in that order. */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
