package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The book-styled tooltip: a sprite background and frame tinted by the book's colours, a title line in the
 * book's title colour and the lines under it in a quieter detail colour.
 */
public final class FoliosTooltips {
    private static final Identifier BACKGROUND = Folios.rl("tooltip/guide_background");
    private static final Identifier FRAME = Folios.rl("tooltip/guide_frame");
    private static final int GILT = 0xFFFFE28C;
    private static final int TITLE = 0xFFF2E6CC;
    private static final int DETAIL = 0xFFA89A86;

    /** Extra height taken by the rule drawn between two lines. */
    private static final int RULE_GAP = 5;

    private FoliosTooltips() {
    }

    /** A title with an optional detail line. */
    public static List<Component> of(Component title, @Nullable Component detail) {
        return detail == null ? List.of(title) : List.of(title, detail);
    }

    /** The book's title colour, or the default one. */
    public static int titleColor(FoliosBook book) {
        return book.colors().panel().getOrDefault("title", TITLE);
    }

    /**
     * The background fill and the frame tint - book colours override, but the defaults follow the book's
     * cover and accent.
     */
    public static int backgroundColor(final FoliosBook book) {
        // OR-ing in 0xFF000000 forces the cover colour fully opaque before mixing.
        return book.colors().panel().getOrDefault("background", FoliosPalette.mix(0xFF000000 | book.cover(), 0xFF120C08, 0.55F));
    }

    public static int frameColor(final FoliosBook book) {
        return book.colors().panel().getOrDefault("frame", FoliosPalette.mix(GILT, 0xFF000000 | book.accent(), 0.30F));
    }

    public static int detailColor(FoliosBook book) {
        return book.colors().panel().getOrDefault("detail", DETAIL);
    }

    /** The tooltip background and frame around the given area, fully opaque. */
    public static void frame(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final FoliosBook book) {
        frame(graphics, x, y, width, height, book, 255);
    }

    /** {@link #frame(GuiGraphicsExtractor, int, int, int, int, FoliosBook)} faded by {@code alpha}, 0..255. */
    public static void frame(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final FoliosBook book, final int alpha) {
        frame(graphics, x, y, width, height, book, alpha, 12);
    }

