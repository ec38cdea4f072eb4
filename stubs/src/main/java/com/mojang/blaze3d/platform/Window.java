// Stand-in for Minecraft's Window: not the real class.
package com.mojang.blaze3d.platform;

/** The game window's size in pixels and its GUI scale. Opens no window. */
public final class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        setSize(width, height, guiScale);
    }

    public void setSize(int width, int height, int guiScale) {
        if (width <= 0 || height <= 0 || guiScale <= 0) throw new IllegalArgumentException("Bad window size");
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
