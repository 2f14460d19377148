package net.lannetra.folios.internal.client.page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosLock;
import net.lannetra.folios.api.client.FoliosObjective;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.client.FoliosLibrary;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.paint.ObscuredPainter;
import net.lannetra.folios.internal.client.paint.PixelIcon;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Paints what is drawn over a locked page: a veil over the content beneath, a rim, a seal with a
 * padlock at its centre, a caption, and, when the lock asks for it, a framed list of what unlocks it.
 *
 * <p>The captions glint: a few letters at a time are struck into runes by a narrow wave that
 * crosses the caption once every few seconds, at a moment chosen per page by its seed.
 */
public final class Locked {
    private Locked() {}

    /** The padlock that sits in the seal. */
    private static final PixelIcon LOCK = PixelIcon.of("lock", 9, 12);

    /** Inner padding of the plate and of the frame. */
    private static final int PAD = 6;
    /** Half the size of the seal. */
    private static final int SEAL = 11;
    /** Full size of the seal plus one pixel. */
    private static final int SEAL_ROOM = SEAL * 2 + 1;
    private static final int CAPTION = 8;
    /** Scale of the captions and of the requirement text. */
    private static final float SMALL = 0.75F;
    private static final int ROW = 9;
    /** One requirement line: its text is drawn at {@value #SMALL} scale, so at this pitch. */
    private static final int SMALL_LINE = 7;
    /** Gap below a requirement's text. */
    private static final int ROW_GAP = 3;
    /** Height added to a requirement for its progress bar. */
    private static final int BAR = 7;
    /** Depth of the list inside the frame, measured from the frame's top edge. */
    private static final int HEADING = 9;
    /** Gap between the top of the list and its first requirement. */
    private static final int LIST_TOP = 2;
    /** How far inside the frame the list sits. */
    private static final int FRAME_IN = 3;

    /** Per lock: the eased scroll offset in pixels (negative until first painted), and the time it
     * was last updated. */
    private static final Map<FoliosLock, float[]> EASED = Collections.synchronizedMap(new WeakHashMap<>());
    /** Height of the band at the list's top and bottom edges where rows fade out. */
    private static final int FADE = 5;

    /** The first visible row of each lock's requirement list. Weakly keyed by the live
     * {@link FoliosLock}, so an entry does not outlive it. */
    private static final Map<FoliosLock, int[]> SCROLLED = Collections.synchronizedMap(new WeakHashMap<>());

    /** A drag carries sub-row distances, so it remembers, in pixels, how far it has pulled past the
     * current first row. Without this a slow drag would never reach the next row. Keyed like
     * {@link #SCROLLED}. */
    private static final Map<FoliosLock, float[]> PULLED = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The veil of a locked page.
     *
     * @param lock  the lock shown
     * @param seed  picks when each caption glints
     * @param under the real content beneath, drawn obscured first; {@code null} when there is none
     */
    public static FoliosPageElement.Laid page(FoliosLock lock, int seed, FoliosPageElement.@Nullable Laid under) {
        return painter -> {
            // The obscured content is drawn at once, beneath; only the veil and the legend are
            // lifted.
            if (under != null) under.draw(new ObscuredPainter(painter, lock.peek()));
            above(painter, () -> backdrop(painter));
            above(painter, () -> draw(painter, lock, seed));
        };
    }

    /**
     * Paints the veil over a stretch of a page's prose.
     *
     * @param painter what the prose is laid out on
     * @param y      the stretch's top, in page pixels
     * @param height how far down it runs
     * @param under  the prose to veil, drawn obscured and clipped to the stretch
     */
    public static void over(FoliosPainter painter, int y, int height, FoliosPageElement.@Nullable Part under,
                            FoliosLock lock, int seed) {
        // Clipped to the text's margins rather than the rim.
        int left = 12, right = painter.contentRight();
        if (under != null) painter.clip(left, y, right - left, height, () ->
            under.draw(new ObscuredPainter(painter, lock.peek()), y));
        // The backdrop and the legend are lifted separately, in this order.
        above(painter, () -> backdrop(painter));
        above(painter, () -> draw(painter, lock, seed));
    }

