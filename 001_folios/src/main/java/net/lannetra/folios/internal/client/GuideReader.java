package net.lannetra.folios.internal.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.lannetra.coolcatcanvas.internal.client.gui.style.StyleSettings;
import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.api.client.GuideCategory;
import net.lannetra.folios.api.client.GuideEntry;
import net.lannetra.folios.api.client.GuideObjective;
import net.lannetra.folios.api.client.GuideReveal;
import net.lannetra.folios.api.client.GuideReveals;
import net.lannetra.folios.api.client.page.GuideIcon;
import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePainter;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.api.client.page.GuideText;
import net.lannetra.folios.internal.client.page.QuestPageElement;
import net.lannetra.folios.internal.client.page.Shapes;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.paint.PixelIcon;
import net.lannetra.folios.internal.client.paint.RevealPainter;
import net.lannetra.folios.internal.client.screen.GuideBar;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;

import org.jspecify.annotations.Nullable;

/**
 * Navigation state of an open guide book: the current spread, the way back, page turns and
 * reveals. Chapters are laid out once and cached, except those whose contents change.
 */
public class GuideReader implements AbstractPainter.Navigator {
    /** How long a leaf turn takes, in milliseconds */
    public static final float FLIP_MILLIS = 420F;

    /** Height of one contents row, in pixels */
    private static final int ROW = 18;

    /** A position in a book: the chapter and the left page of the spread */
    public record Spot(String chapter, int page) {
    }

    /** The leaf turn in progress: the pages before and after, its direction, start time and ends */
    public record Flip(GuidePage.@Nullable Laid oldLeft, GuidePage.@Nullable Laid oldRight, GuidePage.@Nullable Laid newLeft, GuidePage.@Nullable Laid newRight,
                       boolean forward, long start, Spot from, Spot to) {
        public Spot staticLeft() {
            return forward ? from : to;
        }

        public Spot staticRight() {
            return forward ? to : from;
        }

        public Spot face() {
            return forward ? from : to;
        }

        public Spot back() {
            return forward ? to : from;
        }
    }

    public final GuideBook book;
    public final GuideSession session;
    public final GuideMemory memory;

    /** When the reader opened; {@link #seconds} counts from it */
    private final long openedAt = Util.getMillis();

    /** When the current spread's reveal started, in milliseconds */
    private long revealAt = Util.getMillis();

    /** Laid pages per chapter key */
    private final Map<String, List<GuidePage.Laid>> chapters = new HashMap<>();

    /** Spots to go back to, most recent first */
    private final Deque<Spot> history = new ArrayDeque<>();

    /** The spread facing the reader now, its left sheet */
    public Spot spot;

    /** Tab animation state */
    public final TabMotion tabs = new TabMotion();

    /** The leaf turn in progress, if any */
    public @Nullable Flip flip;

    public GuideReader(GuideBook book, GuideSession session, GuideBook.@Nullable Location at) {
        this(book, session, at, null);
    }

    public GuideReader(GuideBook book, GuideSession session, GuideBook.@Nullable Location at, @Nullable InteractionHand hand) {
        this.book = book;
        this.session = session;
        this.memory = GuideMemory.forReading(book, hand);
        // The entries already read the first time this book is opened in this session;
        // {@link #seen} treats their spreads as seen.
        READ_BEFORE.computeIfAbsent(book.id(), id -> {
            Set<String> read = new HashSet<>();
            for (GuideEntry entry : book.entries().values()) {
                if (memory.isRead(entry.id())) read.add(entry.id());
            }
            return read;
        });
        GuideBook.Location start = at != null ? at : memory.last();
        GuideEntry entry = start != null ? book.entry(start.entry()) : null;

        this.spot = new Spot("home", 0);
        if (entry != null && entry.isOpen()) {
            history.push(spot);
            this.spot = new Spot("entry:" + entry.id(), even(session.pageOf(start)));
            memory.markRead(entry.id());
        } else if (at == null && resumable(memory.lastChapter())) {
            // Otherwise resume the last spread seen outside any entry
            String chapter = memory.lastChapter();
            int page = even(Math.max(0, memory.lastPage()));
            if (page >= chapter(chapter).size()) page = 0;
            if (!chapter.equals("home")) history.push(spot);
            this.spot = new Spot(chapter, page);
        }
    }

    /** Whether a remembered chapter can be reopened: home, index, bookmarks or an open category */
    private boolean resumable(@Nullable String chapter) {
        if (chapter == null) return false;
        if (chapter.equals("home") || chapter.equals("index") || chapter.equals("bookmarks")) return true;
        if (!chapter.startsWith("category:")) return false;
        GuideCategory category = book.category(chapter.substring(9));
        return category != null && category.isOpen();
    }

    /** The left sheet of the spread holding {@code page}: turning is two pages at a time */
    private static int even(int page) {
        return page - page % 2;
    }

