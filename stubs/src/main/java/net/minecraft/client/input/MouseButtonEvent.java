// Stand-in for Minecraft's MouseButtonEvent: not the real class.
package net.minecraft.client.input;

/** A mouse button pressed or released at a place on the screen. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public boolean hasShiftDown() {
        return (buttonInfo.modifiers() & KeyEvent.MOD_SHIFT) != 0;
    }
}
