// Stand-in for Minecraft's ModelPart: a posed part of an entity model (its rotations, in radians).
package net.minecraft.client.model.geom;

public class ModelPart {
    public float xRot;
    public float yRot;
    public float zRot;

    /** Clears the rotations. */
    public void resetPose() {
        xRot = yRot = zRot = 0.0F;
    }
}
