package net.lannetra.folios.internal.client.paint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.api.client.GuideEntry;
import net.lannetra.folios.api.client.page.GuidePainter;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.internal.client.GuideSession;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// The guide's [GuidePainter], stated once: this book's colors over one pipeline's drawing.
///
/// The transform stack, the hover check, the hit regions and the tooltip buffer live here. Where
/// a draw lands, once the stack's transforms have been asked for, is the subclass's, asked
/// through the handful of hooks below.
public abstract class AbstractPainter implements GuidePainter {
    /// The way out of a page, asked of whoever holds the session.
    public interface Navigator {
        /// Where the reader is now, if it is anywhere.
        GuideBook.@Nullable Location here();

        void follow(String link);
        void open(GuideBook.Location location);
    }

    /// A region of the page, and whatever answers for it when pressed, dragged, or scrolled.
    /// Collected while it is painted, in the same order — so that whatever was painted last,
    /// which is also the topmost, is the one to be answered.
    ///
    /// `drag` and `scroll` are null for a region that takes neither.
    public record Hit(float x0, float y0, float x1, float y1, Runnable action, GuidePainter.@Nullable Drag drag, GuidePainter.@Nullable Scroll scroll) {
        /// A press only, which is most of what there is.
        public Hit(float x0, float y0, float x1, float y1, Runnable action) {
            this(x0, y0, x1, y1, action, null, null);
        }

        /// A press and a drag.
        public Hit(float x0, float y0, float x1, float y1, Runnable action, GuidePainter.@Nullable Drag drag) {
            this(x0, y0, x1, y1, action, drag, null);
        }

        /// The topmost scroll region over a point, if there is one.
        public static GuidePainter.@Nullable Scroll scrollAt(List<Hit> hits, double x, double y) {
            for (int i = hits.size() - 1; i >= 0; i--) {
                var hit = hits.get(i);
                if (hit.scroll != null && hit.contains(x, y)) return hit.scroll;
            }
            return null;
        }

        public boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    protected final Font font = Minecraft.getInstance().font;

    protected final GuidePalette palette;
    protected final GuideSession session;
    protected final Navigator navigator;

    private final float time;
    private final float pointerX, pointerY;
    private final List<Hit> hits;

    /// What a tooltip was asked for during this frame, if anything.
    private @Nullable List<Component> tooltip;

    /// Each transform asked for, so it can be undone. `{x, y, scale}`, at the level reached.
    private final Deque<float[]> stack = new ArrayDeque<>();

    /// Where the current level's origin lands, and the scale it is drawn at — the translations
    /// and scales that have been asked for so far.
    private float offsetX, offsetY;
    private float scale = 1f;

    protected AbstractPainter(GuidePalette palette, GuideSession session, Navigator navigator, float time,
                              float pointerX, float pointerY, List<Hit> hits) {
        this.palette = palette;
        this.session = session;
        this.navigator = navigator;
        this.time = time;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
        this.hits = hits;
    }

    @Override
    public Font font() {
        return font;
    }

    @Override
    public GuidePalette palette() {
        return palette;
    }

    @Override
    public float time() {
        return time;
    }

    /// What the page asked to appear, if it asked anything — read once, after it has been drawn.
    public @Nullable List<Component> tooltipLines() {
        return tooltip;
    }

    @Override
    public void push() {
        stack.push(new float[]{offsetX, offsetY, scale});
        pushed();
    }

    @Override
    public void pop() {
        float[] level = stack.pop();
        offsetX = level[0];
        offsetY = level[1];
        scale = level[2];
        popped();
    }

    @Override
    public void translate(float dx, float dy) {
        offsetX += dx * scale;
        offsetY += dy * scale;
        translated(dx, dy);
    }

    @Override
    public void scale(float factor) {
        scale *= factor;
        scaled(factor);
    }

    /// Where a point (drawn at the current scale) actually lands, once every level of the stack
    /// has had its say.
    protected float pageX(float x) {
        return offsetX + x * scale;
    }

