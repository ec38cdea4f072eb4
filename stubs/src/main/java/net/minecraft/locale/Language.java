// Stand-in for Minecraft's Language: not the real class.
package net.minecraft.locale;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The translation table. The stand-in has none unless one is injected, so keys answer themselves. */
public class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> table;

    protected Language(Map<String, String> table) {
        this.table = new ConcurrentHashMap<>(table);
    }

    public static Language getInstance() {
        return instance;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String v = table.get(key);
        return v != null ? v : fallback;
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** Left-to-right only: the text's pieces, character by character, with their styles. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return sink -> text.visit((style, piece) -> FormattedCharSequence.forward(piece, style).accept(sink)
                ? Optional.empty() : FormattedText.STOP_ITERATION, Style.EMPTY).isEmpty();
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) {
        return texts.stream().map(this::getVisualOrder).toList();
    }
}
