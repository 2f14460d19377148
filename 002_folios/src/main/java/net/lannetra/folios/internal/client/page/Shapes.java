package net.lannetra.folios.internal.client.page;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.client.paint.PixelIcon;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Folios' custom shapes, drawn through a {@link FoliosPainter}: the panel frame, recessed item slots, the page frame,
 * page wear and the engraved buttons. Each routine takes palette colors and paints finished ink.
 */
public final class Shapes {

    /** Width of the UI scrollbar. */
    public static final int SCROLLBAR = 4;

    /** Width of the spine strip drawn at the left of a spread in screen space. */
    public static final int SCREEN_SPINE = 6;

    /** Inset between the outer frame and a panel's content. */
    public static final int FRAME_INSIDE = 7;

    /** Width of the spine-side strip of the frame sprite. */
    private static final int FRAME_SIDE = 12;

    /** The frame sprite is {@code FRAME_W x FRAME_H}. */
    private static final int FRAME_W = 136;
    private static final int FRAME_H = 180;

    /**
     * The source column repeated to draw a spread's spine strip. It lies inside the stretch column
     * 20..58.
     */
    private static final int FRAME_PLAIN = 40;

    private Shapes() {}

    /** A panel frame: a tinted border sprite laid over a tinted face sprite. */
    public static void panel(FoliosPainter painter, int x, int y, int right, int bottom) {
        FoliosPalette palette = painter.palette();
        Sprites.draw(painter, Sprites.PANEL_BORDER, x, y, right - x, bottom - y, palette.line());
        Sprites.draw(painter, Sprites.PANEL_FACE, x, y, right - x, bottom - y, palette.panel());
    }

    /** A themed scrollbar: a thin track and a thumb with a grip once it is tall enough. */
    public static void scrollbar(FoliosPainter painter, int x, int y, int height, int thumbY, int thumbHeight, boolean dragging) {
        FoliosPalette palette = painter.palette();
        Sprites.draw(painter, Sprites.SCROLL_TRACK, x, y, SCROLLBAR, height, FoliosPalette.mix(palette.panel(), palette.line(), 0.55f));
        int thumb = FoliosPalette.mix(palette.line(), palette.accent(), dragging ? 0.85f : 0.6f);
        Sprites.draw(painter, Sprites.SCROLL_THUMB, x, thumbY, SCROLLBAR, thumbHeight, thumb);
        // A 3-pixel grip needs a 9-pixel thumb to keep at least 3 pixels of thumb above and below
        // it. At 9 the grip starts at thumbY + 3.
        if (thumbHeight >= 9) {
            Sprites.draw(painter, Sprites.SCROLL_GRIP, x, thumbY + (thumbHeight - 3) / 2, SCROLLBAR, 3, thumb);
        }
    }

    /** A recessed item slot (18x18 by default): an inset border with a lighter well. */
    public static void slot(FoliosPainter painter, int x, int y) {
        slot(painter, x, y, 18);
    }

    /** A recessed slot of the given size. */
    public static void slot(FoliosPainter painter, int x, int y, int size) {
        FoliosPalette palette = painter.palette();
        Sprites.draw(painter, Sprites.SLOT_BORDER, x, y, size, size, FoliosPalette.mix(palette.panel(), palette.line(), 0.55f));
        Sprites.draw(painter, Sprites.SLOT_WELL, x, y, size, size, FoliosPalette.mix(palette.panel(), palette.paper(), 0.35f));
    }

    /**
     * The page frame, tinted by its palette. Nine-patch: the fixed slices keep their size while the stretch slices
     * absorb the rest of the width and height.
     */
    public static void pageFrame(FoliosPainter painter, Identifier texture, int width, int height) {
        frameSpan(painter, texture, 0, width, 0, FRAME_W, height, frameTint(painter));
    }

