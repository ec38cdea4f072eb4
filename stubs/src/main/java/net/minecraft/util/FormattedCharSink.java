// Stand-in for Minecraft's FormattedCharSink: not the real interface.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Takes one styled code point; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codepoint);
}
