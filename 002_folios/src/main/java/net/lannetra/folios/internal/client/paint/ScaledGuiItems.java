package net.lannetra.folios.internal.client.paint;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.folios.internal.mixin.client.PictureInPictureRendererAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/** Crisp item rendering under scaled GUI poses.
 *
 * <p>Items are rendered into their own texture at a whole number of window pixels per item
 * pixel, then blitted with NEAREST filtering.
 *
 * <p>Two strategies. A shrinking scale whose rounding would change the item's size too much gets
 * a coarse package: one texel per GUI unit. Otherwise the scale is rounded to whole window pixels
 * and the item is aligned to the window pixel grid, with the fraction left to the blit's pose. */
public final class ScaledGuiItems {
    /** How far, in GUI units, a rounded shrunken item may differ in size from the exact one
     * before the coarse package is used instead. */
    private static final float MAX_DRIFT = 2f;

    /** Whether sharp item rendering is active. */
    private static boolean sharp;
    /** While set, {@link #sharp} does not switch sharp rendering on. */
    private static boolean plain;
    /** Renderers reused across frames. Grows as needed; never shrinks. */
    private static final List<Renderer> RENDERERS = new ArrayList<>();
    /** How many renderers of {@link #RENDERERS} are prepared this frame. */
    private static int used;
    /** The shared item atlas, created on first use. */
    private static @Nullable ItemAtlas atlas;

    private ScaledGuiItems() {}

    /** Keeps sharp rendering off for the duration. */
    public static void plain(Runnable draw) {
        boolean state = plain;
        plain = true;
        try {
            draw.run();
        } finally {
            plain = state;
        }
    }

    /** While active, {@link #scaled} takes effect. Collapses to a plain pass-through inside {@link
     * #plain}. */
    public static void sharp(Runnable draw) {
        if (plain) {
            draw.run();
            return;
        }
        boolean state = sharp;
        sharp = true;
        try {
            draw.run();
        } finally {
            sharp = state;
        }
    }

    /** The sharp render state for {@code item}, or {@code null} when the item should take
     * Minecraft's own path: outside {@link #sharp}, for oversized items, for rotated, unevenly
     * scaled or non-positive poses, and at scale 1 (where the pose is snapped to the window
     * pixel grid instead). */
    public static @Nullable PictureInPictureRenderState scaled(GuiItemRenderState item) {
        if (!sharp || item.oversizedItemBounds() != null) return null;
        var pose = item.pose();
        if (Math.abs(pose.m01) > 1e-4f || Math.abs(pose.m10) > 1e-4f
                || Math.abs(pose.m00 - pose.m11) > 1e-4f) return null;
        float s = pose.m00;
        if (s <= 0f) return null;
        var o = pose.transformPosition(item.x(), item.y(), new Vector2f());
        float g = Minecraft.getInstance().getWindow().getGuiScale();
        if (Math.abs(s - 1f) < 1e-3f) { // snap the corner to the window pixel grid
            pose.m20 += Math.round(o.x * g) / g - o.x;
            pose.m21 += Math.round(o.y * g) / g - o.y;
            return null;
        }
        // the item centre on screen
        float centreX = o.x + 8f * s;
        float centreY = o.y + 8f * s;
        int tint = ((TintedGuiItems.Tinted) item).folios$tint();
        if (s < 1f && !evenlyShrinks(s, g)) {
            // coarse package: one texel per GUI unit, centred on the same point
            int slot = Math.max(1, Math.round(16f * s));
            int cx = Math.round(centreX - slot / 2f);
            int cy = Math.round(centreY - slot / 2f);
            return new State(item, cx, cy, cx + slot, cy + slot, slot, new Matrix3x2f(), tint, true);
        }
        // fine package: the scale is rounded to whole window pixels, the item is aligned to the
        // window pixel grid, and the fraction off the integer box rides the pose translation
        s = whole(s, g) / g;
        float side = 16f * s;
        int box = Math.max(1, (int) Math.ceil(side));
        if (Math.round(box * g) % 2 == 1) box++; // keep the box an even number of window pixels
        float itemX = Math.round((centreX - side / 2f) * g) / g; // grid-align the item, then box
        float itemY = Math.round((centreY - side / 2f) * g) / g;
        float boxX = itemX + (side - box) / 2f; // box centred on the item
        float boxY = itemY + (side - box) / 2f;
        int cx = (int) Math.floor(boxX); // box on the integer grid; the translation carries
        int cy = (int) Math.floor(boxY); // the fraction
        var part = new Matrix3x2f().translation(boxX - cx, boxY - cy);
        return new State(item, cx, cy, cx + box, cy + box, side, part, tint, false);
    }

