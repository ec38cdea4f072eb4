// Stand-in for Minecraft's SubmitNodeCollector: not the real interface.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Takes drawing tasks for a frame. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    /** Emits the vertices of one custom task, given the pose it was submitted with. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertexConsumer);
    }
}
