/*
 * Static drawing helpers and colours shared by the raven screens. Texture names resolve to PNGs
 * under the mod's gui texture folder and are drawn as whole images scaled to a box. Other helpers
 * cover procedural paper panels, shrink-to-fit labels, two centred modal styles, a framed
 * clickable widget and the backdrop that keeps the hotbar visible.
 */
package com.quavizo.ravenstower.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class RavenNoteGui {
    private RavenNoteGui() {
    }

    static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath(
                "ravens_tower", "textures/gui/" + name + ".png");
    }

    static void image(
            GuiGraphicsExtractor graphics,
            String name,
            int x,
            int y,
            int w,
            int h,
            int tw,
            int th) {
        // Draws the full tw x th texture from its origin, scaled into the w x h box.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture(name),
                x,
                y,
                0,
                0,
                w,
                h,
                tw,
                th,
                tw,
                th);
    }

    static final int PAPER_TOP = 0xFFF0DDB4;
    static final int PAPER_BOTTOM = 0xFFD9BC86;
    static final int PAPER_EDGE = 0xFFAF8B57;
    static final int TEXT = 0xFFE7D9BE;

    static void paper(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fillGradient(x, y, x + w, y + h, PAPER_TOP, PAPER_BOTTOM);
        graphics.outline(x, y, w, h, PAPER_EDGE);
        // Adds 45 speckles at positions fixed by i, so the pattern is the same every frame. For
        // example, with w = 100 and i = 1, px = x + 2 + (80 mod 95) = x + 82. Math.max(1, …)
        // avoids modulo by zero on very small panels.
        for (int i = 0; i < 45; i++) {
            int px = x + 2 + Math.floorMod(i * 67 + 13, Math.max(1, w - 5));
            int py = y + 2 + Math.floorMod(i * 43 + 7, Math.max(1, h - 5));
            graphics.fill(px, py, px + 2, py + 1, 0x18A38452);
        }
    }

    static void fittedText(GuiGraphicsExtractor graphics, Component text, int x, int y, int w, int color) {
        var font = Minecraft.getInstance().font;
        // The label only ever shrinks and is centered in the w-wide box; for example, 200-pixel
        // text in w = 100 is drawn at half size.
        float scale = Math.min(1F, (float) w / Math.max(1, font.width(text)));
        graphics.pose().pushMatrix();
        graphics.pose().translate(x + w / 2F, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, -font.width(text) / 2, 0, color, false);
        graphics.pose().popMatrix();
    }

    static void framedPaper(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        // Insets the paper inside a frame by fixed proportions. For w = 200 and h = 100, it gives
        // paper at (x + 17, y + 4) with size 166x91.
        paper(graphics, x + (int) (w * 0.085), y + (int) (h * 0.045), (int) (w * 0.83), (int) (h * 0.91));
    }

    static Component signature(String name) {
        // The name is rendered in the mod's signature font resource.
        return Component.literal(name)
                .withStyle(style -> style.withFont(new net.minecraft.network.chat.FontDescription.Resource(
                        Identifier.fromNamespaceAndPath("ravens_tower", "signature"))));
    }

    static int modalX(int width) {
        // Centers the modal. A 400-wide screen gives width 300 and x 50; a 200-wide screen gives
        // width 176 and x 12.
        return (width - modalWidth(width)) / 2;
    }

    static int modalWidth(int width) {
        return Math.min(300, width - 24);
    }

    static void modal(GuiGraphicsExtractor graphics, int width, int height, Component message) {
        // Darkens the whole screen, then draws the 140-tall tower_name panel. The message is
        // word-wrapped with 22 pixels of padding on each side.
        graphics.fill(0, 0, width, height, 0xA0000000);
        int x = modalX(width), y = (height - 140) / 2, w = modalWidth(width);
        image(graphics, "tower_name", x, y, w, 140, 600, 350);
        graphics.textWithWordWrap(
                Minecraft.getInstance().font, message, x + 22, y + 30, w - 44, TEXT, false);
    }

    static void centeredModal(
            GuiGraphicsExtractor graphics, int width, int height, Component message) {
        graphics.fill(0, 0, width, height, 0xA0000000);
        int x = modalX(width), y = (height - 140) / 2, w = modalWidth(width);
        image(graphics, "tower_name", x, y, w, 140, 600, 350);
        var font = Minecraft.getInstance().font;
        // Wraps the text at w - 52, then centers the block vertically around y + 48. For 3 lines
        // with a line height of 9, drawing starts at y + 48 - 13 = y + 35. Each line is centered
        // horizontally by its own width.
        var lines = font.split(message, w - 52);
        int drawY = y + 48 - lines.size() * font.lineHeight / 2;
        for (var line : lines) {
            graphics.text(font, line, x + (w - font.width(line)) / 2, drawY, TEXT, false);
            drawY += font.lineHeight;
        }
    }

    /**
     * A clickable framed label. The texture, frame size, label scale and selected flag are
     * mutable, so callers can change them after construction.
     */
    static final class FrameButton extends AbstractWidget {
        private final Runnable action;
        boolean selected;
        String frameTexture = "archiv_delete_note_close";
        int frameWidth = 274;
        int frameHeight = 90;
        float labelScale = 1F;

        FrameButton(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label);
            this.action = action;
        }

        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            if (active) action.run();
        }

        public boolean keyPressed(KeyEvent event) {
            // Responds only to key codes 40 or 44 while active. It returns false otherwise so the
            // key can go to other handlers.
            if (!active
                    || event.key() != 40
                            && event.key() != 44) return false;
            action.run();
            return true;
        }

        protected void extractWidgetRenderState(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // A state-coloured fill, inset 5 pixels on the sides and 3 on top and bottom, is drawn
            // under the frame image. Its colour is chosen in priority order: inactive, selected,
            // hovered or focused, default.
            graphics.fill(
                    getX() + 5,
                    getY() + 3,
                    getX() + width - 5,
                    getY() + height - 3,
                    !active
                            ? 0xFF62676C
                            : selected
                                    ? 0xFF465D6C
                                    : isHoveredOrFocused() ? 0xFF384B59 : 0xFF28333C);
            image(
                    graphics,
                    frameTexture,
                    getX(),
                    getY(),
                    width,
                    height,
                    frameWidth,
                    frameHeight);
            var font = Minecraft.getInstance().font;
            // labelScale multiplies the shrink-to-fit factor, which keeps 9 pixels of padding on
            // each side. Vertical centering assumes an 8-pixel-tall label.
            float scale = labelScale * Math.min(
                    1F, (width - 18F) / Math.max(1, font.width(getMessage())));
            graphics.pose().pushMatrix();
            graphics.pose()
                    .translate(
                            getX() + width / 2F, getY() + (height - 8F * scale) / 2F);
            graphics.pose().scale(scale, scale);
            graphics.text(
                    font,
                    getMessage(),
                    -font.width(getMessage()) / 2,
                    0,
                    !active ? 0xFF777777 : selected ? 0xFF91CBEF : TEXT,
                    false);
            graphics.pose().popMatrix();
        }

        protected void updateWidgetNarration(
                net.minecraft.client.gui.narration.NarrationElementOutput output) {
            // Narration reads only the label, as a title.
            output.add(net.minecraft.client.gui.narration.NarratedElementType.TITLE, getMessage());
        }
    }

    // Dims the whole screen except the hotbar strip at the bottom center.
    static void hotbarBackground(GuiGraphicsExtractor graphics, int width, int height) {
        // The hotbar strip is 182 pixels wide (91 on each side of the centre) and 22 pixels tall,
        // clamped to the screen. One band is filled above it and one on each side of it.
        int top = Math.max(0, height - 22);
        int left = Math.max(0, width / 2 - 91);
        int right = Math.min(width, width / 2 + 91);
        graphics.fill(
                0,
                0,
                width,
                top,
                0xA0000000);
        graphics.fill(0, top, left, height, 0xA0000000);
        graphics.fill(right, top, width, height, 0xA0000000);
    }
}