    /** Frame slices per axis: {@code {source0, source1, stretch}}, where a stretch of 0 keeps the slice's size. */
    private static final int[][] FRAME_COLUMNS = {
            {0, 20, 0}, {20, 58, 1}, {58, 78, 0}, {78, 116, 1}, {116, 136, 0}};
    /**
     * Both tables must cover 0..FRAME_W and 0..FRAME_H in order without gaps, because slices()
     * places pieces one after another.
     */
    private static final int[][] FRAME_ROWS = {
            {0, 20, 0}, {20, 160, 1}, {160, 180, 0}};

    /** Default number of fore-edge leaves drawn beside a page. */
    public static final int FORE_EDGE = 3;

    /** Opaque aged-paper tone used for stains and wear. */
    private static final int AGED = 0xFF9A7A42;

    /** Size of an engraved icon button. */
    public static final int BUTTON = 11;

    /**
     * A page's frame. Half of a spread draws the plate without its spine-side strip and then a narrow spine strip
     * against the fold, overlapping it by a few pixels when the painter is flat; any other page gets the full frame.
     */
    public static void pageFrame(FoliosPainter painter, Identifier texture, int width, int height,
            FoliosPageElement.@Nullable Laid page, boolean right) {
        // A null page also fails this test and gets the full frame.
        if (!(page instanceof FoliosPageElement.SpreadHalf)) {
            pageFrame(painter, texture, width, height);
            return;
        }
        int tint = frameTint(painter);
        int over = painter.flat() ? 3 : 0;
        if (!right) {
            frameSpan(painter, texture, 0, width - FRAME_SIDE, 0, FRAME_W - FRAME_SIDE, height, tint);
            // The spine strip stretches the single plain source column FRAME_PLAIN across
            // FRAME_SIDE + over pixels. On a flat painter it runs 3 pixels past width.
            frameSpan(painter, texture, width - FRAME_SIDE, FRAME_SIDE + over, FRAME_PLAIN, FRAME_PLAIN + 1, height, tint);
        } else {
            // Mirrors the left half: the strip starts over pixels left of the page and ends at
            // FRAME_SIDE, where the plate begins.
            frameSpan(painter, texture, -over, FRAME_SIDE + over, FRAME_PLAIN, FRAME_PLAIN + 1, height, tint);
            // Source columns 12..136 give 8+20+20 = 48 fixed pixels, the same as the left half's
            // 0..124, so both halves stretch alike.
            frameSpan(painter, texture, FRAME_SIDE, width - FRAME_SIDE, FRAME_SIDE, FRAME_W, height, tint);
        }
    }

    /** Draws the source columns {@code [from, to)} of the frame texture across {@code width} pixels starting at {@code x}. */
    private static void frameSpan(FoliosPainter painter, Identifier texture, int x, int width, int from, int to,
            int height, int tint) {
        float[][] columns = slices(FRAME_COLUMNS, from, to, width);
        float[][] rows = slices(FRAME_ROWS, 0, FRAME_H, height);
        for (float[] column : columns) {
            for (float[] row : rows) {
                int x0 = x + Math.round(column[0]);
                int x1 = x + Math.round(column[1]);
                int y0 = Math.round(row[0]);
                int y1 = Math.round(row[1]);
                // Rounding can collapse a thin or zero-scaled slice to no pixels, and such pieces
                // are skipped.
                if (x1 > x0 && y1 > y0) {
                    // UVs are normalised by FRAME_W and FRAME_H, so the texture is assumed to be
                    // exactly that size.
                    painter.texture(texture, x0, y0, x1 - x0, y1 - y0, column[2] / FRAME_W, row[2] / FRAME_H,
                            column[3] / FRAME_W, row[3] / FRAME_H, tint);
                }
            }
        }
    }

