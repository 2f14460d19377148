package net.lannetra.folios.internal.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyleSettings;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosCategory;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.client.FoliosClock;
import net.lannetra.folios.internal.client.FoliosReader;
import net.lannetra.folios.internal.client.FoliosTooltips;
import net.lannetra.folios.internal.client.paint.PixelIcon;
import net.lannetra.folios.internal.client.paint.ScreenPainter;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The bar along the top of the book: the place of the page, the bookmark, the
 * buttons, and the search field.
 */
public final class FoliosBar {

    public static final int HEIGHT = 24;
    public static final int INSET = 4;
    private static final int PULL = 13;
    private static final int SEARCH_WIDTH = 92;
    private static final int STEP = 18;
    private static final float MILLIS = 160f;

    /* Shared by every bar, so a bar folded away stays folded in the next one. */
    private static boolean folded;

    private final FoliosReader reader;
    private final FoliosBook book;
    private final Font font;
    private final boolean modeToggle;
    private final @Nullable Runnable close;
    private final Focus focus;

    private long movedAt;

    private @Nullable StyledEditBox search;
    private int width;
    private boolean searchWanted;
    private long searchMovedAt;

    private static final int POCKET_WIDTH = 24;
    private static final int POCKET_HEIGHT = 8;
    private static final int TAIL = 9;
    private static final int TAIL_DROP = 3;

    public FoliosBar(FoliosReader reader, boolean modeToggle, @Nullable Runnable close, Focus focus) {
        this.reader = reader;
        this.book = reader.book;
        this.font = Minecraft.getInstance().font;
        this.modeToggle = modeToggle;
        this.close = close;
        this.focus = focus;
    }

    /* Hands keyboard focus to the field; the screen that owns the widgets does that. */
    @FunctionalInterface
    public interface Focus {
        void focus(StyledEditBox field);
    }

    /**
     * Builds the search field, carrying over the text of the one it replaces.
     *
     * It sits off-screen: the bar paints the field itself and uses the widget
     * only for keyboard input.
     */
    public StyledEditBox search(@Nullable StyledEditBox before) {
        StyledEditBox box = new StyledEditBox(font, SEARCH_WIDTH, 16,
                Component.translatableWithFallback("folios.search", "Search"));
        // Placed far off-screen so the widget's own drawing never shows; field() paints it
        // instead.
        box.setPosition(-10_000, -10_000);
        box.setPlaceholder(Component.translatableWithFallback("folios.search.hint", "Search...")
                .withStyle(ChatFormatting.ITALIC));
        box.setMaxLength(48);
        box.setValue(before != null ? before.getValue() : "");
        // Set after setValue, so carrying the old text over does not fire searched again.
        box.setResponder(this::searched);
        this.search = box;
        return box;
    }

    /** Right edge of the search field, left of the buttons. */
    private int searchRight() {
        // Each shown button takes one STEP. A width of 300 with both buttons gives 300 - 2 - 36 =
        // 262, and searchX is then 262 - 92 = 170.
        int buttons = (modeToggle ? 1 : 0) + (close != null ? 1 : 0);
        return width - 2 - buttons * STEP;
    }

    private int searchX() {
        return searchRight() - SEARCH_WIDTH;
    }

