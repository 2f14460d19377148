// Stand-in for Minecraft's CameraEntityRenderState: what the view bobbing needs of the camera's entity.
package net.minecraft.client.renderer.state.level;

public class CameraEntityRenderState {
    public boolean isPlayer;
    /** Distance walked, for the bob's phase. */
    public float backwardsInterpolatedWalkDistance;
    /** How strongly the view bobs. */
    public float bob;
}
