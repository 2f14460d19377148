package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.api.client.GuideCategory;
import net.lannetra.folios.api.client.GuideEntry;
import net.lannetra.folios.api.client.page.GuideIcon;
import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuideText;
import net.lannetra.folios.internal.client.page.ErrorPage;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * One opening of a book: its layout, the laid pages of each entry and the search
 * index. It stays current while the selected language and the progress version
 * are the ones it was made with.
 */
public final class GuideSession {
    private final GuideBook book;

    private final GuideLayout layout;

    private final String language;

    private final int progress;

    /**
     * One laid entry: its pages in order, the anchors by page, and where each of
     * the entry's source pages begins.
     *
     * @param starts the laid page on which each source page begins, in order
     */
    public record EntryPages(List<GuidePage.Laid> pages, Map<String, Integer> anchors, int[] starts) {
        /** Where the source page begins; the first page when there is no such source page. */
        public int start(int page) {
            return page >= 0 && page < starts.length ? starts[page] : 0;
        }

        /** The source page a laid index belongs to. */
        public int source(int laid) {
            int source = 0;
            for (int index = 0; index < starts.length; index++) {
                if (starts[index] <= laid) {
                    source = index;
                }
            }
            return source;
        }
    }

    /**
     * Where a link points: an entry at a page, a category, or a web address.
     */
    public record Target(@Nullable String entry, int page, @Nullable String category, @Nullable String url) {
    }

    private final Map<String, EntryPages> entries = new HashMap<>();

    private @Nullable Map<String, String> searchIndex;

    GuideSession(GuideBook book) {
        this.book = book;
        this.layout = new GuideLayout(book, Minecraft.getInstance().font);
        this.language = Minecraft.getInstance().getLanguageManager().getSelected();
        this.progress = GuideProgress.version();
    }

    public GuideBook book() {
        return book;
    }

    public GuideLayout layout() {
        return layout;
    }

    boolean isCurrent() {
        return language.equals(Minecraft.getInstance().getLanguageManager().getSelected())
                && progress == GuideProgress.version();
    }

    void close() {
        layout.close();
    }

    /** The laid pages of an entry, laid on first use; empty for an unknown entry. */
    public EntryPages entry(String id) {
        return entries.computeIfAbsent(id, this::lay);
    }

    private EntryPages lay(String id) {
        var entry = book.entry(id);
        List<GuidePage.Laid> pages = new ArrayList<>();
        Map<String, Integer> anchors = new HashMap<>();
        if (entry == null) {
            return new EntryPages(pages, anchors, new int[0]);
        }
        int[] starts = new int[entry.pages().size()];
        for (int index = 0; index < entry.pages().size(); index++) {
            var page = entry.pages().get(index);
            // A spread page starts on a left page, so an odd count gets a blank filler.
            if (page.lock().isOpen() && page.page().spread() && pages.size() % 2 == 1) {
                pages.add(painter -> { });
            }
            starts[index] = pages.size();
            if (!page.lock().isOpen()) {
                continue;
            }
            if (page.anchor() != null) {
                anchors.put(page.anchor(), pages.size());
            }
            try {
                layout.titleIcon(page.icon() != null
                        ? page.icon()
                        : index == 0 ? entry.icon() : GuideIcon.NONE);
                pages.addAll(page.page().lay(layout));
            } catch (RuntimeException e) {
                Folios.LOGGER.error("Couldn't lay out page {} of the entry {} of the guide {}",
                        index + 1, id, book.id(), e);
                pages.addAll(new ErrorPage("This page couldn't be shown: " + e).lay(layout));
            }
        }
        layout.titleIcon(GuideIcon.NONE);
        if (pages.isEmpty()) {
            pages.add(painter -> { });
        }
        return new EntryPages(List.copyOf(pages), Map.copyOf(anchors), starts);
    }

    /** A location of a laid page, as the entry's source page it belongs to. */
    public GuideBook.Location location(String entry, int laid) {
        return new GuideBook.Location(entry, entry(entry).source(laid));
    }

    /** The laid page an entry's source page currently begins on. */
    public int pageOf(GuideBook.Location location) {
        return entry(location.entry()).start(location.page());
    }

    /** What a raw link refers to, or nothing when it leads nowhere open. */
    public @Nullable Target resolve(String link) {
        if (link.startsWith("http://") || link.startsWith("https://")) {
            return new Target(null, 0, null, link);
        }
        if (link.startsWith("category:")) {
            var id = link.substring("category:".length());
            var category = book.category(id);
            return category != null && category.isOpen() ? new Target(null, 0, id, null) : null;
        }
        var entry = link.startsWith("entry:") ? link.substring("entry:".length()) : link;
        String anchor = null;
        int hash = entry.indexOf('#');
        if (hash >= 0) {
            anchor = entry.substring(hash + 1);
            entry = entry.substring(0, hash);
        }
        var found = book.entry(entry);
        if (found == null || !found.isOpen()) {
            return null;
        }
        int page = anchor != null ? entry(entry).anchors().getOrDefault(anchor, 0) : 0;
        return new Target(entry, page, null, null);
    }

    /** The name a tooltip shows for a link's target. */
    public Component describe(String link) {
        var target = resolve(link);
        if (target == null) {
            return Component.translatableWithFallback("folios.link.locked", "Not yet discovered");
        }
        if (target.url() != null) {
            return Component.literal(target.url());
        }
        if (target.category() != null) {
            var category = book.category(target.category());
            return category != null ? category.title() : Component.literal(target.category());
        }
        var entry = book.entry(target.entry());
        return entry != null ? entry.title() : Component.literal(String.valueOf(target.entry()));
    }

    /**
     * The open entries whose readable text holds every word of the query; an entry
     * whose title holds them all ranks ahead of one that only mentions them.
     */
    public List<GuideEntry> search(String query) {
        var words = query.toLowerCase(Locale.ROOT).strip().split("\\s+");
        if (searchIndex == null) {
            searchIndex = new HashMap<>();
            for (var entry : book.entries().values()) {
                var text = new StringBuilder();
                for (var page : entry.pages()) {
                    text.append(' ').append(GuideText.plain(page.page().searchText()));
                }
                searchIndex.put(entry.id(), text.toString().toLowerCase(Locale.ROOT));
            }
        }
        List<GuideEntry> named = new ArrayList<>();
        List<GuideEntry> mentioned = new ArrayList<>();
        for (var entry : book.entries().values()) {
            if (!entry.isOpen()) {
                continue;
            }
            var category = book.category(entry.category());
            if (category == null || !category.isOpen()) {
                continue;
            }
            var name = entry.title().getString().toLowerCase(Locale.ROOT);
            var body = searchIndex.getOrDefault(entry.id(), "");
            boolean inName = true;
            boolean anywhere = true;
            for (var word : words) {
                if (word.isEmpty()) {
                    continue;
                }
                inName &= name.contains(word);
                anywhere &= name.contains(word) || body.contains(word);
            }
            if (inName) {
                named.add(entry);
            } else if (anywhere) {
                mentioned.add(entry);
            }
        }
        named.addAll(mentioned);
        return named;
    }
}
