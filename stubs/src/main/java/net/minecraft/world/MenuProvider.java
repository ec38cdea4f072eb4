// Stand-in for Minecraft's MenuProvider: not the real interface.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Builds a server menu for a player and gives its title. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
