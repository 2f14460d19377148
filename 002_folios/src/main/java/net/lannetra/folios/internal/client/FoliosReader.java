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
import java.util.function.IntFunction;

import net.lannetra.coolcatcanvas.internal.client.gui.style.StyleSettings;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosCategory;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.FoliosLinks;
import net.lannetra.folios.api.client.FoliosObjective;
import net.lannetra.folios.api.client.FoliosReveal;
import net.lannetra.folios.api.client.FoliosReveals;
import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosPopup;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.page.QuestPageElement;
import net.lannetra.folios.internal.client.page.Shapes;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.paint.EdgeFadePainter;
import net.lannetra.folios.internal.client.paint.PixelIcon;
import net.lannetra.folios.internal.client.paint.RevealPainter;
import net.lannetra.folios.internal.client.screen.FoliosBar;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;

import org.jspecify.annotations.Nullable;

/**
 * Navigation, flipping, reveals and page resolution for an open book.
 *
 * <p>It calls nothing on the screen that shows it.</p>
 */
public class FoliosReader implements AbstractPainter.Navigator {
    /**
     * Where a leaf is: a chapter key and the left page of the spread.
     */
    public record Spot(String chapter, int page) {
    }

    /**
     * One turn of the page, kept until it has been played out: the panels on
     * both sides before and after the turn.
     */
    public record Flip(FoliosPageElement.@Nullable Laid oldLeft, FoliosPageElement.@Nullable Laid oldRight, FoliosPageElement.@Nullable Laid newLeft, FoliosPageElement.@Nullable Laid newRight, boolean forward, long start, Spot from, Spot to) {
        /** What sits on the left against the spine while the leaf turns. */
        public Spot staticLeft() {
            // Forward, the left stays the old spread; backward, it is already the new one. face()
            // always matches staticLeft(), and back() always matches staticRight().
            return forward ? from : to;
        }

        /** What sits on the right against the spine while the leaf turns. */
        public Spot staticRight() {
            return forward ? to : from;
        }

        /** What is drawn on the turning leaf when it is face up. */
        public Spot face() {
            return forward ? from : to;
        }

        /** What is drawn on the turning leaf once it lies flat. */
        public Spot back() {
            return forward ? to : from;
        }
    }


    /**
     * Length of one turn of the page, in milliseconds.
     */
    public static final float FLIP_MILLIS = 420.0f;
    private static final int ROW = 23;
    private static final int BAR_ROW = 27;

    public final FoliosBook book;
    /** The pages being read. */
    public FoliosSession session;
    public final FoliosMemory memory;

    /** When this book was opened — drives {@link #seconds()}. */
    private final long openedAt = FoliosClock.millis();
    /** Pages already laid out, by chapter key. */
    private final Map<String, List<FoliosPageElement.Laid>> chapters = new HashMap<>();
    /** Where to go back to, most recent first. */
    private final Deque<Spot> history = new ArrayDeque<>();

    public Spot spot;
    public final TabMotion tabs = new TabMotion();
    public @Nullable Flip flip;

    public FoliosReader(FoliosBook book, FoliosSession session, FoliosBook.@Nullable Location at) {
        this(book, session, at, null);
    }

    /** {@code hand} is the hand the book is held in, or none. */
    public FoliosReader(FoliosBook book, FoliosSession session, FoliosBook.@Nullable Location at, @Nullable InteractionHand hand) {
        this.book = book;
        this.session = session;
        this.memory = FoliosMemory.forReading(book, hand);
        // What was already read before this visit, remembered once per book.
        READ_BEFORE.computeIfAbsent(book.id(), id -> {
            Set<String> read = new HashSet<>();
            for (FoliosEntry entry : book.entries().values())
                if (memory.isRead(entry.id())) read.add(entry.id());
            return read;
        });
        // An explicit location wins over where the book was last left.
        FoliosBook.Location start = at != null ? at : memory.last();
        FoliosEntry entry = start != null ? book.entry(start.entry()) : null;
        spot = new Spot("home", 0);
        // A locked or missing entry opens at the front of the book.
        if (entry != null && entry.isOpen()) {
            // Open at the entry, with the front of the book to go back to.
            history.push(spot);
            spot = new Spot("entry:" + entry.id(), even(session.pageOf(start)));
            memory.markRead(entry.id());
            // A negative element means no element is named, so there is nothing to flash.
            if (at != null && at.element() >= 0) {
                flash(entry.id(), FoliosSession.elementMarker(at));
            }
        } else if (at == null && resumable(memory.lastChapter())) {
            // Not in an entry: reopen the browsing chapter (bookmarks, the
            // index, a category) the book was left on.
            String chapter = memory.lastChapter();
            int page = even(Math.max(0, memory.lastPage()));
            // The chapter may have fewer pages than when it was saved, so the first spread is used
            // instead.
            if (page >= chapter(chapter).size()) page = 0;
            // The front of the book needs no way back to itself.
            if (!chapter.equals("home")) history.push(spot);
            spot = new Spot(chapter, page);
        }
    }

    // --- live reload -----------------------------------------------------

    /** Swaps a freshly authored book in under the page, if there is one. */
    public void keepCurrent() {
        // Does nothing during a turn or when the pages are current.
        if (flip != null || session.isCurrent()) return; // never pull pages out from under a turn
        FoliosSession fresh = FoliosLibrary.session(book.id(), session.layout().pageWidth(), session.layout().pageHeight());
        if (fresh != null) useSession(fresh);
    }

    /** Pages moved under an open book: re-find the spot. */
    public void useSession(FoliosSession next) {
        // The same session needs no re-finding.
        if (next == session) return;
        // Read while the old session is still in place, because here() asks the session for the
        // location.
        FoliosBook.Location here = here();
        session = next;
        // The cached chapters were laid out by the old session and would show stale pages.
        chapters.clear();
        // A turn in progress holds panels laid by the old session, so it is dropped instead of
        // played out.
        flip = null;
        // An entry's page is worth following across a reflow; a spread is not.
        int page = here != null ? even(session.pageOf(here)) : spot.page;
        // Clamped to the last spread the chapter still has. With 5 pages the last index is 4, so a
        // page of 7 becomes 6 and then 4. chapter() never returns an empty list, so the upper
        // bound is never negative.
        spot = new Spot(spot.chapter, Math.max(0, Math.min(even(page), even(Math.max(0, chapter(spot.chapter).size() - 1)))));
    }

    /** Chapters a closed book can be reopened at. */
    private boolean resumable(@Nullable String chapter) {
        if (chapter == null) return false;
        if (chapter.equals("home") || chapter.equals("index") || chapter.equals("bookmarks")) return true;
        if (!chapter.startsWith("category:")) return false;
        FoliosCategory category = book.category(chapter.substring("category:".length()));
        return category != null && category.isOpen();
    }

    /**
     * Rounds down to the left page of its spread: 5 gives 4, and 4 stays 4. Because Java's
     * remainder keeps the sign, a negative odd page rounds toward zero (-3 gives -2), so callers
     * that can see a negative page clamp it to 0 first.
     */
    private static int even(int page) { return page - page % 2; }

    // --- time ------------------------------------------------------------

    /** The book's age in seconds, for the animated painters. */
    public float seconds() {
        return (FoliosClock.millis() - openedAt) / 1000.0f;
    }

    // --- reveals ---------------------------------------------------------

    /** Whether a panel is being held invisible, waiting for a reveal the reader asks for. */
    protected boolean revealHeld() {
        // Returns false here; an override can hold the current spread hidden until reveal() is
        // called.
        return false;
    }

    /** Restarts the reveal of the current spread. */
    public void reveal() {
        revealAt = FoliosClock.millis();
    }

    /** When the current spread's reveal started. */
    private long revealAt = FoliosClock.millis();

    /** How long a flashed passage stays lit. */
    private static final long FLASH_MILLIS = 1800;
    /**
     * Only one flash at a time; a new one replaces the old.
     */
    private @Nullable Flash flash;
    private static final int FLASH_RADIUS = 6;

    /** The reveal that decides this spread: the entry's own over the book's. */
    public FoliosReveal.Use revealOf(Spot at) {
        if (at.chapter.startsWith("entry:")) {
            FoliosEntry entry = book.entry(at.chapter.substring("entry:".length()));
            if (entry != null && entry.reveal() != null) return entry.reveal();
        }
        return book.reveal();
    }

    /** A revealed view of a panel, or the panel itself when there is nothing to hide. */
    public FoliosPainter revealing(FoliosPainter painter, Spot at, boolean right) {
        // The right panel is the page after the spread's left page.
        FoliosPageElement.Laid page = page(at, right ? 1 : 0);
        float progress = revealProgress(at, page, right);
        // When the reveal is done, the painter itself is returned, not a wrapper.
        if (progress >= 1.0f) return painter;
        return RevealPainter.of(painter, FoliosReveals.get(revealOf(at).effect()), progress, revealX(page, right));
    }

