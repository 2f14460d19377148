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

/// Layout engine for the guide spreads: the page geometry, the shared body-text
/// flow, and the paged-element factory used to construct pages.
public final class GuideLayout {
    public static final int PAGE_WIDTH = 136;
    public static final int PAGE_HEIGHT = 180;
    public static final int MARGIN = 12;
    public static final int CONTENT_LEFT = MARGIN;
    public static final int CONTENT_RIGHT = PAGE_WIDTH - MARGIN;
    public static final int CONTENT_WIDTH = CONTENT_RIGHT - CONTENT_LEFT;
    public static final int CONTENT_TOP = MARGIN;
    public static final int FOOT = 23;
    public static final int CONTENT_BOTTOM = PAGE_HEIGHT - FOOT;
    public static final int TITLE_HEIGHT = 18;

    private static final AtomicInteger VIEWPORTS = new AtomicInteger();

    private final GuideBook book;
    private final Font font;
    private final List<SceneViewport> viewports = new ArrayList<>();
    private @Nullable List<Flow> capturing;
    private GuideIcon titleIcon = GuideIcon.NONE;
    private final int pageWidth;
    private final int pageHeight;
    /// Detail level for item/entity scenes.
    public static final int SCENE_DETAIL = 4;

    public GuideLayout(GuideBook book, Font font) {
        this(book, font, PAGE_WIDTH, PAGE_HEIGHT);
    }

    public GuideLayout(GuideBook book, Font font, int pageWidth, int pageHeight) {
        this.book = book;
        this.font = font;
        this.pageWidth = Math.max(PAGE_WIDTH, pageWidth);
        this.pageHeight = Math.max(PAGE_HEIGHT, pageHeight);
    }

    public int pageWidth() {
        return this.pageWidth;
    }

    public int pageHeight() {
        return this.pageHeight;
    }

    /// A template height (authored at [PAGE_WIDTH] wide) scaled to this
    /// canvas's width.
    public int scaled(int height) {
        return Math.round(height * pageWidth / (float) PAGE_WIDTH);
    }

    public int contentRight() {
        return pageWidth - MARGIN;
    }

    public int contentWidth() {
        return contentRight() - CONTENT_LEFT;
    }

    public int contentBottom() {
        return pageHeight - FOOT;
    }

    public GuideBook book() {
        return this.book;
    }

    public Font font() {
        return this.font;
    }

    /// Parses body text wrapped to this layout's content width.
    public GuideText text(String raw) {
        return GuideText.of(this.font, raw, contentWidth());
    }

    /// Lays out a page with an optional heading, an optional `part` drawn below
    /// it within `reserved` pixels, and body `text` that flows below the part and
    /// onto as many continuation pages as it needs. `part` may be `null` for
    /// text-only flow. While capturing, the call is only recorded and no pages
    /// are returned.
    public List<GuidePage.Laid> flow(@Nullable String title, int reserved, @Nullable String text, GuidePage.@Nullable Part part) {
        if (capturing != null) {
            capturing.add(new Flow(title, reserved, text, part));
            return List.of();
        }
        Component heading = title == null || title.isEmpty() ? null : GuideText.inline(title);
        int partTop = CONTENT_TOP + (heading != null ? TITLE_HEIGHT : 0);
        int textTop = partTop + reserved + (reserved > 0 ? 6 : 0);
        int bottom = contentBottom();
        List<GuideText> pieces = text == null || text.isEmpty() ? List.of()
                : text(text).split(Math.max(0, bottom - textTop), bottom - MARGIN);
        // An empty first piece means no text fits below the part; the text
        // starts on the next page instead.
        boolean moved = !pieces.isEmpty() && pieces.get(0).isEmpty();
        List<GuidePage.Laid> pages = new ArrayList<>();
        GuideIcon icon = this.titleIcon;
        GuideText first = !pieces.isEmpty() && !moved ? pieces.get(0) : null;
        pages.add(painter -> {
            if (heading != null) title(painter, heading, CONTENT_LEFT, icon);
            if (part != null) part.draw(painter, partTop);
            if (first != null) first.draw(painter, CONTENT_LEFT, textTop);
        });
        for (int i = 1; i < pieces.size(); i++) {
            GuideText piece = pieces.get(i);
            pages.add(painter -> piece.draw(painter, CONTENT_LEFT, CONTENT_TOP));
        }
        return pages;
    }

    /// The recorded arguments of one [#flow] call, for layout simulation.
    public record Flow(@Nullable String title, int reserved, @Nullable String text, GuidePage.@Nullable Part part) {
    }

    /// Records every [#flow] call `page` makes when laid out, without building
    /// any pages.
    public List<Flow> capture(GuidePage page) {
        List<Flow> outer = this.capturing;
        List<Flow> flows = new ArrayList<>();
        this.capturing = flows;
        try {
            page.lay(this);
        } finally {
            this.capturing = outer;
        }
        return flows;
    }

    /// The icon that subsequent [#flow] headings draw next to their title.
    public void titleIcon(GuideIcon icon) {
        this.titleIcon = icon;
    }

    public GuideIcon titleIcon() {
        return this.titleIcon;
    }

    /// Draws a bold section heading at the caller's `y` with an underline
    /// beneath it.
    public static void title(GuidePainter painter, Component title, int y) {
        title(painter, title, y, GuideIcon.NONE);
    }

    /// As [#title(GuidePainter, Component, int)], with an `icon` drawn scaled
    /// down at the left: the heading indents clear of it and the underline
    /// segment beneath the icon uses the accent colour; [GuideIcon#NONE]
    /// renders exactly as the bare heading.
    public static void title(GuidePainter painter, Component title, int y, GuideIcon icon) {
        GuidePalette palette = painter.palette();
        Font font = painter.font();
        int indent = 0;
        if (!icon.isEmpty()) {
            painter.push();
            painter.translate(CONTENT_LEFT + 2, y - 2);
            painter.scale(0.75f);
            icon.draw(painter, 0, 0);
            painter.pop();
            indent = TITLE_HEIGHT;
        }
        Component bold = title.copy().withStyle(ChatFormatting.BOLD);
        int right = painter.contentRight();
        List<FormattedCharSequence> lines = font.split(bold, right - CONTENT_LEFT - indent);
        int lineY = y;
        // Only the first wrapped line of the heading is drawn.
        for (FormattedCharSequence line : lines.subList(0, Math.min(1, lines.size()))) {
            painter.text(line, CONTENT_LEFT + indent, lineY, palette.heading());
            lineY += 10;
        }
        if (icon.isEmpty()) {
            painter.fill(CONTENT_LEFT, y + 11, right, y + 12, palette.line());
        } else {
            painter.fill(CONTENT_LEFT, y + 11, CONTENT_LEFT + 16, y + 12, palette.accent());
            painter.fill(CONTENT_LEFT + 18, y + 11, right, y + 12, palette.line());
        }
    }

    /// Creates a scene viewport owned by this layout; it is closed by [#close].
    public SceneViewport viewport(int width, int height) {
        SceneViewport viewport = SceneViewport.create(Folios.rl("guide/scene_" + VIEWPORTS.incrementAndGet()), width, height);
        this.viewports.add(viewport);
        return viewport;
    }

    public void close() {
        for (SceneViewport viewport : this.viewports) {
            viewport.close();
        }
        this.viewports.clear();
    }
}
