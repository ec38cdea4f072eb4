// Stand-in for Minecraft's ComponentContents: not the real interface.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component says by itself (its siblings aside): plain text or a translation. */
public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer);

    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