    /** Seconds since the book was opened */
    public float seconds() {
        return (Util.getMillis() - openedAt) / 1000F;
    }

    /** Restarts the current spread's reveal */
    public void reveal() {
        revealAt = Util.getMillis();
    }

    /** The reveal that governs {@code at}: the entry's own if it brought one, the book's otherwise */
    public GuideReveal.Use revealOf(Spot at) {
        if (at.chapter.startsWith("entry:")) {
            GuideEntry entry = book.entry(at.chapter.substring(6));
            if (entry != null && entry.reveal() != null) return entry.reveal();
        }
        return book.reveal();
    }

    /** Whether the current spread's reveal is held back; subclasses may override */
    protected boolean revealHeld() {
        return false;
    }

    /** Wraps {@code painter} so that what is drawn into it shows the spread's reveal */
    public GuidePainter revealing(GuidePainter painter, Spot at, boolean right) {
        GuidePage.Laid page = page(at, right ? 1 : 0);
        float progress = revealProgress(at, page, right);
        return progress >= 1F ? painter
                : RevealPainter.of(painter, GuideReveals.get(revealOf(at).effect()), progress, revealX(page, right));
    }

    /** Where the reveal starts horizontally: the right half of a spread page starts a page width in */
    private float revealX(GuidePage.@Nullable Laid page, boolean right) {
        return right && page instanceof GuidePage.SpreadHalf ? 136F : 0F;
    }

    /** Draws {@code page}, through its reveal effect while it is still revealing */
    public void drawRevealed(GuidePainter painter, GuidePage.Laid page, Spot at, boolean right) {
        float progress = revealProgress(at, page, right);
        if (progress >= 1F) page.draw(painter);
        else RevealPainter.draw(painter, page, GuideReveals.get(revealOf(at).effect()), progress, revealX(page, right));
    }

    /** How far the page has been revealed, from 0 to 1. Only the current spread animates */
    private float revealProgress(Spot at, GuidePage.@Nullable Laid page, boolean right) {
        GuideReveal.Use use = revealOf(at);
        // No reveal when it is disabled, when a once-only reveal was already seen, or when an
        // unread-only reveal's spread was already seen
        if (use.seconds() <= 0F || !StyleSettings.transitions()
                || (use.once() && seen(at))
                || (use.unread() && memory.isSeen(spreadKey(at)))) {
            if (at.equals(spot) && flip == null && !revealHeld()) shown(at);
            return 1F;
        }
        if (flip != null) return at.equals(flip.to()) ? 0F : 1F; // held behind the leaf, revealed once it has settled
        if (revealHeld() && at.equals(spot)) return 0F;          // held back
        if (!at.equals(spot)) return 1F;                         // another spread: drawn, never animated
        float elapsed = (Util.getMillis() - revealAt) / (use.seconds() * 1000F);
        boolean together = page instanceof GuidePage.SpreadHalf; // both halves of a spread page reveal at once
        if (elapsed >= (together ? 1 : 2)) { SEEN.add(seenKey(at)); shown(at); } // reveal done: seen thereafter
        return Math.max(0F, Math.min(1F, !together && right ? elapsed - 1F : elapsed));
    }

    /** Spreads whose reveal has finished this session */
    private static final Set<String> SEEN = new HashSet<>();
    /** Entries already read when each book was first opened this session */
    private static final Map<Identifier, Set<String>> READ_BEFORE = new HashMap<>();

    /** The key a spread is remembered under: its chapter and its page */
    private String spreadKey(Spot at) {
        return at.chapter + "|" + at.page;
    }

    /** Marks the spread as seen in the book's memory */
    private void shown(Spot at) {
        // Search results are never marked
        if (at.chapter.equals("home") || at.chapter.equals("index") || at.chapter.equals("bookmarks")
                || at.chapter.startsWith("category:") || at.chapter.startsWith("entry:")) {
            memory.markSeen(spreadKey(at));
        }
    }

    private String seenKey(Spot at) {
        return book.id() + "|" + at.chapter + "|" + at.page;
    }

    /** Whether the spread counts as already seen for a once-only reveal */
    private boolean seen(Spot at) {
        if (SEEN.contains(seenKey(at))) return true;
        if (!at.chapter.startsWith("entry:")) return false;
        // Entries read before the book was first opened this session count as seen
        Set<String> before = READ_BEFORE.get(book.id());
        return before != null && before.contains(at.chapter.substring(6));
    }

    /** Whether the reader may move; subclasses can hold it still */
    protected boolean canMove() {
        return true;
    }

