// Stand-in for Minecraft's submit node storage: not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Keeps the tasks submitted for a frame (with a copy of the pose at submit time) and runs them
 * into a vertex counter. Draws no pixels.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Task> tasks = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        tasks.add(new Task(poseStack.last().copy(), renderType, renderer));
    }

    /** Runs every kept task in order and forgets them; returns the number of vertices emitted. */
    public int flush() {
        VertexCounter counter = new VertexCounter();
        List<Task> pending = new ArrayList<>(tasks);
        tasks.clear();
        for (Task task : pending) {
            task.renderer().render(task.pose(), counter);
        }
        return counter.vertices;
    }

    public record Task(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    private static final class VertexCounter implements VertexConsumer {
        private int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