    protected float pageY(float y) {
        return offsetY + y * scale;
    }

    /// The scale a size (drawn from the current origin) actually lands at.
    protected float pageScale() {
        return scale;
    }

    // --- Where a level lands, in the pipeline's own terms --------------------

    protected abstract void pushed();

    protected abstract void popped();

    protected abstract void translated(float dx, float dy);

    protected abstract void scaled(float factor);

    // --- What is said about it -----------------------

    @Override
    public boolean hovered(int x, int y, int width, int height) {
        if (Float.isNaN(pointerX)) return false;
        float localX = (pointerX - offsetX) / scale, localY = (pointerY - offsetY) / scale;
        return localX >= x && localX < x + width
            && localY >= y && localY < y + height;
    }

    /// Records what answers for a press in a region, measured where it lands on the page.
    private void mark(int x, int y, int width, int height, Runnable action) {
        hits.add(new Hit(pageX(x), pageY(y), pageX(x + width), pageY(y + height), action));
    }

    @Override
    public boolean link(int x, int y, int width, int height, String target) {
        boolean hovered = hovered(x, y, width, height);
        if (hovered) tooltip(session.describe(target));
        mark(x, y, width, height, () -> navigator.follow(target));
        return hovered;
    }

    @Override
    public boolean action(int x, int y, int width, int height, @Nullable Component tip, Runnable onPress) {
        boolean hovered = hovered(x, y, width, height);
        if (hovered && tip != null) tooltip(tip);
        mark(x, y, width, height, onPress);
        return hovered;
    }

    @Override
    public boolean drag(int x, int y, int width, int height, Drag onDrag) {
        boolean hovered = hovered(x, y, width, height);
        // Mouse delta is in screen space; dividing by the scale at this level brings it to page space.
        float s = scale;
        hits.add(new Hit(pageX(x), pageY(y), pageX(x + width), pageY(y + height), () -> {}, (dx, dy) -> onDrag.moved(dx / s, dy / s)));
        return hovered;
    }

    @Override
    public boolean scroll(int x, int y, int width, int height, Scroll onScroll) {
        boolean hovered = hovered(x, y, width, height);
        hits.add(new Hit(pageX(x), pageY(y), pageX(x + width), pageY(y + height), () -> {}, null, onScroll));
        return hovered;
    }

    @Override
    public void tooltip(List<Component> lines) {
        tooltip = new ArrayList<>(lines);
    }

    @Override
    public void tooltip(Component line) {
        tooltip = new ArrayList<>(List.of(line));
    }

    @Override
    public void tooltip(ItemStack item) {
        var minecraft = Minecraft.getInstance();
        tooltip = new ArrayList<>(Screen.getTooltipFromItem(minecraft, item));
    }

    @Override
    public void item(ItemStack stack, int x, int y) {
        item(stack, x, y, -1);
    }

    @Override
    public void item(ItemStack stack, int x, int y, int argb) {
        if (stack.isEmpty() || argb >>> 24 == 0) return;
        drawItem(stack, x, y, argb);

        if (!hovered(x, y, 16, 16)) return;
        tooltip(stack);

        // The item's own rectangle, read and pressed like anything else — but a link to the
        // entry already open is not offered.
        var about = session.book().about(stack);
        var here = navigator.here();
        if (about == null || (here != null && here.entry().equals(about.entry()))) return;
        var entry = session.book().entry(about.entry());
        if (entry == null || !entry.isOpen()) return;

        if (tooltip != null) {
            tooltip.add(Component.translatableWithFallback(
                    "folios.item_link", "Press to read: %s", entry.title())
                .withStyle(ChatFormatting.ITALIC)
                .withColor(palette.link()));
        }
        mark(x, y, 16, 16, () -> navigator.open(about));
    }

    /// Puts a stack where it was asked to be, in this pipeline's own terms; the hover and the
    /// tooltip are settled by the caller.
    protected abstract void drawItem(ItemStack stack, int x, int y, int argb);

    public void above(Runnable draw) {
        draw.run();
    }
}
