// Stand-in for Minecraft's ProjectionMatrixBuffer: holds a projection matrix for the GPU (here a plain copy).
package net.minecraft.client.renderer;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class ProjectionMatrixBuffer implements AutoCloseable {
    private final String label;
    private final Matrix4f buffer = new Matrix4f();
    private boolean closed;

    public ProjectionMatrixBuffer(String label) {
        this.label = label;
    }

    /** Writes the projection's matrix into the buffer and returns it. */
    public Matrix4fc getBuffer(Projection projection) {
        if (closed) throw new IllegalStateException("The projection buffer " + label + " is closed");
        return buffer.set(projection.getMatrix());
    }

    @Override
    public void close() {
        closed = true;
    }
}
