package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosCategory;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.FoliosLinks;
import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPopup;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.page.ErrorPage;
import net.lannetra.folios.internal.client.page.Locked;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Client-side, per-open state layered over the shared {@link FoliosBook}. */
public final class FoliosSession {
    private final FoliosBook book;
    private final FoliosLayout layout;
    private final String language;
    private final int progress;

    /** Every laid page of an entry, the markers pointing into them, the laid page each
     * source page starts at, and where recorded marks sit. */
    public record EntryPages(
            List<FoliosPageElement.Laid> pages,
            Map<String, Integer> markers,
            int[] starts,
            Map<String, FoliosLayout.Mark> places) {

        /** Without any recorded places. */
        public EntryPages(List<FoliosPageElement.Laid> pages, Map<String, Integer> markers, int[] starts) {
            this(pages, markers, starts, Map.of());
        }

        /** The laid page a source page begins at. */
        public int start(int page) {
            return page >= 0 && page < starts.length ? starts[page] : 0;
        }

        /** The source page a laid page belongs to: the last one starting at or before it. */
        public int source(int laid) {
            int found = 0;
            for (int page = 0; page < starts.length; page++) if (starts[page] <= laid) found = page;
            return found;
        }
    }

    /** Where a link leads: an entry (with the laid page its marker resolved to), a category,
     * or an external url. */
    public record Target(@Nullable String entry, int page, @Nullable String category, @Nullable String url,
            @Nullable String marker) {
        public Target(@Nullable String entry, int page, @Nullable String category, @Nullable String url) {
            this(entry, page, category, url, null);
        }
    }

    /** Laid pages keyed by entry id, laid on first use. */
    private final Map<String, EntryPages> entries = new HashMap<>();
    private @Nullable Map<String, String> searchIndex;

    FoliosSession(FoliosBook book) {
        this(book, 136, 180);
    }

    FoliosSession(FoliosBook book, int pageWidth, int pageHeight) {
        this.book = book;
        this.layout = new FoliosLayout(book, Minecraft.getInstance().font, pageWidth, pageHeight);
        this.language = Minecraft.getInstance().getLanguageManager().getSelected();
        this.progress = FoliosProgress.version();
    }

    public FoliosBook book() {
        return book;
    }

    public FoliosLayout layout() {
        return layout;
    }

    /** False once the language or the progress version has changed since the session was made. */
    boolean isCurrent() {
        return language.equals(Minecraft.getInstance().getLanguageManager().getSelected())
                && progress == FoliosProgress.version();
    }

    /** Releases whatever the layout holds. */
    void close() {
        layout.close();
    }

    public EntryPages entry(String id) {
        EntryPages pages = entries.get(id);
        if (pages == null) {
            // Laid out within the book's text context.
            pages = FoliosText.in(book, () -> lay(id));
            entries.put(id, pages);
        }
        return pages;
    }

