/*
 * Carries the whole list of craftwork station recipes from server to client, each as a recipe key
 * plus a recipe body written by the recipe's own stream codec. The writer emits a var-int count
 * and then key/body pairs in list order. The reader reads them back in that same order to rebuild
 * the recipe holders, so the two lambdas must stay in step.
 */
package com.quavizo.ravenstower.network;

import com.quavizo.ravenstower.craft.CraftworkStationRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeHolder;

public record CraftworkRecipesPayload(List<RecipeHolder<CraftworkStationRecipe>> recipes) implements RavenPayload {
    public static final Type<CraftworkRecipesPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ravens_tower", "craftwork_recipes")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftworkRecipesPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The count prefix tells the reader how many key/body pairs follow; a list longer
                // than 4096 would be written fine but rejected by the reader below.
                buf.writeVarInt(payload.recipes.size());
                for (RecipeHolder<CraftworkStationRecipe> recipe : payload.recipes) {
                    buf.writeResourceKey(recipe.id());
                    CraftworkStationRecipe.STREAM_CODEC.encode(buf, recipe.value());
                }
            },
            buf -> {
                int count = buf.readVarInt();
                // Reject negative or oversized counts before allocating
                if (count < 0 || count > 4096) { throw new IllegalArgumentException("Invalid recipe count"); }

                // The backing array is sized from count only after the bound check, so a malformed
                // count cannot request a huge allocation.
                List<RecipeHolder<CraftworkStationRecipe>> recipes = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // The key is read before the body to match the writer; swapping them would
                    // misread every following byte.
                    recipes.add(new RecipeHolder<>(
                            buf.readResourceKey(Registries.RECIPE),
                            CraftworkStationRecipe.STREAM_CODEC.decode(buf)
                    ));
                }
                return new CraftworkRecipesPayload(recipes);
            }
    );

    public CraftworkRecipesPayload {
        // List.copyOf makes an unmodifiable copy and throws on a null list or a null element, so
        // neither the sender nor the receiver can change a payload's recipes afterwards.
        recipes = List.copyOf(recipes);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
