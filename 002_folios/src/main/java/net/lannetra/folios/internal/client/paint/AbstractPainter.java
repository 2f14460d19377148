package net.lannetra.folios.internal.client.paint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosPopup;
import net.lannetra.folios.internal.client.FoliosSession;
import net.lannetra.folios.internal.client.screen.BookCache;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Base for the painters handed to widgets. Provides the page's drawing
 * transform - the current translate/scale stack - and the hit-testing that
 * makes page links clickable and tooltips.
 */
public abstract class AbstractPainter implements FoliosPainter {
    /** Navigation requests raised by widget hits. */
    public interface Navigator {
        /** Follow a target inside the current book. */
        void follow(String target);

        /** Flip the open book to the located page. */
        void open(FoliosBook.Location location);

        /** The spread currently turned to, or null when it has no location. */
        FoliosBook.@Nullable Location here();
    }

    /**
     * One clickable region of the current page, in page coordinates, with
     * optional drag and scroll handlers.
     */
    public record Hit(float x0, float y0, float x1, float y1,
            Runnable action, FoliosPainter.@Nullable Drag drag,
            FoliosPainter.@Nullable Scroll scroll) {
        public Hit(float x0, float y0, float x1, float y1, Runnable action) {
            this(x0, y0, x1, y1, action, null, null);
        }

        public Hit(float x0, float y0, float x1, float y1, Runnable action,
                FoliosPainter.@Nullable Drag drag) { this(x0, y0, x1, y1, action, drag, null); }

        /** The scroll handler of the last-registered hit containing (x, y). */
        public static FoliosPainter.@Nullable Scroll scrollAt(List<Hit> hits, double x, double y) {
            // The list is scanned from the end, so the last-registered hit that contains the point
            // and has a scroll handler wins.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit hit = hits.get(i);
                if (hit.scroll != null && hit.contains(x, y)) return hit.scroll;
            }
            return null;
        }

