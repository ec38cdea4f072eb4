// Stand-in for Minecraft's TranslatableContents: not the real class.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * A translation key with arguments. Resolved through Language: the translation (or the fallback)
 * has its %s / %1$s slots filled with the arguments. With neither, the key itself is shown,
 * followed by the arguments in brackets, e.g. "message.x[Tower, 3]".
 */
public final class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = Objects.requireNonNull(key);
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        String pattern = language.has(key) ? language.getOrDefault(key) : fallback;
        List<FormattedText> parts = new ArrayList<>();
        // This differs from the game, which uses the key itself as the pattern here and shows no
        // bracketed arguments.
        if (pattern == null) {
            parts.add(FormattedText.of(key));
            if (args.length > 0) {
                parts.add(FormattedText.of("["));
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) parts.add(FormattedText.of(", "));
                    parts.add(argText(i));
                }
                parts.add(FormattedText.of("]"));
            }
            return parts;
        }
        StringBuilder literal = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                literal.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                literal.append('%');
                i++;
            } else if (d == 's') {
                flush(literal, parts);
                parts.add(argText(next++));
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    flush(literal, parts);
                    parts.add(argText(Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    literal.append(c);
                }
            } else {
                // An unknown % sequence stays literal in this stub, while the game treats it as a
                // format error and shows the raw pattern.
                literal.append(c);
            }
        }
        flush(literal, parts);
        return parts;
    }

    private static void flush(StringBuilder literal, List<FormattedText> parts) {
        if (literal.length() > 0) {
            parts.add(FormattedText.of(literal.toString()));
            literal.setLength(0);
        }
    }

    private FormattedText argText(int index) {
        // An index outside the arguments gives empty text in this stub, while the game treats it
        // as a format error and shows the raw pattern instead.
        if (index < 0 || index >= args.length) return FormattedText.of("");
        Object arg = args[index];
        return arg instanceof Component c ? c : FormattedText.of(String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args));
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