    /** Window pixels per item pixel for a scale, rounded to the nearest whole number, at least 1 */
    private static int whole(float s, float g) {
        float texels = s * g;
        int down = Math.max(1, (int) Math.floor(texels));
        int up = Math.max(1, (int) Math.ceil(texels));
        return texels - down < up - texels ? down : up; // nearest
    }

    /** Whether rounding the scale to whole window pixels changes the item's size by at most
     * {@link #MAX_DRIFT} */
    private static boolean evenlyShrinks(float s, float g) {
        return Math.abs(16 * whole(s, g) / g - 16f * s) <= MAX_DRIFT;
    }

    /** The item atlas revision */
    public static int revision() {
        return ItemAtlas.revision;
    }

    /** Frame start: renderers prepared afterwards are reused from index 0 */
    public static void startFrame() {
        used = 0;
        if (atlas != null) atlas.startFrame();
    }

    /** Prepares one scaled item, in the atlas when it takes it, otherwise with a dedicated
     * renderer. Coarse states render at resolution 1, others at {@code guiScale}. */
    public static void prepare(State state, GuiRenderState target, FeatureRenderDispatcher features, int guiScale) {
        if (atlas == null) atlas = new ItemAtlas();
        int g = state.coarse() ? 1 : guiScale;
        if (atlas.prepare(state, target, features, g)) return;
        if (used == RENDERERS.size()) RENDERERS.add(new Renderer());
        RENDERERS.get(used++).prepare(state, target, features, g);
    }

    public static void close() {
        if (atlas != null) atlas.close();
        atlas = null;
        RENDERERS.forEach(PictureInPictureRenderer::close);
        RENDERERS.clear();
        used = 0;
    }

    /** Renders a state's item with item lighting at full brightness. Shared by the atlas and the
     * dedicated renderers. */
    static void renderItem(State state, PoseStack pose, SubmitNodeCollector submits) {
        pose.scale(1f, -1f, -1f);
        var item = state.item().itemStackRenderState();
        Minecraft.getInstance().gameRenderer.lighting()
                .setupFor(item.usesBlockLight() ? Lighting.Entry.ITEMS_3D : Lighting.Entry.ITEMS_FLAT);
        item.submit(pose, submits, 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
    }

    public record State(GuiItemRenderState item, int x0, int y0, int x1, int y1,
                        float scale, Matrix3x2f pose, int tint, boolean coarse) implements PictureInPictureRenderState {
        @Override
        public @Nullable ScreenRectangle scissorArea() {
            return item.scissorArea();
        }

        @Override
        public @Nullable ScreenRectangle bounds() {
            return item.bounds();
        }
    }

    /** Renders one item into its own texture; re-renders only when the item is animated or its
     * model or scale changed, otherwise just re-blits. */
    private static final class Renderer extends PictureInPictureRenderer<State> {
        private @Nullable Object shown;
        private float shownScale;

        @Override
        public Class<State> getRenderStateClass() {
            return State.class;
        }

        @Override
        protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector submits) {
            renderItem(state, pose, submits);
            shown = state.item().itemStackRenderState().getModelIdentity();
            shownScale = state.scale();
        }

        @Override
        protected boolean textureIsReadyToBlit(State state) {
            var item = state.item().itemStackRenderState();
            return !item.isAnimated() && shownScale == state.scale() && item.getModelIdentity().equals(shown);
        }

        @Override
        protected void blitTexture(State state, GuiRenderState target) {
            target.addBlitToCurrentLayer(new BlitRenderState(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                    TextureSetup.singleTexture(((PictureInPictureRendererAccessor) (Object) this).folios$view(),
                            RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)), state.pose(),
                    state.x0(), state.y0(), state.x1(), state.y1(), 0f, 1f, 1f, 0f,
                    TintedGuiItems.premultiplied(state.tint()), state.scissorArea(), null));
        }

        @Override
        protected float getTranslateY(int height, int guiScale) {
            return (float) height / 2f;
        }

        @Override
        protected String getTextureLabel() {
            return "folios_item";
        }
    }
}
