/*
 * Renames the perch from a container screen on RavenPerchMenu that draws no slots, only a
 * background, a title and its own widgets. The text field is prefilled with the parent screen's
 * title. Confirm sends a RavenCageNamePayload holding the container id and the field's text, and
 * cancel or Escape return to the parent screen. Input handling is overridden so clicks and keys
 * reach only these widgets.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.menu.RavenPerchMenu;
import com.quavizo.ravenstower.network.RavenCageNamePayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public class RavenPerchNameScreen extends AbstractContainerScreen<RavenPerchMenu> {
    private static final Identifier BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/tower_name.png");
    private static final Identifier TITLE_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/tower_name_title.png");
    private EditBox nameField;
    private Button confirmButton;
    private final RavenPerchScreen parentScreen;

    public RavenPerchNameScreen(final RavenPerchMenu menu, final Inventory inventory, final RavenPerchScreen parentScreen) {
        super(menu, inventory, Component.translatable("gui.ravens_tower.perch.rename_title"), 300, 175);
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        // Read before super.init rebuilds the widgets, so text typed before a resize survives; on
        // the first init the parent's title is used.
        String previousName = nameField == null ? parentScreen.getTitle().getString() : nameField.getValue();
        super.init();
        nameField = new EditBox(font, leftPos + 46, topPos + 88, 208, 20, Component.translatable("gui.ravens_tower.tower_name.name_field"));
        nameField.setMaxLength(30);
		nameField.setValue(previousName);
        addRenderableWidget(nameField);
        confirmButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.ravens_tower.tower_name.confirm"),
                button -> submitName()).bounds(leftPos + 46, topPos + 114, 100, 20).build());
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.ravens_tower.tower_name.cancel"), button -> onClose())
                .bounds(leftPos + 154, topPos + 114, 100, 20).build());
		// The responder is set after confirmButton exists, and updateConfirmButton skips its work
		// while either widget is still null.
		nameField.setResponder(value -> updateConfirmButton());
		updateConfirmButton();
        setInitialFocus(nameField);
    }

    private void updateConfirmButton() {
        if (confirmButton != null && nameField != null) {
            // A name made only of whitespace keeps confirm disabled, but the text is sent
            // unstripped.
            confirmButton.active = !nameField.getValue().strip().isEmpty();
        }
    }

    private void submitName() {
        // Both the button and the keyboard path pass through this guard, so a disabled confirm
        // also blocks key submission. The screen stays open after sending.
        if (nameField == null
                || confirmButton == null
                || !confirmButton.active
                || minecraft.getConnection() == null) return;
		var payload = new RavenCageNamePayload(
				menu.containerId, nameField.getValue());
		minecraft.getConnection().send(payload.toVanillaServerbound());
    }

    @Override
    public boolean keyPressed(final KeyEvent keyEvent) {
        if (keyEvent.isEscape()) {
            onClose();
            return true;
        }
        // The two key codes checked here submit only while the field has focus.
        if ((keyEvent.key() == 40 || keyEvent.key() == 88) && nameField.isFocused()) {
			submitName();
            return true;
        }
        // The field gets the key first, and while it can take input the key stops there; the
        // container screen's own key handling runs only otherwise.
        return nameField.keyPressed(keyEvent) || nameField.canConsumeInput() || super.keyPressed(keyEvent);
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // The 600x350 background is scaled into the 300x175 panel, and the 310x70 title plaque
        // into 217x49, centred 30 pixels down.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight, 600, 350, 600, 350);
        graphics.blit(
                RenderPipelines.GUI_TEXTURED, TITLE_BACKGROUND, leftPos + (imageWidth - 217) / 2, topPos + 30, 0, 0, 217, 49, 310, 70, 310, 70);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		graphics.pose().pushMatrix();
		// Coordinates are relative to the panel because extractRenderState translates by leftPos
		// and topPos before calling this; y 49 lies inside the plaque, which spans 30 to 79.
		graphics.pose().translate(imageWidth / 2f, 49);
		graphics.pose().scale(.9f, .9f);
        graphics.centeredText(font, title, 0, 0, RavenNoteGui.TEXT);
		graphics.pose().popMatrix();
    }

	private void drawWrapped(final GuiGraphicsExtractor graphics, final Component text, final int x, int y, final int width,
			final int color) {
		for (var line : font.split(text, width)) {
			graphics.text(font, line, x, y, color, false);
			y += 11;
		}
	}

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parentScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the container rendering, so no slots or items are drawn, only the labels and
        // the child widgets.
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
        for (var child : children())
            if (child instanceof Renderable renderable)
                renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent mouseButtonEvent, final boolean doubleClick) {
        // The first child that takes the click gains focus. Clicks that miss every widget are
        // still reported as handled and go no further.
        for (var child : children()) {
            if (child.mouseClicked(mouseButtonEvent, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent mouseButtonEvent) {
        for (var child : children()) child.mouseReleased(mouseButtonEvent);
        return true;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent mouseButtonEvent, final double dx, final double dy) {
        // Only the name field receives drags.
        return nameField.mouseDragged(mouseButtonEvent, dx, dy);
    }

    /**
     * Replaces the usual dimmed backdrop with the shared hotbar background.
     */
    public void extractTransparentBackground(final GuiGraphicsExtractor g) {
        RavenNoteGui.hotbarBackground(g, width, height);
    }
}
