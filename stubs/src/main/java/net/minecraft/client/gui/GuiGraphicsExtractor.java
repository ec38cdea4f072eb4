// Stand-in for Minecraft's GuiGraphicsExtractor: not the real class.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Collects what a screen draws in one frame. Keeps no pixels: text, textures, items and the
 * tooltip are kept in lists so a frame's content can be read back.
 */
public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Identifier> textures = new ArrayList<>();
    private final List<ItemStack> items = new ArrayList<>();
    private final List<String> tooltip = new ArrayList<>();
    private ItemStack tooltipStack = ItemStack.EMPTY;
    private int scissorDepth;
    private int strata;

    public Matrix3x2fStack pose() {
        return pose;
    }

    // ---- text -------------------------------------------------------------------------------

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) texts.add(new DrawnText(text, x, y, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) texts.add(new DrawnText(text.getString(), x, y, color));
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text != null) texts.add(new DrawnText(Font.plain(text), x, y, color));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, shadow);
            y += font.lineHeight;
        }
    }

    // ---- textures and shapes ------------------------------------------------------------------

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // Only the texture id is recorded and position, UV and size are ignored, whereas the game
        // draws that region of the texture.
        textures.add(texture);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        textures.add(texture);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        textures.add(sprite);
    }

    /**
     * Empty here, so shapes leave no trace in the read-back lists, unlike the game, which fills
     * the rectangle.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    /**
     * Only the nesting depth is counted. Nothing recorded afterwards is clipped to the rectangle,
     * unlike the game, which clips drawing to it.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissorDepth++;
    }

    public void disableScissor() {
        if (scissorDepth == 0) throw new IllegalStateException("Scissor stack underflow");
        scissorDepth--;
    }

    /** Starts a new layer drawn over everything before it. */
    public void nextStratum() {
        strata++;
    }

    // ---- items and tooltips -------------------------------------------------------------------

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) items.add(stack);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        tooltip.clear();
        tooltip.add(text.getString());
        tooltipStack = ItemStack.EMPTY;
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        tooltip.clear();
        for (FormattedCharSequence line : lines) tooltip.add(Font.plain(line));
        tooltipStack = ItemStack.EMPTY;
    }

    /** The item's tooltip: its name and the lines the tooltip listeners add. */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        tooltip.clear();
        for (Component line : Screen.getTooltipFromItem(Minecraft.getInstance(), stack)) tooltip.add(line.getString());
        tooltipStack = stack;
    }

    // ---- read back ----------------------------------------------------------------------------

    /** The drawn strings, in order. */
    public List<String> strings() {
        List<String> strings = new ArrayList<>();
        for (DrawnText text : texts) strings.add(text.text());
        return strings;
    }

    public List<Identifier> textures() {
        return Collections.unmodifiableList(textures);
    }

    /** The tooltip lines set for the next frame. */
    public List<String> tooltip() {
        return Collections.unmodifiableList(tooltip);
    }

    public record DrawnText(String text, int x, int y, int color) {
    }
}
