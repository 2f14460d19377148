// Stand-in for Mojang's VertexConsumer: receives vertices through chained setters.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {
    /** Starts a vertex at a position. */
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    /** Packed overlay coordinates. */
    VertexConsumer setOverlay(int overlay);

    /** Packed light coordinates. */
    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    /** Starts a vertex at a position transformed by the pose. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f at = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(at.x, at.y, at.z);
    }

    /** Sets a normal transformed by the pose. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(normal.x, normal.y, normal.z);
    }
}
