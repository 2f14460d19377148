package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.folios.api.FoliosSources;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The sources the client has built in, from what it already holds:
 * <ul>
 *     <li>{@code folios:entries}: one row per open entry of the book that {@code "of"} names (without it, the
 *     book whose text is being laid), with its {@code name}, {@code category} and whether it is {@code read};</li>
 *     <li>{@code folios:quests}: one row per quest the server sent, with whether it is {@code done}.</li>
 * </ul>
 */
public final class FoliosBuiltinSources {
    private static final Identifier ENTRIES = Folios.rl("entries");
    private static final Identifier QUESTS = Folios.rl("quests");

    private FoliosBuiltinSources() {}

    /** Whether the id names a built-in source. */
    public static boolean has(Identifier source) {
        return source.equals(ENTRIES) || source.equals(QUESTS);
    }

    /** The built-in source's rows, or {@code null} when the id names none. */
    public static @Nullable List<FoliosSources.Row> rows(Identifier source, @Nullable String of) {
        if (source.equals(QUESTS)) return quests();
        if (!source.equals(ENTRIES)) return null;
        Identifier id = of == null ? null : Identifier.tryParse(of.strip());
        FoliosBook book = of == null ? FoliosText.book() : id == null ? null : FoliosLibrary.book(id);
        return book == null ? List.of() : entries(book);
    }

    private static List<FoliosSources.Row> entries(FoliosBook book) {
        List<FoliosSources.Row> rows = new ArrayList<>();
        FoliosMemory memory = FoliosMemory.of(book.id());
        for (FoliosEntry entry : book.entries().values()) {
            if (!entry.isOpen()) continue;
            rows.add(FoliosSources.row(entry.id())
                    .field("name", entry.name())
                    .field("category", entry.category())
                    .field("read", memory.isRead(entry.id()))
                    .build());
        }
        return rows;
    }

    private static List<FoliosSources.Row> quests() {
        List<FoliosSources.Row> rows = new ArrayList<>();
        for (Identifier quest : ClientQuests.known()) {
            rows.add(FoliosSources.row(quest.toString()).field("done", ClientQuests.progress(quest).done()).build());
        }
        return rows;
    }
}
