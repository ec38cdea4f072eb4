/*
 * Client screen for composing a raven note: a heading box and a body box drawn at reduced scale
 * over a desk background, with sign, finish and exit buttons. init lays out everything from the
 * panel size and runs again on every rebuild, keeping the typed text, heading, signed and
 * discard-confirm state. Mouse, drag, scroll and render calls divide coordinates by the scale
 * factors before reaching the edit boxes, so their hit tests match where they are drawn. submit
 * sends one payload and locks resending for 40 ticks, and closing with content first shows a
 * discard confirmation.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.menu.RavenWritingMenu;
import com.quavizo.ravenstower.message.RavenNote;
import com.quavizo.ravenstower.network.RavenWriteNotePayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class RavenWritingScreen extends AbstractContainerScreen<RavenWritingMenu> {
    private MultiLineEditBox text;
    private MultiLineEditBox heading;
    /**
     * Toggled by the sign button and kept across rebuilds. It is sent with the payload, and while
     * true a signature of the player's name is drawn under the sheet.
     */
    private boolean signed;
    /**
     * While true, init hides and disables the normal widgets and adds confirm and cancel buttons,
     * and input and rendering skip both edit boxes.
     */
    private boolean confirmDiscard;
    /**
     * Set by submit and cleared by containerTick after 40 ticks. While set, finish stays inactive
     * and onClose does nothing.
     */
    private boolean submitting;
    private int submitTicks;
    private RavenNoteGui.FrameButton finish;
    private RavenNoteGui.FrameButton sign;
    /**
     * Layout rectangles in unscaled screen pixels, recomputed by every init. The textX to textH
     * rectangle is the body's click and scroll area.
     */
    private int sheetX, sheetY, sheetW, sheetH, sideX, sideW, textX, textY, textW, textH;
    /**
     * The body box is placed at textX / TEXT_SCALE so that it lands back near textX once drawn
     * under this scale. For example, textX 100 gives a box x of 138, drawn at about 99.4.
     */
    private static final float TEXT_SCALE = 0.72f;
    /**
     * Set when a left click lands in the body, so later drag and release events go to the body
     * box.
     */
    private boolean editingDrag;
    private boolean headingDrag;
    private int headingX, headingY, headingW, headingH;
    private int headingTextX, headingTextY, headingTextW;
    private int counterY;
    private static final float HEADING_SCALE = 0.75f;

    public RavenWritingScreen(RavenWritingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, panelWidth(), panelHeight());
    }

    private static int panelHeight() {
        // Takes the smallest of 340, 92% of the scaled height, and the height that keeps a
        // 1461:1077 aspect within the width minus 16. For a 480x270 window that is min(340, 248,
        // 342) = 248.
        return Math.min(340, Math.min(
                (int) (Minecraft.getInstance().getWindow().getGuiScaledHeight() * 0.92),
                (int) ((Minecraft.getInstance().getWindow().getGuiScaledWidth() - 16) * 1077f / 1461f)));
    }

    private static int panelWidth() {
        // Derived from the height so the panel keeps the 1461:1077 ratio of the background image.
        // A height of 248 gives a width of 336.
        return (int) (panelHeight() * 1461f / 1077f);
    }

    @Override
    protected void init() {
        // The edit boxes are replaced below, so their contents are read first and restored with
        // setValue. This keeps text when the window resizes or the discard modal is toggled.
        String previous = text == null ? "" : text.getValue();
        String previousHeading = heading == null ? "" : heading.getValue();
        super.init();
        sheetX = leftPos + (int) (imageWidth * 0.08); sheetY = topPos + (int) (imageHeight * 0.12);
        sheetW = (int) (imageWidth * 0.46); sheetH = (int) (imageHeight * 0.75);
        sideX = leftPos + (int) (imageWidth * 0.59); sideW = (int) (imageWidth * 0.30);
        // The heading frame is 1.2 times the side column width and takes its height from the
        // 529:257 image ratio. Centering it on the column makes it overhang both sides.
        headingW = Math.round(sideW * 1.2f); headingH = Math.round(headingW * 257f / 529f);
        headingX = sideX + (sideW - headingW) / 2; headingY = topPos + (int) (imageHeight * 0.25) - 10;
        headingTextX = headingX + Math.round(headingW * 0.10f); headingTextY = headingY + Math.round(headingH * 0.15f);
        headingTextW = Math.round(headingW * 0.8f);
        // Like the body box, the heading box is positioned and sized in coordinates divided by
        // HEADING_SCALE, because it is drawn under a 0.75 scale.
        heading = MultiLineEditBox.builder()
                .setX((int) (headingTextX / HEADING_SCALE)).setY((int) (headingTextY / HEADING_SCALE))
                .setTextColor(0xFF33291E).setTextShadow(false).setCursorColor(0xFF33291E).setShowBackground(false).setShowDecorations(false)
                .setPlaceholder(Component.translatable("gui.ravens_tower.note.heading"))
                .build(new RavenHeadingFont(font), (int) (headingTextW / HEADING_SCALE), (int) (headingH * 0.7f / HEADING_SCALE),
                        Component.translatable("gui.ravens_tower.note.heading"));
        heading.setCharacterLimit(30); heading.setValue(previousHeading); addWidget(heading);

        textX = sheetX + (int) (sheetW * 0.11); textY = sheetY + (int) (sheetH * 0.08);
        textW = (int) (sheetW * 0.78); textH = (int) (sheetH * 0.77);
        text = MultiLineEditBox.builder()
                .setX((int) (textX / TEXT_SCALE)).setY((int) (textY / TEXT_SCALE))
                .setTextColor(0xFF33291E).setTextShadow(false).setCursorColor(0xFF33291E).setShowBackground(false).setShowDecorations(false)
                .setPlaceholder(Component.translatable("gui.ravens_tower.note.write_here"))
                .build(font, (int) (textW / TEXT_SCALE), (int) (textH / TEXT_SCALE), Component.translatable("gui.ravens_tower.note.text"));
        text.setCharacterLimit(RavenNote.MAX_CHARACTERS); text.setValue(previous); addWidget(text);

        // Buttons stack under the heading frame. Each step is the button height plus 2 to 5
        // pixels. For a 336x248 panel, sideW is 100, bw 82 and bh 27, and the spacing is
        // round(2.976) = 3, so gap is 30.
        int bw = Math.round(sideW * 0.82f), bx = sideX + (sideW - bw) / 2, y = headingY + headingH + Math.round(imageHeight * 0.045f);
        int bh = Math.round(bw * 106f / 328f); int gap = bh + Math.min(5, Math.max(2, Math.round(imageHeight * 0.012f)));
        // The character counter sits 6 pixels below the third button.
        counterY = y + gap * 2 + bh + 6;
        sign = addRenderableWidget(new RavenNoteGui.FrameButton(bx, y, bw, bh, Component.translatable("gui.ravens_tower.note.sign"),
                () -> { signed = !signed; sign.selected = signed; }));
        sign.selected = signed;
        finish = addRenderableWidget(new RavenNoteGui.FrameButton(bx, y + gap, bw, bh, Component.translatable("gui.ravens_tower.note.finish"), this::submit));
        addRenderableWidget(new RavenNoteGui.FrameButton(bx, y + gap * 2, bw, bh, Component.translatable("gui.ravens_tower.note.exit"), this::onClose));
        // Every FrameButton added so far is restyled with the desk button texture and its 328x106
        // frame size.
        for (GuiEventListener child : children()) if (child instanceof RavenNoteGui.FrameButton button) {
            button.frameTexture = "writing_desk_buttons"; button.frameWidth = 328; button.frameHeight = 106; button.labelScale = 0.85f;
        }
        // Finish is enabled only when nothing is being submitted and the text is not blank. The
        // listener below keeps this true as the user types.
        finish.active = !submitting && !previous.isBlank();
        text.setValueListener(value -> {
            if (finish != null) finish.active = !submitting && !value.isBlank();
        });
        // All widgets, edit boxes included, are hidden first. The two modal buttons are added
        // afterwards, so only they remain visible and active.
        if (confirmDiscard) {
            for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget) {
                widget.visible = false;
                widget.active = false;
            }
            int x = RavenNoteGui.modalX(width), w = RavenNoteGui.modalWidth(width), by = (height - 140) / 2 + 93;
            int confirmW = Math.round(((w - 50) / 2f) * 0.80f), confirmX = x + (w - (confirmW * 2 + 6)) / 2;
            // Confirm calls super.onClose directly, skipping this class's discard check so it
            // cannot loop back into the modal.
            addRenderableWidget(Button.builder(Component.translatable("gui.ravens_tower.note.confirm"), b -> super.onClose()).bounds(confirmX, by, confirmW, 16).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.ravens_tower.note.cancel"), b -> {
                confirmDiscard = false;
                rebuildWidgets();
            }).bounds(confirmX + confirmW + 6, by, confirmW, 16).build());
        } else setInitialFocus(text);
    }

    private void submit() {
        // The send is ignored on a repeat click, on text that is blank after sanitizing, or when
        // there is no connection.
        if (submitting || text == null || RavenNote.sanitize(text.getValue()).isBlank()
                || minecraft.getConnection() == null) return;
        submitting = true;
        submitTicks = 0;
        finish.active = false;
        // The payload carries the raw heading and text values; sanitizing above only decides
        // whether to send.
        minecraft.getConnection().send(new RavenWriteNotePayload(menu.containerId,
                heading.getValue(), text.getValue(), signed).toVanillaServerbound());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // If no reply closes the screen within 40 ticks, finish is enabled again based on the
        // current text.
        if (submitting && ++submitTicks >= 40) {
            submitting = false;
            finish.active = text != null && !RavenNote.sanitize(text.getValue()).isBlank();
        }
    }

    @Override
    public void onClose() {
        // The branches run in order. While submitting, the call is ignored. In confirm mode,
        // closing acts as cancel. If both text and heading are blank, the screen closes at once.
        // Otherwise the discard modal opens.
        if (submitting) return;
        if (confirmDiscard) { confirmDiscard = false; rebuildWidgets(); }
        else if (text == null || text.getValue().isBlank() && heading.getValue().isBlank()) super.onClose();
        else { confirmDiscard = true; rebuildWidgets(); }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape always routes through onClose, so it follows the same discard rules as the exit
        // button.
        if (event.isEscape()) { onClose(); return true; }
        if (confirmDiscard) return super.keyPressed(event);
        // Keys for a focused box are consumed even if the box ignores them. The container screen's
        // own key handling, such as the inventory key closing it, never sees keys typed into a
        // box.
        if (heading.isFocused()) { heading.keyPressed(event); return true; }
        if (text.isFocused()) { text.keyPressed(event); return true; }
        return super.keyPressed(event);
    }

    // Maps a screen-space event into the scaled coordinate space of the text box.
    private net.minecraft.client.input.MouseButtonEvent textEvent(net.minecraft.client.input.MouseButtonEvent e) {
        return new net.minecraft.client.input.MouseButtonEvent(e.x() / TEXT_SCALE, e.y() / TEXT_SCALE, e.buttonInfo());
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent e, boolean doubleClick) {
        // The body is tested in screen coordinates before any widget, and the click is then passed
        // on in the box's scaled coordinates.
        if (!confirmDiscard && e.x() >= textX && e.x() < textX + textW && e.y() >= textY && e.y() < textY + textH) {
            setFocused(text); heading.setFocused(false); editingDrag = e.button() == 0;
            return text.mouseClicked(textEvent(e), doubleClick);
        }
        // The heading's clickable area spans the text column horizontally and the frame minus a
        // 5-pixel inset vertically.
        if (!confirmDiscard && e.x() >= headingTextX && e.x() < headingTextX + headingTextW && e.y() >= headingY + 5 && e.y() < headingY + headingH - 5) {
            setFocused(heading); text.setFocused(false); editingDrag = false; headingDrag = e.button() == 0;
            return heading.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(e.x() / HEADING_SCALE, e.y() / HEADING_SCALE, e.buttonInfo()), doubleClick);
        }
        editingDrag = false; headingDrag = false;
        if (!confirmDiscard) {
            // Both boxes are hidden while the default handler runs, so its child dispatch cannot
            // hand them an unscaled click. Visibility is restored right after.
            text.setFocused(false); heading.setFocused(false); text.visible = false; heading.visible = false;
            boolean handled = super.mouseClicked(e, doubleClick); text.visible = !confirmDiscard; heading.visible = !confirmDiscard; return handled;
        }
        return super.mouseClicked(e, doubleClick);
    }

    /**
     * Dims the whole screen behind the panel.
     */
    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0xA0000000);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent e, double dx, double dy) {
        // A drag goes only to the box that received the press, with its deltas scaled the same way
        // as its position.
        if (headingDrag && !confirmDiscard) return heading.mouseDragged(new net.minecraft.client.input.MouseButtonEvent(e.x() / HEADING_SCALE, e.y() / HEADING_SCALE, e.buttonInfo()), dx / HEADING_SCALE, dy / HEADING_SCALE);
        if (editingDrag && !confirmDiscard) return text.mouseDragged(textEvent(e), dx / TEXT_SCALE, dy / TEXT_SCALE);
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent e) {
        // Releasing ends whichever drag is active, checking the heading first.
        if (headingDrag) { headingDrag = false; return heading.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(e.x() / HEADING_SCALE, e.y() / HEADING_SCALE, e.buttonInfo())); }
        if (editingDrag) { editingDrag = false; return text.mouseReleased(textEvent(e)); }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // In confirm mode every scroll is swallowed. The heading's scroll area is the whole frame,
        // unlike its click area.
        if (confirmDiscard) return true;
        if (x >= headingX && x < headingX + headingW && y >= headingY && y < headingY + headingH)
            return heading.mouseScrolled(x / HEADING_SCALE, y / HEADING_SCALE, sx, sy);
        if (x >= textX && x < textX + textW && y >= textY && y < textY + textH)
            return text.mouseScrolled(x / TEXT_SCALE, y / TEXT_SCALE, sx, sy);
        return super.mouseScrolled(x, y, sx, sy);
    }
    /**
     * Default labels are suppressed; the title is drawn in extractBackground instead.
     */
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {}
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        super.extractBackground(g, mx, my, partial);
        // Pieces are drawn in order, each over the last, so the paper fill sits under the heading
        // frame image and the framed paper under the note image.
        RavenNoteGui.image(g, "archiv_background", leftPos, topPos, imageWidth, imageHeight, 1461, 1077);
        RavenNoteGui.fittedText(g, title.copy().withStyle(ChatFormatting.BOLD), sideX, sheetY, sideW, RavenNoteGui.TEXT);
        RavenNoteGui.paper(g, headingX + Math.round(headingW * 0.045f), headingY + Math.round(headingH * 0.07f), Math.round(headingW * 0.91f), Math.round(headingH * 0.86f));
        RavenNoteGui.image(g, "writing_desk_personalized_heading", headingX, headingY, headingW, headingH, 529, 257);
        RavenNoteGui.framedPaper(g, sheetX, sheetY, sheetW, sheetH);
        RavenNoteGui.image(g, "writing_desk_note", sheetX, sheetY, sheetW, sheetH, 451, 582);
        if (signed && minecraft.player != null) {
            g.pose().pushMatrix();
            // The signature starts at the body text column, 88% of the way down the sheet, at the
            // same 0.72 scale as the body.
            g.pose().translate(textX, sheetY + sheetH * 0.88f);
            g.pose().scale(0.72f, 0.72f);
            g.text(font, RavenNoteGui.signature(minecraft.player.getGameProfile().name()), 0, 0, 0xFF403020, false);
            g.pose().popMatrix();
        }
        if (text != null) {
            // The counter shows the raw value length against a fixed 1000.
            RavenNoteGui.fittedText(g, Component.literal(text.getValue().length() + " / 1000"), sideX, counterY, sideW, 0xFFBDAF94);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // The edit boxes were added with addWidget, not as renderables, so they are drawn here
        // under their own scales, with mouse positions divided to match.
        super.extractRenderState(g, mx, my, partial);
        if (!confirmDiscard && text != null) {
            g.pose().pushMatrix();
            g.pose().scale(TEXT_SCALE, TEXT_SCALE);
            text.extractRenderState(g, (int) (mx / TEXT_SCALE), (int) (my / TEXT_SCALE), partial);
            g.pose().popMatrix();
        }
        if (!confirmDiscard && heading != null) {
            g.pose().pushMatrix();
            g.pose().scale(HEADING_SCALE, HEADING_SCALE);
            heading.extractRenderState(g, (int) (mx / HEADING_SCALE), (int) (my / HEADING_SCALE), partial);
            g.pose().popMatrix();
        }
        if (confirmDiscard) {
            // The modal goes on a new stratum above the panel. The visible buttons are drawn again
            // after it, so they appear on top of the modal.
            g.nextStratum();
            RavenNoteGui.centeredModal(g, width, height, Component.translatable("gui.ravens_tower.note.discard_question"));
            for (GuiEventListener child : children()) if (child instanceof Button button && button.visible) button.extractRenderState(g, mx, my, partial);
        }
    }
}
