/*
 * Wraps another painter and scales the alpha of each drawn element by a fade factor taken at the
 * element's centre, after mapping that point into page space through a tracked offset and scale.
 * Translate, scale, push and pop update that transform and are also forwarded, so the fade follows
 * nested transforms. Elements with a factor of 0.01 or less are not drawn at all. Hover, link and
 * action checks also require the pointer to be inside the window band, while drag, scroll,
 * tooltips and queries pass straight through.
 */
package net.lannetra.folios.internal.client.paint;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A painter filter that fades content out near the page's edges, or, in
 * window mode, near the edges of a vertical band in page space.
 */
public final class EdgeFadePainter implements FoliosPainter {
    /**
     * Inner painter that receives every call, with faded colours where a fade applies.
     */
    private final FoliosPainter painter;
    /**
     * Maps local coordinates to page space as offset + local * scale, kept in step with the inner
     * painter's own transform.
     */
    private float offsetX, offsetY, scale;
    /**
     * Saved offset/scale triples; push and pop must be balanced, since popping an empty ArrayDeque
     * throws NoSuchElementException.
     */
    private final Deque<float[]> stack = new ArrayDeque<>();

    /**
     * Fade width, in page units, used only in page-edge mode.
     */
    private static final float MARGIN = 14f;

    public EdgeFadePainter(FoliosPainter painter, float offsetX, float offsetY, float scale) {
        this.painter = painter;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
    }
    // Window mode: a page-space Y band with fade zones at its own top and
    // bottom, full strength between them. NaN top means page-edge mode.
    private float windowTop = Float.NaN, windowBottom, fadeTop, fadeBottom;
    private boolean quiet;

    /** Makes items go through quietItem, drawn without tooltip or link. */
    public EdgeFadePainter quiet() { this.quiet = true; return this; }

    /** A quiet painter with an unbounded window, so nothing is faded. */
    public static EdgeFadePainter quiet(FoliosPainter painter) {
        // With infinite bounds and zero fade widths, ramp always sees an inside distance of at
        // least zero and returns 1, and pointerInWindow returns true because the top is infinite.
        EdgeFadePainter faded = window(painter, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, 0, 0);
        faded.quiet = true;
        return faded;
    }

    /** A painter faded over a page-space Y band: full strength between the
     * fades, which sit at each end of it. */
    public static EdgeFadePainter window(FoliosPainter painter, float top, float bottom, float fadeTop, float fadeBottom) {
        // Window painters start with the identity transform, so the band is measured from the
        // inner painter's origin at wrap time.
        EdgeFadePainter faded = new EdgeFadePainter(painter, 0, 0, 1);
        faded.windowTop = top;
        faded.windowBottom = bottom;
        faded.fadeTop = fadeTop;
        faded.fadeBottom = fadeBottom;
        return faded;
    }

    /**
     * In page-edge mode the factor comes from the distance to the nearest of the four edges; with
     * pageWidth 200, pageHeight 300 and a point at (7, 100) that distance is 7, half of MARGIN,
     * giving 0.5.
     */
    private float fade(float x, float y) {
        float px = this.offsetX + x * this.scale;
        float py = this.offsetY + y * this.scale;
        if (!Float.isNaN(this.windowTop))
            return Math.min(ramp(py - this.windowTop, this.fadeTop), ramp(this.windowBottom - py, this.fadeBottom));
        float inside = Math.min(Math.min(px, pageWidth() - px), Math.min(py, pageHeight() - py));
        return ramp(inside, MARGIN);
    }

    /** Full strength once past the fade margin, ramping to gone at the edge. */
    private static float ramp(float inside, float fade) {
        // A zero or negative fade width gives a hard cut: full strength inside the band, nothing
        // outside.
        if (fade <= 0) return inside >= 0 ? 1 : 0;
        float t = Math.max(0f, Math.min(1f, inside / fade));
        // Smoothstep curve: t = 0.5 gives 0.5 and t = 0.25 gives 0.15625, so the fade eases in at
        // both ends.
        return t * t * (3f - 2f * t);
    }

    /** The colour with its alpha scaled by the fade factor. */
    private static int faded(int argb, float factor) {
        // The top byte is the alpha; 0xff scaled by 0.5 is 127.5, which rounds to 128.
        return FoliosPalette.alpha(argb, Math.round((argb >>> 24) * factor));
    }

    /** Draws a faded item without tooltip or link, through the inner
     * painter's quiet path where it has one. */
    public void quietItem(ItemStack stack, int x, int y, int argb) {
        // Items are sampled at the centre of their 16-pixel square.
        float fade = fade(x + 8, y + 8);
        if (fade <= 0.01f) return;
        // A nested EdgeFadePainter applies its own fade on top of this one, so the factors
        // multiply.
        if (painter instanceof EdgeFadePainter inner)
            inner.quietItem(stack, x, y, faded(argb, fade));
        else if (painter instanceof AbstractPainter inner)
            inner.quietItem(stack, x, y, faded(argb, fade));
        else
            painter.item(stack, x, y, faded(argb, fade));
    }

    @Override
    public void texture(Identifier texture, int x, int y, int width, int height,
            float u0, float v0, float u1, float v1, int color) {
        // Textures are sampled at the centre of their rectangle.
        float fade = fade(x + width / 2f, y + height / 2f);
        if (fade <= 0.01f) return;
        painter.texture(texture, x, y, width, height, u0, v0, u1, v1, faded(color, fade));
    }

    @Override
    public void fill(int x0, int y0, int x1, int y1, int color) {
        float fade = fade((x0 + x1) / 2f, (y0 + y1) / 2f);
        if (fade > 0.01f) painter.fill(x0, y0, x1, y1, faded(color, fade));
    }

