// Stand-in for Minecraft's ModelFeatureRenderer: not the real class.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelFeatureRenderer {
    /** A block's break progress (0 to 9) and the camera pose to project the cracks with. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
