/*
 * Lets the player rename a cage. A text field is prefilled from the parent cage screen's title,
 * and confirm sends the container id and typed name to the server in a RavenCageNamePayload.
 * Confirm stays disabled while the name is blank. Cancel, Escape and onClose all show the parent
 * screen again. Mouse and key input is handled here instead of by the container base class, and
 * nothing outside the widgets reacts.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.menu.RavenCageMenu;
import com.quavizo.ravenstower.network.RavenCageNamePayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public class RavenCageNameScreen extends AbstractContainerScreen<RavenCageMenu> {
    private static final Identifier BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/tower_name.png");
    private static final Identifier TITLE_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/tower_name_title.png");

    private EditBox nameField;
    private Button confirmButton;
    private final RavenCageScreen parentScreen;

    public RavenCageNameScreen(RavenCageMenu menu, Inventory inventory,
                               RavenCageScreen parentScreen) {
        super(menu, inventory, Component.translatable("gui.ravens_tower.cage.rename_title"),
                300, 175);
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        // The old field is read before super.init recreates the widgets, so text typed before a
        // re-init survives. The first init starts from the parent's title.
        String previousName = nameField == null ? parentScreen.getTitle().getString() : nameField.getValue();
        super.init();
        nameField = new EditBox(font, leftPos + 46, topPos + 88, 208, 20,
                Component.translatable("gui.ravens_tower.tower_name.name_field"));
        nameField.setMaxLength(30);
        nameField.setValue(previousName);
        addRenderableWidget(nameField);
        confirmButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.ravens_tower.tower_name.confirm"),
                button -> submitName()).bounds(leftPos + 46, topPos + 114, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.ravens_tower.tower_name.cancel"),
                button -> onClose()).bounds(leftPos + 154, topPos + 114, 100, 20).build());
        nameField.setResponder(value -> updateConfirmButton());
        updateConfirmButton();
        setInitialFocus(nameField);
    }

    private void updateConfirmButton() {
        if (confirmButton != null && nameField != null) {
            // Confirm is disabled while the name is empty or whitespace only.
            confirmButton.active = !nameField.getValue().strip().isEmpty();
        }
    }

    /**
     * Sends the unstripped name only when confirm is enabled and a connection exists, and leaves
     * the screen open.
     */
    private void submitName() {
        if (nameField == null || confirmButton == null || !confirmButton.active || minecraft.getConnection() == null) return;
        var payload = new RavenCageNamePayload(menu.containerId, nameField.getValue());
        minecraft.getConnection().send(payload.toVanillaServerbound());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) { onClose(); return true; }
        // These two key codes submit the name only while the field has focus.
        if ((event.key() == 40 || event.key() == 88) && nameField.isFocused()) {
            submitName(); return true;
        }
        // Once the field can take text, every remaining key is consumed so the base screen does
        // not handle it as well.
        return nameField.keyPressed(event) || nameField.canConsumeInput() || super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // The 600x350 texture is scaled into the 300x175 panel, and the 310x70 title plate is
        // scaled to 217x49.
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos, 0,0, imageWidth, imageHeight, 600, 350, 600, 350);
        graphics.blit(RenderPipelines.GUI_TEXTURED, TITLE_BACKGROUND, leftPos + (imageWidth - 217) / 2, topPos + 30, 0,0,217,49,310,70,310,70);
    }

    /**
     * Works in panel-relative coordinates because extractRenderState translates by leftPos and
     * topPos before calling it.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(imageWidth / 2f, 49f);
        graphics.pose().scale(.9f, .9f);
        graphics.centeredText(font, title, 0, 0, RavenNoteGui.TEXT);
        graphics.pose().popMatrix();
    }

    private void drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            graphics.text(font, line, x, y, color, false);
            y += 11;
        }
    }

    @Override
    public void onClose() { minecraft.setScreenAndShow(parentScreen); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Does not call super, so this pass draws only the title and the child widgets.
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
        for (GuiEventListener child : children()) {
            if (child instanceof Renderable renderable)
                renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The first child that takes the click gains focus, and every click is consumed so none
        // reaches the container base class.
        for (var child : children()) {
            if (child.mouseClicked(event, doubleClick)) { setFocused(child); return true; }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Every child receives the release, and the event is always consumed.
        for (var child : children()) child.mouseReleased(event);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags go only to the name field.
        return nameField.mouseDragged(event, dragX, dragY);
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        RavenNoteGui.hotbarBackground(graphics, width, height);
    }
}
