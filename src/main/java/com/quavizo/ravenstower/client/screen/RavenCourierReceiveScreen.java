/*
 * Client screen for receiving a raven courier. It lays out the menu's cargo slots through
 * RavenCourierLayout on a 240-wide canvas at y 61, draws a frame under each, and offers a button
 * that sends menu button 0 to return the raven. Slot positions and the button's active and visible
 * flags are re-read from the menu on every container tick. The hotbar is placed at the bottom of
 * the window as on the cage screen, and the default labels are suppressed.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.courier.RavenCourierLayout;
import com.quavizo.ravenstower.menu.RavenCourierReceiveMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class RavenCourierReceiveScreen extends AbstractContainerScreen<RavenCourierReceiveMenu> {
    private RavenNoteGui.FrameButton sendBack;

    public RavenCourierReceiveScreen(RavenCourierReceiveMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 240, 176);
    }

    @Override
    protected void init() {
        super.init();
        RavenCourierLayout.position(menu, 0, menu.capacity(), 240, 61);
        menu.positionHotbar(width / 2 - 88 - leftPos, height - 19 - topPos);
        // Clicks are dropped when there is no game mode.
        sendBack = addRenderableWidget(new RavenNoteGui.FrameButton(leftPos + 55, topPos + 93, 130, 23,
                Component.literal("Rabe zurückschicken"),
                () -> { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0); }));
        sendBack.frameTexture = "raven_cage_namecage";
        sendBack.frameWidth = 616;
        sendBack.frameHeight = 110;
        sendBack.labelScale = .85f;
        sendBack.active = menu.canReturn();
        // The button is hidden, not only disabled, while the menu reports an expedition inventory.
        sendBack.visible = !menu.expeditionInventory();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-run each tick so slot positions follow the menu's current capacity.
        RavenCourierLayout.position(menu, 0, menu.capacity(), 240, 61);
        sendBack.active = menu.canReturn();
        sendBack.visible = !menu.expeditionInventory();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        RavenNoteGui.hotbarBackground(g, width, height);
        RavenNoteGui.image(g, "tower_name", leftPos, topPos, 240, 140, 600, 350);
        RavenNoteGui.image(g, "raven_cage_namecage", leftPos + 40, topPos + 27, 160, 29, 616, 110);
        float scale = Math.min(.8f, 112f / Math.max(1, font.width(title)));
        g.pose().pushMatrix();
        try {
            g.pose().translate(leftPos + 120f, topPos + 27f + (29f - font.lineHeight * scale) / 2f);
            g.pose().scale(scale, scale);
            g.text(font, title, -font.width(title) / 2, 0, RavenNoteGui.TEXT, false);
        } finally {
            g.pose().popMatrix();
        }
        // Frames use the same capacity and 240-wide canvas as the slot layout, so each frame lines
        // up under its slot.
        for (int i = 0; i < menu.capacity(); i++)
            RavenCourierGui.slot(g, leftPos + RavenCourierLayout.frameX(i, menu.capacity(), 240), topPos + 61, menu.capacity(), 240);
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor g, Slot slot, int mx, int my) {
        // Only slots with a menu index below 6 use the default drawing, and higher-index slots are
        // not drawn here.
        if (slot.index < 6) super.extractSlot(g, slot, mx, my);
    }

    /**
     * Left empty so no default title or inventory label is drawn; extractBackground draws the
     * title inside the name frame.
     */
    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
    }
}
