package net.lannetra.folios.api.client.page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The shared page geometry for the guide, so page elements measure and place themselves against the same margins,
 * widths, and heights
 *
 * <p>A page is at least {@code 136 x 180} pixels; the content edges follow the layout's own page width and height.
 */
public final class FoliosLayout {

    /** The minimum page width in pixels. */
    public static final int PAGE_WIDTH = 136;
    /** The minimum page height in pixels. */
    public static final int PAGE_HEIGHT = 180;
    /** The margin from the page edges to where content begins. */
    public static final int MARGIN = 12;
    /** The left edge of content; content begins at the margin. */
    public static final int CONTENT_LEFT = MARGIN;
    /** The right edge of content at the minimum page width; the right gutter mirrors the left. */
    public static final int CONTENT_RIGHT = PAGE_WIDTH - MARGIN;
    /** The width of a full content row at the minimum page width. */
    public static final int CONTENT_WIDTH = CONTENT_RIGHT - MARGIN;
    /** The top edge of content, where text and sections begin. */
    public static final int CONTENT_TOP = MARGIN;
    /** The space kept free at the bottom of a page. */
    public static final int FOOT = 23;
    /** The bottom edge of content at the minimum page height. */
    public static final int CONTENT_BOTTOM = PAGE_HEIGHT - FOOT;
    /** The space a title heading claims at the top of a page. */
    public static final int TITLE_HEIGHT = 16;

    /**
     * Counts created scene viewports across all layouts, so each viewport gets a unique id
     */
    private static final AtomicInteger VIEWPORTS = new AtomicInteger();

    private final FoliosBook book;
    private final Font font;
    private final List<SceneViewport> viewports = new ArrayList<>();
    /**
     * The flow elements recorded under {@link #capture}, or {@code null} while laying normally.
     */
    private @Nullable List<Flow> capturing;
    private @Nullable FoliosAlign alignment;
    /** The icon the flow's title heading prints with. */
    private FoliosIcon titleIcon = FoliosIcon.NONE;
    /**
     * The page width, floored at {@link #PAGE_WIDTH}.
     */
    private final int pageWidth;

    /**
     * A layout for a book's pages at the minimum page size
     *
     * @param book whose pages this lays out
     * @param font used to measure and wrap their lines
     */
    public FoliosLayout(final FoliosBook book, final Font font) {
        // Delegates at exactly the minimum, so every derived edge here equals its static constant.
        this(book, font, PAGE_WIDTH, PAGE_HEIGHT);
    }

    /**
     * A layout for a book's pages at an explicit page width and height, each floored at the minimum page size
     *
     * @param book whose pages this lays out
     * @param font used to measure and wrap their lines
     * @param pageWidth the page width the wraps and content rows measure to
     * @param pageHeight the page height the content ends above
     */
    public FoliosLayout(final FoliosBook book, final Font font, final int pageWidth, final int pageHeight) {
        this.book = book;
        this.font = font;
        // Sizes below the minimum are raised rather than rejected. A requested width of 100 lays
        // out at 136.
        this.pageWidth = Math.max(PAGE_WIDTH, pageWidth);
        this.pageHeight = Math.max(PAGE_HEIGHT, pageHeight);
    }

    /**
     * The floored page width.
     *
     * @return the page width in pixels.
     */
    public int pageWidth() { return pageWidth; }

    /**
     * The floored page height.
     *
     * @return the page height in pixels.
     */
    public int pageHeight() { return pageHeight; }
    /**
     * The page height, floored at {@link #PAGE_HEIGHT}.
     */
    private final int pageHeight;

    /**
     * A value authored to a {@link #PAGE_WIDTH}-pixel page, scaled to this layout's page width
     *
     * @param pixels the value at the minimum page width.
     * @return the scaled value, rounded.
     */
    public int scaled(final int pixels) {
        // The int product is taken before the float divide, so the value equals pixels at the
        // minimum width. At a 204-pixel page, 12 becomes 12 * 204 / 136 = 18.
        return Math.round(pixels * pageWidth / (float) PAGE_WIDTH);
    }

    /**
     * The rightmost content x - the mirrored gutter's edge.
     *
     * @return the right content edge in pixels.
     */
    public int contentRight() { return pageWidth - MARGIN; }

