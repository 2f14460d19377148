package net.lannetra.folios.internal.client.paint;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.FoliosReveal;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Wraps a painter so each drawn element takes the reveal's look at its own spot on the page. Where
 * the look varies across an element, the element is split into cells, and each cell is drawn with
 * its own look.
 */
public final class RevealPainter implements FoliosPainter {
    /** The cell size, in logical units, that uneven fills are split into. */
    private static final int CELL = 6;
    /** Textures and scenes are split into larger cells — one draw call each. */
    private static final int PICTURE_CELL = 12;
    /** The {@code alt} font, used for letters shown as runes. */
    private static final FontDescription RUNES = new FontDescription.Resource(Identifier.withDefaultNamespace("alt"));

    private final FoliosPainter p;
    private final FoliosReveal effect;
    private final float progress;
    private final float pageX;
    /** Saved offset and scale for each push, so sampled points follow the painter's transform. */
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float offsetX;
    private float offsetY;
    private float scale = 1f;

    private RevealPainter(FoliosPainter p, FoliosReveal effect, float progress, float pageX) {
        this.p = p;
        this.effect = effect;
        this.progress = progress;
        this.pageX = pageX;
    }

    /** Draws one laid page through the reveal, then, while the reveal is under way, the effect's
     * overlay above the result. */
    public static void draw(FoliosPainter painter, FoliosPageElement.Laid page,
                            @Nullable FoliosReveal effect, float progress, float pageX) {
        page.draw(of(painter, effect, progress, pageX));
        if (effect != null && progress > 0f && progress < 1f) {
            // The overlay gets an identity transform (offset 0, scale 1), so it works in page
            // coordinates. It is only drawn while progress lies strictly between 0 and 1.
            above(painter, () -> effect.overlay(new EdgeFadePainter(painter, 0f, 0f, 1f), progress, painter.time(), pageX));
        }
    }

    /** The painter a page is drawn through, or {@code painter} itself when there is nothing to
     * reveal. */
    public static FoliosPainter of(FoliosPainter painter, @Nullable FoliosReveal effect,
                                   float progress, float pageX) {
        // Only progress of 1 or more skips the wrap. Progress of 0 or below is still wrapped, so
        // the effect decides what an unstarted reveal looks like.
        return effect == null || progress >= 1f ? painter : new RevealPainter(painter, effect, progress, pageX);
    }

    private FoliosReveal.Look look(float x, float y) {
        // Converts to absolute page coordinates. With pageX 100, offsetX 10, scale 2 and x 5, the
        // effect is sampled at x = 120.
        return effect.look(progress, pageX + offsetX + x * scale, offsetY + y * scale);
    }