    /**
     * Slice placement for one axis: {@code {target0, target1, source0, source1}} per slice, clipped to
     * {@code [from, to)}. Fixed slices keep their size and stretch slices fill what is left of {@code length}; with no
     * stretch slice in range, the fixed ones are scaled to fit {@code length}.
     */
    private static float[][] slices(int[][] cuts, int from, int to, int length) {
        // Measures fixed and stretch lengths inside [from, to) first, because the stretch factor
        // needs both totals before any piece is placed. For the full width 0..136, fixed is
        // 20+20+20 = 60 and stretched is 38+38 = 76, so a 200-pixel frame draws each stretch slice
        // 70 pixels wide.
        List<float[]> pieces = new ArrayList<>();
        int fixed = 0;
        int stretched = 0;
        for (int[] cut : cuts) {
            int start = Math.max(from, cut[0]);
            int stop = Math.min(to, cut[1]);
            if (stop > start) {
                if (cut[2] == 0) {
                    fixed += stop - start;
                } else {
                    stretched += stop - start;
                }
            }
        }
        // When length is shorter than the fixed slices, the factor is held at 0. The stretch
        // slices then vanish and the fixed ones keep their size, overrunning length.
        float stretch = stretched > 0 ? (float) Math.max(0, length - fixed) / stretched : 0.0f;
        // Only applies when the range holds no stretch slice. Fixed slices then scale to fill
        // length exactly, e.g. 16 source pixels into 8 gives 0.5. An empty range keeps 1.
        float squeeze = stretched <= 0 && fixed != 0 ? (float) length / fixed : 1.0f;
        float at = 0.0f;
        for (int[] cut : cuts) {
            int start = Math.max(from, cut[0]);
            int stop = Math.min(to, cut[1]);
            if (stop > start) {
                float drawn = (stop - start) * (cut[2] == 0 ? squeeze : stretch);
                pieces.add(new float[]{at, at + drawn, start, stop});
                at += drawn;
            }
        }
        return pieces.toArray(new float[0][]);
    }

    /**
     * Draws the half of a line that falls on one side of the fold: the line is centred on the fold and only the
     * letters whose centre lies on this page's side are painted.
     */
    public static void acrossFold(FoliosPainter painter, FormattedCharSequence line, int y, int color, boolean right) {
        Font font = painter.font();
        int width = painter.pageWidth();
        int gap = painter.flat() ? 6 : 0;
        // Converts spread x to page x. On the right page with width 100 and a flat painter, a
        // letter at 104 is drawn at 104 - 103 = 1. On the left page, letters move 3 pixels toward
        // the fold.
        int offset = right ? width + gap / 2 : -gap / 2;
        // Lays the whole line out in a space two pages wide, centred on the fold at x = width. The
        // array lets the lambda advance the pen. With width 100 and a 40-pixel line, the first
        // letter starts at 80.
        int[] x = {width - font.width(line) / 2};
        line.accept((index, style, codePoint) -> {
            FormattedCharSequence letter = FormattedCharSequence.codepoint(codePoint, style);
            int letterWidth = font.width(letter);
            // A letter whose centre falls exactly on the fold goes to the right page.
            if ((x[0] + letterWidth / 2.0f >= width) == right) {
                painter.text(letter, x[0] - offset, y, color);
            }
            x[0] += letterWidth;
            return true;
        });
    }

    /** One leaf's ink, by leaf number: leaf 0 lightest, deeper leaves darker, odd leaves darker than even ones. */
    private static int leaf(FoliosPalette palette, int leaf) {
        // Forces the paper opaque so the mix result is opaque too.
        int paper = palette.paper() | 0xFF000000;
        float depth = leaf / 2f;
        // Leaf 0 shades 0.14, leaf 1 0.53 and leaf 2 0.36, so an odd leaf can be darker than the
        // even leaf after it. From leaf 7 on, the mix is capped at full line color.
        float shade = (leaf % 2 == 0 ? 0.14f : 0.42f) + 0.22f * depth;
        return FoliosPalette.mix(paper, palette.line(), Math.min(1f, shade));
    }

    /** Draw a page's fore-edge leaves (see {@link #FORE_EDGE}). {@code right} is the right page. */
    public static void foreEdge(FoliosPainter painter, int x, int y0, int y1, boolean right) {
        foreEdge(painter, x, y0, y1, right, FORE_EDGE);
    }