    /** Where a reveal starts across the canvas: the right half of a two-page panel continues from the left page. */
    private float revealX(FoliosPageElement.@Nullable Laid page, boolean right) {
        // The right half of a two-page panel starts its reveal at the page's width, so the sweep
        // continues across the fold.
        return right && page instanceof FoliosPageElement.SpreadHalf ? session.layout().pageWidth() : 0;
    }

    /**
     * Draws a panel through its reveal, and the flash over it once the reveal
     * has finished.
     */
    public void drawRevealed(FoliosPainter painter, FoliosPageElement.Laid page, Spot at, boolean right) {
        float progress = revealProgress(at, page, right);
        if (progress >= 1.0f) {
            // The glow is drawn both under and over the page.
            float lit = flashed(at, right);
            if (lit > 0) drawFlash(painter, lit, false);
            page.draw(painter);
            if (lit > 0) drawFlash(painter, lit, true);
        } else {
            RevealPainter.draw(painter, page, FoliosReveals.get(revealOf(at).effect()), progress, revealX(page, right));
        }
    }

    /**
     * A passage to light up once its page shows. {@code since} is set when the
     * glow first paints, not when it is asked for.
     */
    private record Flash(String chapter, FoliosLayout.Mark place, long[] since) {
    }

    private void flash(String entry, @Nullable String marker) {
        FoliosLayout.Mark place = marker == null ? null : session.place(entry, marker);
        // since starts at -1 and is set by the first paint; an array lets the record's value
        // change. An unknown marker clears any earlier flash.
        flash = place == null ? null : new Flash("entry:" + entry, place, new long[]{-1});
    }

