// Stand-in for Minecraft's Projection: a projection matrix built from its settings.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class Projection {
    private final Matrix4f matrix = new Matrix4f();

    /** An orthographic projection of a width x height area with y down (or up, when not inverted). */
    public void setupOrtho(float near, float far, float width, float height, boolean invertY) {
        if (invertY) matrix.setOrtho(0.0F, width, height, 0.0F, near, far);
        else matrix.setOrtho(0.0F, width, 0.0F, height, near, far);
    }

    public Matrix4fc getMatrix() {
        return matrix;
    }
}
