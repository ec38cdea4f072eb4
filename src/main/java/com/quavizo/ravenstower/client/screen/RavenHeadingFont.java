/*
 * A Font that reports and draws all text as bold and never with a shadow by handing each call to a
 * wrapped font. Rendering and width methods restyle the text before passing it on. Wrapping,
 * truncation and width of FormattedText go through a StringSplitter whose per-character width is
 * the wrapped font's bold width, so line breaks match the bold glyphs actually drawn.
 */
package com.quavizo.ravenstower.client.screen;

import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

// Wraps a font so that all measured and rendered text is bold and without shadow.
final class RavenHeadingFont extends Font {
    private final Font original;
    private final StringSplitter boldSplitter;

    RavenHeadingFont(Font original) {
        // Null is passed to the base constructor; the overrides below send their work to original
        // or boldSplitter.
        super(null);
        this.original = original;
        // Each code point is measured as a one-character literal in its own style with bold forced
        // on, so bold's extra width counts toward every break.
        boldSplitter = new StringSplitter((codepoint, style) -> original.width(
                Component.literal(new String(Character.toChars(codepoint))).withStyle(style.withBold(true))));
    }

    private FormattedCharSequence bold(FormattedCharSequence text) {
        // A lazy view that rewrites each visited code point's style to bold without copying the
        // sequence.
        return sink -> text.accept((index, style, codepoint) -> sink.accept(index, style.withBold(true), codepoint));
    }

    @Override
    public int width(String text) {
        return original.width(Component.literal(text).withStyle(Style.EMPTY.withBold(true)));
    }

    @Override
    public int width(FormattedText text) {
        // The splitter returns a float, which is rounded up so fractional widths never
        // under-report; for example, 10.2 becomes 11.
        return (int) Math.ceil(boldSplitter.stringWidth(text));
    }

    @Override
    public int width(FormattedCharSequence text) {
        return original.width(bold(text));
    }

    @Override
    public String plainSubstrByWidth(String text, int width) {
        return boldSplitter.plainHeadByWidth(text, width, Style.EMPTY.withBold(true));
    }

    public String plainSubstrByWidth(String text, int width, boolean tail) {
        // With tail set, text is kept from the end instead of the start.
        return tail
                ? boldSplitter.plainTailByWidth(text, width, Style.EMPTY.withBold(true))
                : plainSubstrByWidth(text, width);
    }

    public StringSplitter getSplitter() {
        return boldSplitter;
    }

    public PreparedText prepareText(
            String text, float x, float y, int color, boolean shadow, int background) {
        // The shadow argument is ignored; shadow and inverse are both passed as false.
        return original.prepareText(
                FormattedCharSequence.forward(text, Style.EMPTY.withBold(true)),
                x,
                y,
                color,
                false,
                false,
                background);
    }

    @Override
    public PreparedText prepareText(
            FormattedCharSequence text,
            float x,
            float y,
            int color,
            boolean shadow,
            boolean inverse,
            int background) {
        // The caller's inverse flag is kept, but shadow is always forced off.
        return original.prepareText(bold(text), x, y, color, false, inverse, background);
    }

    public List<FormattedText> splitIgnoringLanguage(FormattedText text, int width) {
        return boldSplitter.splitLines(text, width, Style.EMPTY.withBold(true));
    }

    @Override
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        // Lines are broken by bold width first, then reordered into the language's visual order.
        return Language.getInstance().getVisualOrder(splitIgnoringLanguage(text, width));
    }

    public int wordWrapHeight(FormattedText text, int width) {
        // Uses a fixed 9 pixels per wrapped line.
        return splitIgnoringLanguage(text, width).size() * 9;
    }

    public FormattedText substrByWidth(FormattedText text, int width) {
        return boldSplitter.headByWidth(text, width, Style.EMPTY.withBold(true));
    }

    @Override
    public PreparedText prepare8xTextOutline(
            FormattedCharSequence text, float x, float y, int color) {
        return original.prepare8xTextOutline(bold(text), x, y, color);
    }
}
