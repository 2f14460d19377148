/*
 * Wraps another painter and forwards its size, font, palette, timing, clipping and transform calls
 * unchanged, so an obscured page lays out exactly like the plain one. The draw calls are rewritten
 * instead: text goes through the alt font in a faded ink, items and scenes become black
 * silhouettes, and fills and textures lose most of their alpha. Both colours are worked out once
 * in the constructor from the wrapped painter's palette and the opacity, and each draw then scales
 * them further. Every interaction query answers false and tooltips are dropped.
 */
package net.lannetra.folios.internal.client.paint;

import java.util.List;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// A painter that draws a page unreadably.
///
/// Text is drawn in the alt font, items and scenes become faint silhouettes, fills and textures are
/// faded, and nothing on the page can be hovered, clicked, dragged or scrolled.
public final class ObscuredPainter implements FoliosPainter {
    /// The alt font that text is drawn in.
    private static final FontDescription RUNES = new FontDescription.Resource(
            Identifier.withDefaultNamespace("alt"));

    /// The painter underneath.
    private final FoliosPainter painter;

    /// The colour text is drawn with: the palette's muted colour, faded.
    private final int ink;
    /// The colour of item and scene silhouettes: black at a faded alpha.
    private final int shade;
    /**
     * Multiplier applied to every base alpha through faded; 1 keeps them as written, and values
     * above 1 raise them up to the 255 cap.
     */
    private final float opacity;

    public ObscuredPainter(FoliosPainter painter) {
        this(painter, 1);
    }

    /**
     * The palette is read from the wrapped painter only here. For example, opacity 0.5 gives an
     * ink alpha of round(32) = 32 and a shade of 18 << 24, which is 0x12000000.
     */
    public ObscuredPainter(FoliosPainter painter, float opacity) {
        this.painter = painter;
        this.opacity = opacity;
        FoliosPalette palette = painter.palette();
        this.ink = FoliosPalette.alpha(palette.muted(), faded(64.0F));
        // Shifting the faded alpha into the top byte leaves the colour channels zero, so the shade
        // is always black.
        this.shade = faded(36.0F) << 24;
    }

    /// Scales an alpha value by the opacity, capped at 255.
    private int faded(float alpha) {
        // For example, 64 at opacity 1.5 gives 96, while 200 at opacity 1.5 gives 300, which is
        // capped to 255.
        return Math.min(0xff, Math.round(alpha * this.opacity));
    }

    @Override
    public int pageWidth() {
        return this.painter.pageWidth();
    }

    @Override
    public int pageHeight() {
        return this.painter.pageHeight();
    }

    @Override
    public Font font() {
        return this.painter.font();
    }

    @Override
    public FoliosPalette palette() {
        return this.painter.palette();
    }

    @Override
    public float time() {
        return this.painter.time();
    }

    @Override
    public float time(float loop) {
        return this.painter.time(loop);
    }

    @Override
    public boolean flat() {
        return this.painter.flat();
    }

    @Override
    public void fill(int x0, int y0, int x1, int y1, int color) {
        // Keeps the requested colour but drops its alpha to 30%, times opacity: 0xff becomes
        // round(76.5) = 77 at opacity 1.
        this.painter.fill(x0, y0, x1, y1, FoliosPalette.alpha(color, faded((color >>> 24) * 0.3F)));
    }

    @Override
    public void text(FormattedCharSequence text, int x, int y, int color) {
        // Same characters and styles, but every code point is drawn in the alt font.
        FormattedCharSequence gibber = sink -> text.accept((index, style, codePoint) -> sink.accept(index, style.withFont(RUNES), codePoint));
        // The requested colour is ignored except for its alpha, which scales the ink alpha in
        // proportion: with ink alpha 64 and a requested alpha of 0x80, 64 × 128 / 255 rounds to
        // 32.
        this.painter.text(gibber, x, y, FoliosPalette.alpha(this.ink, Math.round((this.ink >>> 24) * ((color >>> 24) / 255f))));
    }

    @Override
    public void text(Component text, int x, int y, int color) {
        // Converted to visual order so components take the same font substitution as plain
        // sequences.
        text(text.getVisualOrderText(), x, y, color);
    }

    @Override
    public void texture(Identifier texture, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int color) {
        // Textures keep only 20% of the requested alpha, times opacity: 0xff becomes 51 at opacity
        // 1.
        this.painter.texture(texture, x, y, width, height, u0, v0, u1, v1, FoliosPalette.alpha(color, faded((color >>> 24) * 0.2F)));
    }

    @Override
    public void item(ItemStack stack, int x, int y) {
        // Opaque white passes the full shade alpha on to the silhouette.
        silhouette(stack, x, y, 0xffffffff);
    }

    @Override
    public void item(ItemStack stack, int x, int y, int color) {
        silhouette(stack, x, y, color);
    }

    @Override
    public void silhouette(ItemStack stack, int x, int y, int color) {
        // Same proportional scaling as text: at opacity 1 the shade alpha is 36, and a requested
        // alpha of 0x80 makes it round(18.07) = 18.
        int glyph = FoliosPalette.alpha(this.shade, Math.round((this.shade >>> 24) * ((color >>> 24) / 255f)));
        ScaledGuiItems.plain(() -> this.painter.silhouette(stack, x, y, glyph));
    }

    @Override
    public void scene(SceneViewport scene, int x, int y, int width, int height) {
        // Full texture coordinates and opaque white; the colour is replaced by the shade anyway.
        scene(scene, x, y, width, height, 0, 0, 1, 1, 0xffffffff);
    }

    @Override
    public void scene(SceneViewport scene, int x, int y, int width, int height, float u0, float u1) {
        scene(scene, x, y, width, height, u0, 0, u1, 1, 0xffffffff);
    }

    @Override
    public void scene(SceneViewport scene, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int color) {
        // Always drawn as a silhouette in the shade colour, whatever colour was asked for.
        this.painter.scene(scene, x, y, width, height, u0, v0, u1, v1, this.shade);
    }

    /**
     * Clipping and the transform stack pass straight through so geometry matches the unobscured
     * page.
     */
    @Override
    public void clip(int x, int y, int width, int height, Runnable content) {
        this.painter.clip(x, y, width, height, content);
    }

    @Override
    public void push() {
        this.painter.push();
    }

    @Override
    public void pop() {
        this.painter.pop();
    }

    @Override
    public void translate(float dx, float dy) {
        this.painter.translate(dx, dy);
    }

    @Override
    public void scale(float factor) {
        this.painter.scale(factor);
    }

    @Override
    public boolean hovered(int x, int y, int width, int height) {
        // Every interaction check returns false, so obscured regions never react to the pointer.
        return false;
    }

    @Override
    public boolean link(int x, int y, int width, int height, String identifier) {
        return false;
    }

    @Override
    public boolean action(int x, int y, int width, int height, @Nullable Component name, Runnable action) {
        return false;
    }

    @Override
    public boolean drag(int x, int y, int width, int height, Drag drag) {
        return false;
    }

    @Override
    public boolean scroll(int x, int y, int width, int height, Scroll scroll) {
        return false;
    }

    /**
     * Tooltips are discarded, so hovering reveals nothing.
     */
    @Override
    public void tooltip(Component tooltip) {
    }

    @Override
    public void tooltip(List<Component> lines) {
    }

    @Override
    public void tooltip(ItemStack stack) {
    }
}
