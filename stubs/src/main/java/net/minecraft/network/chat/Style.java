// Stand-in for Minecraft's Style: not the real class.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/** Immutable text style; a null field means "inherit from the parent". */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    /**
     * Only colour, the five format flags and font are kept here, while the game's Style also
     * carries click and hover events and an insertion string.
     */
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final FontDescription font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.font = font;
    }

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    /**
     * Compared by value here, while the game's Style tests identity with EMPTY.
     */
    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withColor(ChatFormatting format) {
        return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
    }

    public Style withBold(Boolean v) {
        return new Style(color, v, italic, underlined, strikethrough, obfuscated, font);
    }

    public Style withItalic(Boolean v) {
        return new Style(color, bold, v, underlined, strikethrough, obfuscated, font);
    }

    public Style withUnderlined(Boolean v) {
        return new Style(color, bold, italic, v, strikethrough, obfuscated, font);
    }

    public Style withStrikethrough(Boolean v) {
        return new Style(color, bold, italic, underlined, v, obfuscated, font);
    }

    public Style withObfuscated(Boolean v) {
        return new Style(color, bold, italic, underlined, strikethrough, v, font);
    }

    public Style withFont(FontDescription f) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, f);
    }

    /** A colour replaces the colour; a format switches on; RESET clears everything. */
    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    /** This style with the parent's values filling what this one leaves unset. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, font != null ? font : parent.font);
    }

    // Raw values for the serializer (null = unset).
    Boolean rawBold() {
        return bold;
    }

    Boolean rawItalic() {
        return italic;
    }

    Boolean rawUnderlined() {
        return underlined;
    }

    Boolean rawStrikethrough() {
        return strikethrough;
    }

    Boolean rawObfuscated() {
        return obfuscated;
    }

    FontDescription rawFont() {
        return font;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(font, s.font));
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", font=" + font + "}";
    }
}
