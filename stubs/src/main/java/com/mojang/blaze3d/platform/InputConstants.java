// Stand-in for Minecraft's InputConstants: not the real class.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * Keys by kind and code. Keyboard codes name key positions: 4 to 29 are A to Z, 30 to 39 are
 * 1 to 9 and 0, 40 Enter, 41 Escape, 42 Backspace, 43 Tab, 44 Space (a US layout).
 */
public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYBOARD,
        MOUSE;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(this, c));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Component getDisplayName() {
            return Component.literal(name());
        }

        private String name() {
            if (type == Type.MOUSE) return "Button " + (value + 1);
            if (value >= 4 && value <= 29) return String.valueOf((char) ('A' + value - 4));
            if (value >= 30 && value <= 38) return String.valueOf((char) ('1' + value - 30));
            return switch (value) {
                case 39 -> "0";
                case 40 -> "Enter";
                case 41 -> "Escape";
                case 42 -> "Backspace";
                case 43 -> "Tab";
                case 44 -> "Space";
                default -> "Key " + value;
            };
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
