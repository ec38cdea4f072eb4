// Stand-in for Minecraft's StringSplitter: not the real class.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Measures, cuts and wraps text by the width its provider gives each character. */
public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    /**
     * Section-sign formatting codes are measured here as ordinary characters in the empty style.
     * Minecraft instead reads them as style changes and gives the codes no width.
     */
    public float stringWidth(String text) {
        return width(text, Style.EMPTY);
    }

    /** The width of styled text: each piece measured with its own style. */
    public float stringWidth(FormattedText text) {
        float[] total = {0};
        text.visit((style, piece) -> {
            total[0] += width(piece, style);
            return Optional.empty();
        }, Style.EMPTY);
        return total[0];
    }

    private float width(String text, Style style) {
        float total = 0;
        for (int i = 0; i < text.length(); ) {
            int codepoint = text.codePointAt(i);
            total += widthProvider.getWidth(codepoint, style);
            i += Character.charCount(codepoint);
        }
        return total;
    }

    /** The length of the longest start of the text that fits in maxWidth. */
    private int headLength(String text, int maxWidth, Style style) {
        float total = 0;
        int i = 0;
        while (i < text.length()) {
            int codepoint = text.codePointAt(i);
            total += widthProvider.getWidth(codepoint, style);
            if (total > maxWidth) break;
            i += Character.charCount(codepoint);
        }
        return i;
    }

    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        return text.substring(0, headLength(text, maxWidth, style));
    }

    public String plainTailByWidth(String text, int maxWidth, Style style) {
        float total = 0;
        int i = text.length();
        while (i > 0) {
            int codepoint = text.codePointBefore(i);
            total += widthProvider.getWidth(codepoint, style);
            if (total > maxWidth) break;
            i -= Character.charCount(codepoint);
        }
        return text.substring(i);
    }

    /**
     * The result is plain text and the source's styles are dropped, unlike Minecraft, which keeps
     * each piece's style in the cut text.
     */
    public FormattedText headByWidth(FormattedText text, int maxWidth, Style style) {
        return FormattedText.of(plainHeadByWidth(text.getString(), maxWidth, style));
    }

    /** Wraps at spaces (a word longer than a line is cut) and at line breaks. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String line : splitLines(text.getString(), maxWidth, style)) {
            lines.add(FormattedText.of(line));
        }
        return lines;
    }

    public List<String> splitLines(String text, int maxWidth, Style style) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (true) {
                int fits = headLength(rest, Math.max(0, maxWidth), style);
                if (fits >= rest.length()) {
                    lines.add(rest);
                    break;
                }
                int cut = rest.lastIndexOf(' ', fits);
                int next;
                if (cut > 0) {
                    next = cut + 1;
                } else {
                    cut = Math.max(1, fits);
                    next = cut;
                }
                lines.add(rest.substring(0, cut));
                rest = rest.substring(next);
            }
        }
        return lines;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codepoint, Style style);
    }
}
