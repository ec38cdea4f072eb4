// Stand-in for Minecraft's Font: not the real class.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures text; draws nothing itself. Without glyph widths every character is
 * {@link #CHAR_WIDTH} pixels wide, bold ones one pixel more.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter.WidthProvider widths;
    private final StringSplitter splitter;

    /** A null width provider gives the fixed width per character. */
    public Font(StringSplitter.WidthProvider widths) {
        this.widths = widths != null ? widths : Font::fixedWidth;
        this.splitter = new StringSplitter(this.widths);
    }

    private static float fixedWidth(int codepoint, Style style) {
        return style != null && style.isBold() ? CHAR_WIDTH + 1 : CHAR_WIDTH;
    }

    public int width(String text) {
        return text == null ? 0 : (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedCharSequence text) {
        float[] total = {0};
        text.accept((index, style, codepoint) -> {
            total[0] += widths.getWidth(codepoint, style);
            return true;
        });
        return (int) Math.ceil(total[0]);
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitter.splitLines(text.getString(), maxWidth, Style.EMPTY)) {
            lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        }
        return lines;
    }

    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean shadow,
                                    boolean inverse, int backgroundColor) {
        return new PreparedText(plain(text), x, y, color);
    }

    public PreparedText prepare8xTextOutline(FormattedCharSequence text, float x, float y, int color) {
        return new PreparedText(plain(text), x, y, color);
    }

    /** The characters of a sequence, in order. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder builder = new StringBuilder();
        text.accept((index, style, codepoint) -> {
            builder.appendCodePoint(codepoint);
            return true;
        });
        return builder.toString();
    }

    /** Text laid out at a place, ready to draw. */
    public record PreparedText(String text, float x, float y, int color) {
    }
}
