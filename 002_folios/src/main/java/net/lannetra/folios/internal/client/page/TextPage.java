package net.lannetra.folios.internal.client.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;

import net.lannetra.folios.api.client.FoliosLock;
import net.lannetra.folios.api.client.FoliosObjective;
import net.lannetra.folios.api.client.page.FoliosAlign;
import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosLayout.Flow;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPageElements;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosStack;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.FoliosLibrary;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.paint.ObscuredPainter;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

import org.jspecify.annotations.Nullable;

/**
 * A text page: a title, a paragraph of flowing text, and the elements that follow -- or a single
 * element laid on a page of its own.
 *
 * @param title    the page's title, if any
 * @param text     the page's body text
 * @param elements the page's elements, each with its own settings and an optional observed block,
 *                 in order
 * @param settings the page's layout, applied to the body and every element below it; what it
 *                 leaves unset comes from the book's layout
 * @param single   this page holds a single element and nothing else
 * @param observed this page's observed block, whose rows follow the page's text
 */
public record TextPage(
        Optional<String> title,
        String text,
        List<TextPage.Item> elements,
        ElementLayout settings,
        boolean single,
        @Nullable Observed observed
) implements FoliosPageElement {
    /** One element on the page, with its own layout. */
    public record Item(FoliosPageElement element, ElementLayout settings, @Nullable Observed observed, @Nullable String marker, FoliosLock lock) {
        public Item(FoliosPageElement element, ElementLayout settings, @Nullable Observed observed) {
            this(element, settings, observed, null, FoliosLock.NONE);
        }
    }

    /** Reads one element -- {@code {"type": ...}}, or a bare string of text. */
    private static final Codec<Item> ELEMENT = ExtraCodecs.JSON.comapFlatMap(
            TextPage::element, item -> new JsonObject());

    /**
     * Only the title, the text and up to 64 elements are read here; the layout, the single flag
     * and the observed block start empty, and with() supplies the layout and observed block
     * afterwards.
     */
    public static final MapCodec<TextPage> CODEC = RecordCodecBuilder.mapCodec(page -> page.group(
            FoliosText.CODEC.optionalFieldOf("title").forGetter(TextPage::title),
            FoliosText.CODEC.optionalFieldOf("text", "").forGetter(TextPage::text),
            ELEMENT.listOf(0, 64).optionalFieldOf("elements", List.of()).forGetter(TextPage::elements)
        ).apply(page, (title, text, elements) -> new TextPage(title, text, elements, ElementLayout.NONE, false, null)));

    /** A page holding a single element. */
    public static TextPage single(FoliosPageElement element, ElementLayout settings, @Nullable Observed observed) {
        return new TextPage(Optional.empty(), "", List.of(new Item(element, settings, observed)), ElementLayout.NONE, true, null);
    }

    /** This page with the given settings and observed block. */
    public TextPage with(ElementLayout settings, @Nullable Observed observed) {
        return new TextPage(this.title, this.text, this.elements, settings, this.single, observed);
    }

    /// Folds the observed block into the flowed text -- its rows after the words, a blank line
    /// between.
    private static String with(String text, @Nullable Observed observed) {
        if (observed == null) return text;
        String rows = observed.text();
        if (rows.isEmpty()) return text;
        return text.isEmpty() ? rows : text + "\n\n" + rows;
    }

    /// Reads one element: an object with a `type` naming a registered element codec, or a bare
    /// string of text.
    private static DataResult<Item> element(JsonElement json) {
        JsonObject object;
        if (json.isJsonPrimitive()) {
            object = new JsonObject();
            object.addProperty("text", json.getAsString());
        } else if (json.isJsonObject()) {
            object = json.getAsJsonObject();
        } else {
            return DataResult.error(() -> "an element is an object with a type, or a string of text");
        }
        // A missing type means a text element, so a bare string wrapped as {"text": ...} above
        // reads as text.
        Identifier type = FoliosPageElements.id(object.has("type") ? object.get("type").getAsString() : "text");
        MapCodec<? extends FoliosPageElement> codec = FoliosPageElements.get(type);
        if (codec == null) return DataResult.error(() -> "no element type " + type);
        // The element codec parses the whole object, so the element's own fields share it with the
        // marker, the layout, the observed block and the lock read below.
        return codec.codec().parse(JsonOps.INSTANCE, object).flatMap(page -> {
            if (page.spread()) return DataResult.error(() -> "a spread is a page of its own, not an element");
            // Elements don't nest: a text element can't carry elements of its own.
            if (page instanceof TextPage text && !text.elements.isEmpty())
                return DataResult.error(() -> "an element can't have elements of its own");

            String marker = object.has("marker") ? object.get("marker").getAsString() : null;
            // The layout read here describes only this element; lay() fills its unset values from
            // the page's settings.
            return DataResult.success(new Item(page, ElementLayout.read(object, "A " + type + " element"), Observed.read(object), marker, FoliosLock.read(object, FoliosLibrary.reading())));
        });
    }

    @Override
    public List<Laid> lay(FoliosLayout page) {
        // The page's own settings first, then the book's layout for anything they leave unset.
        ElementLayout laid = this.settings.or(FoliosLibrary.layoutOf(page.book().id()));
        FoliosIcon icon = page.titleIcon();
        List<Group> groups = new ArrayList<>();
        Optional<String> heading = this.title;
        @Nullable FoliosAlign titleAlign = laid.titleAlign();

        // single() always builds a page with exactly one element, so getFirst() has one to take.
        if (this.single) {
            Item item = this.elements.getFirst();
            ElementLayout layout = item.settings().or(laid);
            page.alignment(layout.alignment());

            // Capture the element's single-column lay so it can be set like any other group.
            List<Flow> flows = page.capture(item.element());
            if (flows.isEmpty()) {
                // An element that can't be captured lays itself out directly.
                page.alignment(null);
                return item.element().lay(page);
            }

            // The captured element's own title becomes the page's heading.
            Flow head = flows.getFirst();
            if (head.title() != null && !head.title().isEmpty()) {
                heading = Optional.of(head.title());
                flows = new ArrayList<>(flows);
                // The title is cleared in the flow, so it is drawn once, as the page heading, and
                // not again inside the group.
                flows.set(0, new Flow(null, head.reserved(), head.text(), head.part()));
            }
            titleAlign = layout.titleAlign();
            groups.add(group(page, layout, flows, item.observed()));
            page.alignment(null);
            // From here on the element's merged layout stands for the page, so set() anchors by
            // the element's anchor.
            laid = layout;
        } else if (this.elements.isEmpty()) {
            // Bare words flow as usual, unless an anchor, a title alignment or a box asks for
            // them to be set as a group.
            String text = with(this.text, this.observed);
            page.alignment(laid.alignment());
            // The words are flowed first. When no placement is asked for, this flow is the result;
            // otherwise it is dropped and the words are set again as a group.
            List<Laid> laidPages = page.flow(this.title.orElse(null), 0, text, null);
            page.alignment(null);
            // && binds tighter than ||, so an explicit height alone makes the text boxed.
            boolean boxed = laid.overflow() != null && laid.overflow() != ElementLayout.Overflow.FLOW
                    || laid.height() != null;
            boolean placed = laid.anchor() != null && laid.anchor() != ElementLayout.Anchor.TOP
                    || laid.titleAlign() != null || boxed;
            if (laidPages.isEmpty() || !placed) return laidPages;
            page.alignment(laid.alignment());
            if (!text.isEmpty()) groups.add(new Group(laid, List.of(Words.of(page, text))));
            page.alignment(null);
        } else {
            // The lead text under the page's settings, then each element under its own.
            String text = with(this.text, this.observed);
            if (!text.isEmpty()) {
                page.alignment(laid.alignment());
                groups.add(new Group(laid, List.of(Words.of(page, text))));
            }

            // The page's title carries the icon; the elements' headings carry none.
            page.titleIcon(FoliosIcon.NONE);
            for (int index = 0; index < this.elements.size(); index++) {
                Item item = this.elements.get(index);
                // A hidden element is skipped, but the index still counts it, so "@" marks number
                // the elements list, not the shown elements.
                if (!item.lock().isVisible()) continue;
                ElementLayout current = item.settings().or(laid);
                page.alignment(current.alignment());
                Group group;
                // An open lock lays the element for real; a shut one shows the lock instead.
                if (item.lock().isOpen()) {
                    List<Flow> flows = page.capture(item.element());
                    if (flows.isEmpty()) {
                        Folios.LOGGER.warn("A page's element ({}) lays itself out in a way an element can't be", item.element().getClass().getSimpleName());
                    }
                    group = group(page, current, flows, item.observed());
                } else {
                    // A shut lock lays a panel instead of the element. The bottom is passed so the
                    // panel can fill the rest of the page.
                    group = locked(page, current, item.element(), item.lock(), index, page.contentBottom());
                }
                // The element is marked by its index and by its own marker, if it has one.
                List<String> marks = new ArrayList<>();
                // For example, the third element gets "@2", plus its marker if it has one.
                marks.add("@" + index);
                if (item.marker() != null) marks.add(item.marker());
                groups.add(group.marked(marks));
            }
            page.alignment(null);
            page.titleIcon(icon);
        }

        return set(page, heading, icon, titleAlign, groups, laid.anchor(), page.contentBottom());
    }

    /// An element behind a shut lock: its heading, obscured as far as the lock lets one peek, over
    /// a locked panel filling the rest of the page.
    private static Group locked(FoliosLayout page, ElementLayout layout, FoliosPageElement element, FoliosLock lock, int index, int pageBottom) {
        List<Piece> pieces = new ArrayList<>();
        // The element is only laid when any of it shows through.
        List<Piece> part = lock.peek() > 0f ? group(page, layout, page.capture(element), null).pieces() : List.of();
        FoliosPageElement.Part found = null;
        for (Piece piece : part)
            if (piece instanceof Fixed fixed && fixed.heading()) { found = fixed.part(); break; }
        FoliosPageElement.Part title = found;

        FoliosPageElement.Part heading = (painter, y) -> {
            // title is read when drawing, so a lock with nothing to peek at draws an empty heading
            // strip of HEADING height.
            if (title != null) title.draw(new ObscuredPainter(painter, lock.peek()), y);
        };
        pieces.add(new Fixed(HEADING, heading, true));

        // The panel fills the page below the heading and its gap. For example, a bottom of 200
        // gives 200 - 12 - 16 - 6 = 166.
        int under = pageBottom - TOP - HEADING - GAP;
        FoliosPageElement.Part body = part.isEmpty() ? null : (painter, y) -> {
            int at = y;
            for (Piece piece : part) {
                if (piece instanceof Fixed fixed) {
                    // Headings are skipped without advancing, since the captured heading already
                    // stands above the panel.
                    if (fixed.heading()) continue;
                    fixed.part().draw(painter, at);
                } else if (piece instanceof Words words) {
                    words.text().draw(painter, 12, at);
                }
                at += piece.height() + GAP;
            }
        };
        pieces.add(new Fixed(under, (painter, y) -> Locked.over(painter, y, under, body, lock, index)));
        return new Group(layout, pieces);
    }

    /// Turns one element's captured single-column lay into a group, carrying the element's observed
    /// rows after its text.
    private static Group group(FoliosLayout page, ElementLayout settings, List<Flow> flows, @Nullable Observed observed) {
        List<Piece> pieces = new ArrayList<>();
        for (Flow flow : flows) {
            if (flow.title() != null && !flow.title().isEmpty()) {
                String title = flow.title();
                FoliosAlign align = settings.titleAlign();
                pieces.add(new Fixed(HEADING, (painter, y) -> FoliosLayout.title(painter, FoliosText.inline(title), y, FoliosIcon.NONE, align), true));
            }
            // A part with no reserved height takes no room, so it is dropped.
            if (flow.part() != null && flow.reserved() > 0)
                pieces.add(new Fixed(flow.reserved(), flow.part()));
            if (flow.text() != null && !flow.text().isEmpty())
                pieces.add(Words.of(page, flow.text()));
        }
        // The observed rows join the element's last words with a blank line between; alone, they
        // stand as words of their own.
        String rows = observed != null ? observed.text() : "";
        if (!rows.isEmpty()) {
            // The rows are joined only when the last piece is words and the last flow carries
            // text. That piece is rebuilt from the flow's raw text so the joined words wrap as one
            // block.
            if (!pieces.isEmpty() && pieces.getLast() instanceof Words
                    && !flows.isEmpty() && flows.getLast().text() != null) {
                pieces.set(pieces.size() - 1, Words.of(page, flows.getLast().text() + "\n\n" + rows));
            } else {
                pieces.add(Words.of(page, rows));
            }
        }
        return new Group(settings, pieces);
    }

    /// One laid piece: where it stands on its page and how it draws.
    private record Placed(int y, int height, FoliosPageElement.Part part) {}

    /// The cursor over the pages being set.
    private static final class Setter {
        /**
         * There is always at least one page, and page is always the last of pages.
         */
        final List<List<Placed>> pages = new ArrayList<>();
        List<Placed> page = new ArrayList<>();
        final int bottom;
        /**
         * y is the bottom of the last thing put on the current page, or the top of the room when
         * fresh.
         */
        int y = TOP;
        /// Whether nothing stands on the page yet, so the next piece needs no gap above it.
        boolean fresh = true;

        Setter(int bottom) {
            this.bottom = bottom;
            this.pages.add(this.page);
        }

        /// Where the next piece starts: the page's top, or a gap under what stands.
        int next() { return this.fresh ? this.y : this.y + GAP; }
        void newPage() { this.page = new ArrayList<>(); this.pages.add(this.page); this.y = TOP; this.fresh = true; }
        void put(int at, int height, FoliosPageElement.Part part) {
            this.page.add(new Placed(at, height, part));
            // Putting moves the cursor to the piece's bottom and ends the page's freshness.
            this.y = at + height;
            this.fresh = false;
        }
    }

    /// A piece to set: a fixed-height part, or a block of words that can split across pages.
    private sealed interface Piece permits Fixed, Words { int height(); }
    private record Fixed(int height, FoliosPageElement.Part part, boolean heading) implements Piece {
        Fixed(int height, FoliosPageElement.Part part) { this(height, part, false); }
    }
    /// A block of words: the measured text, and a way to lay the same words again at another
    /// width.
    private record Words(FoliosText text, IntFunction<FoliosText> relay) implements Piece {
        /// A block of words laid under the layout's alignment.
        static Words of(FoliosLayout layout, String raw) {
            Font font = layout.font();
            FoliosAlign align = layout.alignment();
            return new Words(layout.text(raw), inset -> FoliosText.of(font, raw, inset, align));
        }
        @Override public int height() { return this.text.height(); }
    }

    /// One element's pieces under its settings, with the marks that locate it.
    private record Group(ElementLayout settings, List<Piece> pieces, List<String> marks) {
        Group(ElementLayout settings, List<Piece> pieces) { this(settings, pieces, List.of()); }
        Group marked(List<String> marks) { return new Group(this.settings, this.pieces, List.copyOf(marks)); }
        /// The group's natural height: its pieces and the gaps between them.
        int height() {
            int height = 0;
            for (Piece piece : this.pieces) height += piece.height();
            // For example, pieces of 16, 30 and 20 give 66 + 2 * 6 = 78. An empty group is 0.
            return height + GAP * Math.max(0, this.pieces.size() - 1);
        }
    }

    /// Sets the heading and the groups down the pages, shifts each page's content for the anchor,
    /// and records where each mark landed.
    private static List<Laid> set(FoliosLayout layout, Optional<String> title, FoliosIcon icon, @Nullable FoliosAlign titleAlign, List<Group> groups, ElementLayout.@Nullable Anchor anchor, int bottom) {
        Setter setter = new Setter(bottom);
        if (title.isPresent() && !title.get().isEmpty()) {
            String heading = title.get();
            setter.page.add(new Placed(setter.y, TITLE, (painter, py) ->
                    FoliosLayout.title(painter, FoliosText.inline(heading), py, icon, titleAlign)));
            // fresh stays true after the title, so the first group sits right under it with no
            // gap.
            setter.y += TITLE;
        }

        // Where each mark's group landed: its page and its vertical extent on it.
        record Span(int page, int top, int bottom) {}
        Map<String, Span> spans = new LinkedHashMap<>();
        for (Group group : groups) {
            int page = setter.pages.size() - 1;
            int before = setter.page.size();
            int at = setter.next();
            place(setter, group);
            // If nothing landed on the page it started on, the group begins at the next page's top.
            boolean here = setter.pages.get(page).size() > before;
            // When the group pushed everything to a new page, it starts on the page after. That
            // index is capped at the last page, for a group that put nothing at all.
            int start = here ? page : Math.min(page + 1, setter.pages.size() - 1);
            int top = here ? at : TOP;
            int end = top;
            List<Placed> shown = setter.pages.get(start);
            // Only the starting page is measured, so a group that runs on over several pages is
            // marked by its first page's part.
            for (int i = here ? before : 0; i < shown.size(); i++)
                end = Math.max(end, shown.get(i).y() + shown.get(i).height());
            // putIfAbsent keeps the first group to carry a mark. A later element with the same
            // marker leaves it pointing at the first.
            for (String mark : group.marks()) spans.putIfAbsent(mark, new Span(start, top, Math.min(end, bottom)));
        }

        // Empty pages are dropped, except that there is always at least one.
        List<Laid> laid = new ArrayList<>();
        // A dropped page maps to the index the next laid page will take. Trailing dropped pages
        // are capped to the last laid page below.
        int[] laidOf = new int[setter.pages.size()];
        int[] shifts = new int[setter.pages.size()];
        for (int index = 0; index < setter.pages.size(); index++) {
            List<Placed> shown = setter.pages.get(index);
            laidOf[index] = laid.size();
            // The first page is kept even when empty, so the list is never empty.
            if (!shown.isEmpty() || laid.isEmpty()) {
                // Content short of the room sinks to the bottom or the middle as a whole.
                int shift = 0;
                if (anchor != null && anchor != ElementLayout.Anchor.TOP && !shown.isEmpty()) {
                    int used = 0;
                    for (Placed one : shown) used = Math.max(used, one.y() + one.height());
                    // The shift comes from each page's own lowest bottom. For example, with a
                    // bottom of 200 and content ending at 140, CENTER shifts by 30 and BOTTOM by
                    // 60.
                    shift = Math.max(0, bottom - used) / (anchor == ElementLayout.Anchor.CENTER ? 2 : 1);
                }
                shifts[index] = shift;
                // The shift is copied into a final local so the drawing lambda can capture it.
                int down = shift;
                laid.add(painter -> {
                    for (Placed piece : shown) piece.part().draw(painter, piece.y() + down);
                });
            }
        }
        // The marks are recorded against the laid pages, shifted as those pages draw.
        for (Map.Entry<String, Span> mark : spans.entrySet()) {
            Span span = mark.getValue();
            int down = shifts[span.page()];
            layout.mark(mark.getKey(), new FoliosLayout.Mark(
                    Math.min(laidOf[span.page()], laid.size() - 1),
                    span.top() + down, span.bottom() + down));
        }
        return laid;
    }

    /// Places one group according to its height and overflow settings.
    private static void place(Setter setter, Group group) {
        ElementLayout settings = group.settings();
        ElementLayout.Height height = settings.height();
        ElementLayout.Overflow mode = settings.overflowOrFlow();

        int at = setter.next();
        int natural = group.height();
        int full = setter.bottom - TOP;
        // auto keeps a group that fits a whole page together, and flips one that doesn't.
        if (mode == ElementLayout.Overflow.AUTO)
            mode = natural <= full ? ElementLayout.Overflow.KEEP : ElementLayout.Overflow.FLIP;
        boolean reserved = height != null && height.kind() != ElementLayout.Height.Kind.FIT;
        // The group fits in the room left on the current page.
        if (natural <= setter.bottom - at) {
            // A fitting group flows as is, or fills a reserved box, placed within it by its anchor.
            if (!reserved) { flow(setter, group.pieces()); return; }
            // A sized box takes its pixels out of a full page's height; an unsized one takes the
            // rest of this page.
            int box = height.sized() ? height.pixels(full) : setter.bottom - at;
            // A box too big for what remains moves to a new page, unless nothing stands on this
            // one yet. FILL then grows to the new page's whole room.
            if (box > setter.bottom - at && !setter.fresh) {
                setter.newPage();
                at = setter.y;
                if (height.kind() == ElementLayout.Height.Kind.FILL) box = setter.bottom - at;
            }
            box = Math.min(box, setter.bottom - at);
            // fresh is set so flow() adds no gap above the content's anchored start.
            setter.y = at + offset(settings.anchor(), box - natural);
            setter.fresh = true;
            flow(setter, group.pieces());
            // The cursor ends at the box's bottom whatever the content's height, so the next group
            // sits under the box.
            setter.y = at + box;
            setter.fresh = false;
            return;
        }
        // From here on the group doesn't fit where it stands.
        switch (mode) {
            case KEEP -> {
                // A group taller than a whole page still flows across pages after the break.
                if (!setter.fresh) setter.newPage();
                flow(setter, group.pieces());
            }
            case FLIP -> flip(setter, group);
            case SCROLL -> scroll(setter, group);
            default -> flow(setter, group.pieces());
        }
    }

    /// Where content shorter than its room starts for the anchor: the top, the middle of the
    /// spare room, or the bottom.
    private static int offset(ElementLayout.@Nullable Anchor anchor, int spare) {
        // Spare room of zero or less gives no offset, so content that overflows is never moved
        // upward.
        if (anchor == null || spare <= 0) return 0;
        return switch (anchor) {
            case TOP -> 0;
            // For example, 21 spare pixels centre at 10.
            case CENTER -> spare / 2;
            case BOTTOM -> spare;
        };
    }

    /// Flows pieces down the pages: fixed pieces move whole to a new page when they don't fit,
    /// words split across pages.
    private static void flow(Setter setter, List<Piece> pieces) {
        int full = setter.bottom - TOP;
        for (int i = 0; i < pieces.size(); i++) {
            Piece piece = pieces.get(i);
            int at = setter.next();
            int keep = 0;
            // A heading keeps with the start of what follows it.
            if (piece instanceof Fixed heading && heading.heading() && i + 1 < pieces.size()) {
                Piece next = pieces.get(i + 1);
                // The heading needs room for the gap and either the next fixed piece or up to 20
                // pixels of the next words. For example, a 16-pixel heading before 50 pixels of
                // words keeps 26 pixels below it.
                keep = GAP + (next instanceof Fixed whole ? whole.height() : Math.min(((Words) next).text().height(), 20));
            }
            switch (piece) {
                case Fixed fixed -> {
                    // A fresh page never breaks, so a piece taller than a page stands alone
                    // instead of pushing forever.
                    if (!setter.fresh && at + fixed.height() + keep > setter.bottom) {
                        setter.newPage();
                        at = setter.y;
                    }
                    setter.put(at, fixed.height(), fixed.part());
                }
                case Words words -> {
                    // The first chunk takes the room left on this page, the rest whole pages.
                    List<FoliosText> split = words.text().split(Math.max(0, setter.bottom - at), full);
                    for (int chunk = 0; chunk < split.size(); chunk++) {
                        FoliosText part = split.get(chunk);
                        if (chunk > 0) {
                            setter.newPage();
                            at = setter.y;
                        }
                        // An empty chunk still moves to a new page when it isn't the first. Pages
                        // left empty are dropped in set().
                        if (!part.isEmpty())
                            setter.put(at, part.height(), (painter, py) -> part.draw(painter, 12, py));
                    }
                }
            }
        }
    }

    /// Shows a group's one block of words as pages in a frame, turned with a pager below it. The
    /// pieces ahead of the words stand above the frame; a group with no words or several blocks
    /// of them flows instead.
    private static void flip(Setter setter, Group group) {
        List<Piece> pieces = group.pieces();
        int words = -1;
        for (int i = 0; i < pieces.size(); i++) {
            if (!(pieces.get(i) instanceof Words)) continue;
            // A second block of words means the group flows as usual.
            if (words >= 0) { flow(setter, pieces); return; }
            words = i;
        }
        if (words < 0) { flow(setter, pieces); return; }
        ElementLayout settings = group.settings();

        int fixed = 0;
        // Each piece ahead of the words counts its gap as well.
        for (int i = 0; i < words; i++) fixed += pieces.get(i).height() + GAP;
        int least = settings.leastHeight(setter.bottom - TOP);
        int at = setter.next();
        // Start a new page when the box would leave less than its least height for the words.
        if (!setter.fresh && boxBottom(setter, settings, at) - (at + fixed) - PAGER < least) {
            setter.newPage();
            at = setter.y;
        }
        int bottom = boxBottom(setter, settings, at);

        setter.y = at;
        // A box that starts at the top of a page keeps its freshness, so the pieces ahead of the
        // words take no gap.
        setter.fresh = at == TOP || setter.fresh;
        flow(setter, pieces.subList(0, words));
        int top = setter.next();
        // For example, a box bottom of 200 and words starting at 60 leave 200 - 60 - 14 - 6 = 120
        // for each chunk.
        int room = bottom - top - PAGER - GAP;
        Words set = (Words) pieces.get(words);
        // The words are laid again MARGIN narrower to fit inside the frame.
        FoliosText text = set.relay().apply(set.text().width() - MARGIN);
        if (room < LINE) { flow(setter, pieces.subList(words, pieces.size())); return; }
        List<FoliosText> chunks = new ArrayList<>();
        for (FoliosText chunk : text.split(room, room)) if (!chunk.isEmpty()) chunks.add(chunk);
        // Words that fit in one chunk need no pager.
        if (chunks.size() <= 1) {
            framed(setter, top, text, pieces.subList(words + 1, pieces.size()));
            return;
        }

        // The state is held in one-element arrays so the drawing lambda can change it, and it
        // lasts from frame to frame.
        int[] shown = new int[]{0};
        // slide holds the marker's position and the time it last moved. -1 marks the first draw
        // and NaN marks a marker at rest.
        float[] slide = new float[]{0f, -1f};
        int count = chunks.size();
        ElementLayout.Anchor anchor = settings.anchor();
        int tallest = 0;
        for (FoliosText chunk : chunks) tallest = Math.max(tallest, chunk.height());
        int tall = tallest;
        // The frame is as tall as the tallest chunk, so it doesn't change height when the page
        // turns.
        int framed = tall + GAP;
        setter.put(top, room + GAP + PAGER, (painter, y) -> {
            int right = painter.contentRight();
            Shapes.panel(painter, 12, y, right, y + framed);
            FoliosText chunk = chunks.get(shown[0]);
            chunk.draw(painter, 16, y + PAD + offset(anchor, tall - chunk.height()));
            painter.scroll(12, y, right - 12, framed, notches ->
                    shown[0] = Math.clamp(shown[0] + (notches > 0 ? -1 : 1), 0, count - 1));
            pager(painter, shown, slide, count, (12 + right) / 2, y + framed + 4);
        });
        // An unsized flip claims the rest of the page, so the next group starts on a new page.
        setter.y = settings.height() != null && settings.height().sized() ? bottom : setter.bottom;
    }

    /// Shows a group's one block of words in a scrolling frame, with a scrollbar and faded edges.
    /// Like the flip, a group with no words or several blocks of them flows instead.
    private static void scroll(Setter setter, Group group) {
        List<Piece> pieces = group.pieces();
        int words = -1;
        for (int i = 0; i < pieces.size(); i++) {
            if (!(pieces.get(i) instanceof Words)) continue;
            if (words >= 0) { flow(setter, pieces); return; }
            words = i;
        }
        if (words < 0) { flow(setter, pieces); return; }
        ElementLayout settings = group.settings();

        int fixed = 0;
        for (int i = 0; i < words; i++) fixed += pieces.get(i).height() + GAP;
        int least = settings.leastHeight(setter.bottom - TOP);
        int at = setter.next();
        // Unlike the flip, no pager strip is set aside.
        if (!setter.fresh && boxBottom(setter, settings, at) - (at + fixed) < least) {
            setter.newPage();
            at = setter.y;
        }
        int bottom = boxBottom(setter, settings, at);

        setter.y = at;
        setter.fresh = at == TOP || setter.fresh;
        flow(setter, pieces.subList(0, words));
        int top = setter.next();
        int room = bottom - top - GAP;
        Words set = (Words) pieces.get(words);
        if (room < LINE) { flow(setter, pieces.subList(words, pieces.size())); return; }
        FoliosText full = set.relay().apply(set.text().width() - MARGIN);
        // Words that fit the box need no scrolling.
        if (full.height() <= room) {
            framed(setter, top, full, pieces.subList(words + 1, pieces.size()));
            return;
        }
        // The scrolled words are laid narrower to leave room for the scrollbar.
        FoliosText text = set.relay().apply(set.text().width() - MARGIN - PAD - BAR);

        // One window per line top: scrolling steps line by line, and the last window ends at the
        // words' end.
        List<Integer> tops = text.lineTops();
        int stop = 0;
        while (stop < tops.size() - 1 && text.height() - tops.get(stop) > room) stop++;
        int end = stop;
        FoliosText[] windows = new FoliosText[end + 1];
        int fit = 0;
        for (int i = 0; i <= end; i++) {
            windows[i] = text.window(tops.get(i), room);
            // The frame takes the tallest window's height.
            fit = Math.max(fit, windows[i].height());
        }
        int inside = fit;
        int framed = inside + GAP;
        int[] first = new int[]{0};
        float[] dragged = new float[]{0f};
        setter.put(top, framed, (painter, boxY) -> {
            int right = painter.contentRight();
            Shapes.panel(painter, 12, boxY, right, boxY + framed);
            int y = boxY + PAD;
            int barX = right - BAR - BAR;
            // first is clamped again here so the drawing never reads past the last window.
            int shown = Math.max(0, Math.min(first[0], end));
            windows[shown].draw(painter, 16, y);
            // Fade the edges where more text lies above or below.
            boolean above = shown > 0;
            boolean below = shown < end;
            if (above || below) {
                int face = painter.palette().panel();
                int left = 14;
                int across = barX - 1;
                over(painter, () -> {
                    for (int row = 0; row < SCROLL_FADE; row++) {
                        // smoothstep eases the fade instead of striping it.
                        float t = 1f - (row + 0.5f) / SCROLL_FADE;
                        // t runs from near 1 at the edge row to near 0 inward, so the fade is
                        // opaquest at the frame's edge.
                        int color = FoliosPalette.alpha(face, Math.round(255f * t * t * (3f - 2f * t)));
                        if (above) painter.fill(left, y + row, across, y + row + 1, color);
                        if (below) painter.fill(left, y + inside - 1 - row, across, y + inside - row, color);
                    }
                });
            }
            painter.scroll(12, boxY, right - 12, framed, notches ->
                    first[0] = Math.max(0, Math.min(end, first[0] - (int) Math.signum(notches))));
            // Dragging the thumb moves to the nearest line top, carrying the remainder between
            // steps.
            int thumb = Math.max(8, inside * inside / text.height());
            int travel = Math.max(1, inside - thumb);
            boolean held = painter.drag(barX - 2, y, 8, inside, (dx, dy) -> {
                // The drag in bar pixels is scaled to pixels of words. The part not yet spent on a
                // step is kept for the next movement.
                dragged[0] += dy * tops.get(end) / travel;
                int target = tops.get(first[0]) + Math.round(dragged[0]);
                int nearest = first[0];
                for (int i = 0; i <= end; i++)
                    if (Math.abs(tops.get(i) - target) < Math.abs(tops.get(nearest) - target)) nearest = i;
                if (nearest != first[0]) {
                    dragged[0] -= tops.get(nearest) - tops.get(first[0]);
                    first[0] = nearest;
                }
            });
            // Releasing the thumb drops any carried remainder.
            if (!held) dragged[0] = 0f;
            int thumbY = y + travel * shown / end;
            Shapes.scrollbar(painter, barX, y, inside, thumbY, thumb, held);
        });
        // As with the flip, an unsized scroll claims the rest of the page.
        setter.y = settings.height() != null && settings.height().sized() ? top + framed : setter.bottom;
    }

    /// Draws above the rest of the page where the painter supports it, otherwise right away.
    private static void over(FoliosPainter painter, Runnable draw) {
        // Drawing above lets the fade cover the words drawn first inside the frame.
        if (painter instanceof AbstractPainter drawing) drawing.above(draw);
        else draw.run();
    }

    /// Sets words that fit whole in a frame as tall as they are, then flows the pieces after them.
    private static void framed(Setter setter, int top, FoliosText text, List<Piece> rest) {
        // The frame is GAP taller than the words, and the words sit PAD below its top.
        setter.put(top, text.height() + GAP, (painter, y) -> {
            Shapes.panel(painter, 12, y, painter.contentRight(), y + text.height() + GAP);
            text.draw(painter, 16, y + PAD);
        });
        flow(setter, rest);
    }

    /// Draws one pager arrow, grown when hovered.
    private static void arrow(FoliosPainter painter, String glyph, int x, int y, int color, boolean hovered) {
        int stamp = painter.font().width(glyph);
        int middle = y + 5;
        float grow = hovered ? 1.2f : 1f;
        painter.push();
        painter.translate(x, middle - 0.5f);
        painter.scale(grow);
        painter.translate(-stamp / 2f, -3.5f);
        painter.text(Component.literal(glyph), 0, 0, color);
        painter.pop();
    }

    /// The pager under a flipped frame: back and forward arrows around a row of page squares that
    /// slides to the shown page, with dots at edges that hide more pages and a marker on the shown
    /// one.
    private static void pager(FoliosPainter painter, int[] shown, float[] slide, int count, int middle, int y) {
        FoliosPalette palette = painter.palette();
        int face = FoliosPalette.mix(palette.panel(), palette.paper(), 0.4f);
        int rim = FoliosPalette.mix(palette.line(), palette.accent(), 0.2f);
        int lit = FoliosPalette.mix(palette.line(), palette.accent(), 0.6f);
        int ink = FoliosPalette.mix(palette.muted(), palette.text(), 0.35f);
        // The marker eases toward the shown page; on the first draw it starts there.
        if (slide[1] < 0f) { slide[0] = shown[0]; slide[1] = Float.NaN; }
        if (slide[0] != shown[0]) {
            float now = painter.time();
            if (Float.isNaN(slide[1])) slide[1] = now;
            // Each draw closes part of the distance, at most all of it. For example, 0.05 time
            // units since the last move closes 70% of it.
            slide[0] += (shown[0] - slide[0]) * Math.min(1f, (now - slide[1]) * 14f);
            // The marker snaps into place once within 0.01, so the easing ends.
            if (Math.abs(shown[0] - slide[0]) < 0.01f) slide[0] = shown[0];
            slide[1] = slide[0] == shown[0] ? Float.NaN : now;
        }
        int visible = Math.min(count, PAGER_SQUARES);
        // Squares stand 5 pixels apart. For example, 7 squares make a 35-pixel strip, and 24 more
        // make room for the arrows.
        int inner = visible * 5 - 2 + 2;
        int width = inner + 24;
        int left = middle - width / 2;
        int right = left + width;
        int outline = FoliosPalette.alpha(rim, 0x90);
        Sprites.draw(painter, Sprites.PAGER_FACE, left, y - 1, width, 11, face);
        Sprites.draw(painter, Sprites.PAGER_OUTLINE, left, y - 1, width, 11, outline);
        boolean first = shown[0] == 0;
        boolean last = shown[0] == count - 1;
        // shown is zero-based, so the previous page's number is shown and the next page's is shown
        // + 2. For example, on the third of five pages the labels read 2/5 and 4/5.
        Component back = Component.translatableWithFallback("folios.overflow.page", "Page: %s/%s", shown[0], count);
        Component on = Component.translatableWithFallback("folios.overflow.page", "Page: %s/%s", shown[0] + 2, count);
        // An arrow is clickable only when there is a page past it.
        boolean previous = !first && painter.action(left, y - 1, 10, 11, back, () -> shown[0]--);
        boolean next = !last && painter.action(right - 10, y - 1, 10, 11, on, () -> shown[0]++);
        // A hovered arrow gets a brighter face behind it.
        int hover = FoliosPalette.mix(face, palette.accent(), 0.14f);
        if (previous) Sprites.draw(painter, Sprites.PAGER_FACE, left, y - 1, 11, 11, hover);
        if (next) Sprites.draw(painter, Sprites.PAGER_FACE, right - 11, y - 1, 11, 11, hover);
        int faded = FoliosPalette.alpha(rim, 0x80);
        float start = count > visible
                ? Math.max(0f, Math.min(count - visible, slide[0] - (visible - 1) / 2f)) : 0f;
        int x0 = middle - inner / 2 + 1;
        for (int index = 0; index < count; index++) {
            float slot = index - start;
            // Only squares within the visible slots are drawn, half a slot either way.
            if (slot < -0.5f || slot > visible - 0.5f) continue;
            int center = x0 + Math.round(slot * 5) + 1;
            // A dot marks an edge slot when pages lie hidden past it.
            boolean edge = count > visible && (slot < 0.5f && index > 0 || slot > visible - 1.5f && index < count - 1);
            if (edge) Sprites.draw(painter, Sprites.PAGER_DOT, center, y + 4, rim);
            else Sprites.draw(painter, Sprites.PAGER_SQUARE, center - 1, y + 3, rim);
        }
        int marker = x0 + Math.round((slide[0] - start) * 5) + 1;
        Sprites.draw(painter, Sprites.PAGER_MARKER, marker - 2, y + 2, lit);
        // An arrow with no page past it is faded; a hovered one takes the accent.
        arrow(painter, "‹", left + 5, y, first ? faded : previous ? palette.accent() : ink, previous);
        arrow(painter, "›", right - 4, y, last ? faded : next ? palette.accent() : ink, next);
    }

    /// The bottom of a group's box: its sized height where it has one, else the page's bottom.
    private static int boxBottom(Setter setter, ElementLayout settings, int at) {
        ElementLayout.Height height = settings.height();
        // A sized box is capped at the page's bottom. For example, starting at 60 with 100 pixels,
        // it ends at 160.
        return height != null && height.sized() ? Math.min(setter.bottom, at + height.pixels(setter.bottom - TOP)) : setter.bottom;
    }

    @Override
    public String searchText() {
        StringBuilder words = new StringBuilder(FoliosText.resolve(this.title.orElse(""))).append(' ')
                .append(FoliosText.resolve(with(this.text, this.observed)));
        for (Item item : this.elements) {
            // Elements behind a shut lock aren't searched.
            if (!item.lock().isOpen()) continue;
            words.append(' ').append(item.element().searchText());
            // An element's observed rows are searched with its text.
            if (item.observed() != null) words.append(' ').append(FoliosText.resolve(item.observed().text()));
        }
        return words.toString();
    }

    @Override
    public boolean spread() {
        // Only a single page can be a spread, since parsed elements reject spreads.
        return this.single && this.elements.getFirst().element().spread();
    }

    @Override
    public List<FoliosStack> items() {
        List<FoliosStack> items = new ArrayList<>();
        // Items and objectives come from every element, locked or not.
        for (Item item : this.elements) items.addAll(item.element().items());
        return items;
    }

    @Override
    public List<FoliosObjective> objectives() {
        List<FoliosObjective> objectives = new ArrayList<>();
        for (Item item : this.elements) objectives.addAll(item.element().objectives());
        return objectives;
    }

    /// Where a page's content starts.
    private static final int TOP = 12;

    /**
     * The height of the page's title strip.
     */
    private static final int TITLE = 16;

    /// The height of a heading strip, a locked element's included.
    private static final int HEADING = 16;

    /// The scrollbar's width.
    private static final int BAR = 4;

    /// How far words sit from a frame's top.
    private static final int PAD = 3;

    /// The gap between pieces.
    private static final int GAP = 6;

    /// How much narrower words are laid inside a frame.
    private static final int MARGIN = 8;

    /// The least room a frame needs; with less, the words flow instead.
    private static final int LINE = 10;

    /// The height of the pager's strip under a flipped frame.
    private static final int PAGER = 14;

    /// The most page squares the pager shows at once.
    private static final int PAGER_SQUARES = 7;

    /// How many rows a scroll window's edge fades over.
    private static final int SCROLL_FADE = 14;
}
