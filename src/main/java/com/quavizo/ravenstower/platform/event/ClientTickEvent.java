/*
 * Marks the end of a client tick, carrying no data at all.
 */
package com.quavizo.ravenstower.platform.event;

public final class ClientTickEvent {
    public record Post() {
    }
}