    /**
     * {@link #frame(GuiGraphicsExtractor, int, int, int, int, FoliosBook, int)} with a configurable {@code inset}
     * between the area and the outer edge of the frame.
     */
    public static void frame(
        final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height,
        final FoliosBook book, final int alpha, final int inset
    ) {
        final int parchment = backgroundColor(book);
        final int trim = frameColor(book);
        final int x0 = x - inset;
        final int y0 = y - inset;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, x0, y0, width + inset * 2, height + inset * 2,
            FoliosPalette.alpha(parchment, (parchment >>> 24) * alpha / 255));
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, FRAME, x0, y0, width + inset * 2, height + inset * 2,
            FoliosPalette.alpha(trim, (trim >>> 24) * alpha / 255));
    }

    /** {@link #show(GuiGraphicsExtractor, Font, List, int, int, FoliosBook, int)} with no rule. */
    public static void show(GuiGraphicsExtractor graphics, Font font, List<Component> lines, int mouseX, int mouseY, FoliosBook book) {
        show(graphics, font, lines, mouseX, mouseY, book, -1);
    }

    /**
     * Draw {@code lines} as a book tooltip at {@code (mouseX, mouseY)} - the first line as the title, the rest
     * as detail, and a soft rule before line {@code ruleBefore} (pass {@code -1} when there is none).
     */
    public static void show(GuiGraphicsExtractor graphics, Font font, List<Component> lines, int mouseX, int mouseY, FoliosBook book, int ruleBefore) {
        show(graphics, font, lines, mouseX, mouseY, book, ruleBefore, 1.0F);
    }

    /**
     * {@link #show(GuiGraphicsExtractor, Font, List, int, int, FoliosBook, int)} drawn {@code scale} times bigger;
     * the position and the screen bounds are scaled to match.
     */
    public static void show(GuiGraphicsExtractor graphics, Font font, List<Component> lines, int mouseX, int mouseY, FoliosBook book, int ruleBefore, float scale) {
        if (lines.isEmpty()) {
            return;
        }
        // A scale below 1 is raised to 1, so tooltips are never drawn smaller.
        final float s = Math.max(1.0F, scale);
        if (s > 1.0F) {
            graphics.nextStratum();
            graphics.pose().pushMatrix();
            graphics.pose().scale(s, s);
            // The cursor and screen bounds are divided by the scale so the drawn result lands back
            // at the real cursor. For example, at scale 2 a mouse x of 301 becomes 151. The
            // stratum is already opened above, so draw is told not to open another.
            draw(graphics, font, lines, Math.round(mouseX / s), Math.round(mouseY / s), book, ruleBefore,
                (int) (graphics.guiWidth() / s), (int) (graphics.guiHeight() / s), false);
            graphics.pose().popMatrix();
            return;
        }
        draw(graphics, font, lines, mouseX, mouseY, book, ruleBefore, graphics.guiWidth(), graphics.guiHeight(), true);
    }

    private static void draw(GuiGraphicsExtractor graphics, Font font, List<Component> lines, int mouseX, int mouseY, FoliosBook book, int ruleBefore,
                             int screenWidth, int screenHeight, boolean newStratum) {
        final Map<String, Integer> colors = book.colors().panel();
        final int title = colors.getOrDefault("title", TITLE);
        final int detail = colors.getOrDefault("detail", DETAIL);

        final List<FormattedCharSequence> styled = new ArrayList<>(lines.size());
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            // The colour sits on an empty parent, so any colour already set in the line's own
            // style takes precedence.
            final Component tinted = Component.empty().withColor(i == 0 ? title : detail).append(lines.get(i));
            styled.add(tinted.getVisualOrderText());
            width = Math.max(width, font.width(tinted));
        }
        // The rule is only drawn between two existing lines, so 0, -1 and any index at or past the
        // end draw no rule.
        final boolean ruled = ruleBefore > 0 && ruleBefore < styled.size();
        // Each line takes 10 pixels, less 2 for the last line's unused spacing, plus 2 under the
        // title when a line follows it, plus the rule gap. For example, three lines with a rule
        // give 30 - 2 + 2 + 5 = 35.
        final int height = styled.size() * 10 - 2 + (styled.size() > 1 ? 2 : 0) + (ruled ? RULE_GAP : 0);

        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width > screenWidth) {
            // This mirrors the tooltip to the left of the cursor, leaving the same 12-pixel gap on
            // that side, but never closer than 4 to the left edge.
            x = Math.max(x - 24 - width, 4);
        }
        if (y + height + 3 > screenHeight) {
            y = screenHeight - height - 3;
        }
        // The top clamp runs last, so a tooltip taller than the screen keeps its top visible and
        // runs off the bottom.
        y = Math.max(y, 4);

        if (newStratum) {
            graphics.nextStratum();
        }
        frame(graphics, x, y, width, height, book);

        int lineY = y;
        for (int i = 0; i < styled.size(); i++) {
            if (ruled && i == ruleBefore) {
                softRule(graphics, x, lineY + 1, width, detail);
                lineY += RULE_GAP;
            }
            // Colour comes from each line's style, so the base colour here is plain white.
            graphics.text(font, styled.get(i), x, lineY, 0xFFFFFFFF, true);
            // The title line gets 2 extra pixels below it, matching the height sum above.
            lineY += 10 + (i == 0 ? 2 : 0);
        }
    }

    /**
     * A faint hairline that fades out toward both ends, with a small solid mark at its centre and half-strength
     * pixels above and below it.
     */
    private static void softRule(GuiGraphicsExtractor graphics, int x, int y, int width, int color) {
        final int fade = Math.max(1, width / 4);
        for (int at = 0; at < width; at++) {
            // Opacity ramps up over the outer quarter at each end. For example, at width 40 the
            // fade is 10, so the first pixel is at 0.05 strength and full strength starts about
            // ten pixels in.
            final float strength = Math.min(1.0F, Math.min(at + 0.5F, width - at - 0.5F) / fade);
            graphics.fill(x + at, y, x + at + 1, y + 1, FoliosPalette.alpha(color, Math.round((color >>> 24) * 0.55F * strength)));
        }
        final int middle = x + width / 2;
        graphics.fill(middle - 1, y, middle + 1, y + 1, color);
        graphics.fill(middle - 1, y - 1, middle + 1, y, FoliosPalette.alpha(color, (color >>> 24) / 2));
        graphics.fill(middle - 1, y + 1, middle + 1, y + 2, FoliosPalette.alpha(color, (color >>> 24) / 2));
    }
}
