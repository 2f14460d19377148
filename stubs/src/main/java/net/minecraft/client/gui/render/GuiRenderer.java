// Stand-in for Minecraft's GuiRenderer: turns a GuiRenderState into a frame; here it prepares pictures-in-picture and draws nothing.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/** Each {@link #render} prepares the state's pictures with the renderer for their class, then draws into the target. */
public class GuiRenderer implements AutoCloseable {
    /** Transparent black. */
    public static final Vector4fc CLEAR_COLOR = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

    private final GuiRenderState renderState;
    private final FeatureRenderDispatcher featureRenderDispatcher;
    private final Map<Class<?>, PictureInPictureRenderer<?>> pictureInPictureRenderers = new HashMap<>();
    private @Nullable RenderTarget lastTarget;
    private int frames;

    public GuiRenderer(GuiRenderState renderState, FeatureRenderDispatcher featureRenderDispatcher,
                       List<PictureInPictureRenderer<?>> pictureInPictureRenderers) {
        this.renderState = renderState;
        this.featureRenderDispatcher = featureRenderDispatcher;
        for (PictureInPictureRenderer<?> renderer : pictureInPictureRenderers)
            this.pictureInPictureRenderers.put(renderer.getRenderStateClass(), renderer);
    }

    public void render() {
        preparePictureInPicture();
        draw();
    }

    private void preparePictureInPicture() {
        int guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        for (PictureInPictureRenderState state : List.copyOf(renderState.pictures())) preparePictureInPictureState(state, guiScale);
    }

    private <T extends PictureInPictureRenderState> void preparePictureInPictureState(T state, int guiScale) {
        @SuppressWarnings("unchecked")
        PictureInPictureRenderer<T> renderer = (PictureInPictureRenderer<T>) pictureInPictureRenderers.get(state.getClass());
        if (renderer != null) renderer.prepare(state, renderState, featureRenderDispatcher, guiScale);
    }

    /** Draws the state into the game's main target: nothing is drawn here, the target's texture keeps the texts. */
    private void draw() {
        // Minecraft's GuiRenderer uploads the collected elements and issues draw calls; this one
        // only hands the state's texts to the target's colour texture.
        lastTarget = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        if (lastTarget.getColorTexture() != null) lastTarget.getColorTexture().setDrawn(renderState.texts());
        frames++;
    }

    /** The target the last frame was drawn into, or null before the first. */
    public @Nullable RenderTarget lastTarget() {
        return lastTarget;
    }

    /** How many frames were drawn. */
    public int frames() {
        return frames;
    }

    /** Ends the frame: the state is cleared for the next one. */
    public void endFrame() {
        renderState.reset();
    }

    @Override
    public void close() {
        for (PictureInPictureRenderer<?> renderer : pictureInPictureRenderers.values()) renderer.close();
    }
}