    private static int faded(int argb, float opacity) {
        // Opacity is clamped to 0..1 first. Alpha 255 at opacity 0.5 gives round(127.5) = 128.
        int alpha = Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, opacity)));
        return FoliosPalette.alpha(argb, alpha);
    }

    /** Tint and fade in one: the tint mixes the hue while keeping the colour's own alpha, then the
     * fade scales the result. */
    private static int shaded(int argb, FoliosReveal.Look look) {
        int tint = look.tint();
        // A tint with zero alpha means no tint. Otherwise both colours are mixed as opaque by the
        // tint's alpha fraction, and then the original alpha is put back.
        if (tint >>> 24 != 0) {
            argb = FoliosPalette.alpha(
                    FoliosPalette.mix(argb | 0xFF000000, tint | 0xFF000000, (tint >>> 24) / 255f),
                    argb >>> 24);
        }
        return faded(argb, look.opacity());
    }

    /** Whether two looks are close enough to draw as one. */
    private static boolean same(FoliosReveal.Look a, FoliosReveal.Look b) {
        // Looks within these tolerances are treated as equal, so a nearly flat reveal still draws
        // in one call.
        return Math.abs(a.opacity() - b.opacity()) < 0.02f
                && a.tint() == b.tint()
                && Math.abs(a.dx() - b.dx()) < 0.5f
                && Math.abs(a.dy() - b.dy()) < 0.5f;
    }

    /** Whether a rectangle reads one look across all four corners and its centre — only such
     * content is drawn whole. */
    private boolean even(float x0, float y0, float x1, float y1) {
        var middle = look((x0 + x1) / 2f, (y0 + y1) / 2f);
        return same(middle, look(x0, y0)) && same(middle, look(x1, y0))
                && same(middle, look(x0, y1)) && same(middle, look(x1, y1));
    }

    /** Lets the effect draw around one drawn element, given its rectangle and its centre in page
     * coordinates. */
    private void around(float x, float y, float width, float height) {
        effect.around(
                new EdgeFadePainter(p, offsetX, offsetY, scale),
                progress, p.time(), x, y, width, height,
                pageX + offsetX + (x + width / 2f) * scale,
                offsetY + (y + height / 2f) * scale);
    }

    /** The effect's drawing around one 16×16 item icon, deferred above the current content. */
    private void aroundItem(int x, int y) {
        above(p, () -> around(x, y, 16, 16));
    }

    /** Defers {@code draw} above the painter's current content when the painter supports it,
     * otherwise runs it right away. */
    private static void above(FoliosPainter painter, Runnable draw) {
        // Without AbstractPainter the draw runs at once, so it may end up beneath content drawn
        // later.
        if (painter instanceof AbstractPainter drawing) {
            drawing.above(draw);
        } else {
            draw.run();
        }
    }

    /** Runs a draw shifted by the look's offset. */
    private void moved(FoliosReveal.Look look, Runnable draw) {
        if (look.dx() == 0f && look.dy() == 0f) {
            draw.run();
            return;
        }
        p.push();
        // The look's offset is in absolute units. Under scale 2, an offset of 4 becomes a
        // translate of 2.
        p.translate(look.dx() / scale, look.dy() / scale); // logical units under the current scale
        draw.run();
        p.pop();
    }

    @Override
    public int pageWidth() { return p.pageWidth(); }

    @Override
    public int pageHeight() { return p.pageHeight(); }

    @Override
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        // Empty or inverted rectangles draw nothing and sample nothing.
        if (x1 <= x0 || y1 <= y0) return;
        if (even(x0, y0, x1, y1)) { // flat look: one call
            var look = look((x0 + x1) / 2f, (y0 + y1) / 2f);
            if (look.opacity() > 0.01f) {
                moved(look, () -> p.fill(x0, y0, x1, y1, shaded(argb, look)));
            }
            return;
        }
        // Cells cover whatever is left at the edges. A 14-wide fill splits into widths 6, 6 and 2.
        for (int ty = y0; ty < y1; ty += CELL) {
            for (int tx = x0; tx < x1; tx += CELL) {
                int cellX0 = tx, cellY0 = ty;
                int cellX1 = Math.min(x1, tx + CELL), cellY1 = Math.min(y1, ty + CELL);
                var look = look((cellX0 + cellX1) / 2f, (cellY0 + cellY1) / 2f);
                if (look.opacity() > 0.01f) {
                    moved(look, () -> p.fill(cellX0, cellY0, cellX1, cellY1, shaded(argb, look)));
                }
            }
        }
    }

    @Override
    public void text(FormattedCharSequence text, int x, int y, int argb) {
        var font = p.font();
        int lineWidth = font.width(text);
        // Text is treated as 8 units tall, with its centre 4 below y.
        if (even(x, y, x + lineWidth, y + 8)) {
            var look = look(x + lineWidth / 2f, y + 4);
            // Text uses a higher hide threshold (0.1) than fills and pictures.
            if (look.opacity() < 0.1f) return;
            // If the look shows runes, even flat text falls through to the per-letter path so each
            // letter can be chosen separately.
            if (look.runes() <= 0.01f) {
                int colour = shaded(argb, look);
                moved(look, () -> p.text(text, x, y, colour));
                around(x, y, lineWidth, 8);
                return;
            }
        }
        var flicker = (int) (p.time() * 12f); // changes which letters show as runes over time
        // A one-element array, because the lambda cannot reassign a local variable.
        float[] pen = {x};
        text.accept((index, style, codePoint) -> {
            // one character per call, each with its own look
            var single = FormattedCharSequence.codepoint(codePoint, style);
            float left = pen[0];
            int advance = font.width(single);
            pen[0] += advance;
            // The pen has already moved, so a space still takes up its width.
            if (codePoint == ' ') return true; // spaces draw nothing
            var look = look(left + advance / 2f, y + 4);
            if (look.opacity() < 0.1f) return true;
            boolean rune = look.runes() > 0.01f
                    && FoliosReveal.noise(Math.round(left) * 31 + y * 131 + flicker * 104729) < look.runes();
            var glyph = rune ? FormattedCharSequence.codepoint(codePoint, style.withFont(RUNES)) : single;
            int colour = shaded(argb, look);
            // The text call takes an int x while the pen is a float. The translate carries the
            // fractional pen offset instead.
            moved(look, () -> { p.push(); p.translate(left - x, 0); p.text(glyph, x, y, colour); p.pop(); });
            around(left, y, advance, 8);
            return true;
        });
    }

    @Override
    public void texture(Identifier texture, int x, int y, int width, int height,
                        float u0, float v0, float u1, float v1, int argb) {
        if (even(x, y, x + width, y + height)) {
            var look = look(x + width / 2f, y + height / 2f);
            if (look.opacity() > 0.01f) {
                moved(look, () -> p.texture(texture, x, y, width, height, u0, v0, u1, v1, shaded(argb, look)));
            }
            // In the whole-draw path, only small textures (at most 24 by 24) get the effect's
            // surround. Split textures never get one.
            if (width <= 24 && height <= 24) around(x, y, width, height);
            return;
        }
        for (int ty = 0; ty < height; ty += PICTURE_CELL) {
            for (int tx = 0; tx < width; tx += PICTURE_CELL) {
                // The last column and row are narrower. A width of 30 gives cells of 12, 12 and 6.
                int tile = Math.min(PICTURE_CELL, width - tx);
                int row = Math.min(PICTURE_CELL, height - ty);
                var look = look(x + tx + tile / 2f, y + ty + row / 2f);
                if (look.opacity() <= 0.01f) continue;
                // map the cell's share of the uv range, so no sub-texture stretches
                float tu0 = u0 + (u1 - u0) * tx / width;
                float tu1 = u0 + (u1 - u0) * (tx + tile) / width;
                float tv0 = v0 + (v1 - v0) * ty / height;
                float tv1 = v0 + (v1 - v0) * (ty + row) / height;
                int cellX = x + tx, cellY = y + ty;
                moved(look, () -> p.texture(texture, cellX, cellY, tile, row, tu0, tv0, tu1, tv1, shaded(argb, look)));
            }
        }
    }

    @Override
    public void item(ItemStack stack, int x, int y) { item(stack, x, y, 0xFFFFFFFF); }

    /** The stack is drawn whole, with the look sampled at its centre. */
    @Override
    public void item(ItemStack stack, int x, int y, int argb) {
        // Items are 16 by 16, so the centre is at +8. They are never split.
        var look = look(x + 8, y + 8);
        if (look.opacity() > 0.02f) {
            moved(look, () -> p.item(stack, x, y, shaded(argb, look)));
        }
        // The surround is added even when the item itself is too faded to draw.
        aroundItem(x, y);
    }

    @Override
    public void silhouette(ItemStack stack, int x, int y, int argb) {
        var look = look(x + 8, y + 8);
        if (look.opacity() > 0.02f) {
            moved(look, () -> p.silhouette(stack, x, y, shaded(argb, look)));
        }
        aroundItem(x, y);
    }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int width, int height) { scene(viewport, x, y, width, height, 0f, 0f, 1f, 1f, 0xFFFFFFFF); }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int width, int height, float u0, float u1) { scene(viewport, x, y, width, height, u0, 0f, u1, 1f, 0xFFFFFFFF); }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int width, int height,
                      float u0, float v0, float u1, float v1, int argb) {
        if (even(x, y, x + width, y + height)) { // flat look: one draw for the whole scene
            var look = look(x + width / 2f, y + height / 2f);
            if (look.opacity() > 0.01f) {
                moved(look, () -> p.scene(viewport, x, y, width, height, u0, v0, u1, v1, shaded(argb, look)));
            }
            return;
        }
        for (int ty = 0; ty < height; ty += PICTURE_CELL) {
            for (int tx = 0; tx < width; tx += PICTURE_CELL) {
                int tile = Math.min(PICTURE_CELL, width - tx);
                int row = Math.min(PICTURE_CELL, height - ty);
                var look = look(x + tx + tile / 2f, y + ty + row / 2f);
                if (look.opacity() <= 0.01f) continue; // hidden cells are skipped
                float tu0 = u0 + (u1 - u0) * tx / width;
                float tu1 = u0 + (u1 - u0) * (tx + tile) / width;
                float tv0 = v0 + (v1 - v0) * ty / height;
                float tv1 = v0 + (v1 - v0) * (ty + row) / height;
                int cellX = x + tx, cellY = y + ty;
                moved(look, () -> p.scene(viewport, cellX, cellY, tile, row, tu0, tv0, tu1, tv1, shaded(argb, look)));
            }
        }
    }

    @Override
    public void clip(int x, int y, int width, int height, Runnable draw) {
        p.clip(x, y, width, height, draw);
    }

    // Moves pass through to the painter; the tracked copy is only for sampling points in
    // absolute page coordinates.
    @Override
    public void push() {
        stack.push(new float[]{offsetX, offsetY, scale});
        p.push();
    }

    @Override
    public void pop() {
        // Restores the tracked transform before popping the wrapped painter, keeping both in step.
        var s = stack.pop();
        offsetX = s[0];
        offsetY = s[1];
        scale = s[2];
        p.pop();
    }

    @Override
    public void translate(float dx, float dy) {
        // The offset grows in absolute units under the current scale. That is why translating
        // after scale(2) moves twice as far.
        offsetX += dx * scale;
        offsetY += dy * scale;
        p.translate(dx, dy);
    }

    @Override
    public void scale(float factor) {
        scale *= factor;
        p.scale(factor);
    }

    // -- Everything else delegates unchanged ---------------------------------------------

    @Override
    public Font font() { return p.font(); }

    @Override
    public FoliosPalette palette() { return p.palette(); }

    @Override
    public float time() { return p.time(); }

    @Override
    public float time(float period) { return p.time(period); }

    @Override
    public boolean flat() { return p.flat(); }

    @Override
    public boolean hovered(int x, int y, int width, int height) { return p.hovered(x, y, width, height); }

    @Override
    public boolean link(int x, int y, int width, int height, String href) { return p.link(x, y, width, height, href); }

    @Override
    public boolean action(int x, int y, int width, int height, @Nullable Component tooltip, Runnable onClick) { return p.action(x, y, width, height, tooltip, onClick); }

    @Override
    public boolean drag(int x, int y, int width, int height, Drag drag) { return p.drag(x, y, width, height, drag); }

    @Override
    public boolean scroll(int x, int y, int width, int height, Scroll scroll) { return p.scroll(x, y, width, height, scroll); }

    @Override
    public void tooltip(Component text) { p.tooltip(text); }

    @Override
    public void tooltip(List<Component> text) { p.tooltip(text); }

    @Override
    public void tooltip(ItemStack stack) { p.tooltip(stack); }
}
