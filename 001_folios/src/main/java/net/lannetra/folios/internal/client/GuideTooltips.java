package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** Shared drawing for the guide's tooltips: the vellum panel in the book's panel colours,
 *  title and detail lines, and an optional soft rule between lines. The panel's inset is a
 *  parameter so callers can give their content more room. */
public final class GuideTooltips {
    private static final Identifier BACKGROUND = Folios.rl("tooltip/guide_background");
    private static final Identifier FRAME = Folios.rl("tooltip/guide_frame");

    private static final int GILT = 0xFFFFE28C;
    private static final int TITLE = 0xFFF2E6CC;
    private static final int DETAIL = 0xFFA89A86;
    private static final int RULE_GAP = 5;

    private GuideTooltips() {}

    /** The title and its detail as one tip list; a null detail drops away. */
    public static List<Component> of(final Component title, @Nullable final Component detail) {
        return detail == null ? List.of(title) : List.of(title, detail);
    }

    // Panel colours from the book, with defaults when the book sets none.

    public static int titleColor(final GuideBook book) {
        return book.colors().panel().getOrDefault("title", TITLE);
    }

    public static int backgroundColor(final GuideBook book) {
        return book.colors().panel().getOrDefault("background", GuidePalette.mix(0xff000000 | book.cover(), 0xFF120C08, 0.55F));
    }

    public static int frameColor(final GuideBook book) {
        return book.colors().panel().getOrDefault("frame", GuidePalette.mix(GILT, 0xff000000 | book.accent(), 0.3F));
    }

    public static int detailColor(final GuideBook book) {
        return book.colors().panel().getOrDefault("detail", DETAIL);
    }

    /** The vellum panel: background and frame sprites stretched around the given area,
     *  tinted with the book's colours and scaled by {@code alpha}. */
    public static void frame(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final GuideBook book) {
        frame(graphics, x, y, width, height, book, 255);
    }

    public static void frame(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final GuideBook book, final int alpha) {
        frame(graphics, x, y, width, height, book, alpha, 12);
    }

    public static void frame(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final GuideBook book, final int alpha, final int inset) {
        final Map<String, Integer> palette = book.colors().panel();
        final int background = backgroundColor(book);
        final int frame = frameColor(book);
        graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED, BACKGROUND,
                x - inset, y - inset, width + inset * 2, height + inset * 2,
                GuidePalette.alpha(background, (background >>> 24) * alpha / 255));
        graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED, FRAME,
                x - inset, y - inset, width + inset * 2, height + inset * 2,
                GuidePalette.alpha(frame, (frame >>> 24) * alpha / 255));
    }

    /** Draws the tip without a rule. */
    public static void show(final GuiGraphicsExtractor graphics, final Font font, final List<Component> lines, final int mouseX, final int mouseY, final GuideBook book) {
        show(graphics, font, lines, mouseX, mouseY, book, -1);
    }

    /** Draws the vellum tip at the cursor, kept clear of the screen edges, on a new stratum.
     *  The first line uses the panel's title colour, the rest its detail colour. A positive
     *  {@code ruleBefore} draws a soft rule just above that line. */
    public static void show(final GuiGraphicsExtractor graphics, final Font font, final List<Component> lines, final int mouseX, final int mouseY, final GuideBook book, final int ruleBefore) {
        if (lines.isEmpty()) {
            return;
        }
        final Map<String, Integer> colors = book.colors().panel();
        final int title = colors.getOrDefault("title", TITLE);
        final int detail = colors.getOrDefault("detail", DETAIL);

        final List<FormattedCharSequence> visual = new ArrayList<>(lines.size());
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            final Component line = Component.empty().withColor(i == 0 ? title : detail).append(lines.get(i));
            visual.add(line.getVisualOrderText());
            width = Math.max(width, font.width(line));
        }
        final boolean ruled = ruleBefore > 0 && ruleBefore < visual.size();
        final int height = visual.size() * 10 - 2 + (visual.size() > 1 ? 2 : 0) + (ruled ? RULE_GAP : 0);
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width > graphics.guiWidth()) {
            x = Math.max(x - 24 - width, 4);
        }
        if (y + height + 3 > graphics.guiHeight()) {
            y = graphics.guiHeight() - height - 3;
        }
        y = Math.max(y, 4);

        graphics.nextStratum();
        frame(graphics, x, y, width, height, book);
        int lineY = y;
        for (int i = 0; i < visual.size(); i++) {
            if (ruled && i == ruleBefore) {
                softRule(graphics, x, lineY + 1, width, detail);
                lineY += RULE_GAP;
            }
            graphics.text(font, visual.get(i), x, lineY, 0xFFFFFFFF, true);
            // The title line gets two extra pixels of space below it.
            lineY += 10 + (i == 0 ? 2 : 0);
        }
    }

    /** A one-pixel rule that fades out toward both ends, with a small brighter mark at the
     *  centre. The fade is done by hand, one column at a time. */
    private static void softRule(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int color) {
        final int taper = Math.max(1, width / 4);
        for (int i = 0; i < width; i++) {
            final float edge = Math.min(i + 0.5F, width - i - 0.5F);
            final float strength = Math.min(1.0F, edge / taper);
            graphics.fill(x + i, y, x + i + 1, y + 1, GuidePalette.alpha(color, Math.round((color >>> 24) * 0.55F * strength)));
        }
        final int center = x + width / 2;
        graphics.fill(center - 1, y, center + 1, y + 1, color);
        graphics.fill(center - 1, y - 1, center + 1, y, GuidePalette.alpha(color, (color >>> 24) / 2));
        graphics.fill(center - 1, y + 1, center + 1, y + 2, GuidePalette.alpha(color, (color >>> 24) / 2));
    }
}
