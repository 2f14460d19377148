// Stand-in for Minecraft's LevelRenderState: the level as extracted for drawing a frame.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
