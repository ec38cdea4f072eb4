/*
 * On datapack sync, collects every station recipe from the server recipe manager plus those from
 * CraftworkCompatibility, sorts them by id string, and sends one payload either to the player
 * named by the event or, when it names none, to every online player.
 */
package com.quavizo.ravenstower.craft;

import com.quavizo.ravenstower.network.CraftworkRecipesPayload;
import com.quavizo.ravenstower.platform.RavenRecipeMaps;
import com.quavizo.ravenstower.platform.event.OnDatapackSyncEvent;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class CraftworkStationRecipeEvents {

    private CraftworkStationRecipeEvents() {
    }

    public static void sendRecipesToPlayers(OnDatapackSyncEvent event) {
        ArrayList<RecipeHolder<CraftworkStationRecipe>> recipes = new ArrayList<>(
                RavenRecipeMaps.get(event.getPlayerList().getServer().getRecipeManager())
                        .byType(ModRecipes.CRAFTWORK_STATION_TYPE.get()));
        recipes.addAll(CraftworkCompatibility.recipes(
                RavenRecipeMaps.get(event.getPlayerList().getServer().getRecipeManager())));
        // Uses the same id-string ordering as the menu's recipe list.
        recipes.sort(Comparator.comparing(holder -> holder.id().identifier().toString()));

        ClientboundCustomPayloadPacket packet = new CraftworkRecipesPayload(recipes).toVanillaClientbound();

        // A null player means the sync covers every player.
        if (event.getPlayer() != null) {
            event.getPlayer().connection.send(packet);
        } else {
            for (ServerPlayer player : event.getPlayerList().getPlayers()) {
                player.connection.send(packet);
            }
        }
    }
}
