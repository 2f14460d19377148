// Stand-in for Minecraft's PictureInPictureRenderer: renders one kind of picture-in-picture state into its own texture, then blits it.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.jspecify.annotations.Nullable;

/** The texture is the state's size in window pixels; it is rendered again when resized or not ready to blit. */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    private @Nullable GpuTexture texture;
    private @Nullable GpuTextureView textureView;

    protected PictureInPictureRenderer() {
    }

    public abstract Class<T> getRenderStateClass();

    /** Renders the state into the texture; the pose has the texture's middle at the origin and the state's scale. */
    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector submits);

    protected abstract String getTextureLabel();

    /** Whether the texture still shows the state, so it need not be rendered again. */
    protected boolean textureIsReadyToBlit(T state) {
        return false;
    }

    /** Where the origin sits down the texture, in pixels. */
    protected float getTranslateY(int height, int guiScale) {
        return height;
    }

    /** Renders the state if needed, then blits the texture into {@code target}. */
    public void prepare(T state, GuiRenderState target, FeatureRenderDispatcher features, int guiScale) {
        int width = (state.x1() - state.x0()) * guiScale;
        int height = (state.y1() - state.y0()) * guiScale;
        boolean resized = texture == null || texture.getWidth(0) != width || texture.getHeight(0) != height;
        if (resized && width > 0 && height > 0) {
            closeTexture();
            GpuDevice device = RenderSystem.getDevice();
            texture = device.createTexture(this::getTextureLabel, 0, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
            textureView = device.createTextureView(texture);
        }
        if (resized || !textureIsReadyToBlit(state)) {
            PoseStack pose = new PoseStack();
            pose.translate(width / 2.0F, getTranslateY(height, guiScale), 0.0F);
            float scale = guiScale * state.scale();
            pose.scale(scale, scale, -scale);
            SubmitNodeStorage submits = new SubmitNodeStorage();
            renderToTexture(state, pose, submits);
            features.renderAllFeatures(submits);
        }
        blitTexture(state, target);
    }

    /** Blits the texture over the state's area. */
    protected void blitTexture(T state, GuiRenderState target) {
        target.addBlitToCurrentLayer(new BlitRenderState(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                new TextureSetup(null, textureView, null), state.pose(), state.x0(), state.y0(), state.x1(), state.y1(),
                0.0F, 1.0F, 1.0F, 0.0F, -1, state.scissorArea(), state.bounds()));
    }

    private void closeTexture() {
        if (textureView != null) textureView.close();
        if (texture != null) texture.close();
        textureView = null;
        texture = null;
    }

    @Override
    public void close() {
        closeTexture();
    }
}
