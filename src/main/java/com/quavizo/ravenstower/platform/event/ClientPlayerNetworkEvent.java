/*
 * Groups the client logout event as a nested record with no data.
 */
package com.quavizo.ravenstower.platform.event;

public final class ClientPlayerNetworkEvent {
    public record LoggingOut() {
    }
}