    /** The laid pages of a chapter, never empty */
    public List<GuidePage.Laid> chapter(String key) {
        List<GuidePage.Laid> pages = chapters.get(key);
        if (pages != null) return pages;
        if (key.equals("home")) pages = homePages();
        else if (key.startsWith("category:")) pages = categoryPages(key.substring(9));
        else if (key.startsWith("entry:")) pages = session.entry(key.substring(6)).pages();
        else if (key.startsWith("search:")) pages = searchPages(key.substring(7));
        else if (key.equals("bookmarks")) pages = bookmarkPages();
        else if (key.equals("index")) pages = indexPages();
        else pages = List.of();
        if (pages.isEmpty()) pages = List.of((GuidePage.Laid) painter -> {
                                             });
        // Search results, bookmarks and the index change, so they are rebuilt on every visit
        if (!key.startsWith("search:") && !key.equals("bookmarks") && !key.equals("index")) chapters.put(key, pages);
        return pages;
    }

    /** The laid page at {@code at.page + offset}, or null outside the chapter */
    public GuidePage.@Nullable Laid page(Spot at, int offset) {
        List<GuidePage.Laid> pages = chapter(at.chapter);
        int index = at.page + offset;
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    private List<GuidePage.Laid> homePages() {
        List<GuidePage.Laid> pages = new ArrayList<>();
        GuideLayout layout = session.layout();
        List<GuideObjective> all = new ArrayList<>();
        for (GuideCategory category : book.visibleCategories()) {
            for (GuideEntry entry : book.entries(category.id())) all.addAll(entry.objectives());
        }
        boolean mastery = !all.isEmpty();
        int titleBottom = mastery ? 134 : 96;
        // The first piece fits below the title; the rest of the landing runs onto pages of its own
        List<GuideText> landing = book.landing().isEmpty() ? List.of()
                : layout.text(book.landing()).split(159 - titleBottom, 147);
        GuideText first = landing.isEmpty() ? null : landing.getFirst();

        // The front page: medallion, title, subtitle, mastery and the start of the landing text
        pages.add(painter -> {
            GuidePalette palette = painter.palette();
            int middle = 68;
            medallion(painter, middle - 22, 12, 44);
            painter.push();
            painter.translate(middle - 16, 18F);
            painter.scale(2F);
            book.icon().draw(painter, 0, 0);
            painter.pop();
            List<FormattedCharSequence> title = painter.font()
                    .split(book.title().copy().withStyle(ChatFormatting.BOLD), 116);
            int y = 62;
            for (FormattedCharSequence line : title.subList(0, Math.min(2, title.size()))) {
                painter.text(line, middle - painter.font().width(line) / 2, y, palette.heading());
                y += 10;
            }
            if (!book.subtitle().isEmpty()) {
                FormattedCharSequence subtitle = painter.font()
                        .split(GuideText.inline(book.subtitle()).copy().withStyle(ChatFormatting.ITALIC), 116).stream()
                        .findFirst().orElse(FormattedCharSequence.EMPTY);
                painter.text(subtitle, middle - painter.font().width(subtitle) / 2, y + 1, palette.muted());
            }
            if (mastery) mastery(painter, middle, titleBottom - 45, all);
            flourish(painter, middle, titleBottom - 6);
            if (first != null && !first.isEmpty()) first.draw(painter, 10, titleBottom);
        });
        // Later landing pieces start at the top of their own pages
        for (int index = 1; index < landing.size(); index++) {
            GuideText piece = landing.get(index);
            pages.add(painter -> piece.draw(painter, 10, 12));
        }

        List<Row> rows = new ArrayList<>();
        for (GuideCategory category : book.visibleCategories()) {
            rows.add(new Row(category.isOpen() ? category.title() : Component.literal("???"), category.isOpen() ? category.icon() : GuideIcon.NONE,
                    category.isOpen() ? "category:" + category.id() : null, () -> category.isOpen() && unread(category.id()), category.id()));
        }
        pages.addAll(rows(Component.translatableWithFallback("folios.categories", "Categories"), null, rows));
        return pages;
    }

    private static void medallion(GuidePainter painter, int x, int y, int size) {
        GuidePalette palette = painter.palette();
        int rim = GuidePalette.mix(palette.line(), palette.text(), 0.20F);
        int ring = GuidePalette.mix(palette.accent(), palette.line(), 0.20F);
        int face = GuidePalette.mix(palette.panel(), palette.paper(), 0.30F);
        rounded(painter, x, y, x + size, y + size, rim);
        rounded(painter, x + 1, y + 1, x + size - 1, y + size - 1, ring);
        rounded(painter, x + 3, y + 3, x + size - 3, y + size - 3, rim);
        rounded(painter, x + 4, y + 4, x + size - 4, y + size - 4, face);
        painter.fill(x + 6, y + 4, x + size - 6, y + 5, GuidePalette.mix(face, palette.line(), 0.35F));
    }

    private static void rounded(GuidePainter painter, int x0, int y0, int x1, int y1, int color) {
        painter.fill(x0 + 3, y0, x1 - 3, y1, color);
        painter.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, color);
        painter.fill(x0, y0 + 3, x1, y1 - 3, color);
    }