        /**
         * The bounds are half-open, so two regions sharing an edge never both claim a point on it.
         */
        public boolean contains(double x, double y) { return x >= x0 && x < x1 && y >= y0 && y < y1; }
    }

    protected final Font font = Minecraft.getInstance().font;
    protected final FoliosPalette palette;
    protected final FoliosSession session;
    protected final Navigator navigator;
    private final float time;
    private final float pointerX;
    private final float pointerY;
    private final List<Hit> hits;
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float offsetX;
    private float offsetY;
    private float scale = 1;
    private @Nullable List<Component> tooltip;
    private @Nullable FoliosPopup popupHovered;

    @Override
    public int pageWidth() {
        return session.layout().pageWidth();
    }

    @Override
    public int pageHeight() {
        return session.layout().pageHeight();
    }

    protected AbstractPainter(FoliosPalette palette, FoliosSession session, Navigator navigator,
            float time, float pointerX, float pointerY, List<Hit> hits) {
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
    public FoliosPalette palette() {
        return palette;
    }

    @Override
    public float time() {
        // Unlike time(period), this gives the cache no point when the value next changes;
        // BookCache.timed() is called instead.
        BookCache.timed();
        return time;
    }

    /** Time snapped to the middle of its period; the cache is told when the next period starts. */
    @Override
    public float time(float period) {
        // With time 7.3 and period 2, the cell is 3, the cache is told 8, and 7 is returned. Floor
        // keeps negative times in the right cell. A period of zero gives no finite cell.
        float cell = (float) Math.floor(this.time / period);
        BookCache.until((cell + 1) * period);
        return (cell + 0.5f) * period;
    }

    /** The popup of the hovered link, if any. */
    public @Nullable FoliosPopup popup() { return popupHovered; }

    public @Nullable List<Component> tooltipLines() { return tooltip; }

    // Transform stack changes, each followed by the subclass's own handling
    @Override
    public void push() { this.stack.push(new float[] { offsetX, offsetY, scale }); pushed(); }
    @Override
    public void pop() {
        // Calls must pair with push(). Popping an empty ArrayDeque throws NoSuchElementException.
        float[] p = this.stack.pop();
        offsetX = p[0]; offsetY = p[1]; scale = p[2];
        popped();
    }
    @Override
    public void translate(float x, float y) { this.offsetX += x * scale; this.offsetY += y * scale; translated(x, y); }
    @Override
    public void scale(float scale) { this.scale *= scale; scaled(scale); }

    /** Maps local coordinates to page coordinates through the current transform. */
    protected float pageX(float x) { return this.offsetX + x * this.scale; }
    protected float pageY(float y) { return this.offsetY + y * this.scale; }
    protected float pageScale() { return this.scale; }

    protected abstract void pushed();
    protected abstract void popped();
    protected abstract void translated(float x, float y);
    protected abstract void scaled(float scale);

    /** Whether the pointer sits over the given local region. */
    @Override
    public boolean hovered(int x, int y, int width, int height) {
        // A NaN pointer means there is no pointer, so nothing is hovered.
        if (Float.isNaN(this.pointerX)) return false;
        // This is the inverse of pageX/pageY. With offset 10 and scale 2, a pointer at 30 is local
        // 10.
        float mx = (this.pointerX - this.offsetX) / this.scale;
        float my = (this.pointerY - this.offsetY) / this.scale;
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    private void mark(int x, int y, int width, int height, Runnable action) {
        // The corners are fixed in page coordinates now, so later transform changes do not move
        // the region.
        this.hits.add(new Hit(this.offsetX + x * this.scale, this.offsetY + y * this.scale,
                this.offsetX + (x + width) * this.scale, this.offsetY + (y + height) * this.scale, action));
    }

    /** Marks up a link; returns whether the pointer currently rests on it. */
    @Override
    public boolean link(int x, int y, int width, int height, String target) {
        boolean on = hovered(x, y, width, height);
        if (on) {
            var popup = session.popup(target);
            // A popup takes the place of the tooltip. popupHovered is never cleared here, so the
            // last hovered link's popup stays set.
            if (popup != null) this.popupHovered = popup;
            else tooltip(session.tooltip(target));
        }
        // The hit is registered even when not hovered, so clicks are resolved from the hits list
        // rather than from the hover state.
        mark(x, y, width, height, () -> navigator.follow(target));
        return on;
    }

    /** Marks up an action region with an optional tooltip; returns whether it is hovered. */
    @Override
    public boolean action(int x, int y, int width, int height, @Nullable Component tooltip, Runnable onPress) {
        boolean on = hovered(x, y, width, height);
        if (on && tooltip != null) tooltip(tooltip);
        mark(x, y, width, height, onPress);
        return on;
    }

    /** A drag region. Pointer deltas are handed back divided by the scale
     * at registration, so they are in the caller's local units. */
    @Override
    public boolean drag(int x, int y, int width, int height, FoliosPainter.Drag drag) {
        boolean on = hovered(x, y, width, height);
        // The scale is copied so the drag handler divides by the scale in force now, even after
        // later scale() or pop() calls. At scale 2, a pointer delta of 6 reaches the caller as 3.
        float scale = this.scale;
        Hit hit = new Hit(this.offsetX + x * scale, this.offsetY + y * scale,
                this.offsetX + (x + width) * scale, this.offsetY + (y + height) * scale, () -> {},
                (dx, dy) -> drag.moved(dx / scale, dy / scale));
        this.hits.add(hit);
        // A held region counts as hovered even when the pointer has left it,
        // matched by its bounds
        Hit held = HELD;
        // The stored hit comes from an earlier frame and is a different object, so it is matched
        // by bounds within half a unit rather than by record equality, which compares floats
        // exactly.
        return on || (held != null && Math.abs(held.x0 - hit.x0) < 0.5f
                && Math.abs(held.y0 - hit.y0) < 0.5f && Math.abs(held.x1 - hit.x1) < 0.5f
                && Math.abs(held.y1 - hit.y1) < 0.5f);
    }

    /** The hit backing the current grab. */
    private static volatile @Nullable Hit HELD;

    /**
     * The grab is shared by every painter through this static field. Passing null releases it.
     */
    public static void hold(@Nullable Hit hit) { HELD = hit; }

    /** A region that answers the wheel; not clickable. Returns whether hovered. */
    @Override
    public boolean scroll(int x, int y, int width, int height, FoliosPainter.Scroll scroll) {
        boolean on = hovered(x, y, width, height);
        this.hits.add(new Hit(this.offsetX + x * this.scale, this.offsetY + y * this.scale,
                this.offsetX + (x + width) * this.scale, this.offsetY + (y + height) * this.scale,
                () -> {}, null, scroll));
        return on;
    }

    @Override
    public void tooltip(List<Component> lines) {
        // The lines are copied into a mutable list because item() may append a link line. Text
        // passed as List.of could not take it.
        this.tooltip = new ArrayList<>(lines);
    }

    @Override
    public void tooltip(Component text) {
        this.tooltip = new ArrayList<>(List.of(text));
    }

    @Override
    public void tooltip(ItemStack stack) {
        Minecraft minecraft = Minecraft.getInstance();
        this.tooltip = new ArrayList<>(Screen.getTooltipFromItem(minecraft, stack));
    }

    /** Draws a full-strength item. */
    @Override
    public void item(ItemStack stack, int x, int y) { item(stack, x, y, 0xffffffff); }

    /** Draws a full-strength item with no tooltip or link. */
    @Override
    public void quietItem(ItemStack stack, int x, int y) {
        quietItem(stack, x, y, 0xffffffff);
    }

    public void quietItem(ItemStack stack, int x, int y, int argb) {
        // The top byte is alpha. A fully transparent colour draws nothing.
        if (stack.isEmpty() || argb >>> 24 == 0) return;
        drawItem(stack, x, y, argb);
    }

    @Override
    public void item(ItemStack stack, int x, int y, int argb) {
        if (stack.isEmpty() || argb >>> 24 == 0) return;
        drawItem(stack, x, y, argb);
        // Items are treated as 16 by 16 for hover and for the link region.
        if (!hovered(x, y, 16, 16)) return;
        tooltip(stack);
        FoliosBook.Location at = session.book().about(stack);
        FoliosBook.Location here = navigator.here();
        
        // Already on that page: the lines above are all there is
        if (at == null || (here != null && here.entry().equals(at.entry()))) return;
        FoliosEntry entry = session.book().entry(at.entry());
        if (entry == null || !entry.isOpen()) return;
        // The link line and the click region are added only when the entry exists and is open.
        if (tooltip != null) tooltip.add(Component.translatableWithFallback("folios.item_link", "Press to read: %s", entry.title())
                .withStyle(ChatFormatting.ITALIC).withColor(palette.link()));
        mark(x, y, 16, 16, () -> navigator.open(at));
    }

    /** Draws a single item of the stack at the given colour. */
    @Override
    public void silhouette(ItemStack stack, int x, int y, int tint) {
        if (stack.isEmpty() || tint >>> 24 == 0) return;
        // Whatever the stack's count, a single item is drawn.
        drawItem(stack.copyWithCount(1), x, y, tint);
    }

    /** The single per-backend part: actually rendering an item at this colour. */
    protected abstract void drawItem(ItemStack stack, int x, int y, int argb);

    /** Runs drawing meant to sit above the page content. */
    public void above(Runnable draw) { draw.run(); }
}