    /** The foot of the writing area: just above the book's page buttons and numbers, or the content
     * bottom when the lock's book is unknown. */
    private static int foot(final FoliosPainter painter, final FoliosLock lock) {
        FoliosBook book = lock.book() != null ? FoliosLibrary.book(lock.book()) : null;
        if (book == null) return painter.contentBottom();
        FoliosBook.Layout layout = book.layout();
        // Subtracts the larger of the layout's two offsets and then a ROW_GAP.
        return painter.pageHeight() - Math.max(layout.buttonY(), layout.numberY()) - ROW_GAP;
    }

    /** Veils the page: a pale wash on light paper, a dark one on dark paper. */
    private static void backdrop(final FoliosPainter painter) {
        int color = light(painter.palette().paper()) ? 0x96FFFFFF : 0x78000000;
        int inset = 7;
        Sprites.draw(painter, Sprites.LOCKED_BACKDROP, inset, inset,
            painter.pageWidth() - 2 * inset, painter.pageHeight() - 2 * inset, color);
    }

    /** Whether {@code argb} reads as a light surface, by perceptual luma rather than a raw channel
     * sum. */
    private static boolean light(final int argb) {
        // The weights total 1000, so the threshold is a luma of 128; alpha is ignored. Mid grey
        // 0x808080 gives exactly 128 000 and counts as dark.
        return ((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114 > 128_000;
    }

    private static void draw(final FoliosPainter painter, final FoliosLock lock, final int seed) {
        int left = 7, right = painter.pageWidth() - 7;
        int y = 7, bottom = foot(painter, lock);
        FoliosPalette palette = painter.palette();
        Font font = painter.font();
        // Forced opaque, whatever alpha the palette gives.
        int accent = palette.accent() | 0xFF_000_000;

        rim(painter, left, y, right, bottom + 2, accent);

        int cx = (left + right) / 2;
        // Nudges the seal down a little.
        int drop = 2;
        int cy = y + PAD + SEAL + drop;
        // The seal's halo pulses slowly.
        float glow = 0.5F + 0.5F * (float) Math.sin(painter.time() * 2.2F);

        // Hairlines flank the seal, fading toward the ornaments at the outer ends.
        int rule = FoliosPalette.alpha(palette.line(), 0xB0);
        faded(painter, left + PAD + 8, cx - SEAL - 4, cy, rule, true);
        faded(painter, cx + SEAL + 4, right - PAD - 8, cy, rule, false);

        ornament(painter, left + PAD + 3, cy, accent);
        ornament(painter, right - PAD - 4, cy, accent);
        seal(painter, cx, cy, accent, glow);

        int at = y + PAD + SEAL_ROOM + drop;
        Component caption = Component.translatableWithFallback("folios.locked", "Not yet discovered");
        glinting(painter, caption.getString(), cx, at + 3, SMALL, palette.muted(), accent, seed, true);
        at += 11;

        // If the lock has requirements to show, a frame listing them.
        List<FoliosObjective> requires = lock.requires();
        FoliosBook book = lock.book() != null ? FoliosLibrary.book(lock.book()) : null;
        // No frame when there is nothing to list, when the book is unknown, or when the lock hides
        // what unlocks it.
        if (requires.isEmpty() || book == null || !lock.showUnlock()) return;
        int frameBottom = bottom - PAD;
        // The frame's top never rises above half a row below the caption.
        int closed = at + ROW / 2;
        // The frame is only as tall as its list needs, but never rises above the caption; when the
        // list does not fit, it scrolls.
        int need = 11 + rows(lock, book, right - left - PAD * 2 - 6, false).total() + 2;
        int frameTop = Math.max(closed, frameBottom - need);
        above(painter, () -> frame(painter, lock, book, left, right, frameTop, frameBottom, accent, seed));
    }

    /** The frame under the seal: a panel bordered in the palette's line colour, a heading in a notch
     * of its top edge, and the lock's requirements. */
    private static void frame(final FoliosPainter painter, final FoliosLock lock, final FoliosBook book,
                              final int left, final int right, final int top, final int bottom,
                              final int accent, final int seed) {
        FoliosPalette palette = painter.palette();
        Font font = painter.font();
        int x0 = left + PAD, x1 = right - PAD;

        int ruleY = top + 4;
        // The heading sits in a notch that rises above the frame's top edge.
        Component heading = Component.translatableWithFallback("folios.locked.needs", "How to unlock");
        FormattedCharSequence headingText = heading.getVisualOrderText();
        // Measured unscaled, then scaled to the drawn size.
        int headingWidth = Math.round(font.width(headingText) * SMALL);
        int cx = (x0 + x1) / 2;
        int nx0 = cx - headingWidth / 2 - 4, nx1 = cx + headingWidth / 2 + 4;
        int nTop = top - 2;
        int line = FoliosPalette.alpha(palette.line(), 0xC0);
        int panel = palette.panel() | 0xFF_000_000;

        // A one-pixel drop shadow under both the notch and the frame.
        int shade = 0x50_000_000;
        // Shadows go first, one pixel down and right, so everything after covers them.
        Sprites.draw(painter, Sprites.LOCKED_NOTCH_FILL, nx0 + 1, nTop + 1, nx1 - nx0, ruleY + 2 - nTop, shade);
        Sprites.draw(painter, Sprites.LOCKED_FRAME_FILL, x0 + 1, ruleY + 1, x1 - x0, bottom - ruleY, shade);

        Sprites.draw(painter, Sprites.LOCKED_FRAME_FILL, x0, ruleY, x1 - x0, bottom - ruleY, panel);
        Sprites.draw(painter, Sprites.LOCKED_FRAME_LINE, x0, ruleY, x1 - x0, bottom - ruleY, line);
        // The notch is filled after the frame's line and reaches two pixels below ruleY, so it
        // covers the frame's top edge under the heading; its own line stops a pixel sooner.
        Sprites.draw(painter, Sprites.LOCKED_NOTCH_FILL, nx0, nTop, nx1 - nx0, ruleY + 2 - nTop, panel);
        Sprites.draw(painter, Sprites.LOCKED_NOTCH_LINE, nx0, nTop, nx1 - nx0, ruleY + 1 - nTop, line);

        // The heading, centred in the notch.
        glinting(painter, Component.translatableWithFallback("folios.locked.needs", "How to unlock").getString(), cx,
            top + 1, SMALL, palette.heading(), accent, seed + 1, false);

        list(painter, lock, book, x0 + FRAME_IN, x1 - FRAME_IN, top + HEADING, bottom - 2, accent);
    }

    /** The styles of the caption's letters, and of the runes they are struck into (the 'alt' font),
     * italic or upright. */
    private static final Style ITALIC = Style.EMPTY.withItalic(true);
    private static final Style RUNES = ITALIC.withFont(new FontDescription.Resource(Identifier.withDefaultNamespace("alt")));
    private static final Style UPRIGHT = Style.EMPTY;
    private static final Style UPRIGHT_RUNES = RUNES.withItalic(false);

    /** Seconds between glints, and how long a glint takes to cross the caption. */
    private static final float GLINT_CYCLE = 6F;
    private static final float GLINT_SWEEP = 1.4F;
    /** Letters either side of the glint that it strikes, so it takes shape rather than flashing a
     * single one. */
    private static final float GLINT_REACH = 1.8F;

    /** The padlock's colour: a near-white. */
    private static final int PADLOCK = 0xFFF9F7F3;

    /**
     * Draws a centred caption whose letters, once every {@link #GLINT_CYCLE} seconds, are briefly
     * struck into flickering runes by a wave that crosses it. A rune is centred in its letter's
     * width, so the caption keeps its width while it glints.
     */
    private static void glinting(final FoliosPainter painter, final String text, final int cx, final int y,
                                 final float scale, final int color, final int accent, final int seed, final boolean italic) {
        Style face = italic ? ITALIC : UPRIGHT;
        Style runes = italic ? RUNES : UPRIGHT_RUNES;

        Font font = painter.font();
        int[] widths = new int[text.length()];
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            // Each letter is measured in the face it is drawn in; the runes are later centred in
            // these widths.
            widths[i] = font.width(FormattedCharSequence.forward(String.valueOf(text.charAt(i)), face));
            total += widths[i];
        }

        // When in each cycle the glint starts: hashed from the seed and the cycle, so pages do not
        // glint in step, and early enough that the sweep ends within the cycle.
        float time = painter.time();
        int cycle = (int) Math.floor(time / GLINT_CYCLE);
        // The top 24 bits of the hash over 2^24 give a fraction in [0, 1), so the glint starts
        // between 0 and 4.6 seconds into the cycle; 4.6 plus the 1.4-second sweep is exactly the
        // 6-second cycle, so a sweep never runs into the next one.
        float start = (mix(seed, cycle) >>> 8) / 16_777_216F * 4.6F;
        float into = time - cycle * GLINT_CYCLE - start;
        boolean sweeping = into >= 0 && into <= GLINT_SWEEP;
        // The glint's position along the caption, in letters; it starts and ends off the ends.
        float at = sweeping ? into / GLINT_SWEEP * (text.length() + 2 * GLINT_REACH) - GLINT_REACH : Float.NaN;
        // The runes change fourteen times a second.
        int flicker = (int) Math.floor(time * 14F);
        // The accent paled toward white.
        int glint = FoliosPalette.mix(accent | 0xFF_000_000, 0xFFFFFFFF, 0.25F);

        painter.push();
        painter.translate(cx - total * scale / 2F, y);
        painter.scale(scale);
        // Outside a sweep the whole caption is drawn as one string.
        if (!sweeping) {
            painter.text(FormattedCharSequence.forward(text, face), 0, 0, color);
            painter.pop();
            return;
        }

        int x = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only letters less than GLINT_REACH from the glint are struck, most strongly at its
            // centre; spaces never are.
            float near = sweeping && c != ' ' ? 1F - Math.abs(i - at) / GLINT_REACH : 0F;
            if (near > 0F) {
                // A random lowercase letter in the rune font, tinted toward the glint by nearness.
                char rune = (char) ('a' + Math.floorMod(mix(seed + i, flicker), ('z' - 'a') + 1));
                FormattedCharSequence shown = FormattedCharSequence.forward(String.valueOf(rune), runes);
                int ink = FoliosPalette.mix(color | 0xFF_000_000, glint, near);
                // The rune is centred in its letter's own width, and the tint keeps the caption's
                // alpha from the top byte of color.
                painter.text(shown, x + (widths[i] - font.width(shown)) / 2, 0, FoliosPalette.alpha(ink, color >>> 24));
            } else {
                painter.text(FormattedCharSequence.forward(String.valueOf(c), face), x, 0, color);
            }
            x += widths[i];
        }
        painter.pop();
    }