    /**
     * The book's progress across every objective: a trophy, the title, the percentage and a
     * gilded bar. The trophy turns gold only once every objective is done.
     */
    private void mastery(GuidePainter painter, int middle, int y, List<GuideObjective> all) {
        GuidePalette palette = painter.palette();
        int done = 0;
        for (GuideObjective objective : all) if (objective.isDone(book)) done++;
        boolean complete = done == all.size();
        float progress = GuideObjective.progress(book, all);
        Component title = Component.translatableWithFallback("folios.mastery.title", "Mastery").withStyle(ChatFormatting.BOLD);
        int titleWidth = 12 + painter.font().width(title);
        int left = middle - titleWidth / 2;
        int cup = complete ? 0xFFE0B23A : GuidePalette.mix(palette.muted(), palette.accent(), 0.5F);
        if (complete) {
            TROPHY.rainbow(painter, left, y - 1, painter.time(), 0xFFE0B23A);
        } else {
            GuideBar.pixels(painter, TROPHY, left, y - 1, 9, cup);
            painter.fill(left + 2, y, left + 3, y + 3, GuidePalette.mix(cup, 0xFFFFFFFF, 0.45F)); // a high glint
        }
        // Once complete, a sheen sweeps across the trophy
        if (complete) {
            int frame = TROPHY_SHEEN.sweepFrame(painter.time(), 2.4F, 0.5F);
            if (frame >= 0) TROPHY_SHEEN.draw(painter, left, y - 1, frame, 0xFFFFFFFF);
        }
        painter.text(title, left + 12, y, palette.heading());
        Component label = Component.translatableWithFallback("folios.mastery.progression", "Progression:");
        Component percent = Component.literal(complete ? "100% ✔" : Math.round(100F * progress) + "%");
        int labelWidth = painter.font().width(label);
        int line = labelWidth + 4 + painter.font().width(percent);
        int lineLeft = middle - line / 2;
        painter.text(label, lineLeft, y + 11, palette.muted());
        painter.text(percent, lineLeft + labelWidth + 4, y + 11, complete ? 0xFF3E8E41 : palette.heading());
        int bar = 96;
        QuestPageElement.gilded(painter, middle - bar / 2, y + 22, bar, progress);
        if (painter.hovered(middle - bar / 2 - 1, y - 2, bar + 2, 32)) {
            painter.tooltip(masteryTooltip(done, all));
        }
    }

