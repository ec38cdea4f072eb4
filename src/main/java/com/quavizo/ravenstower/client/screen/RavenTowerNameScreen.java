/*
 * Shows a container screen where the player types a name for a tower and submits it to the server.
 * The edit box takes up to 30 characters. Confirm is enabled only while the stripped text is not
 * empty, and both the button and the Enter-style keys go through submitName, which sends the
 * unstripped value with the menu's container id. The server's verdict comes back as an error code
 * on the menu, which extractLabels maps to a red message under the title. Re-running init keeps
 * the typed text.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.menu.RavenTowerNameMenu;
import com.quavizo.ravenstower.network.RavenTowerNamePayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public class RavenTowerNameScreen extends AbstractContainerScreen<RavenTowerNameMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath(
            "ravens_tower", "textures/gui/tower_name.png");
    private static final Identifier TITLE_BACKGROUND = Identifier.fromNamespaceAndPath(
            "ravens_tower", "textures/gui/tower_name_title.png");

    private EditBox nameField;
    private Button confirmButton;

    public RavenTowerNameScreen(RavenTowerNameMenu menu, Inventory inventory, Component title) {
        // The panel is 300 by 175 pixels.
        super(menu, inventory, title, 300, 175);
    }

    @Override
    protected void init() {
        // Read before the widgets are rebuilt, so text survives a re-init such as a window resize.
        String previousName = nameField == null ? "" : nameField.getValue();
        super.init();

        nameField = new EditBox(font, leftPos + 46, topPos + 88, 208, 20,
                Component.translatable("gui.ravens_tower.tower_name.name_field"));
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

        // The responder is attached after the confirm button exists, and the direct call sets its
        // state for the restored text.
        nameField.setResponder(value -> updateConfirmButton());
        updateConfirmButton();
        // The field starts focused, so typing goes straight into it.
        setInitialFocus(nameField);
    }

    private void updateConfirmButton() {
        if (confirmButton != null && nameField != null) {
            // Whitespace-only names keep confirm disabled.
            confirmButton.active = !nameField.getValue().strip().isEmpty();
        }
    }

    private void submitName() {
        // Also guards the key path, so a disabled confirm blocks submission by keyboard too.
        if (nameField == null || confirmButton == null || !confirmButton.active
                || minecraft.getConnection() == null) {
            return;
        }

        RavenTowerNamePayload payload = new RavenTowerNamePayload(
                menu.containerId, nameField.getValue());
        minecraft.getConnection().send(payload.toVanillaServerbound());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape is handled first, so it closes the screen even while the field has focus.
        if (event.isEscape()) {
            onClose();
            return true;
        }

        // Either of these key codes submits, but only while the field is focused.
        if ((event.key() == 40 || event.key() == 88) && nameField.isFocused()) {
            submitName();
            return true;
        }

        // Keys the field uses, and any key while it accepts input, stop here, so typed letters
        // never reach the container screen's own key handling.
        if (nameField.keyPressed(event) || nameField.canConsumeInput()) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        // The 600 by 350 texture is drawn at half size into the 300 by 175 panel.
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos,
                0.0F, 0.0F, imageWidth, imageHeight, 600, 350, 600, 350);

        // The 310 by 70 title plate is scaled to 217 by 49 and centred: (300 - 217) / 2 = 41.
        graphics.blit(RenderPipelines.GUI_TEXTURED, TITLE_BACKGROUND,
                leftPos + (imageWidth - 217) / 2, topPos + 30, 0.0F, 0.0F,
                217, 49, 310, 70, 310, 70);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.pose().pushMatrix();
        // Label coordinates are relative to the panel origin. The title is centred horizontally at
        // y 49 and enlarged by 1.2.
        graphics.pose().translate(imageWidth / 2f, 49f);
        graphics.pose().scale(1.2f, 1.2f);
        graphics.centeredText(font, title, 0, 0, RavenNoteGui.TEXT);
        graphics.pose().popMatrix();

        // Unknown codes, including the no-error state, map to null and draw nothing.
        String errorKey = switch (menu.getError()) {
            case RavenTowerNameMenu.ERROR_INVALID_NAME -> "gui.ravens_tower.tower_name.invalid_name";
            case RavenTowerNameMenu.ERROR_NAME_TAKEN -> "gui.ravens_tower.tower_name.name_taken";
            case RavenTowerNameMenu.ERROR_SEAL_UNAVAILABLE -> "gui.ravens_tower.tower_name.seal_unavailable";
            default -> null;
        };
        if (errorKey != null) {
            Component message = Component.translatable(errorKey);
            int textWidth = font.width(message);
            // Shrink the message to at most 6px line height and the panel's inner width.
            float scale = Math.min(6f / font.lineHeight,
                    (imageWidth - 64f) / Math.max(1, textWidth));
            // With a 9-pixel line height the cap is 6 / 9 = 0.67. A 400-pixel message is limited
            // to (300 - 64) / 400 = 0.59.
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(imageWidth / 2f, 83f);
                graphics.pose().scale(scale, scale);
                // Offsets by half the width and half the line height, so the message is centred on
                // (150, 83) at any scale.
                graphics.text(font, message, -textWidth / 2, -font.lineHeight / 2, 0xFFFF8888, false);
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    private void drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y,
                             int width, int color) {
        int lineY = y;
        for (FormattedCharSequence line : font.split(text, width)) {
            graphics.text(font, line, x, lineY, color, false);
            lineY += 11;
        }
    }
}
