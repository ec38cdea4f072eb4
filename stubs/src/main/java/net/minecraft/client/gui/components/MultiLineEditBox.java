// Stand-in for Minecraft's MultiLineEditBox: not the real class.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A text area: its value (at most the character limit), wrapped to its width when drawn. */
public class MultiLineEditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 42;
    private static final int KEY_ENTER = 40;
    private final Font font;
    private final Component placeholder;
    private final int textColor;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener;
    private double scroll;

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component message, Component placeholder,
                             int textColor) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.textColor = textColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getValue() {
        return value;
    }

    /** Sets the value, cut to the character limit; the listener hears of a change. */
    public void setValue(String newValue) {
        String cut = newValue.length() > characterLimit ? newValue.substring(0, characterLimit) : newValue;
        if (cut.equals(value)) return;
        value = cut;
        if (valueListener != null) valueListener.accept(value);
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        characterLimit = limit;
        if (value.length() > limit) setValue(value);
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) return false;
        if (event.key() == KEY_BACKSPACE) {
            if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            return true;
        }
        if (event.key() == KEY_ENTER) {
            // The newline always goes at the end, because this stub has no cursor and takes no
            // typed characters, unlike Minecraft's text area.
            setValue(value + "\n");
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean inside = visible && isMouseOver(event.x(), event.y());
        setFocused(inside);
        return inside;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return visible && isFocused();
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return visible && isFocused();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        // Scroll is only kept from going below zero, while Minecraft's scroll areas also cap it at
        // the content's maximum.
        scroll = Math.max(0, scroll - scrollY * font.lineHeight);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && !isFocused()) {
            if (placeholder != null) graphics.text(font, placeholder, getX(), getY(), textColor, false);
            return;
        }
        graphics.textWithWordWrap(font, Component.literal(value), getX(), getY() - (int) scroll, width, textColor, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }

    public static final class Builder {
        private int x;
        private int y;
        private int textColor = 0xFFE0E0E0;
        private Component placeholder;

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        /**
         * This setter and the next two store nothing, so shadow, cursor colour, background and
         * decorations never affect drawing here, unlike Minecraft's builder.
         */
        public Builder setTextShadow(boolean shadow) {
            return this;
        }

        public Builder setCursorColor(int color) {
            return this;
        }

        public Builder setShowBackground(boolean show) {
            return this;
        }

        public Builder setShowDecorations(boolean show) {
            return this;
        }

        public Builder setPlaceholder(Component placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, x, y, width, height, message, placeholder, textColor);
        }
    }
}