    /**
     * The width of a full content row: between the two margins at this layout's page width.
     *
     * @return the content width in pixels.
     */
    public int contentWidth() { return contentRight() - CONTENT_LEFT; }

    /**
     * The lowest y content reaches: the page height less the foot.
     *
     * @return the bottom content edge in pixels.
     */
    public int contentBottom() { return pageHeight - FOOT; }

    /**
     * The book this lays out.
     *
     * @return the book.
     */
    public FoliosBook book() {
        return book;
    }

    /**
     * The font used to measure and wrap the lines.
     *
     * @return the font.
     */
    public Font font() {
        return font;
    }

    /**
     * The alignment the following text elements use
     *
     * @return the current alignment, or {@code null} for the default.
     */
    public @Nullable FoliosAlign alignment() {
        return alignment;
    }

    /**
     * Sets the alignment the following text elements use
     *
     * @param alignment {@code null} for default alignment.
     */
    public void alignment(final @Nullable FoliosAlign alignment) {
        this.alignment = alignment;
    }

    /**
     * Places a run of the given width in the content row under an alignment
     *
     * @param painter painter for the right edge.
     * @param alignment alignment for the run, {@code null} meaning center.
     * @param width the width the run occupies.
     * @return the x the run's left edge lands at.
     */
    public static int place(final FoliosPainter painter, final @Nullable FoliosAlign alignment, final int width) {
        // Measures against the painter's right edge, not a layout's, so the run fits whatever page
        // the painter draws on. A null alignment centers the run.
        final int available = (painter.contentRight() - CONTENT_LEFT);
        return CONTENT_LEFT + (alignment == null ? FoliosAlign.CENTER : alignment).offset(available, width);
    }

    /**
     * Wraps raw text to the page's content width under the current alignment.
     *
     * @param raw glyph-tagged source lines.
     * @return the wrapped text.
     */
    public FoliosText text(final String raw) {
        // Wraps with the alignment in force at the time of the call; later changes do not rewrap
        // text already built.
        return FoliosText.of(font, raw, contentWidth(), alignment);
    }

    /**
     * One flow element recorded under capture.
     *
     * @param title the title, or {@code null}.
     * @param reserved the height the part reserves below the title.
     * @param text the text to wrap after the part.
     * @param part the part to paint, or {@code null}.
     */
    public record Flow(@Nullable String title, int reserved, @Nullable String text,
                       FoliosPageElement.@Nullable Part part) {}

    /**
     * Lays out one element while recording the flow elements it appends instead of laying them; the enclosing
     * capture is restored once the element is laid
     *
     * @param element the element to lay out.
     * @return the captured flow elements in order.
     */
    public List<Flow> capture(final FoliosPageElement element) {
        // Saving the enclosing list lets captures nest. An inner capture records only into its own
        // list, and the outer one gets it back afterwards.
        final List<Flow> enclosing = capturing;
        final List<Flow> flow = new ArrayList<>();
        capturing = flow;
        try {
            element.lay(this);
        } finally {
            // Restoring in finally keeps a throwing element from leaving the layout stuck in
            // capture mode.
            capturing = enclosing;
        }
        return flow;
    }

