/*
 * Empties CraftworkStationRecipeCache when the client player logs out.
 */
package com.quavizo.ravenstower.craft;

import com.quavizo.ravenstower.platform.event.ClientPlayerNetworkEvent;

public final class ClientCraftworkStationRecipeEvents {
    public static void clearRecipes(ClientPlayerNetworkEvent.LoggingOut event) {
        CraftworkStationRecipeCache.clear();
    }

    private ClientCraftworkStationRecipeEvents() {
    }
}