    /** A pure function of its inputs, so the page is the same every frame it is on. */
    private static int mix(int a, int b) {
        int h = a * 0x9E3779B1 ^ b * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return h;
    }

    /** A one-pixel hairline that fades toward one end. */
    private static void faded(final FoliosPainter painter, final int x0, final int x1, final int y,
                              final int argb, final boolean fromLeft) {
        Sprites.draw(painter, fromLeft ? Sprites.LOCKED_RULE_LEFT : Sprites.LOCKED_RULE_RIGHT, x0, y, x1 - x0, 1, argb);
    }

    /**
     * The requirements, each with a mark, its wrapped text, and a progress bar when it counts up.
     *
     * <p>When they do not all fit, the list scrolls by whole rows, by wheel or by dragging its bar,
     * and eases between positions; a tooltip over the list names every requirement.
     */
    private static void list(final FoliosPainter painter, final FoliosLock lock, final FoliosBook book,
                             final int x0, final int x1, final int top, final int bottom, final int accent) {
        FoliosPalette palette = painter.palette();
        List<FoliosObjective> requires = lock.requires();

        int window = bottom - top;
        int content = window - 2;
        Rows wide = rows(lock, book, x1 - x0, false);
        // The list is first measured at full width; only when that does not fit is it re-measured
        // narrower, and that measurement is the one that scrolls.
        Rows rows = wide.total() <= content ? wide : rows(lock, book, x1 - x0, true);
        int[] first = SCROLLED.computeIfAbsent(lock, key -> new int[1]);
        int last = rows.scrolls() ? rows.lastFirst(content) : 0;
        // Clamped every frame because the remembered row can lie beyond the list if the list is
        // now shorter.
        first[0] = Math.max(0, Math.min(first[0], last));

        int markX = x0 + 3;
        int textX = x0 + 11;
        // Only a list that scrolls gives up the room its scrollbar takes.
        int barRight = x1 - 1 - (rows.scrolls() ? 6 : 0);

        if (rows.scrolls()) {
            painter.scroll(x0, top, x1 - x0, window, notches ->
                first[0] = Math.max(0, Math.min(last, first[0] - (int) Math.signum(notches))));
            int trackTop = top + 1;
            int track = window - 2;
            // The thumb is the track's share that is visible, at least 6 pixels. A track of 40
            // showing 40 of 100 pixels gets a thumb of 16.
            int thumb = Math.max(6, track * content / rows.total());
            int thumbY = trackTop + Math.round(
                (track - thumb) * Math.min(1F, (float) rows.above(first[0]) / Math.max(1, rows.total() - content)));
            int barX = x1 - 4;
            float[] pulled = PULLED.computeIfAbsent(lock, key -> new float[1]);
            int travel = Math.max(1, track - thumb);
            boolean held = painter.drag(barX - 2, trackTop, 8, track, (dx, dy) -> {
                // Converts pixels dragged along the track into pixels of list. For a travel of 24
                // and an overflow of 60, one pixel of drag is 2.5 pixels of list.
                pulled[0] += dy * (rows.total() - content) / travel;
                // Snap to the row whose top is nearest to where the drag has pulled to.
                int to = rows.above(first[0]) + Math.round(pulled[0]);
                int nearest = first[0];
                // Strictly nearer only, so a tie keeps the current first row and the list does not
                // flick between two rows.
                for (int index = 0; index <= last; index++) {
                    if (Math.abs(rows.above(index) - to) < Math.abs(rows.above(nearest) - to)) nearest = index;
                }
                if (nearest != first[0]) {
                    // Keep the leftover pull relative to the new first row.
                    pulled[0] -= rows.above(nearest) - rows.above(first[0]);
                    first[0] = nearest;
                }
            });
            // A released drag forgets its leftover pull, so the next drag starts from the row
            // shown.
            if (!held) pulled[0] = 0F;
            Shapes.scrollbar(painter, barX, trackTop, track, thumbY, thumb, held);
        }

        // Ease the drawn offset toward the first row's position.
        float[] eased = EASED.computeIfAbsent(lock, key -> new float[]{ -1F, 0F });
        int target = rows.above(first[0]);
        float now = painter.time();
        // The offset jumps straight to the target the first time it is drawn, or when the clock
        // has gone backwards.
        if (eased[0] < 0F || now < eased[1]) eased[0] = target;
        else eased[0] += (target - eased[0]) * Math.min(1F, (now - eased[1]) * 14F);
        // Snaps the last fraction of a pixel, so the fades below see an offset that is exactly at
        // rest.
        if (Math.abs(target - eased[0]) < 0.05F) eased[0] = target;
        eased[1] = now;
        float offset = eased[0];

        int furthest = rows.above(last);
        int face = palette.panel();
        painter.clip(x0, top, x1 - x0, window, () -> {
            painter.push();
            painter.translate(0F, -offset);
            int rowY = top + LIST_TOP;
            for (int index = 0; index < requires.size(); index++) {
                int height = rows.heights().get(index);
                // Rows wholly above or below the window are skipped; the comparison is made in
                // list pixels, against the eased offset.
                if (rowY - top + height > offset && rowY - top < offset + window) {
                    row(painter, requires.get(index), book, rowY, markX, textX, barRight, accent);
                }
                rowY += height;
            }
            painter.pop();

            above(painter, () -> {
                // Rows fade out toward an edge with more list beyond it, on a smoothstep curve.
                for (int edge = 0; edge < FADE; edge++) {
                    float t = 1F - (edge + 0.5F) / FADE;
                    int veil = FoliosPalette.alpha(face, Math.round(0xFF * t * t * (3F - 2F * t)));
                    // Each edge fades only while there is more list beyond it. The outermost line
                    // has t = 0.9 and so an alpha of about 0.97.
                    if (offset > 0.5F) painter.fill(x0, top + edge, barRight, top + edge + 1, veil);
                    if (offset < furthest - 0.5F) {
                        painter.fill(x0, bottom - 1 - edge, barRight, bottom - edge, veil);
                    }
                }
            });
        });
        if (painter.hovered(x0, top, barRight - x0, window)) {
            List<Component> all = new ArrayList<>();
            all.add(Component.translatableWithFallback("folios.locked.needs", "How to unlock"));
            for (FoliosObjective condition : requires) {
                boolean done = condition.isDone(book);
                all.add(Component.literal(done ? "✔ " : "◇ ")
                    .withStyle(done ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                    .append(condition.label(book).copy()
                        .withStyle(done ? ChatFormatting.GRAY : ChatFormatting.WHITE)));
            }
            painter.tooltip(all);
        }
    }

    private static void row(final FoliosPainter painter, final FoliosObjective condition, final FoliosBook book,
                            int y, final int markX, final int textX, final int barRight, final int accent) {
        FoliosPalette palette = painter.palette();
        Font font = painter.font();
        float progress = condition.progress(book);
        boolean done = progress >= 1F;

        if (done) check(painter, markX, y + 2);
        else hollow(painter, markX, y + 2, palette.paper() | 0xFF_000_000);

        // Wrapped so the scaled-down text spans the row's width.
        for (FormattedCharSequence line : font.split(condition.label(book), Math.max(20, Math.round((barRight - textX) / SMALL)))) {
            small(painter, line, textX, y, done ? palette.muted() : palette.text());
            y += SMALL_LINE;
        }
        y += ROW_GAP;
        if (counts(condition)) {
            // At most 10 steps, whatever the goal.
            QuestPageElement.stepped(painter, textX, y - 1, barRight - textX, progress,
                Math.min(10, condition.goal()), done ? 0xFF_4CAF50 : accent);
        }
    }

    /** @see AbstractPainter#above(Runnable) */
    private static void above(final FoliosPainter painter, final Runnable draw) {
        // A painter that cannot defer draws at once, in call order.
        if (painter instanceof AbstractPainter drawing) drawing.above(draw);
        else draw.run();
    }

    /** Every requirement's height for one width, their total, and whether the list scrolls. */
    private record Rows(List<Integer> heights, int total, boolean scrolls) {
        int above(final int index) {
            int at = 0;
            // An index past the end gives the total height.
            for (int i = 0; i < index && i < heights.size(); i++) at += heights.get(i);
            return at;
        }

        /** The last row that can open the window. */
        int lastFirst(final int window) {
            int below = 0;
            for (int index = heights.size() - 1; index >= 0; index--) {
                below += heights.get(index);
                // Walks up from the bottom until the rows below would overflow the window, so
                // index + 1 is the earliest row whose rest still fits. For heights 10, 10, 10 in a
                // window of 15 this returns 2, and it returns 0 when every row fits.
                if (below > window) return Math.min(heights.size() - 1, index + 1);
            }
            return 0;
        }
    }

    private static Rows rows(final FoliosLock lock, final FoliosBook book, final int width, final boolean narrow) {
        Font font = Minecraft.getInstance().font;
        // A scrolling list wraps narrower, leaving room for its scrollbar.
        int room = width - 12 - (narrow ? 6 : 0);
        List<Integer> heights = new ArrayList<>();
        int total = 0;
        for (FoliosObjective condition : lock.requires()) {
            // room matches a row's barRight − textX, 12 less than the width, or 18 once a
            // scrollbar takes its 6, so measured and drawn lines wrap alike.
            int lineCount = font.split(condition.label(book), Math.max(20, Math.round(room / SMALL))).size();
            // Must agree with how row advances y: a SMALL_LINE per line, then ROW_GAP, then BAR
            // when there is a progress bar.
            int height = lineCount * SMALL_LINE + ROW_GAP + (counts(condition) ? BAR : 0);
            heights.add(height);
            total += height;
        }
        return new Rows(List.copyOf(heights), total, narrow);
    }

    /** Whether this requirement gets a progress bar: one that is not all-or-nothing. */
    private static boolean counts(final FoliosObjective condition) {
        return !condition.isAllOrNothing();
    }

    /** The rim around the plate, in the accent colour. */
    private static void rim(final FoliosPainter painter, final int x0, final int y0, final int x1, final int y1,
                            final int accent) {
        Sprites.draw(painter, Sprites.LOCKED_RIM, x0, y0, x1 - x0, y1 - y0, accent | 0xFF_000_000);
    }

    /** The seal: a pulsing halo, the seal in the accent with a shine over it, and a shadowed padlock
     * on top. */
    private static void seal(final FoliosPainter painter, final int cx, final int cy, final int accent,
                             final float glow) {
        int wax = accent | 0xFF_000_000;

        // The halo's alpha runs from 0x10 to 0x28 with the pulse.
        int halo = FoliosPalette.alpha(accent, Math.round(0x10 + 0x18 * glow));
        Sprites.draw(painter, Sprites.LOCKED_SEAL_GLOW, cx - SEAL - 2, cy - SEAL - 2, halo);

        Sprites.draw(painter, Sprites.LOCKED_SEAL, cx - SEAL - 1, cy - SEAL - 1, wax);
        Sprites.draw(painter, Sprites.LOCKED_SEAL_SHINE, cx - SEAL - 1, cy - SEAL - 1, Sprites.AS_IS);

        // A translucent black copy one pixel lower shadows the padlock.
        LOCK.draw(painter, cx - 4, cy - 5, FoliosPalette.alpha(0xFF_000_000, 0x90));
        LOCK.draw(painter, cx - 4, cy - 6, PADLOCK);
    }

    /** An ornament at the end of a hairline: the accent with a shine over it. */
    private static void ornament(final FoliosPainter painter, final int x, final int y, final int accent) {
        Sprites.draw(painter, Sprites.LOCKED_ORNAMENT, x - 2, y - 2, accent | 0xFF_000_000);
        Sprites.draw(painter, Sprites.LOCKED_ORNAMENT_SHINE, x - 2, y - 2, Sprites.AS_IS);
    }

    /** An unmet requirement: a hollow mark in grey, pushed a little toward {@code paper}. */
    private static void hollow(final FoliosPainter painter, final int x, final int y, final int paper) {
        Sprites.draw(painter, Sprites.LOCKED_HOLLOW, x - 3, y - 3, FoliosPalette.mix(0xFF9E9E9E, paper, 0.25F));
        Sprites.draw(painter, Sprites.LOCKED_HOLLOW_SHINE, x - 3, y - 3, Sprites.AS_IS);
    }

    /** A met requirement: a tick. */
    private static void check(final FoliosPainter painter, final int x, final int y) {
        Sprites.draw(painter, Sprites.LOCKED_TICK, x - 4, y - 4, Sprites.AS_IS);
    }

    private static void small(final FoliosPainter painter, final FormattedCharSequence text, final int x, final int y,
                              final int color) {
        painter.push();
        painter.translate(x, y);
        painter.scale(SMALL);
        painter.text(text, 0, 0, color);
        painter.pop();
    }
}
