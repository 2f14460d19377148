// Stand-in for Minecraft's GameRenderer: per-frame render state, the main target, and the first-person hands.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

public class GameRenderer implements AutoCloseable {
    /** Full block and sky light, for the hands. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private final GameRenderState gameRenderState = new GameRenderState();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final Lighting lighting = new Lighting();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private @Nullable RenderTarget mainRenderTarget;

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public FeatureRenderDispatcher featureRenderDispatcher() {
        return featureRenderDispatcher;
    }

    public Lighting lighting() {
        return lighting;
    }

    public ItemInHandRenderer itemInHandRenderer() {
        return itemInHandRenderer;
    }

    /** The window's render target, created on first use at a default size. */
    public RenderTarget mainRenderTarget() {
        if (mainRenderTarget == null) mainRenderTarget = new TextureTarget("Main", 854, 480, true, GpuFormat.RGBA8_UNORM);
        return mainRenderTarget;
    }

    /** Whether the outline of the block looked at is drawn. */
    public boolean shouldRenderBlockOutline() {
        return true;
    }

    /** Submits and draws the first-person hands, in view space with the hurt tilt and view bobbing. */
    public void renderItemInHand(CameraRenderState cameraState, float deltaPartialTick, Matrix4fc modelViewMatrix) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.set(modelViewMatrix);
        PoseStack pose = new PoseStack();
        bobHurt(cameraState, pose);
        if (minecraft.options.bobView().get()) bobView(cameraState, pose);
        itemInHandRenderer.submitHandsWithItems(deltaPartialTick, pose, submitNodeStorage, player, FULL_BRIGHT);
        featureRenderDispatcher.renderAllFeatures(submitNodeStorage);
        modelView.popMatrix();
    }

    /** Tilts the view when hurt; the camera's entity state here keeps no hurt time, so nothing is tilted. */
    private void bobHurt(CameraRenderState cameraState, PoseStack poseStack) {
    }

    /** Sways the view with the player's walk. */
    private void bobView(CameraRenderState cameraState, PoseStack poseStack) {
        CameraEntityRenderState entity = cameraState.entityRenderState;
        if (!entity.isPlayer) return;
        float phase = entity.backwardsInterpolatedWalkDistance * (float) Math.PI;
        float sway = (float) Math.sin(phase) * entity.bob;
        float lift = (float) Math.cos(phase) * entity.bob;
        poseStack.translate(sway * 0.5F, -Math.abs(lift), 0.0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(sway * 3.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(Math.abs((float) Math.cos(phase - 0.2F) * entity.bob) * 5.0F));
    }

    @Override
    public void close() {
        if (mainRenderTarget != null) mainRenderTarget.destroyBuffers();
        mainRenderTarget = null;
    }
}