    /**
     * Lays a block: an optional title heading, a part given a reserved height below it, then the wrapped text,
     * continuing on following pages as needed. Under {@link #capture} the block is only recorded.
     *
     * @param title the heading, or {@code null} for no title
     * @param reserved the height reserved for the part, {@code 0} for none
     * @param body the following text, or {@code null} for none
     * @param part the part to paint below the title, or {@code null}
     * @return the laid pages, empty while capturing.
     */
    public List<FoliosPageElement.Laid> flow(final @Nullable String title, final int reserved,
                                             final @Nullable String body, final FoliosPageElement.@Nullable Part part) {
        // While capturing, nothing is measured or painted. The caller reads the recorded Flow from
        // the list that capture returns.
        if (capturing != null) {
            capturing.add(new Flow(title, reserved, body, part));
            return List.of();
        }
        // An empty title counts as none, so it takes no heading space.
        @Nullable Component header = title == null || title.isEmpty() ? null : FoliosText.inline(title);
        // The part's top edge is 12 without a heading and 28 with one.
        final int field = CONTENT_TOP + (header == null ? 0 : TITLE_HEIGHT);
        // The 6-pixel gap appears only when a part reserves height. With a heading and 40
        // reserved, the text starts at 28 + 40 + 6 = 74.
        final int textTop = field + reserved + (reserved > 0 ? 6 : 0);
        final int textBottom = contentBottom();
        // The first piece gets what is left below the part, clamped at 0 when the part overruns
        // the page. Later pieces get a full content height. At the minimum page with text starting
        // at 74, that is 157 - 74 = 83, then 145 per page.
        final List<FoliosText> lines = body == null || body.isEmpty()
                ? List.of() : text(body).split(Math.max(0, textBottom - textTop), textBottom - CONTENT_TOP);
        // An empty first piece means the text starts on the next page
        final boolean newPage = !lines.isEmpty() && lines.getFirst().isEmpty();
        final List<FoliosPageElement.Laid> laid = new ArrayList<>();
        // The icon is read now, so changing titleIcon later does not alter pages already laid.
        final FoliosIcon icon = titleIcon;
        final @Nullable FoliosText first = !lines.isEmpty() && !newPage ? lines.getFirst() : null;
        // The first page is always added, even with no title, part or text. Outside capture the
        // result is never empty.
        laid.add(painter -> {
            if (header != null) title(painter, header, CONTENT_TOP, icon);
            if (part != null) part.draw(painter, field);
            if (first != null) first.draw(painter, CONTENT_LEFT, textTop);
        });
        // Each further piece is a page of its own, drawn from the content top. When the first
        // piece is empty, these pieces carry all of the text.
        for (int index = 1; index < lines.size(); index++) {
            final FoliosText line = lines.get(index);
            laid.add(painter -> line.draw(painter, CONTENT_LEFT, CONTENT_TOP));
        }
        return laid;
    }

    /**
     * Sets the icon the flow's title heading prints with
     *
     * @param icon the icon.
     */
    public void titleIcon(final FoliosIcon icon) {
        titleIcon = icon;
    }

    /**
     * The icon the flow's title heading prints with.
     *
     * @return the icon.
     */
    public FoliosIcon titleIcon() {
        return titleIcon;
    }

    /**
     * Where a named target lands once layout finishes
     *
     * @param page the laid page the target lands on.
     * @param top the target's top edge.
     * @param bottom the target's bottom edge.
     */
    public record Mark(int page, int top, int bottom) {}

    private final Map<String, Mark> marks = new HashMap<>();

    /**
     * Records a named target, first-wins; ignored while capturing.
     *
     * @param id the target id.
     * @param mark where the target lands.
     */
    public void mark(final String id, final Mark mark) {
        // Targets found while capturing are dropped. Only a normal lay records them, and the first
        // mark for an id is kept.
        if (capturing == null) {
            marks.putIfAbsent(id, mark);
        }
    }

    /**
     * Anchors a named target to the whole content area of a laid page
     *
     * @param id the target id.
     * @param page the laid page the target begins on.
     */
    public void mark(final String id, final int page) {
        // The bottom edge comes from this layout's page height, not the minimum.
        mark(id, new Mark(page, CONTENT_TOP, contentBottom()));
    }

    /**
     * Returns the recorded targets and clears the table.
     *
     * @return the placed targets.
     */
    public Map<String, Mark> takeMarks() {
        // The copy is taken before the clear, so the returned map keeps the targets and is
        // unmodifiable.
        final Map<String, Mark> taken = Map.copyOf(marks);
        marks.clear();
        return taken;
    }

    public static final int SCENE_DETAIL = 4;

    /**
     * Draws a title heading at a content-row y, without an icon
     *
     * @param painter the painter to draw with.
     * @param text the title phrase.
     * @param y the row's top y.
     */
    public static void title(final FoliosPainter painter, final Component text, final int y) {
        title(painter, text, y, FoliosIcon.NONE);
    }

    /**
     * Draws a title heading left-aligned: an icon at the margin with the phrase after it, or the phrase flush at the
     * left without one
     *
     * @param painter the painter to draw with.
     * @param text the title phrase.
     * @param y the row's top y.
     * @param icon the heading's icon, {@link FoliosIcon#NONE} for none
     */
    public static void title(final FoliosPainter painter, final Component text, final int y, final FoliosIcon icon) {
        title(painter, text, y, icon, null);
    }

