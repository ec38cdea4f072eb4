// Stand-in for Minecraft's KeyEvent: not the real class.
package net.minecraft.client.input;

/** A key pressed: its key code (the keyboard position: A is 4, Enter 40, Escape 41), scan code and modifiers. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int MOD_SHIFT = 1;

    public boolean isEscape() {
        return key == 41;
    }
}