    /** How lit the flash is on this page: 0 unlit, 1 full. */
    private float flashed(Spot at, boolean right) {
        Flash lit = flash;
        // A flash lights only its own page: on the right panel the marked page has to be at.page +
        // 1.
        if (lit == null || !lit.chapter().equals(at.chapter) || lit.place().page() != at.page + (right ? 1 : 0)) return 0;
        long now = FoliosClock.millis();
        if (lit.since()[0] < 0) {
            // The light only goes on once the turn has come to rest.
            if (flipProgress() < 1.0f) return 0;
            lit.since()[0] = now;
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f, 0.7f));
        }
        // t is the fraction of the flash's life: 900 ms in is 0.5.
        float t = (now - lit.since()[0]) / (float) FLASH_MILLIS;
        if (t >= 1) {
            flash = null;
            return 0;
        }
        // Attack fast, decay slow: the brightness builds over the first 0.12 of
        // the life, and the rest is the light falling away.
        final float attack = 0.12f;
        if (t < attack) {
            float rise = t / attack;
            // Smoothstep over the attack: halfway through it (t = 0.06) the brightness is 0.5.
            return rise * rise * (3 - 2 * rise);
        }
        float fall = (t - attack) / (1 - attack);
        // Quadratic fall: at t = 0.56, fall is 0.5 and the brightness is 0.75.
        return 1 - fall * fall;
    }

    /**
     * Paints the flash around the marked passage: a soft wash under the page,
     * then an outline and a passing sweep of light over it.
     */
    private void drawFlash(FoliosPainter painter, float strength, boolean over) {
        Flash lit = flash;
        if (lit == null) return;
        FoliosPalette palette = painter.palette();
        // The frame runs from a fixed 9 on the left to 3 past the content's right edge.
        int x0 = 9, x1 = painter.contentRight() + 3;
        int y0 = lit.place().top() - 3, y1 = lit.place().bottom() + 3;
        int accent = palette.accent();
        // Under the page: two rounded washes, never over the text.
        if (!over) {
            rounded(painter, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 8, FoliosPalette.alpha(accent, Math.round(36 * strength)));
            rounded(painter, x0, y0, x1, y1, FLASH_RADIUS, FoliosPalette.alpha(accent, Math.round(52 * strength)));
            return;
        }
        rim(painter, x0, y0, x1, y1, FLASH_RADIUS, FoliosPalette.alpha(accent, Math.round(200 * strength)));
        // The sweep: a band of light crossing the frame during the first part of the life.
        float t = (FoliosClock.millis() - lit.since()[0]) / (float) FLASH_MILLIS;
        final float passing = 0.40f;
        // The sweep uses the first 0.40 of the life, 720 ms of the 1800.
        float sweep = t / passing;
        if (sweep <= 0 || sweep >= 1) return;
        int light = FoliosPalette.mix(accent, 0xFFFFFFFF, 0.65f);
        // The centre runs from x0 - 12 to x1 + 12, so the 24-wide band enters and leaves the frame
        // entirely.
        float centre = x0 + (x1 - x0 + 24) * sweep - 12;
        for (int x = Math.max(x0 + 1, (int) centre - 12); x < Math.min(x1 - 1, (int) centre + 12); x++) {
            // near is 1 at the centre and 0 twelve pixels out; squaring it softens the edges.
            float near = 1 - Math.abs(x + 0.5f - centre) / 12f;
            // Indented by the rounded corners so the sweep stays inside the rim.
            int inset = Math.max(inset(FLASH_RADIUS, x - x0), inset(FLASH_RADIUS, x1 - 1 - x));
            painter.fill(x, y0 + 1 + inset, x + 1, y1 - 1 - inset, FoliosPalette.alpha(light, Math.round(64 * near * near * strength)));
        }
    }

    /** How far a corner of radius {@code r} bites in at {@code along} rows from its edge — shared by fills and their rims, so a rim sits flush with its wash. */
    private static int inset(int r, int along) {
        // Rows at or beyond the radius are straight edge. With r = 6, row 0 bites in 4 and row 5
        // bites in 0.
        if (along >= r) return 0;
        float dy = r - along - 0.5f;
        return Math.round(r - (float) Math.sqrt(r * r - dy * dy));
    }

    /** A filled rectangle with rounded corners of radius {@code r}. */
    private static void rounded(FoliosPainter painter, int x0, int y0, int x1, int y1, int r, int argb) {
        // The radius is capped at half the shorter side so opposite corners never overlap; a box
        // 10 high gets at most 5.
        r = Math.min(r, Math.min(x1 - x0, y1 - y0) / 2);
        for (int row = 0; row < r; row++) {
            int in = inset(r, row);
            painter.fill(x0 + in, y0 + row, x1 - in, y0 + row + 1, argb);
            painter.fill(x0 + in, y1 - row - 1, x1 - in, y1 - row, argb);
        }
        // The middle block covers every row the corner rows leave out, so nothing is painted
        // twice.
        painter.fill(x0, y0 + r, x1, y1 - r, argb);
    }

    /** The outline of {@link #rounded}, for strokes that must not cover what they frame. */
    private static void rim(FoliosPainter painter, int x0, int y0, int x1, int y1, int r, int argb) {
        r = Math.min(r, Math.min(x1 - x0, y1 - y0) / 2);
        // The straight top and bottom edges start where the first corner row ends.
        painter.fill(x0 + inset(r, 0), y0, x1 - inset(r, 0), y0 + 1, argb);
        painter.fill(x0 + inset(r, 0), y1 - 1, x1 - inset(r, 0), y1, argb);
        painter.fill(x0, y0 + r, x0 + 1, y1 - r, argb);
        painter.fill(x1 - 1, y0 + r, x1, y1 - r, argb);
        // Each inset row measured from the one above it, so the widest gap at
        // the foot of a corner never leaves a row unpainted.
        for (int row = 1; row < r; row++) {
            int in = inset(r, row);
            int width = Math.max(1, inset(r, row - 1) - in);
            painter.fill(x0 + in, y0 + row, x0 + in + width, y0 + row + 1, argb);
            painter.fill(x1 - in - width, y0 + row, x1 - in, y0 + row + 1, argb);
            painter.fill(x0 + in, y1 - row - 1, x0 + in + width, y1 - row, argb);
            painter.fill(x1 - in - width, y1 - row - 1, x1 - in, y1 - row, argb);
        }
    }

    /** How far a page's reveal has got, from 0 (hidden) to 1 (shown). */
    private float revealProgress(Spot at, FoliosPageElement.@Nullable Laid page, boolean right) {
        FoliosReveal.Use use = revealOf(at);
        // No reveal when it has no length, transitions are off, a "once" reveal
        // was already seen, or an "unread" one's spread was already seen.
        boolean skip = use.seconds() <= 0 || !StyleSettings.transitions() || (use.once() && seen(at)) || (use.unread() && memory.isSeen(spreadKey(at)));
        if (skip) {
            // Nothing is held back, but the spread still counts as seen once it
            // is the settled current one.
            if (at.equals(spot) && flip == null && !revealHeld()) shown(at);
            return 1.0f;
        }
        // During a turn the page being turned to stays hidden until it lands.
        if (flip != null) return at.equals(flip.to()) ? 0f : 1f;
        if (revealHeld() && at.equals(spot)) return 0f;
        // Only the current spread plays its reveal.
        if (!at.equals(spot)) return 1.0f;
        // Elapsed time is measured in reveal lengths. With a 0.5 second reveal, 750 ms after
        // landing this is 1.5.
        float elapsed = (FoliosClock.millis() - revealAt) / (use.seconds() * 1000.0f);
        boolean together = page instanceof FoliosPageElement.SpreadHalf;
        // A two-page panel reveals in one go; separate pages reveal one after
        // the other, so they take twice as long.
        if (elapsed >= (together ? 1 : 2)) {
            // SEEN is shared by every reader in the process, so a "once" reveal does not replay
            // when the book is reopened.
            SEEN.add(seenKey(at));
            shown(at);
        }
        // Separate pages run one after the other. At 1.5 the left page is fully shown (clamped to
        // 1) and the right one is halfway (0.5).
        return Math.max(0, Math.min(1, !together && right ? elapsed - 1 : elapsed));
    }

    /**
     * Shared across all readers and books for the life of the process. This class only ever adds
     * to it; the keys carry the book id.
     */
    private static final Set<String> SEEN = new HashSet<>();
    /** Entries that were already read before this visit, by book. */
    private static final Map<Identifier, Set<String>> READ_BEFORE = new HashMap<>();

    /**
     * Unlike seenKey, this carries no book id; it is only ever passed to this book's memory.
     */
    private String spreadKey(Spot at) { return at.chapter + "|" + at.page; }

    /** Marks a browsing or entry spread as seen in the reader's memory. */
    private void shown(Spot at) {
        // Search results are never marked seen in memory.
        if (at.chapter.equals("home") || at.chapter.equals("index") || at.chapter.equals("bookmarks")
                || at.chapter.startsWith("category:") || at.chapter.startsWith("entry:")) {
            memory.markSeen(spreadKey(at));
        }
    }

    /** A spread's key across the session, for every book. */
    private String seenKey(Spot at) { return book.id() + "|" + at.chapter + "|" + at.page; }

    /** Whether this spread was revealed before, or its entry was read before this visit. */
    private boolean seen(Spot at) {
        if (SEEN.contains(seenKey(at))) return true;
        if (!at.chapter.startsWith("entry:")) return false;
        Set<String> before = READ_BEFORE.get(book.id());
        return before != null && before.contains(at.chapter.substring("entry:".length()));
    }

    /** Whether turning, flipping and opening entries is allowed. */
    protected boolean canMove() {
        return true;
    }

    // --- pages -----------------------------------------------------------

    /** Pages of a chapter, paginated once and kept, except for chapters that change as you read. */
    public List<FoliosPageElement.Laid> chapter(String key) {
        List<FoliosPageElement.Laid> pages = chapters.get(key);
        if (pages != null) return pages;
        if (key.equals("home")) pages = homePages();
        else if (key.startsWith("category:")) pages = categoryPages(key.substring("category:".length()));
        else if (key.startsWith("entry:")) pages = session.entry(key.substring("entry:".length())).pages();
        else if (key.startsWith("search:")) pages = searchPages(key.substring("search:".length()));
        else if (key.equals("bookmarks")) pages = bookmarkPages();
        else if (key.equals("index")) pages = indexPages();
        else pages = List.of();
        // A chapter with no pages would leave the reader stranded: one blank
        // page keeps the book usable.
        if (pages.isEmpty()) pages = List.of(painter -> {
        });
        // Search results, bookmarks and the index change as the reader goes,
        // so they are rebuilt each time.
        if (!key.startsWith("search:") && !key.equals("bookmarks") && !key.equals("index")) chapters.put(key, pages);
        return pages;
    }

    /** A page of a chapter, or null past either end. */
    public FoliosPageElement.@Nullable Laid page(Spot at, int offset) {
        List<FoliosPageElement.Laid> pages = chapter(at.chapter);
        int index = at.page + offset;
        // Null past either end, such as the right side of a chapter with an odd number of pages.
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    private List<FoliosPageElement.Laid> homePages() {
        List<FoliosPageElement.Laid> pages = new ArrayList<>();
        FoliosLayout layout = session.layout();

        // A book with objectives shows its mastery on the cover.
        List<FoliosObjective> all = new ArrayList<>();
        for (FoliosCategory c : book.visibleCategories())
            for (FoliosEntry e : book.entries(c.id())) all.addAll(e.objectives());
        boolean mastery = !all.isEmpty();

        // The title is fitted to the page: shrunk, or wrapped to two lines.
        Component bookTitle = book.title().copy().withStyle(ChatFormatting.BOLD);
        Name title = fit(layout.font(), bookTitle, layout.contentWidth());
        // The landing text starts at 134 when the cover shows mastery and at 96 otherwise, 8 lower
        // for a two-line title: 104 without mastery.
        int titleBottom = (mastery ? 134 : 96) + title.extra();
        List<FoliosText> landing = FoliosText.isBlank(book.landing())
                ? List.of() : layout.text(book.landing()).split(layout.contentBottom() - titleBottom, layout.contentBottom() - 12);
        FoliosText first = landing.isEmpty() ? null : landing.getFirst();
        pages.add(painter -> {
            FoliosPalette palette = painter.palette();
            final int middle = painter.pageWidth() / 2;
            // The book's icon, doubled, set in a medallion on the cover.
            medallion(painter, middle - 22, 12, 44);
            painter.push();
            painter.translate(middle - 8 * 2, 18);
            painter.scale(2.0f);
            book.icon().draw(painter, 0, 0);
            painter.pop();
            int contentWidth = painter.contentRight() - 12;
            int y = 62;
            for (int line = 0; line < title.lines().size(); line++) {
                FormattedCharSequence shown = title.lines().get(line);
                float wide = painter.font().width(shown) * title.scale();
                painter.push();
                // A single title stays where it always was; a longer one steps its
                // lines down from there.
                painter.translate(middle - wide / 2, y + (title.lines().size() == 1 ? (1 - title.scale()) * 4 : line * Name.STEP));
                painter.scale(title.scale());
                painter.text(shown, 0, 0, palette.heading());
                painter.pop();
            }
            // A title cut short shows in full on hover.
            if (title.cut() && painter.hovered(12, y, contentWidth, title.height()))
                painter.tooltip(bookTitle);
            y += 10 + title.extra();
            if (!FoliosText.isBlank(book.subtitle())) {
                // Inline and italic, shrunk to fit the line.
                FormattedCharSequence subtitle = FoliosText.inline(book.subtitle()).copy().withStyle(ChatFormatting.ITALIC).getVisualOrderText();
                int wide = painter.font().width(subtitle);
                // Only ever shrinks. Max(1, wide) keeps an empty subtitle from dividing by zero;
                // 120 wide in a 96 room gives 0.8.
                float fit = Math.min(1.0f, contentWidth / (float) Math.max(1, wide));
                painter.push();
                // Shrunk text drops by (1 - fit) * 4 to stay centred on its 8-pixel line.
                painter.translate(middle - wide * fit / 2, y + 1 + (1 - fit) * 4);
                painter.scale(fit);
                painter.text(subtitle, 0, 0, palette.muted());
                painter.pop();
            }
            if (mastery) mastery(painter, middle, titleBottom - 45, all);
            flourish(painter, middle, titleBottom - 6);
            if (first != null && !first.isEmpty()) first.draw(painter, 12, titleBottom);
        });
        for (int index = 1; index < landing.size(); index++) {
            FoliosText piece = landing.get(index);
            pages.add(painter -> piece.draw(painter, 12, 12));
        }

        List<Row> rows = new ArrayList<>();
        for (FoliosCategory category : book.visibleCategories())
            rows.add(new Row(category.isOpen() ? category.title() : Component.literal("???"), category.isOpen() ? category.icon() : FoliosIcon.NONE, category.isOpen() ? "category:" + category.id() : null, () -> category.isOpen() && unread(category.id()), category.id()));
        Component heading = Component.translatableWithFallback("folios.categories", "Categories");
        FoliosBook.CategoryView view = book.categoryView();
        // Takes a width so a scrolled view can lay the rows out again, narrower.
        IntFunction<List<Line>> lines = width -> view.grid() ? gridLines(rows, width) : listLines(rows, width);
        pages.addAll(view.scroll() ? scrolled(heading, lines) : paged(heading, null, lines.apply(layout.contentWidth())));
        return pages;
    }

    /**
     * The cover's medallion: a rim, a ring mixed with the book's accent, and
     * the face at the centre. All palette colours, so every book wears its own.
     */
    private static void medallion(FoliosPainter painter, int x, int y, int size) {
        FoliosPalette palette = painter.palette();
        int rim = FoliosPalette.mix(palette.line(), palette.text(), 0.20f);
        int ring = FoliosPalette.mix(palette.accent(), palette.line(), 0.20f);
        int face = FoliosPalette.mix(palette.panel(), palette.paper(), 0.30f);
        int s = size;
        // Corners clipped off, a bevel edge, and a hairline across the face.
        rounded(painter, x, y, x + s, y + s, rim);                      // rim
        rounded(painter, x + 1, y + 1, x + s - 1, y + s - 1, ring);     // ring
        rounded(painter, x + 3, y + 3, x + s - 3, y + s - 3, rim);      // bevel edge
        rounded(painter, x + 4, y + 4, x + s - 4, y + s - 4, face);     // face
        painter.fill(x + 6, y + 4, x + s - 6, y + 5,
                FoliosPalette.mix(face, palette.line(), 0.35f));
    }

    /** A filled rect with clipped corners: the cover medallion's coin shape. */
    private static void rounded(FoliosPainter painter, int x0, int y0, int x1, int y1, int color) {
        // Three overlapping fills make a stepped corner: 3 in on the outer rows, 1 in on the next,
        // then full width.
        painter.fill(x0 + 3, y0, x1 - 3, y1, color);
        painter.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, color);
        painter.fill(x0, y0 + 3, x1, y1 - 3, color);
    }

    /**
     * The book's mastery on the cover: a trophy and title, the progression
     * percentage, and a gilded bar over all objectives; hover for details.
     */
    private void mastery(FoliosPainter painter, int middle, int y, List<FoliosObjective> all) {
        FoliosPalette palette = painter.palette();
        int done = 0;
        for (FoliosObjective objective : all) if (objective.isDone(book)) done++;
        // all is never empty here: the cover only draws mastery when the book has objectives.
        boolean complete = done == all.size();
        float progress = FoliosObjective.progress(book, all);
        Component title = Component.translatableWithFallback("folios.mastery.title", "Mastery").withStyle(ChatFormatting.BOLD);
        // The trophy (9), a 3 gap and the title are centred as one.
        int titleW = 9 + 3 + painter.font().width(title);
        int left = middle - titleW / 2;
        int cup = complete ? 0xFFE0B23A : FoliosPalette.mix(palette.muted(), palette.accent(), 0.5f);
        if (complete) TROPHY.rainbow(painter, left, y - 1, painter.time(), 0xFFE0B23A);
        else {
            FoliosBar.pixels(painter, TROPHY, left, y - 1, 9, cup);
            // A bright highlight on the cup.
            painter.fill(left + 2, y, left + 3, y + 3, FoliosPalette.mix(cup, 0xFFFFFFFF, 0.45f));
        }
        if (complete) {
            // A finished book's trophy glints now and then.
            int frame = TROPHY_SHEEN.sweepFrame(painter.time(), 2.4f, 0.5f);
            if (frame >= 0) TROPHY_SHEEN.draw(painter, left, y - 1, frame, 0xFFFFFFFF);
        }
        painter.text(title, left + 9 + 3, y, palette.heading());
        Component label = Component.translatableWithFallback("folios.mastery.progression", "Progression:");
        Component percent = Component.literal(complete ? "100% \u2714" : Math.round(progress * 100) + "%");
        int labelW = painter.font().width(label), line = labelW + 4 + painter.font().width(percent);
        int lineLeft = middle - line / 2;
        painter.text(label, lineLeft, y + 11, palette.muted());
        painter.text(percent, lineLeft + labelW + 4, y + 11, complete ? 0xFF3E8E41 : palette.heading());
        int bar = 96;
        QuestPageElement.gilded(painter, middle - bar / 2, y + 22, bar, progress);
        if (painter.hovered(middle - bar / 2 - 1, y - 2, bar + 2, 32))
            painter.tooltip(masteryTooltip(done, all));
    }

    /** The cover's mastery, said in full on hover. */
    private List<Component> masteryTooltip(int done, List<FoliosObjective> all) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatableWithFallback("folios.mastery.title", "Mastery").withStyle(ChatFormatting.BOLD));
        int percent = Math.round(FoliosObjective.progress(book, all) * 100);
        lines.add(Component.translatableWithFallback("folios.mastery.objectives", "%s of %s objectives done (%s%%)", done, all.size(), percent));
        List<FoliosEntry> quests = new ArrayList<>();
        for (FoliosCategory c : book.visibleCategories())
            for (FoliosEntry e : book.entries(c.id())) if (e.isQuest()) quests.add(e);
        int finished = 0;
        for (FoliosEntry quest : quests)
            if (quest.objectives().stream().allMatch(o -> o.isDone(book))) finished++;
        lines.add(Component.translatableWithFallback("folios.mastery.quests", "%s of %s quests complete", finished, quests.size()));
        // The quests by name, capped at six so a long campaign cannot grow the
        // tooltip past the screen.
        int shown = 0;
        for (FoliosEntry quest : quests) {
            // After six quests, one "and N more" line: 9 quests give 6 names and "and 3 more".
            // With exactly 6, the loop ends before the check and no extra line is added.
            if (shown++ == 6) {
                lines.add(Component.translatableWithFallback("folios.mastery.more", "and %s more", quests.size() - 6).withStyle(ChatFormatting.ITALIC));
                break;
            }
            int ticked = 0;
            for (FoliosObjective objective : quest.objectives()) if (objective.isDone(book)) ticked++;
            boolean questDone = ticked == quest.objectives().size();
            Component name = quest.isOpen() ? quest.title() : Component.literal("???");
            lines.add(Component.literal(questDone ? " \u2714 " : " \u2022 ").withColor(questDone ? 0xFF6FCF73 : 0xFFA89A86)
                    .append(name.copy().withColor(questDone ? 0xFFA89A86 : 0xFFE0D4BC))
                    .append(Component.literal(questDone ? "" : "  " + ticked + "/" + quest.objectives().size())
                            .withColor(0xFF8E8270)));
        }
        // A book with no quests always ends on the hint, never on "Mastered".
        if (!quests.isEmpty() && finished >= quests.size())
            lines.add(Component.translatableWithFallback("folios.mastery.done", "Mastered").withStyle(ChatFormatting.ITALIC).withColor(0xFFE0B23A));
        else lines.add(Component.translatableWithFallback("folios.mastery.hint", "Finish every quest to master the book").withStyle(ChatFormatting.ITALIC));
        return lines;
    }

    /** The trophy, and the frames of its sheen. */
    private static final PixelIcon TROPHY = PixelIcon.of("trophy", 9, 9);
    private static final PixelIcon TROPHY_SHEEN = PixelIcon.of("trophy_sheen", 9, 9, 10);

    /** The widest a row's note may be. */
    private static final int NOTE_WIDTH = 46;
    /** The gap between scrolled lines and the scrollbar. */
    private static final int SCROLL_GAP = 3;
    /** The fade at a scrolled window's edges, and the scrollbar's padding. */
    private static final int SCROLL_FADE = 12, SCROLL_PAD = 2;

    /** A tile's width, and the gap between tiles — the grid fits as many as it can. */
    private static final int TILE_WIDTH = 34, TILE_GAP = 4;
    /** The plate, and the caption's field below it. */
    private static final int TILE_CARD = 30, TILE_NAME = 16;
    /** The width a sparkle wants. */
    private static final int FRESH = 10;

    /** A note pinned open by a click, until something else is clicked. */
    private @Nullable FoliosPopup pinned;

    private static void flourish(FoliosPainter painter, int middle, int y) {
        FoliosPalette palette = painter.palette();
        int line = FoliosPalette.mix(palette.line(), palette.accent(), 0.35f);
        painter.fill(middle - 34, y, middle - 5, y + 1, line);
        painter.fill(middle + 5, y, middle + 34, y + 1, line);
        painter.fill(middle - 37, y - 1, middle - 35, y + 2, line);
        painter.fill(middle + 35, y - 1, middle + 37, y + 2, line);
        // The book's own accent seals the join: a little lozenge dropped in
        // the rule's middle.
        int mark = palette.accent();
        painter.fill(middle - 1, y - 2, middle + 1, y + 3, mark);
        painter.fill(middle - 3, y, middle + 3, y + 1, mark);
        painter.fill(middle - 2, y - 1, middle + 2, y + 2, mark);
    }

    private List<FoliosPageElement.Laid> categoryPages(String id) {
        FoliosCategory category = book.category(id);
        // An unknown category yields no pages, which chapter() turns into one blank page.
        if (category == null) return List.of();
        List<Row> rows = new ArrayList<>();
        for (FoliosEntry entry : book.entries(id)) rows.add(entryRow(entry));
        return rows(category.title(), category.description().isEmpty() ? null : category.description(), rows);
    }

    /** What the search turned up: the entries and listings that matched. */
    private List<FoliosPageElement.Laid> searchPages(String query) {
        List<Row> rows = new ArrayList<>();
        for (FoliosSession.Found found : session.search(query))
            rows.add(found.listing() != null ? listingRow(found.entry(), found.listing()) : entryRow(found.entry()));
        String heading = rows.isEmpty() ? "Nothing matches \"" + query + "\"." : null;
        return rows(Component.translatableWithFallback("folios.search.results", "Search"), heading, rows);
    }

    private List<FoliosPageElement.Laid> bookmarkPages() {
        List<Row> rows = new ArrayList<>();
        for (FoliosBook.Location location : memory.bookmarks()) {
            FoliosEntry entry = book.entry(location.entry());
            if (entry == null || !entry.isOpen()) continue;
            // The link carries the marked page within the entry.
            rows.add(new Row(entry.title(), entry.icon(), "bookmark:" + location.entry() + "#" + location.page(), () -> false, null));
        }
        return rows(Component.translatableWithFallback("folios.bookmarks", "Bookmarks"), rows.isEmpty() ? "Nothing bookmarked yet." : null, rows);
    }

    /**
     * The index in one list, A to Z: every entry of an open category, and every
     * visible listing of it. Locked rows go last.
     */
    private List<FoliosPageElement.Laid> indexPages() {
        List<Listed> listed = new ArrayList<>();
        for (FoliosCategory category : book.visibleCategories()) {
            if (!category.isOpen()) continue;
            for (FoliosEntry entry : book.entries(category.id())) {
                listed.add(new Listed(entryRow(entry), entry.isOpen(), entry.title().getString()));
                for (FoliosEntry.Listing listing : entry.listings()) {
                    if (!listing.isVisible(entry)) continue;
                    boolean open = listing.isOpen(entry);
                    // Locked listings sort by an empty name, and their titles are never read.
                    listed.add(new Listed(listingRow(entry, listing), open, open ? listing.title(entry).getString() : ""));
                }
            }
        }
        // Locked to the bottom, the rest by name.
        listed.sort(Comparator.comparing((Listed one) -> !one.open()).thenComparing(one -> one.name().toLowerCase(Locale.ROOT)));
        List<Row> rows = new ArrayList<>();
        for (Listed one : listed) rows.add(one.row());
        return rows(Component.translatableWithFallback("folios.index", "Index"), rows.isEmpty() ? "Nothing to list yet." : null, rows);
    }

    private record Listed(Row row, boolean open, String name) {
    }

    /** A thing an entry reveals about itself, with the entry it comes from as its note. */
    private Row listingRow(FoliosEntry entry, FoliosEntry.Listing listing) {
        boolean open = listing.isOpen(entry);
        Component title = open ? listing.title(entry) : Component.literal("???");
        Row row = new Row(title, open ? listing.icon(entry) : FoliosIcon.NONE, open ? listing.link(entry) : null, () -> false, null);
        // The source entry is noted only when it is open and its title differs from the listing's.
        return open && entry.isOpen() && !title.getString().equals(entry.title().getString()) ? row.withNote(entry.title()) : row;
    }

    private Row entryRow(FoliosEntry entry) {
        // An open entry is fresh until it is read.
        Row row = new Row(entry.isOpen() ? entry.title() : Component.literal("???"), entry.isOpen() ? entry.icon() : FoliosIcon.NONE, entry.isOpen() ? "entry:" + entry.id() : null, () -> entry.isOpen() && !memory.isRead(entry.id()), null);
        // A quest's objectives show on its row as a count and a bar.
        return entry.isOpen() && entry.isQuest() ? row.withQuest(entry.objectives()) : row;
    }

    private boolean unread(String category) {
        return book.entries(category).stream().anyMatch(entry -> entry.isOpen() && !memory.isRead(entry.id()));
    }

    private record Row(Component label, FoliosIcon icon, @Nullable String link, BooleanSupplier fresh, @Nullable String category, List<FoliosObjective> quest, @Nullable Component note) {
        Row(Component label, FoliosIcon icon, @Nullable String link, BooleanSupplier fresh, @Nullable String category) {
            this(label, icon, link, fresh, category, List.of(), null);
        }

        Row withQuest(List<FoliosObjective> objectives) {
            return new Row(label, icon, link, fresh, category, objectives, note);
        }

        /** A short text shown on the right of the row, such as the entry a listing comes from. */
        Row withNote(Component note) {
            return new Row(label, icon, link, fresh, category, quest, note);
        }
    }

    /**
     * Draws one line of a listing at {@code y}, up to {@code right}.
     */
    @FunctionalInterface
    private interface LineDraw {
        void draw(FoliosPainter painter, int y, int right);
    }

    /** A measured line of a listing, ready to be placed on a page. */
    private record Line(int height, LineDraw draw) {
    }

    /**
     * A titled list of rows, with an optional description, flowed over as many
     * pages as it needs.
     */
    private List<FoliosPageElement.Laid> rows(Component title, @Nullable String text, List<Row> rows) {
        return paged(title, text, listLines(rows, session.layout().contentWidth()));
    }

    /** The rows as lines, one row each. */
    private List<Line> listLines(List<Row> rows, int width) {
        List<Line> lines = new ArrayList<>();
        for (Row row : rows)
            lines.add(new Line(height(row, width), (painter, y, right) -> row(painter, row, y, right)));
        return lines;
    }

    /** Lines flowed over as many pages as they need: the title and description on the first. */
    private List<FoliosPageElement.Laid> paged(Component title, @Nullable String text, List<Line> lines) {
        FoliosLayout layout = session.layout();
        List<FoliosPageElement.Laid> pages = new ArrayList<>();
        FoliosText description = text == null ? null : layout.text(text);
        // The first page's lines start below the title (28), plus the description and an 8-pixel
        // gap.
        int top = 28 + (description != null ? description.height() + 8 : 0);
        int index = 0;
        boolean firstPage = true;
        // Always makes at least one page, so an empty list still shows its title and description.
        do {
            int y = firstPage ? top : 12;
            int fits = 0, at = y;
            while (index + fits < lines.size()) {
                at += lines.get(index + fits).height();
                // A line fits if it ends at or above contentBottom. The first line on a page is
                // always taken.
                if (at > layout.contentBottom() && fits > 0) break;
                fits++;
            }
            // A line taller than the whole page still goes on a page alone —
            // the paginator has to make progress or it never finishes.
            List<Line> on = lines.subList(index, Math.min(lines.size(), index + Math.max(1, fits)));
            index += on.size();
            // Copied into a final local so the lambda keeps this page's value.
            boolean titled = firstPage;
            pages.add(painter -> {
                if (titled) {
                    FoliosLayout.title(painter, title, 12);
                    if (description != null)
                        description.draw(painter, 12, 28);
                }
                int lineY = titled ? top : 12;
                for (Line line : on) {
                    line.draw().draw(painter, lineY, painter.contentRight());
                    lineY += line.height();
                }
            });
            firstPage = false;
        } while (index < lines.size());
        return pages;
    }

    /**
     * The same lines in a scrolling window on a single page, moved by the mouse
     * wheel a line at a time or by dragging the scrollbar. A list that fits is
     * returned as a plain page.
     */
    private List<FoliosPageElement.Laid> scrolled(Component title, IntFunction<List<Line>> laying) {
        FoliosLayout layout = session.layout();
        int top = 28;
        int room = layout.contentBottom() - top;
        List<Line> whole = laying.apply(layout.contentWidth());
        // A list that already fits keeps its full width and no scrollbar.
        if (whole.stream().mapToInt(Line::height).sum() <= room)
            return paged(title, null, whole);

        // Laid out again, narrower by the scrollbar and its gap.
        List<Line> lines = laying.apply(layout.contentWidth() - 4 - SCROLL_GAP);
        // Line tops, measured once.
        int[] offsets = new int[lines.size() + 1];
        for (int index = 0; index < lines.size(); index++)
            offsets[index + 1] = offsets[index] + lines.get(index).height();
        int total = offsets[lines.size()];
        int furthest = total - room;
        // Mutable cells held by the page's lambda, so the scroll position lasts as long as the
        // laid page is kept.
        float[] target = {0};
        // The eased offset, and the time of the last frame that moved it.
        float[] eased = {-1, 0};
        return List.of(painter -> {
            FoliosLayout.title(painter, title, 12);
            int right = painter.contentRight();
            int barX = right - 4;
            // First frame: start at the target.
            if (eased[0] < 0) { eased[0] = target[0]; eased[1] = Float.NaN; }
            // Glide toward the target, timed from the last frame that moved.
            if (eased[0] != target[0]) {
                float now = painter.time();
                if (Float.isNaN(eased[1]) || now < eased[1]) eased[1] = now; // first frame, or the clock went back
                // Closes the gap at 14 per second: a 20 ms frame moves 0.28 of the way, and after
                // about 71 ms it closes it all.
                eased[0] += (target[0] - eased[0]) * Math.min(1, (now - eased[1]) * 14);
                // Snaps when within 0.05 so the glide ends instead of creeping forever.
                if (Math.abs(target[0] - eased[0]) < 0.05f) eased[0] = target[0];
                eased[1] = eased[0] == target[0] ? Float.NaN : now;
            }
            float offset = eased[0];
            int windowTop = top - 2, windowBottom = top + room + 2;
            // The window is clipped clear of the scrollbar.
            int left = 10;
            painter.clip(left, windowTop, barX - 1 - left, windowBottom - windowTop, () -> {
                FoliosPainter masked = EdgeFadePainter.window(
                        painter, windowTop, windowBottom, Math.min(SCROLL_FADE, offset), Math.min(SCROLL_FADE, furthest - offset));
                masked.push();
                masked.translate(0, -offset);
                for (int index = 0; index < lines.size(); index++) {
                    int y = top + offsets[index];
                    // Lines entirely outside the window are skipped.
                    if (y + lines.get(index).height() - offset <= windowTop || y - offset >= windowBottom) continue;
                    lines.get(index).draw().draw(masked, y, barX - SCROLL_GAP);
                }
                masked.pop();
            });
            painter.scroll(12, top, right - 12, room, notches -> {
                // One notch is one line, counted from the line at the target.
                int at = 0;
                while (at < lines.size() && offsets[at] < target[0] - 0.5f) at++;
                // A positive notch goes up one line. Going down, it stops at a line that starts
                // below the target, or else moves past it. With tops 0, 23, 50 and the target at
                // 23: up gives 0, down gives 50, clamped to furthest.
                int next = notches > 0 ? Math.max(0, at - 1) : Math.min(lines.size(), offsets[at] > target[0] + 0.5f ? at : at + 1);
                target[0] = Math.max(0, Math.min(furthest, offsets[next]));
            });
            // The thumb is sized by room / total of the room, and is never under 8. A room of 100
            // over a total of 250 gives 40.
            int thumb = Math.max(SCROLL_PAD * 4, room * room / total);
            int travel = Math.max(1, room - thumb);
            // Scales a drag across the thumb's travel to the content's travel: with furthest 150
            // and travel 60, one pixel moves 2.5.
            boolean held = painter.drag(barX - 2, top, SCROLL_PAD * 4, room, (dx, dy) -> target[0] = Math.max(0, Math.min(furthest, target[0] + dy * furthest / travel)));
            // The thumb sits in proportion: at offset furthest it reaches the bottom of its
            // travel.
            Shapes.scrollbar(painter, barX, top, room, top + Math.round(travel * offset / (float) furthest), thumb, held);
        });
    }

    /** Tiles packed across lines, as many as fit the width. */
    private List<Line> gridLines(List<Row> rows, int width) {
        // As many 34-wide tiles as fit with 4-pixel gaps. Width 116 gives 3 across, each tile (116
        // - 8) / 3 = 36 wide, with no inset left over.
        int across = Math.max(1, (width + TILE_GAP) / (TILE_WIDTH + TILE_GAP));
        int tile = (width - (across - 1) * TILE_GAP) / across;
        int inset = (width - across * tile - (across - 1) * TILE_GAP) / 2;
        boolean bars = rows.stream().anyMatch(this::barred);
        // If any row carries a bar, every tile is made that tall, so a grid's rows line up.
        int tall = TILE_CARD + 3 + TILE_NAME + (bars ? 7 : 0);
        List<Line> lines = new ArrayList<>();
        for (int start = 0; start < rows.size(); start += across) {
            List<Row> on = rows.subList(start, Math.min(rows.size(), start + across));
            lines.add(new Line(tall + TILE_GAP, (painter, y, right) -> {
                for (int index = 0; index < on.size(); index++)
                    tile(painter, on.get(index), 12 + inset + index * (tile + TILE_GAP), y, tile, tall);
            }));
        }
        return lines;
    }

    private void tile(FoliosPainter painter, Row row, int x, int y, int width, int height) {
        FoliosPalette palette = painter.palette();
        // The hit box is 1 pixel wider than the tile on every side.
        boolean over = row.link != null && painter.action(x - 1, y - 1, width + 2, height + 2, null, () -> follow(row.link));
        if (over) {
            highlight(painter, x - 2, y - 2, x + width + 2, y + height + 2, FoliosPalette.alpha(palette.accent(), 42));
            // The tile holds only what always shows; hover tells the rest.
            FoliosCategory category = row.category != null ? book.category(row.category) : null;
            painter.tooltip(FoliosTooltips.of(row.label, category != null ? tabDetail(category, "") : null));
        }
        Shapes.panel(painter, x, y, x + width, y + TILE_CARD);
        int middle = x + width / 2;
        if (!row.icon.isEmpty()) {
            painter.push();
            painter.translate(middle - 8 * 1.5f, y + 3);
            painter.scale(1.5f);
            row.icon.draw(EdgeFadePainter.quiet(painter), 0, 0);
            painter.pop();
        } else {
            painter.push();
            painter.translate(middle - 5, y + 15 - 7);
            painter.scale(2.0f);
            painter.text(Component.literal("?"), 0, 0, palette.muted());
            painter.pop();
        }
        if (row.fresh.getAsBoolean())
            FoliosBar.sparkle(painter, x + width - FRESH + 1, y + 2, x * 0.037f, palette.accent() | 0xFF000000);
        Name name = fit(painter.font(), row.label, width - 2);
        int nameColor = row.link == null ? palette.muted() : over ? palette.heading() : palette.text();
        // The caption is centred vertically in its 16-pixel field under the plate.
        int nameY = y + TILE_CARD + 3 + (TILE_NAME - name.height()) / 2;
        for (int line = 0; line < name.lines().size(); line++) {
            FormattedCharSequence shown = name.lines().get(line);
            float wide = painter.font().width(shown) * name.scale();
            painter.push();
            painter.translate(middle - wide / 2, nameY + (name.lines().size() == 1 ? (1 - name.scale()) * 4 : line * Name.STEP));
            painter.scale(name.scale());
            painter.text(shown, 0, 0, nameColor);
            painter.pop();
        }
        // A tile shows a category's progress as a bar under the plate, not a count.
        if (row.category != null && book.showProgress() && row.link != null) {
            int[] read = progress(row.category);
            float progress = read[1] == 0 ? 0 : read[0] / (float) read[1];
            // A bar only shows when the category has more than one entry.
            if (read[1] > 1) QuestPageElement.stepped(painter, x + 2, y + height - 5, width - 4, progress, read[1], progress >= 1 ? 0xFF4CAF50 : palette.accent());
        }
    }

    /** Whether a row carries a progress bar: a category with progress shown, or a quest. */
    private boolean barred(Row row) {
        return (row.category != null && book.showProgress() && row.link != null) || !row.quest.isEmpty();
    }

    /** A row's height: taller with a bar, and taller again for each extra line of its name. */
    private int height(Row row, int contentWidth) {
        // A plain row is 23 high and a barred one 27; a two-line name adds 8, so a plain row with
        // one becomes 31.
        return (barred(row) ? BAR_ROW : ROW) + name(row, session.layout().font(), contentWidth).extra();
    }

    /**
     * A name fitted to its room: at full size, shrunk down to no less than
     * {@code SMALL}, or wrapped at {@code SMALL} to at most two lines, ending
     * in an ellipsis when cut.
     */
    private record Name(List<FormattedCharSequence> lines, float scale, boolean cut) {
        /** The most lines a name wraps to. */
        static final int MOST = 2;
        /** The smallest a name is shrunk to. */
        static final float SMALL = 0.75f;
        /** The step between wrapped lines. */
        static final int STEP = 8;

        /**
         * One line adds 0, two lines add 8.
         */
        int extra() { return (lines.size() - 1) * STEP; }

        /** The height a name of these lines paints. */
        int height() { return lines.size() == 1 ? 8 : lines.size() * STEP; }
    }

    private Name name(Row row, Font font, int contentWidth) {
        // The name's room is the content width less 30 and the count column, never under 10.
        int columns = 20 + 10 + countWidth(row, font);
        return fit(font, row.label, Math.max(10, contentWidth - columns));
    }

    private static Name fit(Font font, Component text, int room) {
        int width = font.width(text);
        // Three outcomes: fits at full size; fits at between 0.75 and 1, scaled exactly to the
        // room; or wrapped at 0.75. In a room of 100, a 120-wide name scales to about 0.83, and a
        // 200-wide name wraps at 133 unscaled pixels.
        if (width <= room) return new Name(List.of(text.getVisualOrderText()), 1, false);
        // If it fits at SMALL or larger, shrink to exactly the room instead of wrapping.
        if (width * Name.SMALL <= room) return new Name(List.of(text.getVisualOrderText()), room / (float) width, false);
        int across = (int) (room / Name.SMALL);
        List<FormattedText> parts = font.getSplitter().splitLines(text, across, Style.EMPTY);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int line = 0; line < Math.min(Name.MOST, parts.size()); line++) {
            // An ellipsis is added only on the second line, and only when the text would run to a
            // third.
            boolean last = line == Name.MOST - 1 && parts.size() > Name.MOST;
            FormattedText part = last ? FormattedText.composite(parts.get(line), FormattedText.of(" \u2026")) : parts.get(line);
            if (last && font.width(part) > across) // the " …" is measured too, or a long line widens its own column
                part = FormattedText.composite(font.substrByWidth(part, across - font.width("\u2026")), FormattedText.of("\u2026"));
            lines.add(Language.getInstance().getVisualOrder(part));
        }
        // cut is true only when lines were dropped, which is when the hover tooltip shows the full
        // name.
        return new Name(lines, Name.SMALL, parts.size() > Name.MOST);
    }

    /** The room a row's count column takes, with its gap. */
    private int countWidth(Row row, Font font) {
        Component count = count(row);
        return count == null ? 0 : font.width(count) + 4;
    }

    /** What sits on the right of a row: the note, a category's read count, or a quest's objectives done. */
    private @Nullable Component count(Row row) {
        if (row.note != null) {
            // A note is cut to one line.
            Font font = session.layout().font();
            if (font.width(row.note) <= NOTE_WIDTH) return row.note;
            // A long note is cut to 46 pixels, ellipsis included.
            return Component.literal(font.plainSubstrByWidth(row.note.getString(), NOTE_WIDTH - font.width("\u2026")) + "\u2026");
        }
        if (row.category != null && book.showProgress() && row.link != null) {
            int[] read = progress(row.category);
            return Component.literal(read[0] + "/" + read[1]);
        }
        if (row.quest.isEmpty()) return null;
        int done = 0;
        for (FoliosObjective objective : row.quest) if (objective.isDone(book)) done++;
        return done == row.quest.size() ? Component.literal("\u2714") : Component.literal(done + "/" + row.quest.size());
    }

    /** A plate with rounded corners behind what is pointed at. */
    private static void highlight(FoliosPainter painter, int x0, int y0, int x1, int y1, int argb) {
        painter.fill(x0 + 2, y0, x1 - 2, y0 + 1, argb);
        painter.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, argb);
        painter.fill(x0, y0 + 2, x1, y1 - 2, argb);
        painter.fill(x0 + 1, y1 - 2, x1 - 1, y1 - 1, argb);
        painter.fill(x0 + 2, y1 - 1, x1 - 2, y1, argb);
    }

    private void row(FoliosPainter painter, Row row, int y, int right) {
        FoliosPalette palette = painter.palette();
        int left = 12;
        int contentWidth = right - left;
        // The full row height, so that adjacent rows don't both get the rounded plate.
        int height = height(row, contentWidth);
        boolean over = row.link != null && painter.action(left - 2, y, right - left + 4, height - 1, null, () -> follow(row.link));
        if (over) highlight(painter, left - 2, y, right + 2, y + height - 1, FoliosPalette.alpha(palette.accent(), 42));
        // With a bar, the name sits at the top and the icon centres on the row.
        boolean barred = barred(row);
        Name name = name(row, painter.font(), contentWidth);
        // With a bar, the 16-pixel icon centres between y + 3 and y + height - 2: at height 27 it
        // sits at y + 6. Without one, it drops by half the name's extra lines.
        int iconY = barred ? (y + 3 + y + height - 2) / 2 - 8 : y + 2 + name.extra() / 2;
        // Without a bar, the name is centred on the icon's middle, y + 8.
        int textY = barred ? y + 3 : iconY + 8 - name.height() / 2;
        if (!row.icon.isEmpty()) {
            painter.push();
            painter.translate(left, iconY);
            row.icon.draw(row.category != null ? EdgeFadePainter.quiet(painter) : painter, 0, 0);
            painter.pop();
        } else {
            // A row with no icon still shows something where its icon goes,
            // so the rows line up.
            painter.centeredText(Component.literal("?"), left + 8, iconY + 4, palette.muted());
        }
        boolean fresh = row.fresh.getAsBoolean();
        // Room kept for the sparkle on the right.
        int textRight = right - (fresh ? FRESH : 0);
        // A category with progress shown and a quest get a count and a bar; a
        // note gets only its text.
        float progress = -1;
        int steps = 1;
        Component count = null;
        if (row.category != null && book.showProgress() && row.link != null) {
            int[] read = progress(row.category);
            count = count(row);
            progress = read[1] == 0 ? 0 : read[0] / (float) read[1];
            steps = read[1];
        } else if (!row.quest.isEmpty()) {
            progress = FoliosObjective.progress(book, row.quest);
            steps = row.quest.size();
            count = count(row);
        } else if (row.note != null) {
            count = count(row);
        }
        boolean complete = progress >= 1;
        if (count != null) {
            int width = painter.font().width(count);
            painter.text(count, textRight - width, textY, complete ? 0xFF3E8E41 : palette.muted());
            textRight -= width + 4;
        }
        int nameColor = row.link == null ? palette.muted() : over ? palette.heading() : palette.text();
        for (int line = 0; line < name.lines().size(); line++) {
            painter.push();
            painter.translate(left + 20, textY + (name.lines().size() == 1 ? (1 - name.scale()) * 4 : line * Name.STEP));
            painter.scale(name.scale());
            painter.text(name.lines().get(line), 0, 0, nameColor);
            painter.pop();
        }
        // A cut name shows in full on hover.
        if (name.cut() && painter.hovered(left + 20, textY, textRight - left - 20, name.height()))
            painter.tooltip(row.label);

        if (fresh) FoliosBar.sparkle(painter, right - FRESH + 3, textY, y * 0.037f, palette.accent() | 0xFF000000);

        if (progress >= 0) {
            QuestPageElement.stepped(painter, left + 20, textY + 11 + name.extra(), right - left - 21, progress, steps,
                    complete ? 0xFF4CAF50 : palette.accent());
        }

        // The divider starts 20 in, under the name rather than the icon.
        painter.fill(left + 8 + 12, y + height - 2, right, y + height - 1, FoliosPalette.alpha(palette.line(), 96));
    }

    /**
     * Draws a page's chrome: the close button, the page number and the turn
     * buttons.
     */
    public void chrome(FoliosPainter painter, Spot spot, boolean right, boolean pressable, @Nullable Runnable shut) {
        FoliosPalette palette = painter.palette();
        FoliosBook.Layout layout = book.layout();
        int width = painter.pageWidth();
        final int size = 11;

        if (right && shut != null) {
            int x = width - layout.closeX() - size, top = layout.closeY();
            boolean over = pressable && painter.action(x, top - 1, size, size + 1, Component.translatableWithFallback("folios.shut", "Close the book"), shut);
            Shapes.button(painter, x, top, Shapes.Icon.CLOSE, over);
        }

        FoliosPageElement.Laid laid = page(spot, right ? 1 : 0);
        if (laid == null) return;
        int bottom = painter.pageHeight();
        if (laid instanceof FoliosPageElement.SpreadHalf) {
            // A two-page panel has one number, set across the fold.
            Shapes.acrossFold(painter, Component.literal(String.valueOf(spot.page + 1)).getVisualOrderText(),
                    bottom - layout.numberY(), palette.muted(), right);
        } else {
            // Page numbers are 1-based and the right panel is spot.page + 1, so it shows spot.page
            // + 2.
            Component number = Component.literal(String.valueOf(spot.page + (right ? 2 : 1)));
            painter.text(number, width / 2 + layout.numberX() - (painter.font().width(number) - 1) / 2, bottom - layout.numberY(), palette.muted());
        }

        int y = bottom - layout.buttonY();
        // On the first spread the button only shows if there is history to go back to, matching
        // canTurn(-1).
        if (!right && (spot.page > 0 || !history.isEmpty())) {
            // On the first page this button goes back through history, like
            // Backspace and the side mouse button.
            boolean back = spot.page == 0;
            int x = layout.buttonX();
            Component tooltip = back ? Component.translatableWithFallback("folios.back", "Back") : Component.translatableWithFallback("folios.previous", "Previous page");
            boolean over = pressable && painter.action(x, y - 1, size, size + 1, tooltip, () -> turn(-1));
            if (over) painter.tooltip(FoliosTooltips.of(tooltip, back ? Component.translatableWithFallback("folios.tip.back", "Backspace or the side mouse button") : Component.translatableWithFallback("folios.tip.turn", "Arrow keys or the mouse wheel")));
            Shapes.button(painter, x, y, back ? Shapes.Icon.BACK : Shapes.Icon.PREVIOUS, over);
        } else if (right && spot.page + 2 < chapter(spot.chapter).size()) {
            int x = width - layout.buttonX() - size;
            Component next = Component.translatableWithFallback("folios.next", "Next page");
            boolean over = pressable && painter.action(x, y - 1, size, size + 1, next, () -> turn(1));
            if (over) painter.tooltip(FoliosTooltips.of(next, Component.translatableWithFallback("folios.tip.turn", "Arrow keys or the mouse wheel")));
            Shapes.button(painter, x, y, Shapes.Icon.NEXT, over);
        }
    }

    /** A tab's colour, from a held state rather than a measured position. */
    public int tabColor(@Nullable FoliosCategory category, FoliosPalette palette, boolean here, boolean hovered) {
        // A hovered tab counts as 0.55 out.
        return tabColor(category, palette, here ? 1 : hovered ? 0.55f : 0);
    }

    /** A tab's colour at how far out it is: the chapter's own colour or the book's accent, lightened past fully out and pulled toward the cover when in. */
    public int tabColor(@Nullable FoliosCategory category, FoliosPalette palette, float out) {
        // A negative category colour means none, so the book's accent is used; both are forced
        // opaque.
        int base = category != null && category.color() >= 0 ? 0xFF000000 | category.color() : palette.accent() | 0xFF000000;
        float t = Math.max(0, out);
        // Past fully out it lightens toward white.
        if (t > 1) return FoliosPalette.mix(base, 0xFFFFFFFF, 0.30f * (t - 1));
        // Further in, more of the cover's colour.
        return FoliosPalette.mix(base, 0xFF000000 | book.cover(), 0.40f * (1 - t));
    }

    /** The detail line a tab's tooltip shows, or nothing: for a category, how many of its entries are read. */
    public @Nullable Component tabDetail(@Nullable FoliosCategory category, String part) {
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

    /** The key a browsing page is found under — one place it is derived, so tabs and the reader cannot disagree. */
    public static String tabKey(@Nullable FoliosCategory category, String part) {
        return category != null ? "category:" + category.id() : part;
    }

    /** Read entries and total open ones, of a category or of the whole book. */
    public int[] progress(@Nullable String category) {
        int read = 0, total = 0;
        for (FoliosEntry entry : book.entries().values()) {
            // && binds tighter than ||: an entry is skipped when it belongs to another category or
            // is not open. A null category counts the whole book.
            if (category != null && !entry.category().equals(category) || !entry.isOpen()) continue;
            // Entries of a missing or locked category don't count.
            FoliosCategory owner = book.category(entry.category());
            // An entry whose category is missing or locked counts toward neither total.
            if (owner == null || !owner.isOpen()) continue;
            total++;
            if (memory.isRead(entry.id())) read++;
        }
        return new int[]{read, total};
    }

    // --- movement --------------------------------------------------------

    /** Whether a turn in this direction goes anywhere. */
    public boolean canTurn(int direction) {
        // Matches when chrome shows the back and previous buttons.
        if (direction < 0) return spot.page > 0 || !history.isEmpty();
        return spot.page + 2 < chapter(spot.chapter).size();
    }

    /** Turns a spread, going back through history at the front. */
    public void turn(int direction) {
        if (!canMove()) return;
        if (direction < 0 && spot.page == 0) {
            back();
            return;
        }
        int page = spot.page + direction * 2;
        // A forward turn needs the next spread's left page to exist: with 5 pages, page 4 stops
        // here.
        if (page < 0 || page >= chapter(spot.chapter).size()) return;
        moveTo(new Spot(spot.chapter, page), direction > 0);
    }

    /** Turns straight to the spread holding a page of this chapter. */
    public void turnTo(int page) {
        if (!canMove() || page == spot.page || page < 0 || page >= chapter(spot.chapter).size()) return;
        moveTo(new Spot(spot.chapter, even(page)), page > spot.page);
    }

    /** Turns back to the page that opened this one. */
    public void back() {
        if (history.isEmpty() || !canMove()) return;
        moveTo(history.pop(), false);
    }

    /** Opens something from a page and keeps the way back to where you were. */
    public void go(Spot next) {
        if (next.equals(spot) || !canMove()) return;
        // Moving from one search to another keeps the way back to where the
        // search started, not to the previous search.
        if (!spot.chapter.startsWith("search:") || !next.chapter.startsWith("search:")) history.push(spot);
        // push adds at the front, so removeLast drops the oldest; at most 64 steps back are kept.
        if (history.size() > 64) history.removeLast();
        moveTo(next, true);
    }

    private void moveTo(Spot next, boolean forward) {
        // An entry counts as read as soon as it is turned to.
        if (next.chapter.startsWith("entry:")) memory.markRead(next.chapter.substring("entry:".length()));
        leaf(next, forward);
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
    }

    /** Moves to a new spot and starts the turn of the page. */
    private void leaf(Spot next, boolean forward) {
        Spot from = spot;
        spot = next;
        // The panels on both sides are captured now, under the current session, so the turn can
        // play out from them.
        flip = new Flip(page(from, 0), page(from, 1), page(next, 0), page(next, 1), forward, FoliosClock.millis(), from, next);
    }

    /**
     * Moves the book somewhere without the page-turn sound and without touching
     * history. Turning backward within a chapter flips backward.
     */
    public void moveAlong(Spot next) {
        if (next.equals(spot)) return;
        // Moving to another chapter always turns forward; within a chapter, a lower page turns
        // backward.
        leaf(next, !next.chapter.equals(spot.chapter) || next.page > spot.page);
    }

    /** How far the current turn has got, from 0 to 1; 1 when there is none. */
    public float flipProgress() {
        if (flip == null) return 1.0f;
        float progress = (FoliosClock.millis() - flip.start()) / FLIP_MILLIS;
        if (progress >= 1.0f) {
            // The reveal is measured from the moment the page landed, not from the press.
            revealAt = flip.start() + (long) FLIP_MILLIS;
            flip = null;
            return 1.0f;
        }
        return progress;
    }

    // --- the rest of the book -------------------------------------------

    public void home() {
        go(new Spot("home", 0));
    }

    public void category(String id) {
        go(new Spot("category:" + id, 0));
    }

    /** Opens the results page for a query; a search from a results page replaces it. */
    public void search(String query) {
        Spot next = new Spot("search:" + query.strip(), 0);
        if (spot.chapter.startsWith("search:")) {
            // A new query replaces the results in place, with no turn and no history step, and
            // restarts the reveal.
            if (!next.equals(spot)) { spot = next; reveal(); }
            return;
        }
        go(next);
    }

    public void bookmarks() {
        go(new Spot("bookmarks", 0));
    }

    public void index() {
        go(new Spot("index", 0));
    }

    public boolean hasHistory() {
        return !history.isEmpty();
    }
    // --- notes, links and marks ------------------------------------------

    /** A note clicked, pinned until something else is clicked. */
    public @Nullable FoliosPopup pinned() {
        return pinned;
    }

    public void unpin() {
        pinned = null;
    }

    /**
     * Mentions what you are reading: the front of the book, or the page of the
     * entry on the given side.
     *
     * @return {@code false} when the chapter cannot be mentioned
     */
    public boolean mention(boolean right) {
        if (spot.chapter.equals("home")) { FoliosMentions.mention(book.id(), null); return true; }
        if (!spot.chapter.startsWith("entry:")) return false;
        int laid = spot.page + (right ? 1 : 0);
        // The location is asked of the session from the chosen page of the spread.
        if (laid >= chapter(spot.chapter).size()) laid = spot.page; // a last lonely page faces itself
        FoliosMentions.mention(book.id(), session.location(spot.chapter.substring("entry:".length()), laid));
        return true;
    }

    @Override
    public void follow(String link) {
        FoliosLinks.Found found = FoliosLinks.find(link);
        if (found != null) {
            // A found link that is open and whose press does nothing shows its note pinned
            // instead.
            if (found.kind().isOpen(book, found.target()) && !found.kind().press(book, found.target()))
                pinned = session.popup(link);
            return;
        }
        if (link.startsWith("bookmark:")) {
            // bookmark:entry#page — the fragment carries the marked page.
            int hash = link.lastIndexOf('#');
            open(new FoliosBook.Location(link.substring("bookmark:".length(), hash),
                    Integer.parseInt(link.substring(hash + 1))));
            return;
        }

        FoliosSession.Target target = session.resolve(link);
        if (target == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (target.url() != null) ConfirmLinkScreen.confirmLinkNow(minecraft.gui.screen(), target.url());
        else if (target.category() != null) category(target.category());
        else if (target.entry() != null) {
            // Links can name any page; the spread opens at the left page that holds it.
            go(new Spot("entry:" + target.entry(), even(target.page())));
            flash(target.entry(), target.marker());
        }
    }

    /** Opens an entry at a location, lighting up the element there if one is named. */
    @Override
    public void open(FoliosBook.Location location) {
        go(new Spot("entry:" + location.entry(), even(session.pageOf(location))));
        if (location.element() >= 0) flash(location.entry(), FoliosSession.elementMarker(location));
    }

    // --- reflection ------------------------------------------------------

    /** The bookmarkable place, or null outside an entry. */
    @Override
    public FoliosBook.@Nullable Location here() {
        // Found from the spread's left page.
        return spot.chapter.startsWith("entry:") ? session.location(spot.chapter.substring("entry:".length()), spot.page) : null;
    }

    public @Nullable FoliosEntry entry() {
        return spot.chapter.startsWith("entry:") ? book.entry(spot.chapter.substring("entry:".length())) : null;
    }

    /** The one that owns the page you are on, whichever way you got to it. */
    public @Nullable FoliosCategory category() {
        if (spot.chapter.startsWith("category:")) return book.category(spot.chapter.substring("category:".length()));
        FoliosEntry entry = entry();
        return entry != null ? book.category(entry.category()) : null;
    }

    /** Writes the reading position out: the place in an entry, or the browsing chapter and page, to resume from next time. */
    public void save() {
        FoliosBook.Location here = here();
        if (here != null) memory.setLast(here);
        // Any chapter outside an entry resumes by chapter name (bookmarks,
        // the index, a category). Search results do not.
        boolean other = here == null && !spot.chapter.startsWith("search:");
        // A search is never resumed: its chapter is saved as null and its page as 0.
        memory.setLastSpread(other ? spot.chapter : null, other ? spot.page : 0);
        // Outside an entry, the entry location is cleared so the browsing chapter is what reopens.
        if (here == null && other) memory.setLast(null);
        memory.save();
    }
}
