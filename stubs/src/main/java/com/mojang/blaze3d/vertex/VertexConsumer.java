// Stand-in for Minecraft's VertexConsumer: not the real interface.
package com.mojang.blaze3d.vertex;

/** Takes vertices one attribute at a time. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    /** Adds a vertex transformed by the pose. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f position = pose.pose().transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(position.x, position.y, position.z);
    }

    /** Sets a normal turned by the pose. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f normal = pose.normal().transform(x, y, z, new org.joml.Vector3f());
        return setNormal(normal.x, normal.y, normal.z);
    }
}
