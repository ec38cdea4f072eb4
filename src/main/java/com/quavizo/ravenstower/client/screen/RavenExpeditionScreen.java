/*
 * The main screen for a raven cage's expedition menu. It draws the cage panel, the menu title, the
 * assigned raven's name and profession icon, and one equipment slot. Three ExpeditionButtons close
 * the screen, open RavenExpeditionNameScreen with this screen as its parent, or send inventory
 * button 0 to the server. updateAction reads the menu's ready, profession, recovery and active
 * values at init and on every container tick, so the action button follows server-synced state.
 * Only slot 0 is drawn, and only for CARGO or HUNTING ravens.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.menu.RavenExpeditionMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class RavenExpeditionScreen extends AbstractContainerScreen<RavenExpeditionMenu> {
    private Button action;

    public RavenExpeditionScreen(
            RavenExpeditionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 184);
    }

    @Override
    protected void init() {
        super.init();
        // The hotbar position is passed relative to the panel origin. For example, a 400-wide
        // screen has leftPos = (400 - 176) / 2 = 112, so the x offset is 200 - 88 - 112 = 0, which
        // puts the 176-wide row centered at the screen's bottom.
        menu.positionHotbar(width / 2 - 88 - leftPos, height - 19 - topPos);
        addRenderableWidget(new ExpeditionButton(
                leftPos + 129,
                topPos + 21,
                19,
                19,
                Component.literal("X"),
                button -> onClose(),
                true));
        addRenderableWidget(new ExpeditionButton(
                leftPos + 28,
                topPos + 21,
                19,
                19,
                Component.literal("N"),
                button -> {
                    // The rename screen needs the player's inventory, so nothing happens while
                    // there is no player.
                    if (minecraft.player != null) minecraft.setScreenAndShow(
                            new RavenExpeditionNameScreen(menu, minecraft.player.getInventory(), this));
                },
                true));
        action = addRenderableWidget(
                new ExpeditionButton(leftPos + 28, topPos + 140, 120, 24, Component.translatable("gui.ravens_tower.expedition.start"), button -> {
                    // Button id 0 is sent to the server through the game mode. The menu's reaction
                    // on the server decides what the press does.
                    if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                }, false));
        updateAction();
    }

    /**
     * The button is enabled from menu.ready() and shown only for CARGO or HUNTING. The label is
     * picked in priority order: recovering with the seconds left, then end if an expedition is
     * running, otherwise start. For example, recoverySeconds = 12 shows the recovering text with
     * 12 even while an expedition is active.
     */
    private void updateAction() {
        action.active = menu.ready();
        action.visible = menu.assignedProfession() == RavenProfession.CARGO
                || menu.assignedProfession() == RavenProfession.HUNTING;
        if (menu.recoverySeconds() > 0) {
            action.setMessage(Component.translatable("gui.ravens_tower.expedition.recovering", menu.recoverySeconds()));
            return;
        }
        action.setMessage(Component.translatable(menu.expeditionActive() ? "gui.ravens_tower.expedition.end" : "gui.ravens_tower.expedition.start"));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateAction();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        RavenNoteGui.hotbarBackground(graphics, width, height);
        // The 879x918 cage texture is scaled into the 176x184 panel.
        RavenNoteGui.image(graphics, "raven_cage_background", leftPos, topPos, imageWidth, imageHeight, 879, 918);
        RavenNoteGui.image(graphics, "raven_cage_namecage", leftPos + 26, topPos + 38, 123, 22, 616, 110);
        // The title is centered on the name plate, 94 pixels wide and never above 75% size.
        fitCentered(graphics, title, leftPos + 87.5F, topPos + 49, 94, 0.75F);
        // The raven is looked up by the entity id the menu supplies. It is null when there is no
        // level or the entity is not loaded on this client, and then a dash is drawn in place of
        // its name.
        var raven = minecraft.level == null ? null : minecraft.level.getEntity(menu.ravenEntityId());
        if (!menu.hasAssignedRaven()) {
            fitCentered(graphics, Component.translatable("gui.ravens_tower.cage.no_raven"), leftPos + imageWidth / 2, topPos + 80, 124, 0.75F);
        } else {
            if (raven != null) fit(graphics, raven.getName(), leftPos + 36, topPos + 74, 82, 0.75F, false);
            else fit(graphics, Component.literal("—"), leftPos + 36, topPos + 74, 82, 0.75F, false);
            var profession = menu.assignedProfession();
            if (profession == RavenProfession.CARGO || profession == RavenProfession.HUNTING) {
                RavenNoteGui.image(graphics, profession == RavenProfession.CARGO ? "profession_cargo_cage" : "profession_hunter_cage", leftPos + 124, topPos + 67, 22, 22, 107, 105);
            }
            if (profession == RavenProfession.CARGO || profession == RavenProfession.HUNTING) {
                // The slot frame sits at panel offset (2 + 8 * 9, 103) = (74, 103).
                RavenCourierGui.slot(graphics, leftPos + 2 + 8 * 9, topPos + 83 + 20);
                fitCentered(graphics, Component.translatable("gui.ravens_tower.expedition.equipment"), leftPos + imageWidth / 2, topPos + 98, 125, 0.6F);
            }
        }
    }

    /**
     * Draws text centered at x, with its vertical middle at centerY. The scale is the smaller of
     * cap and width / text width; for example, 150-pixel text in a 94-pixel box with cap 0.75
     * gives 94 / 150 ≈ 0.63. Math.max(1, …) keeps empty text from dividing by zero. The
     * try/finally pops the pose even if drawing throws.
     */
    private void fitCentered(GuiGraphicsExtractor graphics, Component text, float x, float centerY, int width, float cap) {
        float scale = Math.min(cap, width / (float) Math.max(1, font.width(text)));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(x, centerY - font.lineHeight * scale / 2F);
            graphics.pose().scale(scale, scale);
            graphics.text(font, text, -font.width(text) / 2, 0, RavenNoteGui.TEXT, false);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Uses the same scale rule as fitCentered, but anchors the text's top at y. It starts the text
     * at x, or centers it on x when center is true.
     */
    private void fit(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, float cap, boolean center) {
        float scale = Math.min(cap, width / (float) Math.max(1, font.width(text)));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(x, y);
            graphics.pose().scale(scale, scale);
            graphics.text(font, text, center ? -font.width(text) / 2 : 0, 0, RavenNoteGui.TEXT, false);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * A button drawn from a texture with a text label that shrinks to fit. The square variant uses
     * the close texture (77x79), 6 pixels of padding and a full-size cap. The wide variant uses a
     * 529x104 texture, 18 pixels of padding and a 0.7 cap.
     */
    private static final class ExpeditionButton extends Button {
        private final boolean square;

        ExpeditionButton(
                int x,
                int y,
                int w,
                int h,
                Component text,
                Button.OnPress press,
                boolean square) {
            super(x, y, w, h, text, press, DEFAULT_NARRATION);
            this.square = square;
        }

        protected void extractContents(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            RavenNoteGui.image(
                    graphics,
                    square ? "desk_close" : "desk_pick_a_tool",
                    getX(),
                    getY(),
                    width,
                    height,
                    square ? 77 : 529,
                    square ? 79 : 104);
            var font = Minecraft.getInstance().font;
            float scale = Math.min(
                    square ? 1F : 0.7F,
                    (width - (square ? 6 : 18)) / (float)
                            Math.max(1, font.width(getMessage())));
            graphics.pose().pushMatrix();
            try {
                graphics.pose()
                        .translate(getX() + width / 2F, getY() + (height - font.lineHeight * scale) / 2F);
                graphics.pose().scale(scale, scale);
                graphics.text(
                        font,
                        getMessage(),
                        -font.width(getMessage()) / 2,
                        0,
                        !active ? 0xFF777777 : isHoveredOrFocused() ? 0xFF91CBEF : RavenNoteGui.TEXT,
                        false);
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Left empty so the base class draws no labels; the title is drawn in extractBackground
     * instead.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int x, int y) {
        // Because && binds tighter than ||, a slot is skipped if its index is not 0 or if the
        // profession is neither CARGO nor HUNTING. Hotbar slots are therefore never drawn here.
        if (slot.index != 0
                || menu.assignedProfession() != RavenProfession.CARGO
                        && menu.assignedProfession() != RavenProfession.HUNTING) return;
        super.extractSlot(graphics, slot, x, y);
    }
}
