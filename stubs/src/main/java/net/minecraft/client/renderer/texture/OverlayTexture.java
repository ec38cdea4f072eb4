// Stand-in for Minecraft's OverlayTexture: not the real class.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** Packed overlay coordinates: u 0 (no white flash), v 10 (no red hurt tint). */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