    public static void foreEdge(FoliosPainter painter, int x, int y0, int y1, boolean right, int leaves) {
        FoliosPalette palette = painter.palette();
        int paper = palette.paper() | 0xFF000000;
        for (int leaf = 0; leaf < leaves; leaf++) {
            // A left page's leaves grow leftward from x - 1, a right page's rightward from x, so
            // neither covers column x from both sides.
            int at = right ? x + leaf : x - leaf - 1;
            int color = leaf(palette, leaf), stained = FoliosPalette.mix(color, AGED, 0.2F);
            for (int y = y0; y < y1;) {
                // The seed differs per leaf and per side, so neighbouring leaves and the two pages
                // do not share a pattern.
                int h = hash(leaf * 7919 + (right ? 1 : 0), y - y0);
                int runEnd = Math.min(y1, y + 3 + (h & 7));
                // Leaf n drops a run with chance n/8, so deeper leaves look more broken.
                boolean gap = leaf > 0 && ((h >>> 3) & 7) < leaf; // leaf 0 is always solid
                // The hash is non-negative, so this is 0..4 and two runs in five take the stained
                // tone.
                int tone = ((h >>> 9) % 5) < 2 ? stained : color;
                if (!gap) painter.fill(at, y, at + 1, runEnd, ((h >>> 6) & 3) == 0 ? FoliosPalette.mix(tone, paper, 0.3f) : tone);
                y = runEnd;
            }
        }
    }

    /** Draw a ragged wear line along a flat edge: worn runs broken by nicks that show {@code behind}. */
    public static void deckle(FoliosPainter painter, int x0, int x1, int y, boolean downward, int behind) {
        deckle(painter, x0, x1, y, downward, behind, 1f);
    }

    /** As {@link #deckle(FoliosPainter, int, int, int, boolean, int)}, rubbed off {@code wear} times as hard (past 1,
     * nicks come more often, wider and deeper). */
    public static void deckle(FoliosPainter painter, int x0, int x1, int y, boolean downward, int behind, float wear) {
        FoliosPalette palette = painter.palette();
        int worn = FoliosPalette.mix(palette.paper() | 0xFF000000, palette.line(), 0.28f);
        int inward = downward ? -1 : 1; // deeper nicks reach away from the edge
        for (int x = x0; x < x1;) {
            int h = hash(downward ? 31 : 17, x - x0);
            int run = Math.min(x1, x + 2 + (h & 7));
            painter.fill(x, y, run, y + 1, worn);
            if (((h >>> 9) & 3) == 0) painter.fill(x, y + inward, Math.min(run, x + 2), y + inward + 1, worn);
            x = run;
            // Nicks follow a run one time in four, or one in two past a wear of 1.
            if (x < x1 && ((h >>> 4) & (wear > 1f ? 1 : 3)) == 0) {
                int gap = Math.min(x1 - x, 1 + ((h >>> 6) & 3) + (wear > 1f ? (h >>> 12) & 1 : 0));
                painter.fill(x, y, x + gap, y + 1, behind);
                int depth = wear > 1f ? Math.min(Math.round(wear), 1 + ((h >>> 14) & 3)) : gap >= 3 ? 2 : 1;
                for (int row = 1; row < depth; row++) {
                    int inset = row + ((h >>> (16 + row)) & 1);
                    // Each deeper row is narrowed by its inset on both ends. The nick stops
                    // deepening once a row would be empty.
                    if (gap - 2 * inset + 1 <= 0) break;
                    painter.fill(x + inset, y + inward * row, x + gap - inset + 1, y + inward * row + 1, behind);
                }
                x += gap;
            }
        }
    }

    /**
     * A page's painted wear: aged stains along the top, bottom and outer edges, nicks in the outer edge that show
     * {@code behind}, a few faint spots on the face and, past a {@code wear} of 1, darkened outer corners. The pattern
     * is hash-scattered and deterministic.
     */
    public static void wornEdges(FoliosPainter painter, int x0, int y0, int x1, int y1, boolean recto, int behind) {
        wornEdges(painter, x0, y0, x1, y1, recto, behind, 1f);
    }

