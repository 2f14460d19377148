package net.lannetra.folios.internal.client.paint;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix4fStack;
import org.jspecify.annotations.Nullable;

/// The shared atlas of rendered item icons.
///
/// Each distinct item appearance is rendered once into a cell of an offscreen texture, and every draw
/// of it after that is a textured quad.
///
/// Cells are packed left to right in shelves, so a placement never moves an earlier one. When the atlas
/// fills, or holds too many cells, it is cleared at the start of the next frame.
final class ItemAtlas implements AutoCloseable {
    private static final int SIZE = 1024;
    /// Space between cells, so neighbouring icons do not bleed into each other.
    private static final int GAP = 2;
    /// Past this many cells the atlas is cleared at the start of a frame.
    private static final int MAX_CELLS = 512;

    private final SubmitNodeStorage submits = new SubmitNodeStorage();
    private final Projection projection = new Projection();
    private final ProjectionMatrixBuffer projectionBuffer = new ProjectionMatrixBuffer("Folios item atlas");
    private final Map<Key, Cell> cells = new HashMap<>();
    private @Nullable GpuTexture texture;
    private @Nullable GpuTextureView view;
    private @Nullable GpuTexture depth;
    private @Nullable GpuTextureView depthView;

    private int shelfX;
    private int shelfY;
    private int shelfHeight;
    private boolean full;

    /// Incremented on every reset.
    static int revision;

    private record Key(Object model, int size, float scale) {}
    private record Cell(int x, int y, int size) {}

    /// Clears the atlas if it filled up or holds too many cells.
    void startFrame() {
        if (full || cells.size() > MAX_CELLS) reset();
    }

    /// Queues a blit of one icon, rendering it into the atlas first if it has no cell yet.
    ///
    /// Returns false if the icon cannot be drawn from the atlas.
    boolean prepare(ScaledGuiItems.State state, GuiRenderState screen, FeatureRenderDispatcher features, int guiScale) {
        TrackingItemStackRenderState item = state.item().itemStackRenderState();
        // An animated model would be stale in a cached cell.
        if (item.isAnimated()) return false;

        // Cells are square and measured in real pixels. A 16-wide icon at GUI scale 3 takes a
        // 48-pixel cell, and non-square icons are refused.
        int size = (state.x1() - state.x0()) * guiScale;
        if (size != (state.y1() - state.y0()) * guiScale) return false;
        // Scale is part of the key, so the same model at another scale gets its own cell.
        var key = new Key(item.getModelIdentity(), size, state.scale());

        Cell cell = cells.get(key);
        if (cell == null) {
            cell = allocate(size);
            if (cell == null) {
                // Cells placed this frame stay valid, because the clear waits for the next
                // startFrame.
                full = true;
                return false;
            }
            render(state, cell, features, guiScale);
            cells.put(key, cell);
        }

        // A float divisor keeps the UV divisions from truncating to zero.
        float atlas = SIZE;
        // V runs from 1 downward, so the blit samples the cell upside down relative to its render
        // placement. For a cell at x=34, y=0, size 32: u spans 34/1024 to 66/1024 and v spans 1 to
        // 0.96875.
        screen.addBlitToCurrentLayer(new BlitRenderState(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                TextureSetup.singleTexture(view, RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)), state.pose(),
                state.x0(), state.y0(), state.x1(), state.y1(),
                cell.x / atlas, (cell.x + cell.size) / atlas,
                1 - cell.y / atlas, 1 - (cell.y + cell.size) / atlas, TintedGuiItems.premultiplied(state.tint()), state.scissorArea(), null));
        return true;
    }

    private void render(ScaledGuiItems.State state, Cell cell, FeatureRenderDispatcher features, int guiScale) {
        textures();
        // The projection maps atlas pixels directly, so cell coordinates can be used as they are.
        projection.setupOrtho(-1000, 1000, SIZE, SIZE, true);
        RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(projection), ProjectionType.ORTHOGRAPHIC);
        // Redirect output into the atlas textures instead of the screen.
        RenderSystem.outputColorTextureOverride = view;
        RenderSystem.outputDepthTextureOverride = depthView;

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        PoseStack pose = new PoseStack();
        pose.translate(cell.x + cell.size / 2f, cell.y + cell.size / 2f, 0);
        float scale = guiScale * state.scale();
        pose.scale(scale, scale, -scale);
        ScaledGuiItems.renderItem(state, pose, submits);

        // Features must be flushed while the outputs still point at the atlas. Clearing the
        // overrides first would send the icon to the screen.
        features.renderAllFeatures(submits);
        modelView.popMatrix();
        // Left set, every later draw would land in the atlas.
        RenderSystem.outputColorTextureOverride = null;
        RenderSystem.outputDepthTextureOverride = null;
    }

    private @Nullable Cell allocate(int size) {
        // The gap goes on the right and below each cell. A 32-pixel cell uses 34, so 30 fit on a
        // shelf (1020 pixels).
        int outer = size + GAP;
        if (outer > SIZE) return null;
        // A new shelf starts below the tallest cell of the current one.
        if (shelfX + outer > SIZE) {
            shelfY += shelfHeight;
            shelfX = 0;
            shelfHeight = 0;
        }
        // Returns null when no shelf room is left below.
        if (shelfY + outer > SIZE) return null;
        var cell = new Cell(shelfX, shelfY, size);
        shelfX += outer;
        shelfHeight = Math.max(shelfHeight, outer);
        return cell;
    }

    private void textures() {
        // The textures are created once, on first render.
        if (texture != null) return;
        GpuDevice device = RenderSystem.getDevice();
        // The depth texture is cleared together with the colour one, so faces of an item sort correctly.
        texture = device.createTexture(() -> "Folios item atlas", 13, GpuFormat.RGBA8_UNORM, SIZE, SIZE, 1, 1);
        view = device.createTextureView(texture);
        depth = device.createTexture(() -> "Folios item atlas depth", 9, GpuFormat.D32_FLOAT, SIZE, SIZE, 1, 1);
        depthView = device.createTextureView(depth);
        device.createCommandEncoder().clearColorAndDepthTextures(texture, GuiRenderer.CLEAR_COLOR, depth, 0);
    }

    /// Forgets every cell, and clears the textures so that a reused cell does not keep showing the old icon.
    private void reset() {
        // This changes on every clear, so a saved value no longer matches afterwards.
        revision++;
        cells.clear();
        shelfX = shelfY = shelfHeight = 0;
        full = false;
        // Nothing needs clearing if no icon was ever rendered.
        if (texture != null)
            RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(texture, GuiRenderer.CLEAR_COLOR, depth, 0);
    }

    @Override
    public void close() {
        if (view != null) view.close();
        if (texture != null) texture.close();
        if (depthView != null) depthView.close();
        if (depth != null) depth.close();
        // With the fields nulled, a later render creates fresh textures.
        view = depthView = null;
        texture = depth = null;
        projectionBuffer.close();
    }
}