    /** The first laid page of a locked page, shown under its lock; null if it lays out
     * to nothing or fails. */
    private FoliosPageElement.@Nullable Laid under(FoliosEntry.Page page, @Nullable FoliosIcon first) {
        try {
            layout.titleIcon(page.icon() != null ? page.icon() : first != null ? first : FoliosIcon.NONE);
            layout.takeMarks();
            List<FoliosPageElement.Laid> laid = page.page().lay(layout);
            layout.takeMarks();
            return laid.isEmpty() ? null : laid.getFirst();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private EntryPages lay(String id) {
        FoliosEntry entry = book.entry(id);
        List<FoliosPageElement.Laid> pages = new ArrayList<>();
        Map<String, Integer> markers = new HashMap<>();
        Map<String, FoliosLayout.Mark> places = new HashMap<>();
        if (entry == null) return new EntryPages(pages, markers, new int[0]);
        int[] starts = new int[entry.pages().size()];
        for (int i = 0; i < entry.pages().size(); i++) {
            FoliosEntry.Page page = entry.pages().get(i);
            // An open spread page starts on an even laid page; pad with a blank one.
            if (page.lock().isOpen() && page.page().spread() && pages.size() % 2 == 1)
                pages.add(painter -> {});
            starts[i] = pages.size();
            if (!page.lock().isVisible()) continue;
            // "@n" points at a source page, the optional marker at the same place.
            markers.put("@" + i, pages.size());
            if (page.marker() != null) markers.put(page.marker(), pages.size());
            if (!page.lock().isOpen()) {
                // A locked page; when it peeks, its first laid page is shown under the lock.
                pages.add(Locked.page(page.lock(), (id + "#" + i).hashCode(), page.lock().peek() > 0
                        ? under(page, i == 0 ? entry.icon() : null) : null));
                continue;
            }
            int at = pages.size();
            try {
                // The page's own icon, or the entry's on its first page.
                layout.titleIcon(page.icon() != null ? page.icon()
                        : i == 0 ? entry.icon() : FoliosIcon.NONE);
                layout.takeMarks();
                pages.addAll(page.page().lay(layout));
                // Element marks "@m" become "@page.m"; other names are kept; the first one wins.
                for (Map.Entry<String, FoliosLayout.Mark> mark : layout.takeMarks().entrySet()) {
                    String name = mark.getKey().startsWith("@")
                            ? "@" + i + "." + mark.getKey().substring(1) : mark.getKey();
                    FoliosLayout.Mark spot = mark.getValue();
                    if (markers.putIfAbsent(name, at + spot.page()) == null)
                        places.put(name, new FoliosLayout.Mark(at + spot.page(), spot.top(), spot.bottom()));
                }
            } catch (RuntimeException e) {
                // A page that fails to lay out is replaced by an error page in place.
                Folios.LOGGER.error("Couldn't lay out page {} of the entry {} of the guide {}", i + 1, id, book.id(), e);
                pages.addAll(new ErrorPage("This page couldn't be shown: " + e).lay(layout));
            }
        }
        layout.titleIcon(FoliosIcon.NONE);
        if (pages.isEmpty()) pages.add(painter -> {});
        return new EntryPages(List.copyOf(pages), Map.copyOf(markers), starts, Map.copyOf(places));
    }

    /** The source page location of a laid page. */
    public FoliosBook.Location location(String entry, int laid) {
        return new FoliosBook.Location(entry, entry(entry).source(laid));
    }

    /** The laid page a location points at: its element's marker first, else the start of
     * its source page. */
    public int pageOf(FoliosBook.Location location) {
        EntryPages pages = entry(location.entry());
        if (location.element() >= 0) {
            Integer at = pages.markers().get(elementMarker(location));
            if (at != null) return at;
        }
        return pages.start(location.page());
    }

    public static String elementMarker(FoliosBook.Location location) {
        return "@" + location.page() + "." + location.element();
    }

    /** Where a recorded mark sits on the laid pages, or null. */
    public FoliosLayout.@Nullable Mark place(String entry, String marker) {
        return entry(entry).places().get(marker);
    }

    /** Resolves a link: an http(s) url, {@code category:id}, or {@code entry:id} / {@code id},
     * optionally followed by {@code #marker}. Null when the target is missing or not open. */
    public @Nullable Target resolve(String link) {
        if (link.startsWith("http://") || link.startsWith("https://")) return new Target(null, 0, null, link);
        if (link.startsWith("category:")) {
            String id = link.substring("category:".length());
            FoliosCategory category = book.category(id);
            return category != null && category.isOpen() ? new Target(null, 0, id, null) : null;
        }
        String entry = link.startsWith("entry:") ? link.substring("entry:".length()) : link;
        String marker = null;
        int hash = entry.indexOf('#');
        if (hash >= 0) {
            marker = entry.substring(hash + 1);
            entry = entry.substring(0, hash);
        }
        FoliosEntry found = book.entry(entry);
        if (found == null || !found.isOpen()) return null;
        int page = 0;
        if (marker != null) {
            Integer at = entry(entry).markers().get(marker);
            if (at != null) page = at;
        }
        return new Target(entry, page, null, null, marker);
    }

    private final Map<String, Optional<FoliosPopup>> popups = new HashMap<>();

    /** A link's popup, cached per link (absent ones too); null when the link is unknown
     * or not open. */
    public @Nullable FoliosPopup popup(String link) {
        FoliosLinks.Found found = FoliosLinks.find(link);
        if (found == null || !found.kind().isOpen(book, found.target())) return null;
        return popups.computeIfAbsent(link,
                key -> Optional.ofNullable(found.kind().popup(layout, found.target()))).orElse(null);
    }

    /** A link's tooltip: the link kind's own, a locked notice when it isn't open, or a
     * description for plain links. */
    public List<Component> tooltip(String link) {
        FoliosLinks.Found found = FoliosLinks.find(link);
        if (found == null) return List.of(describe(link));
        if (!found.kind().isOpen(book, found.target()))
            return List.of(Component.translatableWithFallback("folios.link.locked", "Not yet discovered"));
        return found.kind().tooltip(book, found.target());
    }

    public Component describe(String link) {
        Target target = resolve(link);
        if (target == null) return Component.translatableWithFallback("folios.link.locked", "Not yet discovered");
        if (target.url() != null) return Component.literal(target.url());
        if (target.category() != null) {
            FoliosCategory category = book.category(target.category());
            return category != null ? category.title() : Component.literal(target.category());
        }
        FoliosEntry entry = book.entry(target.entry());
        return entry != null ? entry.title() : Component.literal(String.valueOf(target.entry()));
    }

    /** A search hit: an entry, or one of its listings. */
    public record Found(FoliosEntry entry, FoliosEntry.@Nullable Listing listing) {}

    /** Every space-separated word must occur in a hit's title or text; hits whose title
     * holds every word come before those that only mention them. */
    public List<Found> search(String query) {
        String[] words = query.toLowerCase(Locale.ROOT).strip().split("\\s+");
        if (searchIndex == null) searchIndex = FoliosText.in(book, () -> {
            Map<String, String> index = new HashMap<>();
            for (FoliosEntry entry : book.entries().values()) {
                StringBuilder text = new StringBuilder();
                for (FoliosEntry.Page page : entry.pages())
                    if (page.lock().isOpen()) text.append(' ').append(FoliosText.plain(page.page().searchText()));
                index.put(entry.id(), text.toString().toLowerCase(Locale.ROOT));
                for (FoliosEntry.Listing listing : entry.listings()) index.put(key(entry, listing),
                        FoliosText.plain(listing.shown().searchText()).toLowerCase(Locale.ROOT));
            }
            return index;
        });
        List<Found> named = new ArrayList<>();
        List<Found> mentioned = new ArrayList<>();
        for (FoliosEntry entry : book.entries().values()) {
            if (!entry.isOpen()) continue;
            FoliosCategory category = book.category(entry.category());
            if (category == null || !category.isOpen()) continue;
            match(words, entry.title(), searchIndex.getOrDefault(entry.id(), ""), new Found(entry, null), named, mentioned);
            for (FoliosEntry.Listing listing : entry.listings()) {
                if (!listing.isOpen(entry)) continue;
                // Within the book's text context, like the rest of the entry.
                Component title = FoliosText.in(book, () -> listing.title(entry));
                match(words, title, searchIndex.getOrDefault(key(entry, listing), ""),
                        new Found(entry, listing), named, mentioned);
            }
        }
        named.addAll(mentioned);
        return named;
    }

    private static String key(FoliosEntry entry, FoliosEntry.Listing listing) {
        return entry.id() + "#@" + listing.page() + "." + listing.element();
    }

    private static void match(String[] words, Component title, String body, Found found, List<Found> named, List<Found> mentioned) {
        String name = title.getString().toLowerCase(Locale.ROOT);
        boolean inName = true;
        boolean anywhere = true;
        for (String word : words) {
            if (word.isEmpty()) continue;
            inName &= name.contains(word);
            anywhere &= name.contains(word) || body.contains(word);
        }
        if (inName) named.add(found);
        else if (anywhere) mentioned.add(found);
    }
}
