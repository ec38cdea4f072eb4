// Stand-in for Minecraft's MultiPlayerGameMode: not the real class.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.impl.networking.LoopbackNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/** The client's actions that the server carries out: menu buttons, slot clicks, using an item. */
public class MultiPlayerGameMode {
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        LoopbackNetwork.clickMenuButton(containerId, buttonId);
    }

    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        LoopbackNetwork.clickSlot(containerId, slotId, button, input);
    }

    /**
     * Uses the held item: first on the client (its own level and player), then the server player
     * uses its stack in that hand. Returns the client's result.
     */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        Minecraft minecraft = Minecraft.getInstance();
        ItemStack stack = player.getItemInHand(hand);
        InteractionResult result = stack.isEmpty() ? InteractionResult.PASS
                : stack.getItem().use(minecraft.level, player, hand);
        MinecraftServer server = minecraft.getSingleplayerServer();
        ServerPlayer serverPlayer = server == null ? null : server.getPlayerList().getPlayer(player.getUUID());
        if (serverPlayer != null) {
            serverPlayer.gameMode.useItem(serverPlayer, serverPlayer.level(), serverPlayer.getItemInHand(hand), hand);
        }
        return result;
    }
}
