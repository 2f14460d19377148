package net.lannetra.folios.api.client.page;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Lays pages out for a book: text flows across as many pages as it needs, titles are stamped, and scene
 * viewports are allocated and later closed in {@link #close()}.
 *
 * <p>{@link GuidePage#lay} flows a page through {@link #flow}, which places an optional heading, a reserved part
 * and text, continuing the text onto further pages.
 */
public final class GuideLayout {

    /** One book page. */
    public static final int PAGE_WIDTH = 136;
    public static final int PAGE_HEIGHT = 180;
    public static final int MARGIN = 10;

    // Every page's content edges: recipe grids center here, paragraphs align here.
    public static final int CONTENT_LEFT = MARGIN;
    public static final int CONTENT_RIGHT = PAGE_WIDTH - MARGIN;
    public static final int CONTENT_WIDTH = CONTENT_RIGHT - CONTENT_LEFT;

    public static final int CONTENT_TOP = 12;
    public static final int CONTENT_BOTTOM = PAGE_HEIGHT - 21;
    public static final int TITLE_HEIGHT = 18;

    /** Next id, so every viewport is unique across layouts. */
    private static final AtomicInteger VIEWPORTS = new AtomicInteger();

    private final GuideBook book;
    private final Font font;
    private final List<SceneViewport> viewports = new ArrayList<>();

    /** Collects the {@link #flow} calls while a {@link #capture} is open. */
    private @Nullable List<Flow> capturing;

    /** The icon stamped beside the heading of the first page {@link #flow} lays. */
    private GuideIcon titleIcon = GuideIcon.NONE;

    public static final int SCENE_DETAIL = 4;

    public GuideLayout(GuideBook book, Font font) {
        this.book = book;
        this.font = font;
    }

    public GuideBook book() {
        return book;
    }

    public Font font() {
        return font;
    }

    public GuideText text(String raw) {
        return GuideText.of(font, raw, CONTENT_WIDTH);
    }

    /**
     * Flows one page: an optional heading, {@code reserved} pixels for {@code part} below it, then {@code text}
     * in whatever body is left, continuing onto further pages when it does not fit. Returns every page laid.
     * While a {@link #capture} is open the call is only recorded and no pages are returned.
     */
    public List<GuidePage.Laid> flow(@Nullable String title, int reserved, @Nullable String text, GuidePage.@Nullable Part part) {
        // While capturing, record the call instead of laying pages.
        if (capturing != null) {
            capturing.add(new Flow(title, reserved, text, part));
            return List.of();
        }

        Component heading = title == null || title.isEmpty() ? null : GuideText.inline(title);
        int partTop = CONTENT_TOP + (heading != null ? TITLE_HEIGHT : 0);
        int textTop = partTop + reserved + (reserved > 0 ? 6 : 0);
        List<GuideText> pieces = text == null || text.isEmpty()
                ? List.of()
                : text(text).split(Math.max(0, CONTENT_BOTTOM - textTop), CONTENT_BOTTOM - CONTENT_TOP);

        // An empty first piece means no text fits below the part; the text then starts on the next page.
        boolean moved = !pieces.isEmpty() && pieces.getFirst().isEmpty();
        List<GuidePage.Laid> pages = new ArrayList<>();

        GuideIcon icon = titleIcon;
        GuideText first = pieces.isEmpty() || moved ? null : pieces.getFirst();
        pages.add(painter -> {
            if (heading != null) title(painter, heading, CONTENT_TOP, icon);
            if (part != null) part.draw(painter, partTop);
            if (first != null) first.draw(painter, CONTENT_LEFT, textTop);
        });

        for (int index = 1; index < pieces.size(); index++) {
            GuideText piece = pieces.get(index);
            pages.add(painter -> piece.draw(painter, CONTENT_LEFT, CONTENT_TOP));
        }
        return pages;
    }

    /** The arguments of one {@link #flow} call, recorded during a {@link #capture}. */
    public record Flow(@Nullable String title, int reserved, @Nullable String text, GuidePage.@Nullable Part part) {
    }

    /**
     * Runs {@code page}'s lay against this layout and returns the {@link #flow} calls it made, without laying
     * any pages.
     */
    public List<Flow> capture(GuidePage page) {
        List<Flow> outer = capturing;
        List<Flow> flows = new ArrayList<>();
        capturing = flows;
        try {
            page.lay(this);
        } finally {
            capturing = outer;
        }
        return flows;
    }

    /** Sets the icon {@link #flow} stamps on the chapter's first page. */
    public void titleIcon(GuideIcon icon) {
        titleIcon = icon;
    }

    /** The icon {@link #flow} stamps on a chapter's first page, {@link GuideIcon#NONE} unless set. */
    public GuideIcon titleIcon() {
        return titleIcon;
    }

    /** A title without an icon: the heading, then one rule. */
    public static void title(GuidePainter painter, Component title, int y) {
        title(painter, title, y, GuideIcon.NONE);
    }

    /**
     * A chapter's first page: the icon as a small stamp on the title's left, the heading indented past it, and
     * one rule split around the stamp.
     */
    public static void title(GuidePainter painter, Component title, int y, GuideIcon icon) {
        GuidePalette palette = painter.palette();
        Font font = painter.font();
        int indent = 0;
        if (!icon.isEmpty()) {
            painter.push();
            painter.translate(CONTENT_LEFT + 2, y - 2);
            painter.scale(0.75F);
            icon.draw(painter, 0, 0);
            painter.pop();
            indent = 18;
        }

        Component bold = title.copy().withStyle(ChatFormatting.BOLD);
        List<FormattedCharSequence> lines = font.split(bold, CONTENT_WIDTH - indent);
        int lineY = y;
        for (FormattedCharSequence line : lines.subList(0, Math.min(1, lines.size()))) {
            painter.text(line, CONTENT_LEFT + indent, lineY, palette.heading());
            lineY += 10;
        }
        if (icon.isEmpty()) {
            painter.fill(CONTENT_LEFT, y + 11, CONTENT_RIGHT, y + 12, palette.line());
            return;
        }

        // A short accent break under the stamp, the hairline continuing past it.
        painter.fill(CONTENT_LEFT, y + 11, CONTENT_LEFT + 16, y + 12, palette.accent());
        painter.fill(CONTENT_LEFT + 18, y + 11, CONTENT_RIGHT, y + 12, palette.line());
    }

    /** Allocates a scene viewport that {@link #close()} closes. */
    public SceneViewport viewport(int width, int height) {
        SceneViewport viewport = SceneViewport.create(Folios.rl("guide/scene_" + VIEWPORTS.incrementAndGet()), width, height);
        viewports.add(viewport);
        return viewport;
    }

    /** Closes every viewport this layout allocated. */
    public void close() {
        for (SceneViewport viewport : viewports) {
            viewport.close();
        }
        viewports.clear();
    }
}