    public static void wornEdges(FoliosPainter painter, int x0, int y0, int x1, int y1, boolean recto, int behind, float wear) {
        int seed = recto ? 71 : 37;
        // The stain fades by 3/8 of strength per row. At wear 1 this gives alphas 40, 25, 10 and
        // then -5, which alpha() clamps to 0.
        int strength = Math.round(40 * wear); // stain alpha at the edge
        // Below a wear of 0.5 this is -1. Some edge runs then get no stain and no face spots are
        // drawn.
        int extra = Math.round(wear) - 1; // extra stain rows for heavier wear
        for (int x = x0; x < x1;) {
            int h = hash(seed, x - x0);
            int run = Math.min(x1, x + 3 + (h & 7));
            stain(painter, x, run, y0, 1, 1 + ((h >>> 4) & 1) + extra, strength);
            stain(painter, x, run, y1 - 1, -1, 1 + ((h >>> 7) & 1) + extra, strength);
            x = run;
        }
        int outer = recto ? x1 - 1 : x0, inward = recto ? -1 : 1;
        for (int y = y0; y < y1;) {
            int h = hash(seed * 3, y - y0);
            int run = Math.min(y1, y + 3 + (h & 7));
            int depth = 1 + ((h >>> 4) & 1) + extra;
            for (int i = 0; i < depth; i++) {
                int strip = outer + inward * i;
                painter.fill(strip, y, strip + 1, run, alpha(AGED, strength - i * strength * 3 / 8));
            }
            // An occasional nick in the outer edge, more frequent and larger with heavier wear.
            if (((h >>> 9) & (wear > 1f ? 3 : 31)) == 0) {
                // Clipped to the rest of this run, so a nick never spills into the next run's
                // rows.
                int gap = Math.min(run - y, wear > 1f ? 2 + ((h >>> 13) & 3) + ((h >>> 15) & 1) : 1 + ((h >>> 13) & 1));
                int bite = wear > 1f ? Math.min(Math.round(wear), 1 + ((h >>> 17) & 3)) : 1;
                // Heavy wear shows the background itself; light wear only a paper-tinted hint of it.
                int floor = wear > 1f ? behind : FoliosPalette.mix(painter.palette().paper() | 0xFF000000, behind, 0.18f);
                // Each deeper strip is one pixel shorter at both ends, giving a rounded bite.
                for (int i = 0; i < bite && gap - 2 * i > 0; i++) {
                    int strip = outer + inward * i;
                    painter.fill(strip, y + i, strip + 1, y + gap - i, floor);
                }
                if (wear > 1f) { // a stained rim just inside the nick
                    int rim = outer + inward * bite;
                    // Capped at wear 1.6, so the rim alpha never exceeds 112.
                    painter.fill(rim, y, rim + 1, y + gap, alpha(AGED, Math.round(70 * Math.min(wear, 1.6f))));
                }
            }
            y = run;
        }
        // Faint spots scattered over the face.
        for (int spot = 0, marks = 2 + extra * 2; spot < marks; spot++) {
            int h = hash(seed * 7, spot);
            // Keeps a spot between x0 + 10 and x1 - 16, inside the page even at its largest size
            // of 6. Math.max avoids a zero or negative modulus on narrow pages.
            int sx = x0 + 10 + ((h & 0x7FFF) % Math.max(1, x1 - x0 - 26));
            int sy = y0 + 14 + (((h >>> 15) & 0x7FFF) % Math.max(1, y1 - y0 - 34));
            int size = 3 + ((h >>> 11) & 3);
            painter.fill(sx, sy, sx + size, sy + size - 1, alpha(AGED, Math.round(12 * wear)));
            // A second fill one pixel narrower and taller rounds the spot's corners.
            painter.fill(sx + 1, sy - 1, sx + size - 1, sy + size, alpha(AGED, Math.round(9 * wear)));
        }
        // Heavier wear darkens the two outer corners with a fading triangle.
        if (wear > 1f) {
            // At wear 2, spill is 5: rows 5 down to 1 pixels wide, with alpha from 48 down to 10
            // at strength 80.
            int spill = 3 + extra * 2;
            for (int end = 0; end < 2; end++) {
                int y = end == 0 ? y0 : y1 - 1, dir = end == 0 ? 1 : -1;
                for (int i = 0; i < spill; i++) {
                    int span = spill - i;
                    int from = recto ? x1 - span : x0;
                    painter.fill(from, y + dir * i, from + span, y + dir * i + 1, alpha(AGED, Math.round(strength * 0.6f * span / spill)));
                }
            }
        }
    }