    /** How far the search field has slid out, eased. */
    private float searchOpenness() {
        // Notes the moment focus changed, so the slide is timed from the first drawn frame that
        // sees the change.
        boolean wanted = typing();
        if (wanted != searchWanted) {
            searchWanted = wanted;
            searchMovedAt = FoliosClock.millis();
        }
        // Cubic ease-out over 140 ms. At 70 ms, t is 0.5 and eased is 1 - 0.125 = 0.875.
        float t = Math.min(1f, (FoliosClock.millis() - searchMovedAt) / 140f);
        if (!StyleSettings.transitions()) t = 1f;
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);
        return searchWanted ? eased : 1f - eased;
    }

    public @Nullable StyledEditBox searchField() {
        return search;
    }

    /** True while the caret is in the field: keys are for writing then. */
    public boolean typing() {
        return search != null && search.isFocused();
    }

    /*
     * Searches as they type. Clearing the field goes back from the results;
     * a search needs at least two letters.
     */
    private void searched(String query) {
        // A value of only whitespace counts as cleared, and back() runs only from search results.
        if (query.isBlank()) {
            if (reader.spot.chapter().startsWith("search:")) reader.back();
            return;
        }
        // A one-letter query does nothing and leaves the last results open.
        if (query.strip().length() >= 2) reader.search(query);
    }

    /** How far the bar is shown: one is the open bar, zero is folded to the strip. */
    public float shown() {
        // folded is static but movedAt belongs to each bar and starts at zero. Once the clock
        // reads past MILLIS, a new bar therefore takes the shared state at once instead of
        // sliding.
        float t = Math.min(1f, (FoliosClock.millis() - movedAt) / MILLIS);
        if (!StyleSettings.transitions()) t = 1f;
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);
        return folded ? 1f - eased : eased;
    }

    private void fold(boolean fold) {
        folded = fold;
        movedAt = FoliosClock.millis();
        /* A folded bar can't be typed into. */
        if (search != null && fold) search.setFocused(false);
    }

    public FoliosPalette palette() {
        // Forces the top byte to 0xFF, so the cover is fully opaque whatever book.cover() holds
        // there.
        int cover = 0xFF000000 | book.cover();
        int text = 0xFFF2EEE6;
        return new FoliosPalette(cover, text, FoliosPalette.alpha(text, 160), 0xFFFFFFFF,
                gilt(), gilt(), cover, gilt());
    }

    private int gilt() {
        // Takes the accent halfway to a fixed gold, then 15 percent back toward the cover.
        return FoliosPalette.mix(FoliosPalette.mix(0xFF000000 | book.accent(), 0xFFE8C66A, 0.5f),
                0xFF000000 | book.cover(), 0.15f);
    }

    public void draw(FoliosPainter painter, int width, float appear) {
        this.width = width;
        // The width is stored first, so the search layout uses this frame's width even when
        // nothing is drawn.
        if (appear < 0.03f) {
            /* Hidden, so it can't keep focus either. */
            if (search != null && search.isFocused()) search.setFocused(false);
            return;
        }

        int cover = 0xFF000000 | book.cover();
        int gilt = gilt();
        // The lower of the fold state and the caller's appear wins, so the bar stays a strip while
        // it is still appearing.
        float shown = Math.min(shown(), appear);
        int bottom = HEIGHT;

        /* Folded to a small strip in the middle, which unfolds the bar when clicked. */
        if (shown < 0.999f) {
            // The strip grows from PULL + 31 = 44 wide and PULL = 13 tall up to the full bar. At
            // shown 0.5 on a 320-wide screen it is 182 wide and 19 tall, since 18.5 rounds up.
            int wide = Math.round(Mth.lerp(shown, PULL + 31f, width));
            int tall = Math.round(Mth.lerp(shown, PULL, (float) HEIGHT));
            int x0 = (width - wide) / 2;
            ribbon(painter, x0, bottom - tall, x0 + wide, bottom, cover, gilt);
            // Uses the bar's own fold state, not the min with appear, so the strip is clickable
            // only once nearly folded. Its hit box reaches two pixels past it above and below.
            if (shown() < 0.05f) {
                boolean hovered = painter.action(x0, bottom - tall - 2, wide, tall + 4,
                        Component.translatableWithFallback("folios.bar.show", "Show the bar"),
                        () -> fold(false));
                int ink = hovered ? 0xFFFFFFFF : FoliosPalette.mix(cover, 0xFFF2EEE6, 0.7f);
                pixels(painter, UNFOLD, x0 + (wide - 9) / 2, bottom - tall + (tall - 9) / 2, 9, ink);
            }
            return;
        }

        if (painter instanceof ScreenPainter screen) {
            screen.baked("bar", () -> ribbon(painter, 0, 0, width, bottom, cover, gilt));
        } else {
            ribbon(painter, 0, 0, width, bottom, cover, gilt);
        }

        int text = 0xFFF2EEE6;
        int dim = FoliosPalette.mix(cover, text, 0.62f);
        int x = INSET * 2;

        foldPocket(painter, cover, gilt, text);

        /* The controls from the right edge: close, dark/light, search. */
        int right = width - STEP;

        if (close != null) {
            button(painter, right, CLOSE, text,
                    Component.translatableWithFallback("folios.shut", "Close the book"),
                    Component.translatableWithFallback("folios.tip.shut", "Esc puts it away"), close);
            right -= STEP;
        }

        if (modeToggle) {
            boolean dark = ConfigStyle.mode() == ConfigTheme.Mode.DARK;
            button(painter, right, dark ? SUN : MOON, text,
                    dark ? Component.translatableWithFallback("coolcatlib.style.mode.light", "Light mode")
                            : Component.translatableWithFallback("coolcatlib.style.mode.dark", "Dark mode"),
                    StyleSettings::toggleThemeMode);
        }

        /* The search glass grows into the field while the field is focused. */
        float searchOpen = searchOpenness();
        int searchRight = searchRight();
        // When closed, the glass is a 16-pixel button flush with the field's right edge; opening
        // slides the left edge out to searchX.
        int searchLeft = Math.round(Mth.lerp(searchOpen, searchRight - 16f, searchX()));
        StyledEditBox field = search;

        if (searchOpen < 0.005f) {
            boolean searching = field != null && !field.getValue().isBlank();
            button(painter, searchLeft, GLASS, searching ? FoliosPalette.mix(gilt, 0xFFFFE680, 0.65f) : text,
                    Component.translatableWithFallback("folios.search", "Search"),
                    Component.translatableWithFallback("folios.tip.search", "Ctrl + F"),
                    field == null ? () -> {} : () -> focus.focus(field));
        } else {
            field(painter, searchLeft, searchRight, searchOpen, field);
        }

        /* The place fills the left, up to the search and clear of the fold pocket. */
        FoliosBook.Location here = reader.here();
        // The nearer of two limits: six pixels left of the search, or four short of the pocket. A
        // width of 300 gives a pocket limit of (300 - 24) / 2 - 4 = 134.
        int end = Math.min(searchLeft - INSET - 2, (width - POCKET_WIDTH) / 2 - 4);
        // Keeps 18 pixels for the bookmark star: 16 for the star and a 2-pixel gap.
        int room = end - x - (here != null ? 18 : 0);

        Fitted where = fit(room);
        float lineHeight = 9f * where.scale();
        // Centres the lines on y = 12, half of HEIGHT. One line at scale 1 starts at 12 - (9 - 1)
        // / 2 = 8; two lines at 0.75 start at 12 - (13.5 - 0.75) / 2 = 5.625.
        float top = 12f - (where.lines().size() * lineHeight - where.scale()) / 2f;
        for (int index = 0; index < where.lines().size(); index++) {
            painter.push();
            painter.translate(x, top + index * lineHeight);
            painter.scale(where.scale());
            painter.text(where.lines().get(index), 0, 0,
                    index == 0 ? text : FoliosPalette.mix(cover, text, 0.85f));
            painter.pop();
        }

        if (here != null) {
            // Placed right after the text as drawn, and never past room.
            int star = x + Math.min(room, where.width()) + 2;
            boolean marked = reader.memory.isBookmarked(here.entry());
            Component starName = marked
                    ? Component.translatableWithFallback("folios.bookmark.remove", "Remove bookmark")
                    : Component.translatableWithFallback("folios.bookmark.add", "Bookmark this page");
            boolean hovered = painter.action(star, 4, 16, 16, starName,
                    () -> reader.memory.toggleBookmark(here));

            /* The tip explains where bookmarks go only before one is set. */
            if (hovered && !marked) {
                painter.tooltip(FoliosTooltips.of(starName,
                        Component.translatableWithFallback("folios.tip.bookmark",
                                "Find it again under the star tab")));
            }
            if (hovered) {
                rounded(painter, star, 4, star + 16, 20, 0x30FFFFFF);
            }
            /* A gold star when marked, a dim outline otherwise. */
            int shine = FoliosPalette.mix(gilt, 0xFFFFE680, 0.65f);
            pixels(painter, marked ? STAR : STAR_OUTLINE, star, 4, 16,
                    marked ? (hovered ? 0xFFFFF4C0 : shine) : (hovered ? text : dim));
        }
    }

    private void field(FoliosPainter painter, int x0, int x1, float open, @Nullable StyledEditBox field) {
        int paper = 0xFFF4F1EA;
        int ink = 0xFF2E241B;

        /* The field's well. */
        rounded(painter, x0, 4, x1, 20, FoliosPalette.mix(paper, 0xFF000000, 0.35f));
        rounded(painter, x0 + 1, 5, x1 - 1, 19, paper);

        if (field == null) return;

        String value = field.getValue();

        /* A clear button once the field is fully out and holds text. */
        boolean clearable = open >= 0.995f && !value.isEmpty();
        // The focus area stops 14 pixels short when the clear button takes the right end, so the
        // two never overlap.
        painter.action(x0, 4, x1 - x0 - (clearable ? 14 : 0), 16, null, () -> focus.focus(field));
        // While the field slides, only the well and the focus area exist: no text, clear button or
        // caret.
        if (open < 0.995f) return;
        if (clearable) {
            int bx = x1 - 14;
            boolean over = painter.action(bx, 4, 14, 16,
                    Component.translatableWithFallback("folios.search.clear", "Clear"), () -> {
                field.setValue("");
                focus.focus(field);
            });
            if (over) rounded(painter, bx + 1, 6, bx + 13, 18, FoliosPalette.mix(paper, ink, 0.12f));
            pixels(painter, CLOSE, bx, 5, 14, over ? ink : FoliosPalette.mix(paper, ink, 0.55f));
        }

        /* A value too long for the field shows its tail, the part being typed. */
        int room = x1 - x0 - 8 - (clearable ? 12 : 0);
        if (value.isEmpty()) {
            int hintX = x0 + INSET + (field.isFocused() ? 4 : 0);
            painter.text(Component.translatableWithFallback("folios.search.hint", "Search...")
                            .withStyle(ChatFormatting.ITALIC).getVisualOrderText(),
                    hintX, 8, FoliosPalette.mix(paper, ink, 0.45f));
        } else {
            // The true flag takes the substring from the tail, so the end of the value stays in
            // view.
            String shown = font.width(value) <= room ? value : font.plainSubstrByWidth(value, room, true);
            painter.text(Component.literal(shown).getVisualOrderText(), x0 + INSET, 8, ink);
        }

        // The caret shows for 0.55 of each whole unit of painter time.
        if (field.isFocused() && painter.time() % 1f < 0.55f) {
            // Capped at room so the caret stays at the field's end when only the tail shows.
            int caret = x0 + INSET + Math.min(room, font.width(value)) + 1;
            painter.fill(caret, 7, caret + 1, 17, ink);
        }
    }

    /** The pocket in the middle of the bar's lower edge that folds the bar away. */
    private void foldPocket(FoliosPainter painter, int cover, int gilt, int text) {
        // Centred on the lower edge, with y0 at 24 - 8 = 16.
        int x0 = (width - POCKET_WIDTH) / 2;
        int x1 = x0 + POCKET_WIDTH;
        int y0 = HEIGHT - POCKET_HEIGHT;
        int y1 = HEIGHT;

        boolean hovered = painter.action(x0, y0, POCKET_WIDTH, POCKET_HEIGHT,
                Component.translatableWithFallback("folios.bar.hide",
                        "Hide the bar"), () -> fold(true));

        int rim = FoliosPalette.mix(cover, gilt, 0.56f);
        int well = FoliosPalette.mix(cover, 0xFF000000, hovered ? 0.2f : 0.38f);
        Runnable pocket = () -> {
            painter.fill(x0 - 1, y1 - 3, x0, y1 - 2, cover);
            painter.fill(x1, y1 - 3, x1 + 1, y1 - 2, cover);
            painter.fill(x0 - 1, y0 + 3, x0, y1 - 2, rim);
            painter.fill(x1, y0 + 3, x1 + 1, y1 - 2, rim);
            painter.fill(x0, y0 + 1, x0 + 1, y0 + 3, rim);
            painter.fill(x1 - 1, y0 + 1, x1, y0 + 3, rim);
            painter.fill(x0 + 1, y0, x0 + 3, y0 + 1, rim);
            painter.fill(x1 - 3, y0, x1 - 1, y0 + 1, rim);
            painter.fill(x0 + 3, y0 - 1, x1 - 3, y0, rim);
            painter.fill(x0 + 3, y0, x1 - 3, y1, well);
            painter.fill(x0 + 1, y0 + 1, x1 - 1, y1, well);
            painter.fill(x0, y0 + 3, x1, y1, well);
            painter.fill(x0 + 3, y0, x1 - 3, y0 + 1, FoliosPalette.mix(well, 0xFF000000, 0.3f));
        };
        if (painter instanceof ScreenPainter screen) screen.baked("pocket", pocket);
        else pocket.run();

        int ink = hovered ? 0xFFFFFFFF : FoliosPalette.mix(cover, text, 0.75f);
        pixels(painter, FOLD, x0 + (POCKET_WIDTH - 9) / 2, y0, 9, ink);
    }

    /*
     * The bar as a ribbon: a notched tail behind each end, a fold under each
     * end, and a woven face with stitching.
     */
    private void ribbon(FoliosPainter painter, int x0, int y0, int x1, int y1, int cover, int gilt) {
        int tall = y1 - y0;
        int back = FoliosPalette.mix(cover, 0xFF000000, 0.32f);
        int fold = FoliosPalette.mix(cover, 0xFF000000, 0.55f);

        /* The tails, drawn first so the face covers their inner edge. */
        for (int side = 0; side < 2; side++) {
            boolean left = side == 0;
            int end = left ? x0 : x1;
            int out = left ? -1 : 1;
            // For the full 24-row bar the notch is 8. The middle row reaches 9 - 8 = 1 pixel out
            // and the top and bottom rows reach 9, cutting a V into each tail.
            int notch = Math.max(2, tall / 3);
            // The tails sit TAIL_DROP rows lower than the face, and their last row is darker.
            int top = y0 + TAIL_DROP;
            int bottom = y1 + TAIL_DROP;

            int rows = bottom - top;
            for (int row = 0; row < rows; row++) {
                float fromMiddle = Math.abs(row + 0.5f - rows / 2f) / (rows / 2f);
                int cut = Math.round(notch * (1f - fromMiddle));
                int reach = TAIL - cut;
                // Each tail reaches 4 pixels under the face, so no gap shows at the ends.
                int a = left ? end - reach : end - 4;
                int b = left ? end + 4 : end + reach;
                painter.fill(a, top + row, b, top + row + 1,
                        row == rows - 1 ? FoliosPalette.mix(back, 0xFF000000, 0.25f) : back);
            }
            /* The fold under the end, narrowing over three rows. */
            for (int row = 0; row < 3; row++) {
                int span = 3 - row;
                int a = left ? end : end - span;
                int b = left ? end + span : end;
                painter.fill(a, y1 + row, b, y1 + row + 1, fold);
            }
        }

        /* The face, its weave, a lit top edge and a shaded bottom edge. */
        painter.fill(x0, y0, x1, y1, cover);
        int weave = FoliosPalette.alpha(0xFF000000, 9);
        // Every other row from the second is woven, leaving the edge rows to their light and
        // shade.
        for (int y = y0 + 1; y < y1 - 1; y += 2) painter.fill(x0, y, x1, y + 1, weave);
        painter.fill(x0, y0, x1, y0 + 1, FoliosPalette.mix(cover, 0xFFFFFFFF, 0.2f));
        painter.fill(x0, y1 - 1, x1, y1, FoliosPalette.mix(cover, 0xFF000000, 0.35f));

        /* Two lines of stitching, left off a ribbon too thin to hold them. */
        if (tall >= 10) {
            int stitch = FoliosPalette.mix(cover, gilt, 0.7f);
            // Draws 3-pixel dashes every 5 pixels, cut short at the inset on the right.
            for (int x = x0 + INSET - 1; x < x1 - (INSET - 1); x += 5) {
                int e = Math.min(x + 3, x1 - (INSET - 1));
                painter.fill(x, y0 + 2, e, y0 + 3, stitch);
                painter.fill(x, y1 - 3, e, y1 - 2, stitch);
            }
        }
    }

    /** A brass plate for one of the bar's buttons. */
    private static void plate(FoliosPainter painter, int x, int y,
                              int gilt, int cover, boolean hovered) {
        int brass = FoliosPalette.mix(cover, gilt, hovered ? 0.62f : 0.42f);
        rounded(painter, x, y, x + 16, y + 16, FoliosPalette.mix(brass, 0xFF000000, 0.35f));
        rounded(painter, x + 1, y + 1, x + 15, y + 15, brass);
        /* Catches the light on the top of the turn. */
        painter.fill(x + 2, y + 1, x + 14, y + 2, FoliosPalette.mix(brass, 0xFFFFFFFF, 0.3f));
        painter.fill(x + 2, y + 14, x + 14, y + 15, FoliosPalette.mix(brass, 0xFF000000, 0.25f));
    }

    private void button(FoliosPainter painter, int x, PixelIcon icon, int color,
                               Component name, Runnable action) {
        button(painter, x, icon, color, name, null, action);
    }

    private void button(FoliosPainter painter, int x, PixelIcon icon, int color,
                               Component name, @Nullable Component detail, Runnable action) {
        boolean hovered = painter.action(x, 4, 16, 16, name, action);
        if (hovered && detail != null) painter.tooltip(FoliosTooltips.of(name, detail));
        plate(painter, x, 4, gilt(), 0xFF000000 | book.cover(), hovered);
        pixels(painter, icon, x, 4, 16, hovered ? 0xFFFFFFFF : color);
    }

    /**
     * The width is the drawn width in screen pixels after scaling; it places the star.
     */
    private record Fitted(List<FormattedCharSequence> lines, float scale, int width) { }

    private Fitted fit(int room) {
        Component where = where();
        int wide = font.width(where);

        /*
         * One line if it fits at a readable scale, or at least as well as two
         * lines would; otherwise two.
         */
        List<Component> parts = whereParts();
        // The scale one line would need. A zero-width place with positive room gives infinity,
        // which clamps to scale 1 below.
        float oneLine = (float) room / wide;
        float twoLines = parts.size() == 2
                ? Math.min(0.75f, (float) room / Math.max(font.width(parts.get(0)),
                font.width(parts.get(1)) + font.width("› ")))
                : 0.75f;
        // One line wins ties. With room 120 and a place 160 wide, oneLine is 0.75 and fails the
        // 0.80 test; if twoLines also caps at 0.75, the single line is still kept.
        if (oneLine >= 0.80f || oneLine >= twoLines) {
            float scale = Math.max(0.6f, Math.min(1f, oneLine));
            // Room in unscaled font units: room 90 at scale 0.6 holds 150.
            int fits = Math.round(room / scale);
            FormattedCharSequence line = wide <= fits
                    ? where.getVisualOrderText()
                    : Language.getInstance().getVisualOrder(FormattedText.composite(
                    font.substrByWidth(where, fits - font.width("…")), FormattedText.of("…")));
            return new Fitted(List.of(line), scale, Math.round(Math.min(wide, fits) * scale));
        }

        /* Two lines break after the first step where there is one; whatever
           still does not fit ends in an ellipsis. */
        List<FormattedText> lines = new ArrayList<>();
        if (parts.size() == 2) {
            lines.add(parts.get(0));
            lines.add(Component.literal("› ").withStyle(ChatFormatting.GRAY).append(parts.get(1)));
        } else {
            // Split at the width that fills room at 0.75, the largest scale two lines may use.
            lines.addAll(font.getSplitter().splitLines(where, Math.round(room / 0.75f), Style.EMPTY));
        }
        int longest = 0;
        for (FormattedText line : lines) longest = Math.max(longest, font.width(line));
        // Math.max(1, ...) keeps an empty line from dividing by zero; the scale stays between 0.6
        // and 0.75.
        float scale = Math.max(0.6f, Math.min(0.75f, (float) room / Math.max(1, longest)));
        int fits = Math.round(room / scale);

        List<FormattedCharSequence> shown = new ArrayList<>();
        int widest = 0;
        int using = Math.min(2, lines.size());
        for (int index = 0; index < using; index++) {
            FormattedText line = lines.get(index);
            // When lines past the second are dropped, the second line ends in an ellipsis even if
            // it fits.
            boolean more = index == 1 && lines.size() > 2;
            if (font.width(line) > fits || more) {
                line = FormattedText.composite(font.substrByWidth(line, fits - font.width("…")),
                        FormattedText.of("…"));
            }
            shown.add(Language.getInstance().getVisualOrder(line));
            widest = Math.max(widest, font.width(line));
        }
        return new Fitted(shown, scale, Math.round(widest * scale));
    }

    /** The place as its parts, so it can be broken where a person would break it. */
    private List<Component> whereParts() {
        List<Component> steps = trail();
        // A trail of book, category and results gives book plus "category › results". With fewer
        // than two steps, the whole place is one part.
        if (steps.size() < 2) return List.of(where());
        return List.of(steps.getFirst(), join(steps.subList(1, steps.size())));
    }

    /** Category › page -- what is on, what is open. */
    private Component where() {
        return join(trail());
    }

    /** Joins the steps of the trail with a separator. */
    private static Component join(List<Component> steps) {
        MutableComponent line = Component.empty();
        for (int index = 0; index < steps.size(); index++) {
            if (index > 0) line.append(Component.literal("  ›  ").withStyle(ChatFormatting.GRAY));
            line.append(steps.get(index));
        }
        return line;
    }

    private List<Component> trail() {
        String chapter = reader.spot.chapter();
        FoliosEntry open = reader.entry();
        FoliosCategory owner = reader.category();

        // Both are needed; an entry without a category falls through to the book trail.
        if (open != null && owner != null) {
            /* An open entry shows just its category and its title. */
            return List.of(bold(owner.title()), plain(open.title()));
        }

        List<Component> steps = new ArrayList<>();
        steps.add(bold(book.title()));
        Component step = null;
        // These chapter names match searched(), which goes back only when the chapter starts with
        // "search:". Only these chapters get a named step; any other chapter gets the category, if
        // there is one, after the book title.
        if (chapter.startsWith("search:")) step = Component.translatableWithFallback("folios.search.results", "Search");
        else if (chapter.equals("bookmarks")) step = Component.translatableWithFallback("folios.bookmarks", "Bookmarks");
        else if (chapter.equals("index")) step = Component.translatableWithFallback("folios.index", "Index");
        else if (owner != null) steps.add(plain(owner.title()));
        if (step != null) steps.add(plain(step));
        return steps;
    }

    /** The first step of the trail, in bold. */
    private static Component bold(Component text) {
        return text.copy().withStyle(ChatFormatting.BOLD);
    }

    /** Turns bold off explicitly, so bold is not inherited from the line. */
    private static Component plain(Component text) {
        return text.copy().withStyle(new UnaryOperator<Style>() {
            @Override
            public Style apply(Style style) {
                return style.withBold(false);
            }
        });
    }

    /* The bar's icons. */
    public static final PixelIcon STAR = PixelIcon.of("star", 9, 9);
    public static final PixelIcon STAR_OUTLINE = PixelIcon.of("star_outline", 9, 9);
    private static final PixelIcon SUN = PixelIcon.of("sun", 9, 9);
    private static final PixelIcon MOON = PixelIcon.of("moon", 9, 9);
    private static final PixelIcon GLASS = PixelIcon.of("search", 9, 9);
    private static final PixelIcon CLOSE = PixelIcon.of("close", 7, 7);

    public static final PixelIcon SPARKLE = PixelIcon.of("sparkle", 7, 7, 5);

    /*
     * The sparkle rests on one frame and blinks now and then, cross-fading
     * between neighbouring frames.
     */
    private static final float BLINK_TIME = 0.75f;
    private static final float BLINK_EVERY = 2.6f;

    public static void sparkle(FoliosPainter painter, int x, int y, float phase, int color) {
        // A negative sum gives a negative remainder. Blink then clamps it through smooth and
        // returns frame 3, so the sparkle simply rests.
        float t = (painter.time() + phase) % BLINK_EVERY;
        /* Frame 3 is the resting one; a blink runs up to 4, down to 0 and back to 3. */
        float frame = t < BLINK_TIME ? blink(t / BLINK_TIME) : 3f;

        // Capped at frames() - 2 so that low + 1 is always a frame that can be drawn. At the peak,
        // frame is 4.0; with five frames, low becomes 3 and between becomes 1, so only frame 4
        // shows.
        int low = Math.min(SPARKLE.frames() - 2, (int) frame);
        float between = frame - low;
        // Whitens only above the resting frame, on the rise to 4. At frame 3.5 the mix is 0.175
        // toward white.
        int ink = FoliosPalette.mix(color, 0xFFFFFFFF, 0.35f * Math.max(0f, frame - 3f));
        int alpha = ink >>> 24;

        /* Cross-fades the two nearest frames by alpha. */
        if (between < 0.98f) {
            SPARKLE.draw(painter, x, y, low, FoliosPalette.alpha(ink, Math.round(alpha * (1f - between))));
        }
        if (between > 0.02f) {
            SPARKLE.draw(painter, x, y, low + 1, FoliosPalette.alpha(ink, Math.round(alpha * between)));
        }
    }

    /**
     * Three eased legs meet end to end: 3 to 4 over the first 0.20, 4 down to 0 over the next
     * 0.35, then 0 back to 3 over the last 0.45. Each leg starts where the last one ended, and t =
     * 1 gives 3, the resting frame, so a blink never jumps.
     */
    private static float blink(float t) {
        if (t < 0.20f) return 3f + smooth(t / 0.20f) * 1f;
        if (t < 0.55f) return 4f - smooth((t - 0.20f) / 0.35f) * 4f;
        return 3f * smooth((t - 0.55f) / 0.45f);
    }

    private static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }
    public static final PixelIcon INDEX = PixelIcon.of("index", 9, 7);
    private static final PixelIcon FOLD = PixelIcon.of("fold", 9, 5);
    private static final PixelIcon UNFOLD = PixelIcon.of("unfold", 9, 5);

    /* Centres an icon in a square box. */
    static void pixels(GuiGraphicsExtractor graphics, PixelIcon icon, int boxX, int boxY, int boxSize, int color) {
        // Uses integer halving: a 9-pixel icon in a 16 box sits 3 in, with the spare pixel on the
        // far side.
        icon.draw(graphics, boxX + (boxSize - icon.width()) / 2,
                boxY + (boxSize - icon.height()) / 2, color);
    }

    public static void pixels(FoliosPainter painter, PixelIcon icon, int boxX, int boxY, int boxSize, int color) {
        icon.draw(painter, boxX + (boxSize - icon.width()) / 2,
                boxY + (boxSize - icon.height()) / 2, color);
    }

    /** A rectangle with its corners taken off. */
    private static void rounded(FoliosPainter painter, int x0, int y0, int x1, int y1, int color) {
        // Cuts two pixels off each corner, so a box needs to be at least 4 by 4.
        painter.fill(x0 + 2, y0, x1 - 2, y1, color);
        painter.fill(x0 + 1, y0 + 1, x0 + 2, y1 - 1, color);
        painter.fill(x1 - 2, y0 + 1, x1 - 1, y1 - 1, color);
        painter.fill(x0, y0 + 2, x0 + 1, y1 - 2, color);
        painter.fill(x1 - 1, y0 + 2, x1, y1 - 2, color);
    }
}
