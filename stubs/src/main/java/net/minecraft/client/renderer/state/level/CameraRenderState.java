// Stand-in for Minecraft's CameraRenderState: the camera as extracted for drawing a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {
    /** The camera's position in the world. */
    public Vec3 pos = new Vec3(0.0, 0.0, 0.0);
    /** The rotation from world to view space. */
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    /** The field of view of the first-person hands, in degrees. */
    public float hudFov = 70.0F;
    /** The entity the camera looks out of. */
    public final CameraEntityRenderState entityRenderState = new CameraEntityRenderState();
}