    private static void stain(FoliosPainter painter, int x0, int x1, int y, int dir, int depth, int strength) {
        for (int i = 0; i < depth; i++) {
            int line = y + dir * i;
            painter.fill(x0, line, x1, line + 1, alpha(AGED, strength - i * strength * 3 / 8));
        }
    }

    private static int alpha(int color, int alpha) {
        // Faded rows can compute negative alphas, so these clamp to 0.
        return FoliosPalette.alpha(color, Math.max(0, alpha));
    }

    /**
     * Deterministic integer mix: the same seed and offset always give the same wear, so patterns
     * stay still from frame to frame. The result is masked non-negative, so the % and shift tests
     * below never see a negative value.
     */
    private static int hash(int a, int b) {
        int h = a * 668265261 ^ b * 374761393;
        h ^= h >>> 15;
        h *= -2048144789;
        h ^= h >>> 13;
        return h & Integer.MAX_VALUE;
    }

    /** A tab's depth into the leaves: half a leaf per {@code order}, capped at the last leaf, shrinking to 0 as
     * {@code lerp} goes from 0 to 1. */
    public static int tabDepth(int order, float lerp) {
        return tabDepth(order, lerp, FORE_EDGE);
    }

    public static int tabDepth(int order, float lerp, int leaves) {
        // Half a leaf per order, capped at the last leaf. With order 3 and 3 leaves the stride is
        // 1.5, giving depth 2 at lerp 0 and 1 at lerp 0.5.
        float stride = Math.min(order * 0.5f, leaves - 1);
        return Math.round(stride * (1f - Math.max(0f, Math.min(1f, lerp))));
    }

    /** The ribbon's root x for a tab at {@code edge} with this {@code depth}. */
    public static int ribbonRoot(int edge, int depth) {
        // The root sits one column past the edge plus the depth, so tuck() paints depth + 1 leaf
        // columns before it.
        return edge + 1 + depth;
    }

    /** A tab's tuck: the leaves up to the ribbon root, then darkened ribbon columns and top and bottom edges. */
    public static void tuck(FoliosPainter painter, int edge, int y, int height, int depth, int ribbon) {
        FoliosPalette palette = painter.palette();
        int root = ribbonRoot(edge, depth);
        for (int leaf = 0; edge + leaf < root; leaf++) painter.fill(edge + leaf, y, edge + leaf + 1, y + height, leaf(palette, leaf));
        painter.fill(root, y, root + 1, y + height, FoliosPalette.mix(ribbon, 0xFF000000, 0.34f)); // the ribbon root: a dark inner edge
        painter.fill(root + 1, y, root + 2, y + height, FoliosPalette.mix(ribbon, 0xFF000000, 0.20f));
        painter.fill(root + 2, y, root + 3, y + height, FoliosPalette.mix(ribbon, 0xFF000000, 0.08f));
        painter.fill(root, y, root + 4, y + 1, FoliosPalette.mix(ribbon, 0xFF000000, 0.25f)); // top and bottom edges
        painter.fill(root, y + height - 1, root + 4, y + height, FoliosPalette.mix(ribbon, 0xFF000000, 0.25f));
    }

    /** The frame's tint: its line color mixed toward the accent, fully opaque. */
    private static int frameTint(FoliosPainter painter) {
        FoliosPalette palette = painter.palette();
        return FoliosPalette.mix(palette.line(), palette.accent(), 0.35f) | 0xFF000000;
    }

