package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lannetra.folios.api.FoliosSources;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosCategory;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The sources the client has built in, read from the loaded guide books:
 * <ul>
 *     <li>{@code folios:books}: every book, with its {@code name}, {@code subtitle}, the number of
 *     {@code entries} a reader can see and how many of them are {@code read};</li>
 *     <li>{@code folios:categories}: the visible categories of a book, with their {@code name},
 *     {@code description}, the number of {@code entries} a reader can see and whether they are
 *     {@code open};</li>
 *     <li>{@code folios:entries}: the visible entries of a book, with their {@code name},
 *     {@code category}, number of {@code pages}, and whether they are {@code featured},
 *     {@code open} and {@code read}.</li>
 * </ul>
 * The {@code "of"} of categories and entries names the book; without it they are the book whose text
 * is being laid. A locked category or entry is listed with {@code ???} for its name and description.
 */
public final class FoliosBuiltinSources {
    private static final Identifier BOOKS = Folios.rl("books");
    private static final Identifier CATEGORIES = Folios.rl("categories");
    private static final Identifier ENTRIES = Folios.rl("entries");

    private static final String HIDDEN = "???";

    private FoliosBuiltinSources() {}

    /** Whether the id names a built-in source. */
    public static boolean has(Identifier source) {
        return source.equals(BOOKS) || source.equals(CATEGORIES) || source.equals(ENTRIES);
    }

    /**
     * The built-in source's rows, or {@code null} when the id names none.
     *
     * @param source the source.
     * @param of     the book, for categories and entries; {@code null} for the book being laid.
     */
    public static @Nullable List<FoliosSources.Row> rows(Identifier source, @Nullable String of) {
        if (source.equals(BOOKS)) return books();
        if (!source.equals(CATEGORIES) && !source.equals(ENTRIES)) return null;
        FoliosBook book = book(of);
        if (book == null) return List.of();
        return source.equals(CATEGORIES) ? categories(book) : entries(book);
    }

    /** The named book, else the book whose text is being laid; null if there is neither. */
    private static @Nullable FoliosBook book(@Nullable String of) {
        if (of == null || of.isBlank()) return FoliosText.book();
        Identifier id = Identifier.tryParse(of.strip());
        return id != null ? FoliosLibrary.book(id) : null;
    }

    private static List<FoliosSources.Row> books() {
        List<FoliosSources.Row> rows = new ArrayList<>();
        for (Map.Entry<Identifier, FoliosBook> each : FoliosLibrary.books().entrySet()) {
            FoliosBook book = each.getValue();
            int entries = 0;
            int read = 0;
            FoliosMemory memory = FoliosMemory.of(book.id());
            for (FoliosEntry entry : book.entries().values()) {
                if (!shown(book, entry)) continue;
                entries++;
                if (memory.isRead(entry.id())) read++;
            }
            rows.add(FoliosSources.row(each.getKey().toString())
                    .field("name", book.name())
                    .field("subtitle", book.subtitle())
                    .field("entries", entries)
                    .field("read", read)
                    .build());
        }
        return rows;
    }

    private static List<FoliosSources.Row> categories(FoliosBook book) {
        List<FoliosSources.Row> rows = new ArrayList<>();
        for (FoliosCategory category : book.visibleCategories()) {
            boolean open = category.isOpen();
            rows.add(FoliosSources.row(category.id())
                    .field("name", open ? category.name() : HIDDEN)
                    .field("description", open ? category.description() : HIDDEN)
                    .field("entries", book.entries(category.id()).size())
                    .field("open", open)
                    .build());
        }
        return rows;
    }

    private static List<FoliosSources.Row> entries(FoliosBook book) {
        List<FoliosSources.Row> rows = new ArrayList<>();
        FoliosMemory memory = FoliosMemory.of(book.id());
        for (FoliosEntry entry : book.entries().values()) {
            if (!shown(book, entry)) continue;
            boolean open = entry.isOpen();
            rows.add(FoliosSources.row(entry.id())
                    .field("name", open ? entry.name() : HIDDEN)
                    .field("category", entry.category())
                    .field("pages", entry.pages().size())
                    .field("featured", entry.featured())
                    .field("open", open)
                    .field("read", memory.isRead(entry.id()))
                    .build());
        }
        return rows;
    }

    /** Whether a reader sees the entry listed: it and its category are visible. */
    private static boolean shown(FoliosBook book, FoliosEntry entry) {
        FoliosCategory category = book.category(entry.category());
        return entry.isVisible() && category != null && category.isVisible();
    }
}
