// Stand-in for Minecraft's Gui: not the real class.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

/** The client's display: the shown screen (if any) and the overlay. */
public class Gui {
    private final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Hud hud() {
        return hud;
    }
}