    /**
     * The mastery tooltip: objective and quest counts, the first quests with check marks or
     * their progress (locked ones as ???), and a closing line once every quest is complete.
     */
    private List<Component> masteryTooltip(int done, List<GuideObjective> all) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatableWithFallback("folios.mastery.title", "Mastery").withStyle(ChatFormatting.BOLD));
        int percent = Math.round(100F * GuideObjective.progress(book, all));
        lines.add(Component.translatableWithFallback("folios.mastery.objectives", "%s of %s objectives done (%s%%)", done, all.size(), percent));

        List<GuideEntry> quests = new ArrayList<>();
        for (GuideCategory category : book.visibleCategories()) {
            for (GuideEntry entry : book.entries(category.id())) if (entry.isQuest()) quests.add(entry);
        }
        int finished = 0;
        for (GuideEntry quest : quests) if (quest.objectives().stream().allMatch(objective -> objective.isDone(book))) finished++;
        lines.add(Component.translatableWithFallback("folios.mastery.quests", "%s of %s quests complete", finished, quests.size()));

        int shown = 0;
        for (GuideEntry quest : quests) {
            if (shown++ == 6) {
                lines.add(Component.translatableWithFallback("folios.mastery.more", "and %s more", quests.size() - 6).withStyle(ChatFormatting.ITALIC));
                break;
            }
            int ticked = 0;
            for (GuideObjective objective : quest.objectives()) if (objective.isDone(book)) ticked++;
            boolean questDone = ticked == quest.objectives().size();
            Component name = quest.isOpen() ? quest.title() : Component.literal("???");
            lines.add(Component.literal(questDone ? " ✔ " : " • ").withColor(questDone ? 0xFF6FCF73 : 0xFFA89A86)
                    .append(name.copy().withColor(questDone ? 0xFFA89A86 : 0xFFE0D4BC))
                    .append(Component.literal(questDone ? "" : "  " + ticked + "/" + quest.objectives().size()).withColor(0xFF8E8270)));
        }
        if (!quests.isEmpty() && finished >= quests.size()) {
            lines.add(Component.translatableWithFallback("folios.mastery.done", "Mastered").withStyle(ChatFormatting.ITALIC).withColor(0xFFE0B23A));
        } else {
            lines.add(Component.translatableWithFallback("folios.mastery.hint", "Finish every quest to master the book").withStyle(ChatFormatting.ITALIC));
        }
        return lines;
    }

    /** The trophy icon */
    private static final PixelIcon TROPHY = PixelIcon.of("trophy", 9, 9);

    /** The trophy's sheen, ten frames */
    private static final PixelIcon TROPHY_SHEEN = PixelIcon.of("trophy_sheen", 9, 9, 10);

    /** The ornament under the title: dashes either side of an accent mark */
    private static void flourish(GuidePainter painter, int middle, int y) {
        GuidePalette palette = painter.palette();
        int line = GuidePalette.mix(palette.line(), palette.accent(), 0.35F);
        painter.fill(middle - 34, y, middle - 5, y + 1, line);
        painter.fill(middle + 5, y, middle + 34, y + 1, line);
        painter.fill(middle - 37, y - 1, middle - 35, y + 2, line);
        painter.fill(middle + 35, y - 1, middle + 37, y + 2, line);
        int mark = palette.accent();
        painter.fill(middle - 1, y - 2, middle + 1, y + 3, mark);
        painter.fill(middle - 3, y, middle + 3, y + 1, mark);
        painter.fill(middle - 2, y - 1, middle + 2, y + 2, mark);
    }

    private List<GuidePage.Laid> categoryPages(String id) {
        GuideCategory category = book.category(id);
        if (category == null) return List.of();
        List<Row> rows = new ArrayList<>();
        for (GuideEntry entry : book.entries(id)) rows.add(entryRow(entry));
        return rows(category.title(), category.description().isEmpty() ? null : category.description(), rows);
    }

    private List<GuidePage.Laid> searchPages(String query) {
        List<Row> rows = new ArrayList<>();
        for (GuideEntry entry : session.search(query)) rows.add(entryRow(entry));
        String heading = rows.isEmpty() ? "Nothing matches \"" + query + "\"." : null;
        return rows(Component.translatableWithFallback("folios.search.results", "Search"), heading, rows);
    }

    /** Rows for the saved bookmarks */
    private List<GuidePage.Laid> bookmarkPages() {
        List<Row> rows = new ArrayList<>();
        for (GuideBook.Location location : memory.bookmarks()) {
            GuideEntry entry = book.entry(location.entry());
            if (entry == null || !entry.isOpen()) continue; // bookmarks of missing or locked entries are skipped
            rows.add(new Row(entry.title(), entry.icon(), "bookmark:" + location.entry() + "#" + location.page(), () -> false, null));
        }
        return rows(Component.translatableWithFallback("folios.bookmarks", "Bookmarks"),
                rows.isEmpty() ? "Nothing bookmarked yet." : null, rows);
    }

    /** Every entry of the open categories, alphabetically; locked entries show as ??? */
    private List<GuidePage.Laid> indexPages() {
        List<GuideEntry> entries = new ArrayList<>();
        for (GuideCategory category : book.visibleCategories()) {
            if (category.isOpen()) entries.addAll(book.entries(category.id()));
        }
        entries.sort(Comparator.comparing((GuideEntry entry) -> !entry.isOpen()) // open ones first: the locked ones sort last
                .thenComparing(entry -> entry.title().getString().toLowerCase(Locale.ROOT)));
        List<Row> rows = new ArrayList<>();
        for (GuideEntry entry : entries) rows.add(entryRow(entry));
        return rows(Component.translatableWithFallback("folios.index", "Index"),
                rows.isEmpty() ? "Nothing to list yet." : null, rows);
    }

    private Row entryRow(GuideEntry entry) {
        Row row = new Row(entry.isOpen() ? entry.title() : Component.literal("???"),
                entry.isOpen() ? entry.icon() : GuideIcon.NONE,
                entry.isOpen() ? "entry:" + entry.id() : null,
                () -> entry.isOpen() && !memory.isRead(entry.id()), null);
        return entry.isOpen() && entry.isQuest() ? row.withQuest(entry.objectives()) : row;
    }

    private boolean unread(String category) {
        return book.entries(category).stream().anyMatch(entry -> entry.isOpen() && !memory.isRead(entry.id()));
    }

    /** A contents row: label, icon, link, unread check, the category it counts and its quest objectives */
    private record Row(Component label, GuideIcon icon, @Nullable String link, BooleanSupplier fresh, @Nullable String category,
                       List<GuideObjective> quest) {
        Row(Component label, GuideIcon icon, @Nullable String link, BooleanSupplier fresh, @Nullable String category) {
            this(label, icon, link, fresh, category, List.of());
        }

        Row withQuest(List<GuideObjective> objectives) {
            return new Row(label, icon, link, fresh, category, objectives);
        }
    }

    private List<GuidePage.Laid> rows(Component title, @Nullable String text, List<Row> rows) {
        GuideLayout layout = session.layout();
        List<GuidePage.Laid> pages = new ArrayList<>();
        GuideText description = text == null ? null : layout.text(text);
        int top = 30 + (description != null ? description.height() + 8 : 0);
        int index = 0;
        boolean firstPage = true;
        do {
            int y = firstPage ? top : 12;
            int fits = Math.max(1, (159 - y) / ROW);
            List<Row> on = rows.subList(index, Math.min(rows.size(), index + fits));
            index += on.size();
            boolean titled = firstPage;
            pages.add((GuidePage.Laid) painter -> {
                if (titled) {
                    GuideLayout.title(painter, title, 12);
                    if (description != null) description.draw(painter, 10, 30);
                }
                int rowY = titled ? top : 12;
                for (Row row : on) {
                    row(painter, row, rowY);
                    rowY += ROW;
                }
            });
            firstPage = false;
        } while (index < rows.size());
        return pages;
    }

    /** One contents row, highlighted with the accent while hovered */
    private void row(GuidePainter painter, Row row, int y) {
        GuidePalette palette = painter.palette();
        int left = 10, right = 126;
        boolean over = row.link != null
                && painter.action(left - 2, y, right - left + 4, ROW - 1, null, () -> follow(row.link));
        if (over) painter.fill(left - 2, y, right + 2, y + ROW - 1, GuidePalette.alpha(palette.accent(), 42));
        if (!row.icon.isEmpty()) {
            painter.push();
            painter.translate(left, y + 1);
            row.icon.draw(painter, 0, 0);
            painter.pop();
        } else {
            painter.centeredText(Component.literal("?"), left + 8, y + 5, palette.muted());
        }
        boolean fresh = row.fresh.getAsBoolean();
        // Leave room for the unread sparkle at the right edge
        int textRight = right - (fresh ? 10 : 0);
        // A category row counts read entries, a quest row its done objectives
        float progress = -1F;
        int steps = 1;
        Component count = null;
        if (row.category != null && book.showProgress() && row.link != null) {
            int[] read = progress(row.category);
            count = Component.literal(read[0] + "/" + read[1]);
            progress = read[1] == 0 ? 0F : (float) read[0] / read[1];
            steps = read[1];
        } else if (!row.quest.isEmpty()) {
            int done = 0;
            for (GuideObjective objective : row.quest) if (objective.isDone(book)) done++;
            progress = GuideObjective.progress(book, row.quest);
            steps = row.quest.size();
            count = done == row.quest.size() ? Component.literal("✔") : Component.literal(done + "/" + row.quest.size());
        }
        boolean complete = progress >= 1F;
        if (count != null) {
            int width = painter.font().width(count);
            painter.text(count, textRight - width, y + 5, complete ? 0xFF3E8E41 : palette.muted());
            textRight -= width + 4;
        }
        FormattedCharSequence shown = painter.font()
                .split(row.label, Math.max(10, textRight - left - 20)).stream().findFirst().orElse(FormattedCharSequence.EMPTY);
        painter.text(shown, left + 20, y + 5, row.link == null ? palette.muted() : over ? palette.heading() : palette.text());
        if (fresh) GuideBar.sparkle(painter, right - 7, y + 5, y * 0.037F, palette.accent() | 0xFF000000);
        // The progress bar under the label where there is progress to show, a plain rule otherwise
        if (progress >= 0F) {
            QuestPageElement.stepped(painter, left + 20, y + ROW - 5, right - left - 20,
                    progress, steps, complete ? 0xFF4CAF50 : palette.accent());
        } else {
            painter.fill(left + 20, y + ROW - 2, right, y + ROW - 1, GuidePalette.alpha(palette.line(), 96));
        }
    }

    /** Draws one page's number and its close, back, previous or next buttons */
    public void chrome(GuidePainter painter, Spot spot, boolean right, boolean pressable, @Nullable Runnable shut) {
        GuidePalette palette = painter.palette();
        GuideBook.Layout layout = book.layout();
        int width = 136, size = 11;
        // The close button sits on the right page
        if (right && shut != null) {
            int x = width - layout.closeX() - size, top = layout.closeY();
            boolean over = pressable && painter.action(x, top - 1, size, size + 1,
                    Component.translatableWithFallback("folios.shut", "Close the book"), shut);
            Shapes.button(painter, x, top, Shapes.Icon.CLOSE, over);
        }
        GuidePage.Laid laid = page(spot, right ? 1 : 0);
        if (laid == null) return;
        int bottom = 180;
        // A page spanning the spread gets a single number across the fold
        if (laid instanceof GuidePage.SpreadHalf) {
            Shapes.acrossFold(painter, Component.literal(String.valueOf(spot.page + 1)).getVisualOrderText(),
                    bottom - layout.numberY(), palette.muted(), right);
        } else {
            painter.centeredText(Component.literal(String.valueOf(spot.page + (right ? 2 : 1))),
                    width / 2 + layout.numberX(), bottom - layout.numberY(), palette.muted());
        }
        int y = bottom - layout.buttonY();
        if (!right && (spot.page > 0 || !history.isEmpty())) {
            boolean back = spot.page == 0;
            int x = layout.buttonX();
            Component tooltip = back
                    ? Component.translatableWithFallback("folios.back", "Back")
                    : Component.translatableWithFallback("folios.previous", "Previous page");
            boolean over = pressable && painter.action(x, y - 1, size, size + 1, tooltip, () -> turn(-1));
            // Each button names its keys
            if (over) painter.tooltip(GuideTooltips.of(tooltip, back
                    ? Component.translatableWithFallback("folios.tip.back", "Backspace or the side mouse button")
                    : Component.translatableWithFallback("folios.tip.turn", "Arrow keys or the mouse wheel")));
            Shapes.button(painter, x, y, back ? Shapes.Icon.BACK : Shapes.Icon.PREVIOUS, over);
        } else if (right && spot.page + 2 < chapter(spot.chapter).size()) {
            int x = width - layout.buttonX() - size;
            Component next = Component.translatableWithFallback("folios.next", "Next page");
            boolean over = pressable && painter.action(x, y - 1, size, size + 1, next, () -> turn(1));
            if (over) painter.tooltip(GuideTooltips.of(next,
                    Component.translatableWithFallback("folios.tip.turn", "Arrow keys or the mouse wheel")));
            Shapes.button(painter, x, y, Shapes.Icon.NEXT, over);
        }
    }

    /**
     * A tab's colour: the category's own, else the accent. {@code out} is how far the tab is
     * out (0 seated, 1 open, above 1 lightened): seated tabs fade toward the book's cover.
     */
    public int tabColor(@Nullable GuideCategory category, GuidePalette palette, float out) {
        int base = category != null && category.color() >= 0 ? 0xFF000000 | category.color() : palette.accent() | 0xFF000000;
        float t = Math.max(0F, out);
        if (t > 1F) return GuidePalette.mix(base, 0xFFFFFFFF, 0.30F * (t - 1F));
        return GuidePalette.mix(base, 0xFF000000 | book.cover(), 0.40F * (1F - t));
    }

    public int tabColor(@Nullable GuideCategory category, GuidePalette palette, boolean here, boolean hovered) {
        return tabColor(category, palette, here ? 1F : hovered ? 0.55F : 0F);
    }

    /** The second tooltip line of a tab: how much of its category is read, or what the part holds */
    public @Nullable Component tabDetail(@Nullable GuideCategory category, String part) {
        if (category != null) {
            int[] read = progress(category.id());
            return read[1] == 0 ? null
                    : read[0] == read[1] ? Component.translatableWithFallback("folios.tip.all_read", "All read")
                    : Component.translatableWithFallback("folios.tip.read", "%s of %s read", read[0], read[1]);
        }
        return switch (part) {
            case "index" -> Component.translatableWithFallback("folios.tip.index", "Every entry, A to Z");
            case "bookmarks" -> Component.translatableWithFallback("folios.tip.bookmarks", "%s marked", memory.bookmarks().size());
            default -> Component.translatableWithFallback("folios.tip.front", "The front of the book");
        };
    }

    /** The chapter key a tab leads to */
    public static String tabKey(@Nullable GuideCategory category, String part) {
        return category != null ? "category:" + category.id() : part;
    }

    /** {@code {read, total}}: how much of a category is read, or of the whole book when {@code category} is null */
    public int[] progress(@Nullable String category) {
        int read = 0, total = 0;
        for (GuideEntry entry : book.entries().values()) {
            if (category != null && !entry.category().equals(category)) continue;
            if (!entry.isOpen()) continue;
            GuideCategory owner = book.category(entry.category());
            if (owner == null || !owner.isOpen()) continue;
            total++;
            if (memory.isRead(entry.id())) read++;
        }
        return new int[]{read, total};
    }

    public boolean canTurn(int direction) {
        if (direction < 0) return spot.page > 0 || !history.isEmpty(); // on the first page, back goes through history
        return spot.page + 2 < chapter(spot.chapter).size();
    }

    public void turn(int direction) {
        if (!canMove()) return;
        if (direction < 0 && spot.page == 0) {
            back();
            return;
        }
        int page = spot.page + direction * 2;
        if (page < 0 || page >= chapter(spot.chapter).size()) return;
        moveTo(new Spot(spot.chapter, page), direction > 0);
    }

    /** Turns straight to the spread holding {@code page} */
    public void turnTo(int page) {
        if (!canMove() || page == spot.page || page < 0 || page >= chapter(spot.chapter).size()) return;
        moveTo(new Spot(spot.chapter, even(page)), page > spot.page);
    }

    /** Goes back to the spot before the last jump */
    public void back() {
        if (history.isEmpty() || !canMove()) return;
        moveTo(history.pop(), false);
    }

    /** Jumps somewhere else, remembering where the reader was */
    public void go(Spot next) {
        if (next.equals(spot) || !canMove()) return;
        if (!spot.chapter.startsWith("search:") || !next.chapter.startsWith("search:")) history.push(spot);
        if (history.size() > 64) history.removeLast();
        moveTo(next, true);
    }

    /** Moves to {@code next} with a leaf turn and the page turn sound */
    private void moveTo(Spot next, boolean forward) {
        leaf(next, forward);
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    /** Moves to {@code next} without touching history, starting the leaf turn */
    private void leaf(Spot next, boolean forward) {
        Spot from = spot;
        spot = next;
        if (next.chapter.startsWith("entry:")) memory.markRead(next.chapter.substring(6));
        flip = new Flip(page(from, 0), page(from, 1), page(next, 0), page(next, 1), forward, Util.getMillis(), from, next);
    }

    /**
     * Moves to {@code next} without history or sound, turning forward into another chapter or
     * a later page.
     */
    public void moveAlong(Spot next) {
        if (next.equals(spot)) return;
        leaf(next, !next.chapter.equals(spot.chapter) || next.page > spot.page);
    }

    /** The current turn's progress, from 0 to 1, clearing the turn once it is done */
    public float flipProgress() {
        if (flip == null) return 1F;
        float progress = (Util.getMillis() - flip.start()) / FLIP_MILLIS;
        if (progress >= 1F) {
            // The new spread's reveal starts when the leaf settles
            revealAt = flip.start() + (long) FLIP_MILLIS;
            flip = null;
            return 1F;
        }
        return progress;
    }

    /** Goes to the book's first page */
    public void home() {
        go(new Spot("home", 0));
    }

    /** Goes to the first page of a category */
    public void category(String id) {
        go(new Spot("category:" + id, 0));
    }

    /** Shows the results of a query, replacing them in place if already on search results */
    public void search(String query) {
        Spot next = new Spot("search:" + query.strip(), 0);
        // Already on search results: swap them without history or a leaf turn
        if (spot.chapter.startsWith("search:")) {
            if (!next.equals(spot)) {
                spot = next;
                reveal();
            }
            return;
        }
        go(next);
    }

    /** Goes to the bookmarks */
    public void bookmarks() {
        go(new Spot("bookmarks", 0));
    }

    /** Goes to the index */
    public void index() {
        go(new Spot("index", 0));
    }

    /** Whether the reader has somewhere to go back to */
    public boolean hasHistory() {
        return !history.isEmpty();
    }

    @Override
    public void follow(String link) {
        if (link.startsWith("bookmark:")) {
            int hash = link.lastIndexOf('#');
            open(new GuideBook.Location(link.substring(9, hash), Integer.parseInt(link.substring(hash + 1))));
            return;
        }
        GuideSession.Target target = session.resolve(link);
        if (target == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (target.url() != null) {
            // Opening a web link always asks first
            ConfirmLinkScreen.confirmLinkNow(minecraft.screen, target.url());
            return;
        }
        if (target.category() != null) {
            category(target.category());
        } else if (target.entry() != null) {
            // Through history, so the reader can get back to where they were
            go(new Spot("entry:" + target.entry(), even(target.page())));
        }
    }

    @Override
    public void open(GuideBook.Location location) {
        go(new Spot("entry:" + location.entry(), even(session.pageOf(location))));
    }

    @Override
    public GuideBook.@Nullable Location here() {
        return spot.chapter.startsWith("entry:") ? session.location(spot.chapter.substring(6), spot.page) : null;
    }

    /** The entry open now, if the reader is inside one */
    public @Nullable GuideEntry entry() {
        return spot.chapter.startsWith("entry:") ? book.entry(spot.chapter.substring(6)) : null;
    }

    /** The current category: the open one, or the one holding the open entry */
    public @Nullable GuideCategory category() {
        if (spot.chapter.startsWith("category:")) return book.category(spot.chapter.substring(9));
        GuideEntry entry = entry();
        return entry != null ? book.category(entry.category()) : null;
    }

    /** Stores the reading position in the book's memory and saves it */
    public void save() {
        GuideBook.Location here = here();
        if (here != null) memory.setLast(here);

        // Outside an entry, remember the spread instead (search results excepted) so it can be resumed
        boolean other = here == null && !spot.chapter.startsWith("search:");
        memory.setLastSpread(other ? spot.chapter : null, other ? spot.page : 0);
        if (here == null && other) memory.setLast(null);

        memory.save();
    }
}