    @Override
    public void text(FormattedCharSequence text, int x, int y, int color) {
        // Text is sampled at the middle of its measured width and four units below y.
        float fade = fade(x + painter.font().width(text) / 2f, y + 4);
        if (fade > 0.01f) painter.text(text, x, y, faded(color, fade));
    }

    @Override
    public void text(Component text, int x, int y, int color) {
        // Converts and delegates, so the fade is applied only once.
        text(text.getVisualOrderText(), x, y, color);
    }

    @Override
    public void item(ItemStack stack, int x, int y) { item(stack, x, y, 0xffffffff); }

    @Override
    public void item(ItemStack stack, int x, int y, int tint) {
        // Quiet mode sends every item through quietItem, which does its own fading.
        if (quiet) { quietItem(stack, x, y, tint); return; }
        float fade = fade(x + 8, y + 8);
        if (fade > 0.01f) painter.item(stack, x, y, faded(tint, fade));
    }

    @Override
    public void silhouette(ItemStack stack, int x, int y, int tint) {
        float fade = fade(x + 8, y + 8);
        if (fade > 0.01f) painter.silhouette(stack, x, y, faded(tint, fade));
    }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int w, int h) {
        // Full texture range with an opaque white tint.
        scene(viewport, x, y, w, h, 0f, 0f, 1f, 1f, 0xffffffff);
    }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int w, int h, float u0, float u1) {
        // Only the horizontal range is given; the vertical range stays 0 to 1.
        scene(viewport, x, y, w, h, u0, 0f, u1, 1f, 0xffffffff);
    }

    @Override
    public void scene(SceneViewport v, int x, int y, int w, int h, float u0, float v0, float u1, float v1, int tint) {
        float fade = fade(x + w / 2f, y + h / 2f);
        if (fade > 0.01f) painter.scene(v, x, y, w, h, u0, v0, u1, v1, faded(tint, fade));
    }

    @Override
    public void clip(int x, int y, int w, int h, Runnable body) {
        // The clip is not faded; only what the body draws through this painter is.
        painter.clip(x, y, w, h, body);
    }

    @Override
    public int pageWidth() {
        return painter.pageWidth();
    }

    @Override
    public int pageHeight() {
        return painter.pageHeight();
    }

    @Override
    public void push() {
        // The transform is saved before the inner painter pushes, so both stacks stay the same
        // depth.
        this.stack.push(new float[] { this.offsetX, this.offsetY, this.scale });
        painter.push();
    }

    @Override
    public void pop() {
        float[] p = this.stack.pop();
        this.offsetX = p[0];
        this.offsetY = p[1];
        this.scale = p[2];
        painter.pop();
    }

    @Override
    public void translate(float x, float y) {
        // Local offsets are multiplied by the current scale; at scale 2, translate(5, 0) moves
        // offsetX by 10.
        this.offsetX += x * this.scale;
        this.offsetY += y * this.scale;
        painter.translate(x, y);
    }

    @Override
    public void scale(float scale) {
        // Scales compound, so scaling by 2 and then by 3 gives 6.
        this.scale *= scale;
        painter.scale(scale);
    }

    @Override
    public Font font() {
        return painter.font();
    }

    @Override
    public FoliosPalette palette() {
        return painter.palette();
    }

    @Override
    public float time() {
        return painter.time();
    }

    @Override
    public float time(float period) {
        return painter.time(period);
    }

    @Override
    public boolean flat() {
        return painter.flat();
    }

    /** Whether the pointer sits inside the fade window; always true
     * without a finite window. */
    private boolean pointerInWindow() {
        // Page-edge mode (NaN top) and the unbounded window never block interaction.
        if (Float.isNaN(this.windowTop) || Float.isInfinite(this.windowTop)) return true;
        // Converts the page-space band back to local coordinates for the inner painter; with
        // windowTop 50, offsetY 10 and scale 2, top becomes 20.
        float top = (this.windowTop - this.offsetY) / this.scale;
        float bottom = (this.windowBottom - this.offsetY) / this.scale;
        // A very wide rectangle, so in practice only the pointer's vertical position decides the
        // result.
        return painter.hovered(-100_000, (int) Math.ceil(top), 200_000, (int) Math.floor(bottom - top));
    }

    @Override
    public boolean hovered(int x, int y, int width, int height) {
        // Outside the window nothing counts as hovered, even where faded content is still visible.
        return pointerInWindow() && painter.hovered(x, y, width, height);
    }

    @Override
    public boolean link(int x, int y, int width, int height, String target) {
        return pointerInWindow() && painter.link(x, y, width, height, target);
    }

    @Override
    public boolean action(int x, int y, int width, int height, @Nullable Component tooltip, Runnable onPress) {
        return pointerInWindow() && painter.action(x, y, width, height, tooltip, onPress);
    }

    @Override
    public boolean drag(int x, int y, int width, int height, FoliosPainter.Drag onDrag) {
        // Drags are not limited to the window.
        return painter.drag(x, y, width, height, onDrag);
    }

    @Override
    public boolean scroll(int x, int y, int width, int height, FoliosPainter.Scroll onScroll) {
        return painter.scroll(x, y, width, height, onScroll);
    }

    @Override
    public void tooltip(Component text) {
        painter.tooltip(text);
    }

    @Override
    public void tooltip(List<Component> lines) {
        painter.tooltip(lines);
    }

    @Override
    public void tooltip(ItemStack stack) {
        painter.tooltip(stack);
    }

}
