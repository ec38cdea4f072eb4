/*
 * A rename dialog opened from RavenExpeditionScreen on the same menu. Its edit box starts with the
 * parent's title, and confirming sends a RavenCageNamePayload with the menu's container id and the
 * typed text to the server. Cancel, Escape and onClose all return to the parent screen instead of
 * closing the container. Rendering and mouse input bypass the container base class: only the title
 * label and the widgets are drawn, and clicks, releases and drags go to the child widgets alone.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.menu.RavenExpeditionMenu;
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

public class RavenExpeditionNameScreen extends AbstractContainerScreen<RavenExpeditionMenu> {
    private static final Identifier BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/tower_name.png");
    private static final Identifier TITLE_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/tower_name_title.png");
    private EditBox nameField;
    private Button confirmButton;
    private final RavenExpeditionScreen parentScreen;

    public RavenExpeditionNameScreen(
            RavenExpeditionMenu menu, Inventory inventory, RavenExpeditionScreen parentScreen) {
        super(
                menu,
                inventory,
                Component.translatable("gui.ravens_tower.perch.rename_title"),
                300,
                175);
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        // The name is read before the widgets are rebuilt. On the first init it copies the parent
        // screen's title. On a later init, such as after a resize, it keeps whatever the user had
        // typed into the old field.
        String previousName = nameField == null ? parentScreen.getTitle().getString() : nameField.getValue();
        super.init();
        nameField = new EditBox(
                font,
                leftPos + 46,
                topPos + 88,
                208,
                20,
                Component.translatable("gui.ravens_tower.tower_name.name_field"));
        // The limit is set before setValue so that a parent title longer than 30 characters is cut
        // to the limit, not stored whole.
        nameField.setMaxLength(30);
        nameField.setValue(previousName);
        addRenderableWidget(nameField);
        confirmButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.ravens_tower.tower_name.confirm"),
                button -> submitName())
                .bounds(leftPos + 46, topPos + 114, 100, 20)
                .build());
        addRenderableWidget(Button.builder(
                Component.translatable("gui.ravens_tower.tower_name.cancel"),
                button -> onClose())
                .bounds(leftPos + 154, topPos + 114, 100, 20)
                .build());
        // The responder is attached only after both widgets exist, so every edit recomputes
        // whether confirm is enabled. The call below sets the state for the prefilled value.
        nameField.setResponder(value -> updateConfirmButton());
        updateConfirmButton();
        setInitialFocus(nameField);
    }

    private void updateConfirmButton() {
        // Confirm stays disabled for blank input once whitespace is stripped; for example "   "
        // disables it, while " Raven " enables it.
        if (confirmButton != null && nameField != null) confirmButton.active = !nameField.getValue().strip().isEmpty();
    }

    private void submitName() {
        // All submit paths go through this check, so the key shortcut cannot send a blank name.
        // The screen stays open after sending.
        if (nameField != null && confirmButton != null && confirmButton.active && minecraft.getConnection() != null) {
            var payload = new RavenCageNamePayload(menu.containerId, nameField.getValue());
            minecraft.getConnection().send(payload.toVanillaServerbound());
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            onClose();
            return true;
        }
        // Key codes 40 or 88 submit only while the name field has focus.
        if ((event.key() == 40 || event.key() == 88) && nameField.isFocused()) {
            submitName();
            return true;
        }
        // When the field can take input, the key is swallowed even if the field did not use it.
        // This keeps typed letters from reaching the container's own key handling in super.
        return nameField.keyPressed(event)
                || nameField.canConsumeInput()
                || super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // The whole 600x350 texture is scaled into the 300x175 panel, which is half size.
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight, 600, 350, 600, 350);
        // The 310x70 title banner is shrunk to 217x49 and centered horizontally: (300 - 217) / 2 =
        // 41 pixels from the panel's left edge.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                TITLE_BACKGROUND,
                leftPos + (imageWidth - 217) / 2,
                topPos + 30,
                0,
                0,
                217,
                49,
                310,
                70,
                310,
                70);
    }

    /**
     * Coordinates are panel-relative, because extractRenderState translates to leftPos/topPos
     * before calling this. The title is centered at x = 150 and y = 49 and drawn at 90% size.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(imageWidth / 2F, 49F);
        graphics.pose().scale(0.9F, 0.9F);
        graphics.centeredText(font, title, 0, 0, RavenNoteGui.TEXT);
        graphics.pose().popMatrix();
    }

    private void drawWrapped(
            GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
        for (var line : font.split(text, width)) {
            graphics.text(font, line, x, y, color, false);
            y += 11;
        }
    }

    @Override
    public void onClose() {
        // The parent is shown again on the same menu, so the container itself is not closed here.
        minecraft.setScreenAndShow(parentScreen);
    }

    /**
     * This does not call super. It draws the panel-relative title and then every renderable child;
     * no slots or carried items are drawn by this method.
     */
    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
        for (var child : children()) {
            if (child instanceof Renderable renderable) {
                renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The first child that accepts the click gets focus. The method returns true even when no
        // child accepts, so clicks never reach the container's slot handling.
        for (var child : children()) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Every child receives the release, not just the focused one.
        for (var child : children()) child.mouseReleased(event);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drags go only to the name field, for selecting text with the mouse.
        return nameField.mouseDragged(event, dx, dy);
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        // Replaces the default backdrop with the dimming that leaves the hotbar strip visible.
        RavenNoteGui.hotbarBackground(graphics, width, height);
    }
}
