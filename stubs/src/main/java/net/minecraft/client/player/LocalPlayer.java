// Stand-in for Minecraft's LocalPlayer: not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.impl.networking.LoopbackNetwork;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The client's player. Its inventory and open menu are the client copies of the server's. */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Closes the client menu, then tells the server to close its menu too. */
    @Override
    public void closeContainer() {
        AbstractContainerMenu open = containerMenu;
        if (open == null || open == inventoryMenu) return;
        open.removed(this);
        containerMenu = inventoryMenu;
        LoopbackNetwork.closedByClient(open.containerId);
    }
}