    /** The seven icons drawn on engraved buttons. */
    public enum Icon {
        NEXT(PixelIcon.of("button_next", 3, 5)), PREVIOUS(PixelIcon.of("button_previous", 3, 5)),
        BACK(PixelIcon.of("button_back", 5, 5)), CLOSE(PixelIcon.of("button_close", 5, 5)),
        RESET(PixelIcon.of("button_reset", 7, 7)), EYE(PixelIcon.of("button_eye", 7, 5)),
        BLOCKS(PixelIcon.of("button_blocks", 7, 5)),;

        private final PixelIcon image;

        Icon(PixelIcon image) {
            this.image = image;
        }

        public PixelIcon image() {
            return image;
        }
    }

    /** An engraved button: an octagonal bevel with a 1px border, centered on an icon. */
    public static void button(FoliosPainter painter, int x, int y, Icon icon, boolean hovered) {
        FoliosPalette palette = painter.palette();
        int border = FoliosPalette.mix(palette.line(), palette.accent(), hovered ? 0.6f : 0.2f);
        int fill = FoliosPalette.mix(FoliosPalette.mix(palette.panel(), palette.paper(), 0.4f),
                palette.accent(), hovered ? 0.14f : 0.0f);
        // The shadow is drawn with fill 0 so only its border shows, one pixel down-right of the
        // raised button.
        if (hovered) octagon(painter, x + 1, y + 1, BUTTON, FoliosPalette.mix(palette.paper(), 0xFF000000, 0.22f), 0);
        if (hovered) y--; // hovered buttons rise one pixel above their shadow
        octagon(painter, x, y, BUTTON, border, fill);

        int ink = hovered ? palette.accent() : FoliosPalette.mix(palette.muted(), palette.text(), 0.35f);
        // The icon is centred by integer division: a 3-pixel-wide icon sits 4 pixels in.
        icon.image.draw(painter, x + (BUTTON - icon.image.width()) / 2, y + (BUTTON - icon.image.height()) / 2, ink);
    }

    /** An octagonal button bearing a number; the picked one is filled with the accent and stays flat. */
    public static void numberButton(FoliosPainter painter, int x, int y, int width, String number, boolean hovered, boolean active) {
        FoliosPalette palette = painter.palette();
        int border = FoliosPalette.mix(palette.line(), palette.accent(), active ? 0.6f : hovered ? 0.6f : 0.2f);
        int fill = active ? FoliosPalette.mix(palette.panel(), palette.accent(), 0.4f)
                : FoliosPalette.mix(FoliosPalette.mix(palette.panel(), palette.paper(), 0.4f),
                palette.accent(), hovered ? 0.14f : 0.0f);
        // An active button gets neither shadow nor lift, so it stays flat.
        if (hovered && !active) octagon(painter, x + 1, y + 1, width, FoliosPalette.mix(palette.paper(), 0xFF000000, 0.22f), 0);
        if (hovered && !active) y--;

        octagon(painter, x, y, width, border, fill);
        int ink = active ? palette.heading()
                : hovered ? palette.accent() : FoliosPalette.mix(palette.muted(), palette.text(), 0.35f);
        var text = Component.literal(number);
        painter.text(text, x + (width - painter.font().width(text)) / 2 + 1, y + 2, ink);
    }

    /** The octagonal clasp sprite: a border and, unless {@code fill} is 0, a face. */
    private static void octagon(FoliosPainter painter, int x, int y, int width, int color, int fill) {
        Sprites.draw(painter, Sprites.CLASP_BORDER, x, y, width, BUTTON, color);
        // A fill of exactly 0 draws the border only.
        if (fill != 0) Sprites.draw(painter, Sprites.CLASP_FACE, x, y, width, BUTTON, fill);
    }

    /** A page-turn arrow sprite. */
    public static void arrow(FoliosPainter painter, int x, int y, int color) {
        Sprites.draw(painter, Sprites.ARROW, x, y, color);
    }
}