    /**
     * Draws a title heading in bold, shrunk to at most three-quarters size and cut with an ellipsis when it does not
     * fit, underlined by a rule that is broken by an accent under the icon
     *
     * @param painter the painter to draw with.
     * @param text the title phrase.
     * @param y the row's top y.
     * @param icon the heading's icon, {@link FoliosIcon#NONE} for none.
     * @param alignment alignment for the title, {@code null} or justify meaning left.
     */
    public static void title(final FoliosPainter painter, final Component text, final int y, final FoliosIcon icon,
                             final @Nullable FoliosAlign alignment) {
        final FoliosPalette palette = painter.palette();
        final Font font = painter.font();
        final Component phrase = text.copy().withStyle(ChatFormatting.BOLD);
        // 18 pixels are held back for the icon. At the minimum page, the row is 112 wide, or 94
        // with an icon.
        final int width = painter.contentRight() - CONTENT_LEFT - (icon.isEmpty() ? 0 : 18);
        // Shrink to fit, but never below three-quarters size
        final float scale = Math.max(0.75f, Math.min(1f, width / (float) Math.max(1, font.width(phrase))));
        final int size = (int) Math.ceil(Math.min(width, font.width(phrase) * scale));
        // Justify and null both mean left. Other alignments shift the heading within the row by
        // the scaled width.
        final int offset = alignment == null || alignment == FoliosAlign.JUSTIFY ? 0 : alignment.offset(width, size);
        if (!icon.isEmpty()) {
            painter.push();
            // The icon is drawn at three-quarters size, 2 pixels in and 2 pixels up, and it moves
            // with the alignment offset.
            painter.translate(CONTENT_LEFT + 2 + offset, y - 2);
            painter.scale(0.75f);
            icon.drawQuiet(painter, 0, 0);
            painter.pop();
        }
        FormattedCharSequence line = phrase.getVisualOrderText();
        // Still too wide at the smallest size: cut it and end with an ellipsis
        if (font.width(phrase) * scale > width) {
            // The cut is measured in unscaled units, leaving room for the ellipsis. On a 112-pixel
            // row at 0.75, that is 149 pixels less the ellipsis width.
            final FormattedText cut = font.substrByWidth(phrase, (int) (width / scale) - font.width("…"));
            line = Language.getInstance().getVisualOrder(FormattedText.composite(cut, FormattedText.of("…")));
        }
        painter.push();
        // Shrunk text moves down by (1 - scale) * 4, so at 0.75 it sits 1 pixel lower to stay
        // level with the full-size row.
        painter.translate(CONTENT_LEFT + (icon.isEmpty() ? 0 : 18) + offset, y + (1f - scale) * 4f);
        painter.scale(scale);
        painter.text(line, 0, 0, palette.heading());
        painter.pop();
        // The rule runs across the whole row; with an icon, the part under it is drawn in the accent color
        if (icon.isEmpty()) {
            // The rule is one pixel high, 11 pixels below the row top.
            painter.fill(CONTENT_LEFT, y + 11, painter.contentRight(), y + 12, palette.line());
        } else {
            painter.fill(CONTENT_LEFT, y + 11, CONTENT_LEFT + offset, y + 12, palette.line());
            // The accent spans 16 pixels under the icon. The 2 pixels after it are left unfilled
            // before the plain rule resumes.
            painter.fill(CONTENT_LEFT + offset, y + 11, CONTENT_LEFT + offset + 16, y + 12, palette.accent());
            painter.fill(CONTENT_LEFT + offset + 18, y + 11, painter.contentRight(), y + 12, palette.line());
        }
    }

    /**
     * A new scene viewport of the given size, owned by this layout and released by {@link #close}
     *
     * @param width the viewport width.
     * @param height the viewport height.
     * @return the new viewport.
     */
    public SceneViewport viewport(final int width, final int height) {
        // The counter is shared by all layouts and is atomic, so ids start at 1 and never repeat
        // within a run, even across threads.
        final SceneViewport viewport =
                SceneViewport.create(Folios.rl("guide/scene_" + VIEWPORTS.incrementAndGet()), width, height);
        // Kept so that close can release it; callers must not close it themselves.
        viewports.add(viewport);
        return viewport;
    }

    /**
     * Closes every viewport this layout created.
     */
    public void close() {
        for (SceneViewport viewport : viewports) viewport.close();
        // Clearing means a second close does not close the same viewports again, and the layout
        // can go on creating new ones.
        viewports.clear();
    }
}
