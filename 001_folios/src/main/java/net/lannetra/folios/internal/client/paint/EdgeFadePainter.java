/*
 * Fades drawing by how close it lands to the border of a 136 by 180 page, and forwards everything
 * else to a wrapped painter. Each draw call finds the point at the center of what it draws, maps
 * it into page pixels, and turns its distance from the nearest edge into a factor. That factor
 * scales the color's alpha, or skips the draw when it is almost zero. Push, pop, translate and
 * scale update this painter's own origin and scale and are then passed on, so the two painters
 * stay in step. Hover checks, hit regions and tooltips go straight through without any fade.
 */
package net.lannetra.folios.internal.client.paint;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.GuidePainter;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Fades whatever lands too near the border of the page, judged by where the center of each
/// draw lands; everything else is passed straight to the wrapped painter.
public final class EdgeFadePainter implements GuidePainter {
    /// Width of the fade band, in page pixels.
    private static final float MARGIN = 14f;

    /**
     * Every draw and every transform is passed on to this painter, so its own stack rises and
     * falls with this one.
     */
    private final GuidePainter painter;

    /// Where the current level's origin lands, in page pixels: this painter's region, brought down
    /// by every translation that has been asked for since — at the scale it is drawn at.
    private float offsetX, offsetY;

    /// The scale a size (drawn from that origin) actually lands at.
    private float scale;

    /**
     * One saved {offsetX, offsetY, scale} triple per push. Popping with nothing pushed throws, as
     * ArrayDeque.pop does on an empty deque.
     */
    private final Deque<float[]> stack = new ArrayDeque<>();

    /**
     * The origin and scale say where this painter's region starts on the page and how large it is
     * drawn, so fades are judged in page pixels.
     */
    public EdgeFadePainter(GuidePainter painter, float originX, float originY, float scale) {
        this.painter = painter;
        this.offsetX = originX;
        this.offsetY = originY;
        this.scale = scale;
    }

    /// The factor for a center landing here — a smoothstep over the band between the edge and the
    /// band's inside.
    private float fade(float x, float y) {
        float center = offsetX + x * scale;
        float margin = offsetY + y * scale;
        // Distance from the landed point to the nearest of the four page edges: x from 0 to 136, y
        // from 0 to 180.
        float landed = Math.min(Math.min(center, 136f - center), Math.min(margin, 180f - margin));
        float t = Math.max(0f, Math.min(1f, landed / MARGIN));
        // For example, a center landing 7 pixels from an edge gives t = 7 / 14 = 0.5 and a factor
        // of 0.25 * 2 = 0.5. At 14 pixels or more the factor is 1, and past the edge it is 0.
        return t * t * (3f - 2f * t);
    }

    private static int faded(int argb, float factor) {
        // Only the alpha byte is scaled. An alpha of 255 at factor 0.5 becomes round(127.5) = 128.
        return GuidePalette.alpha(argb, Math.round((argb >>> 24) * factor));
    }

    // --- Fading what is drawn ------------------------------------------------

    @Override
    public void fill(int x0, int y0, int x1, int y1, int color) {
        float factor = fade((x0 + x1) / 2f, (y0 + y1) / 2f);
        // A factor of 0.01 or less drops the draw entirely.
        if (factor > 0.01f) painter.fill(x0, y0, x1, y1, faded(color, factor));
    }

    @Override
    public void text(FormattedCharSequence text, int x, int y, int color) {
        // The point judged is the middle of the text's measured width, 4 pixels below its top.
        float factor = fade(x + painter.font().width(text) / 2f, y + 4);
        if (factor > 0.01f) painter.text(text, x, y, faded(color, factor));
    }

    @Override
    public void text(Component text, int x, int y, int color) {
        // Sent through the sequence overload so the text is faded once, there.
        text(text.getVisualOrderText(), x, y, color);
    }

    @Override
    public void texture(Identifier texture, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int tint) {
        float factor = fade(x + width / 2f, y + height / 2f);
        if (factor > 0.01f) painter.texture(texture, x, y, width, height, u0, v0, u1, v1, faded(tint, factor));
    }

    @Override
    public void item(ItemStack stack, int x, int y) {
        item(stack, x, y, -1);
    }

    @Override
    public void item(ItemStack stack, int x, int y, int tint) {
        // An item is judged at the middle of a 16 by 16 box.
        float factor = fade(x + 8, y + 8);
        if (factor > 0.01f) painter.item(stack, x, y, faded(tint, factor));
    }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int width, int height) {
        // Uses the whole viewport and a tint of -1, whose top byte gives full alpha.
        scene(viewport, x, y, width, height, 0f, 0f, 1f, 1f, -1);
    }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int width, int height, float u0, float u1) {
        scene(viewport, x, y, width, height, u0, 0f, u1, 1f, -1);
    }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int tint) {
        float factor = fade(x + width / 2f, y + height / 2f);
        if (factor > 0.01f) painter.scene(viewport, x, y, width, height, u0, v0, u1, v1, faded(tint, factor));
    }

    // --- Asking where a new origin lands -------------------------------------

    @Override
    public void push() {
        // The origin and scale are saved before the wrapped painter pushes, so pop can put them
        // back.
        stack.push(new float[]{offsetX, offsetY, scale});
        painter.push();
    }

    @Override
    public void pop() {
        float[] level = stack.pop();
        offsetX = level[0];
        offsetY = level[1];
        scale = level[2];
        painter.pop();
    }

    @Override
    public void translate(float dx, float dy) {
        // The move is multiplied by the current scale, so a translate of 10 at scale 2 moves the
        // origin 20 page pixels.
        offsetX += dx * scale;
        offsetY += dy * scale;
        painter.translate(dx, dy);
    }

    @Override
    public void scale(float factor) {
        scale *= factor;
        painter.scale(factor);
    }

    // --- Everything else, passed to the wrapped painter ----------------------

    @Override
    public Font font() {
        return painter.font();
    }

    @Override
    public GuidePalette palette() {
        return painter.palette();
    }

    @Override
    public float time() {
        return painter.time();
    }

    @Override
    public boolean flat() {
        return painter.flat();
    }

    @Override
    public boolean hovered(int x, int y, int width, int height) {
        // Regions are not faded, so a region answers the pointer even where its drawing was faded
        // out or skipped.
        return painter.hovered(x, y, width, height);
    }

    @Override
    public boolean link(int x, int y, int width, int height, String target) {
        return painter.link(x, y, width, height, target);
    }

    @Override
    public boolean action(int x, int y, int width, int height, @Nullable Component tooltip, Runnable onPress) {
        return painter.action(x, y, width, height, tooltip, onPress);
    }

    @Override
    public boolean drag(int x, int y, int width, int height, Drag onDrag) {
        return painter.drag(x, y, width, height, onDrag);
    }

    @Override
    public boolean scroll(int x, int y, int width, int height, Scroll onScroll) {
        return painter.scroll(x, y, width, height, onScroll);
    }

    @Override
    public void tooltip(Component line) {
        painter.tooltip(line);
    }

    @Override
    public void tooltip(List<Component> lines) {
        painter.tooltip(lines);
    }

    @Override
    public void tooltip(ItemStack item) {
        painter.tooltip(item);
    }
}
