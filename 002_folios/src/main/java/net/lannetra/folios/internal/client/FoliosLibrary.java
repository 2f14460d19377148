/*
 * Reads every guide book out of the resource packs on reload and holds the results in static maps
 * that the rest of the client queries by book id. The reload lists all JSON under the folios
 * folder, sorts each file to its book by its path, brings older formats up to the current one, and
 * parses the book, category and entry files into a FoliosBook. Cover, credit, layout and
 * celebration data go into side maps keyed the same way. All of these are swapped in only after
 * every book has been read. Sessions built from a book are cached, and they are dropped on reload
 * or whenever they stop being current.
 */
package net.lannetra.folios.internal.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lannetra.folios.api.FoliosFormat;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosCategory;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.FoliosLock;
import net.lannetra.folios.api.client.FoliosReveal;
import net.lannetra.folios.api.client.FoliosReveals;
import net.lannetra.folios.api.client.FoliosStyles;
import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPageElements;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.handheld.CoverModel;
import net.lannetra.folios.internal.client.page.ElementLayout;
import net.lannetra.folios.internal.client.page.ErrorPage;
import net.lannetra.folios.internal.client.page.Observed;
import net.lannetra.folios.internal.client.page.Sprites;
import net.lannetra.folios.internal.client.page.TextPage;
import net.lannetra.folios.internal.client.paint.BakedFills;
import net.lannetra.folios.internal.client.paint.ScreenAtlas;
import net.lannetra.folios.internal.core.Folios;
import net.lannetra.folios.internal.format.BookUpgrader;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Guide books loaded from resource packs. Each lives in {@code assets/<namespace>/folios/<path>/}
 * as {@code book.json}, {@code categories/<id>.json} and {@code entries/<category>/<id>.json}.
 */
public final class FoliosLibrary {
    /**
     * Lists the .json resources under the folios folder and turns each path into an id without
     * that prefix and without the extension, so assets/ns/folios/guide/book.json becomes
     * ns:guide/book.
     */
    private static final FileToIdConverter FILES = FileToIdConverter.json("folios");

    /**
     * Plain RGB with no alpha, like every value color() returns.
     */
    private static final int DEFAULT_ACCENT = 0x8B6CFF;
    private static final int DEFAULT_COVER = 0x3A2E58;
    /**
     * Used when the handheld object leaves out "tilt"; a given tilt is clamped to -45..80.
     */
    private static final float DEFAULT_TILT = 6f;
    /**
     * Used when "distance" is left out; a given distance is clamped to 0.3..1.5.
     */
    private static final float DEFAULT_DISTANCE = 0.64f;

    /**
     * Each of these lookup maps is empty until the first reload, which replaces it with an
     * immutable copy rather than changing it in place.
     */
    private static Map<Identifier, FoliosBook> books = Map.of();
    private static Map<Identifier, JsonObject> builds = Map.of();
    private static Map<Identifier, Credits> credits = Map.of();
    private static Map<Identifier, FoliosIcon> coverIcons = Map.of();
    private static Map<Identifier, Float> coverIconSizes = Map.of();
    private static Map<Identifier, ElementLayout> layouts = Map.of();
    private static Map<Identifier, CelebrationSettings> celebrations = Map.of();
    /**
     * Plain sessions, one per book, rebuilt by session(Identifier) when stale and closed and
     * emptied on every reload.
     */
    private static final Map<Identifier, FoliosSession> SESSIONS = new HashMap<>();
    /**
     * Holds at most one oversized session per book, so asking for a different size closes the held
     * one and builds a new one.
     */
    private static final Map<Identifier, FoliosSession> LARGER = new HashMap<>();
    /**
     * Quoted in the log message that current() writes when a current-format book still has older
     * shapes.
     */
    public static final String MIGRATION = "https://docs.example/folios/docs/migrating-to-3.0/";
    public static final String UPGRADER = "https://docs.example/folios/upgrader/";

    /**
     * Authors and an optional prefix taken from a book's "credits" object, kept as text for
     * FoliosText to turn into components later.
     */
    private record Credits(List<String> authors, @Nullable String prefix) {
        /**
         * "authors" may be an array or one value; when it is absent or JSON null the list stays
         * empty and credit() falls back to translations.
         */
        static Credits read(JsonObject json) {
            List<String> authors = new ArrayList<>();
            JsonElement written = json.get("authors");
            if (written != null && written.isJsonArray()) {
                for (JsonElement author : written.getAsJsonArray()) authors.add(FoliosText.read(author));
            } else if (written != null && !written.isJsonNull()) {
                authors.add(FoliosText.read(written));
            }
            return new Credits(authors, json.has("prefix") ? FoliosText.read(json.get("prefix")) : null);
        }
    }

    private FoliosLibrary() {}

    /**
     * Null for an unknown id, and for every id before the first reload.
     */
    public static @Nullable FoliosBook book(Identifier id) { return books.get(id); }

    public static Map<Identifier, FoliosBook> books() { return books; }

    /** Who wrote the book, as one line for the cover — or null to show nothing. */
    public static @Nullable Component credit(Identifier book) {
        // Explicit authors come first; if there are none, the book's credits.authors translation
        // is tried, then its author translation, and with neither the cover shows no credit.
        Credits given = credits.get(book);
        List<Component> names = new ArrayList<>();
        if (given != null) for (String author : given.authors()) names.add(FoliosText.inline(author));
        if (names.isEmpty()) {
            String key = textKey(book, "credits.authors");
            if (!FoliosText.hasTranslation(key)) key = textKey(book, "author");
            if (!FoliosText.hasTranslation(key)) return null;
            // The translation key itself is what gets passed on, not a resolved name.
            names.add(FoliosText.inline(key));
        }
        // The prefix has its own chain: the credits prefix, then the book's credits.prefix
        // translation, then the shared "Written by" text.
        Component prefix;
        if (given != null && given.prefix() != null) prefix = FoliosText.inline(given.prefix());
        else {
            String key = textKey(book, "credits.prefix");
            prefix = FoliosText.hasTranslation(key) ? FoliosText.inline(key)
                : Component.translatableWithFallback("folios.guide_book.written_by", "Written by");
        }
        // Prefix and joined names are set with a single space between them, e.g. "Written by A and
        // B".
        return Component.translatableWithFallback("folios.guide_book.credit", "%s %s", prefix, joined(names));
    }

    /** "none" hides the cover icon. */
    private static FoliosIcon coverIcon(JsonElement json) {
        // Only the string "none" hides the emblem; any other value, a number included, goes to
        // FoliosIcon.read.
        if (json.isJsonPrimitive() && json.getAsString().equals("none")) return FoliosIcon.NONE;
        return FoliosIcon.read(json);
    }

    /**
     * Needs a non-empty list, since getFirst throws on an empty one; credit() adds at least one
     * name before calling this. With A, B and C, the loop covers only B and gives "A, B", and the
     * last step gives "A, B and C". Two names give "A and B", and one name comes back unchanged.
     */
    private static Component joined(List<Component> names) {
        Component all = names.getFirst();
        for (int index = 1; index < names.size() - 1; index++) {
            all = Component.translatableWithFallback("folios.list.comma", "%s, %s", all, names.get(index));
        }
        if (names.size() > 1) {
            all = Component.translatableWithFallback("folios.list.and", "%s and %s", all, names.getLast());
        }
        return all;
    }

    public static FoliosIcon coverIcon(Identifier book) {
        return coverIcons.getOrDefault(book, FoliosIcon.NONE);
    }

    /** The cover emblem's size; 1.0 when the book sets none. */
    public static float coverIconSize(Identifier book) {
        // Sizes that are given were already clamped to 0.25..2 during reload.
        return coverIconSizes.getOrDefault(book, 1f);
    }

    /** A text key derived from a book's id, under the book's own namespace: folios.<namespace>.<book>.<key>. */
    public static String textKey(Identifier book, String what) {
        // For the book ns:guides/intro and "name" this gives folios.ns.guides.intro.name, because
        // slashes in the path become dots.
        return "folios." + book.getNamespace() + "." + book.getPath().replace('/', '.') + "." + what;
    }

    public static CelebrationSettings celebrations(Identifier book) {
        // Books that set no celebrations, and unknown ids, get OFF.
        return celebrations.getOrDefault(book, CelebrationSettings.OFF);
    }

    /**
     * Keyed by the book's path plus the builds file name, e.g. ns:guide/builds/tower for
     * builds/tower.json of the book ns:guide.
     */
    public static @Nullable JsonObject build(Identifier id) { return builds.get(id); }

    /** A live, reusable view of a book's current pages and theme. */
    public static @Nullable FoliosSession session(Identifier id) {
        // Unknown books give null, not a session.
        FoliosBook book = books.get(id);
        if (book == null) return null;
        FoliosSession session = SESSIONS.get(id);
        // A stale session is closed before it is replaced, so the cache never holds two sessions
        // for one book.
        if (session == null || !session.isCurrent()) {
            if (session != null) session.close();
            session = new FoliosSession(book);
            SESSIONS.put(id, session);
        }
        return session;
    }

    /** A live session for a surface of the given size; surfaces no larger than a page share the plain session. */
    public static @Nullable FoliosSession session(Identifier id, int width, int height) {
        // Only when both sides fit inside 136 by 180 does the shared session serve; 200 by 180
        // goes to the oversized cache.
        if (width <= 136 && height <= 180) return session(id);
        FoliosBook book = books.get(id);
        if (book == null) return null;
        FoliosSession session = LARGER.get(id);
        // The size has to match exactly, so two surfaces of different sizes asking in turn rebuild
        // the session on every switch.
        if (session == null || !session.isCurrent() || session.layout().pageWidth() != width
                || session.layout().pageHeight() != height) {
            if (session != null) session.close();
            session = new FoliosSession(book, width, height);
            LARGER.put(id, session);
        }
        return session;
    }

    /** Re-reads every guide book from the resource packs. */
    public static void reload(ResourceManager manager) {
        // These caches are emptied before any file is read.
        Sprites.clear();
        BakedFills.clear();
        ScreenAtlas.clear();
        CoverModel.clear();
        CoverMarkers.clear();
        ObtainedItems.clear();

        // Book files keep listing order, and each book's other files are grouped by book id under
        // their path relative to the book.
        Map<Identifier, JsonObject> bookFiles = new LinkedHashMap<>();
        Map<Identifier, Map<String, JsonObject>> parts = new HashMap<>();

        for (Map.Entry<Identifier, Resource> file : FILES.listMatchingResources(manager).entrySet()) {
            Identifier id = FILES.fileToId(file.getKey());
            String path = id.getPath();
            JsonObject json;
            // A file that can't be read, or whose top level isn't an object, is logged and
            // skipped, and the other files still load.
            try (Reader reader = file.getValue().openAsReader()) {
                JsonElement element = JsonParser.parseReader(reader);
                if (!element.isJsonObject()) throw new IllegalStateException("not a JSON object");
                json = element.getAsJsonObject();
            } catch (Exception e) {
                Folios.LOGGER.error("Couldn't read the guide file {}: {}", file.getKey(), e.getMessage());
                continue;
            }
            // A file counts as the book file only when its path ends in /book with no categories,
            // entries or builds folder inside, so ns:guide/book marks the book ns:guide.
            int categories = path.indexOf("/categories/");
            int entries = path.indexOf("/entries/");
            int buildsAt = path.indexOf("/builds/");
            if (path.endsWith("/book") && categories < 0 && entries < 0 && buildsAt < 0) {
                bookFiles.put(id.withPath(path.substring(0, path.length() - "/book".length())), json);
                continue;
            }
            int at;
            // The earliest of the three folders in the path decides the split;
            // ns:guide/categories/a/entries/b splits at categories. Each index must be above zero
            // so a book path stands before it, and a path with none of the folders is skipped
            // without a log.
            if (buildsAt > 0 && (categories < 0 || buildsAt < categories)
                    && (entries < 0 || buildsAt < entries)) {
                at = buildsAt;
            } else if (categories > 0 && (entries < 0 || categories < entries)) {
                at = categories;
            } else if (entries > 0) at = entries;
            else continue;
            // The book part becomes the key, and the rest gets .json back, e.g.
            // entries/basics/start.json, matching the "book.json" name used below.
            parts.computeIfAbsent(id.withPath(path.substring(0, at)), book -> new LinkedHashMap<>())
                    .put(path.substring(at + 1) + ".json", json);
        }

        // Staging maps for this reload; none of them is visible to lookups until the copies at the
        // end.
        Map<Identifier, FoliosBook> loaded = new LinkedHashMap<>();
        Map<Identifier, JsonObject> buildFiles = new HashMap<>();
        Map<Identifier, Credits> credited = new HashMap<>();
        Map<Identifier, FoliosIcon> emblems = new HashMap<>();
        Map<Identifier, Float> emblemSizes = new HashMap<>();
        Map<Identifier, ElementLayout> setting = new HashMap<>();
        Map<Identifier, CelebrationSettings> celebrating = new HashMap<>();
        for (Map.Entry<Identifier, JsonObject> file : bookFiles.entrySet()) {
            Identifier id = file.getKey();
            try {
                // book.json goes in first, then the book's other files, and the whole set is
                // passed through current(), which may return an upgraded map.
                Map<String, JsonObject> files = new LinkedHashMap<>();
                files.put("book.json", file.getValue());
                files.putAll(parts.getOrDefault(id, Map.of()));
                files = current(id, files);
                // Read back from the possibly upgraded files, not from the file as it was parsed.
                JsonObject book = files.get("book.json");
                if (book.has("credits") && book.get("credits").isJsonObject()) {
                    credited.put(id, Credits.read(book.getAsJsonObject("credits")));
                }
                // The pattern match skips a cover that is absent or isn't an object.
                if (book.get("cover") instanceof JsonObject cover) {
                    if (cover.has("icon")) emblems.put(id, coverIcon(cover.get("icon")));
                    if (cover.has("icon_size")) {
                        // Clamped to 0.25..2, so 3 becomes 2 and 0.1 becomes 0.25.
                        emblemSizes.put(id, Mth.clamp(cover.get("icon_size").getAsFloat(), 0.25f, 2f));
                    }
                }
                setting.put(id, ElementLayout.read(book, "The guide " + id));
                Map<String, JsonObject> categories = new LinkedHashMap<>();
                Map<String, JsonObject> entries = new LinkedHashMap<>();
                // The .json suffix is cut off, then the first folder decides the kind:
                // entries/basics/start is stored as the entry basics/start. book.json matches no
                // folder and is passed over here.
                files.forEach((entryPath, fileJson) -> {
                    String name = entryPath.substring(0, entryPath.length() - ".json".length());
                    if (name.startsWith("categories/")) categories.put(name.substring("categories/".length()), fileJson);
                    else if (name.startsWith("entries/")) entries.put(name.substring("entries/".length()), fileJson);
                    else if (name.startsWith("builds/")) {
                        // Build files are stored under the book's id path, not inside the
                        // FoliosBook.
                        buildFiles.put(id.withPath(id.getPath() + "/" + name), fileJson);
                    }
                });
                loaded.put(id, readBook(id, book, categories, entries));
                celebrating.put(id, CelebrationSettings.read(book.get("celebrations")));
            } catch (Exception e) {
                Folios.LOGGER.error("Couldn't load the guide {}: {}", id, e.getMessage());
            }
        }
        // Part files whose book id has no book.json are only warned about; they are never read.
        for (Identifier orphan : parts.keySet()) {
            if (!bookFiles.containsKey(orphan)) {
                Folios.LOGGER.warn("Guide files for {} have no book.json beside them", orphan);
            }
        }
        // Every lookup map is replaced at once with an immutable copy.
        books = Map.copyOf(loaded);
        builds = Map.copyOf(buildFiles);
        credits = Map.copyOf(credited);
        coverIcons = Map.copyOf(emblems);
        coverIconSizes = Map.copyOf(emblemSizes);
        layouts = Map.copyOf(setting);
        celebrations = Map.copyOf(celebrating);
        // Sessions are closed after the new maps are in place, so the next session() call builds
        // from the new books.
        SESSIONS.values().forEach(FoliosSession::close);
        SESSIONS.clear();
        LARGER.values().forEach(FoliosSession::close);
        LARGER.clear();
        // Nothing is logged when no book loaded.
        if (!loaded.isEmpty()) {
            Folios.LOGGER.info("Loaded {} guide book(s)", loaded.size());
        }
    }

    /** A book authored for an older format reads as one authored for the current format. */
    private static Map<String, JsonObject> current(Identifier id, Map<String, JsonObject> files) {
        JsonObject book = files.get("book.json");
        // The legacy format stands whenever "format_version" is missing or can't be read as a
        // version.
        String format = FoliosFormat.LEGACY;
        JsonElement named = book.get("format_version");
        if (named == null) {
            // A 2.x book. Read as one, and say so.
            Folios.LOGGER.warn("The guide {} is in the Folios 2.x format; update it with the book " +
                    "upgrader on the Folios docs site", id);
        } else if (!named.isJsonPrimitive() || FoliosFormat.parse(named.getAsString()) == null) {
            Folios.LOGGER.error("The guide {} has the \"format_version\" {}, which isn't a version such" +
                    " as \"{}\"; it is read in the format of Folios 2.x", id, named, "3.0");
        } else {
            String version = named.getAsString();
            // A newer version is still read, using that version's format, after the error is
            // logged.
            if (FoliosFormat.isNewer(version)) {
                Folios.LOGGER.error("The guide {} is written for Folios {} or newer; this" +
                        " is Folios {}, so parts of it may not be read as meant",
                        id, version, "3.0");
            }
            format = FoliosFormat.of(version);
        }
        // Files in a format older than 3.0 are replaced by the upgrader's output.
        if (FoliosFormat.compare(format, "3.0") < 0) {
            return BookUpgrader.upgrade(id.toString(), files, format, "3.0").files();
        }
        // Books already at 3.0 or later are checked for older shapes; each finding becomes a line
        // of the log message, and the files come back as they were.
        Map<String, List<String>> old = BookUpgrader.check(id.toString(), files, "3.0");
        if (!old.isEmpty()) {
            StringBuilder list = new StringBuilder();
            // Each finding goes on its own line as two spaces, the file path, a colon and the
            // finding.
            old.forEach((path, lines) -> lines.forEach(line -> list
                    .append(System.lineSeparator()).append("  ").append(path).append(": ").append(line)));
            Folios.LOGGER.error("The guide {} is written in format {} but still has the shape of an older one in places; "
                    + "these are left out until they are written as the format has them (the book upgrader on the docs site, "
                    + "{}, lists them too; how each is written now: {}){}",
                    id, "3.0", UPGRADER, MIGRATION, list);
        }
        return files;
    }

    /** A book-level text: the given value, else the book's own translation, {@code folios.<namespace>.<path>.<field>}. */
    private static String bookText(Identifier id, JsonObject json, String key, String fallback) {
        // A given non-null value wins; otherwise the book's own key is tried, so a missing
        // "subtitle" on ns:guide looks up folios.ns.guide.subtitle and falls back to "".
        if (json.has(key) && !json.get(key).isJsonNull()) return FoliosText.read(json.get(key));
        return FoliosText.translation(textKey(id, key), List.of(), fallback);
    }

    public static ElementLayout layoutOf(Identifier book) {
        return layouts.getOrDefault(book, ElementLayout.NONE);
    }

    private static FoliosBook readBook(Identifier id, JsonObject json,
            Map<String, JsonObject> categoryFiles, Map<String, JsonObject> entryFiles) {
        // With no name or translation, the book shows its id.
        String name = bookText(id, json, "name", id.toString());
        Identifier style = json.has("style") ? FoliosStyles.id(json.get("style").getAsString()) : FoliosStyles.SCREEN;

        List<FoliosCategory> categories = new ArrayList<>();
        // A category that throws is logged and left out, and the other categories still load.
        for (Map.Entry<String, JsonObject> file : categoryFiles.entrySet()) {
            try {
                JsonObject category = file.getValue();
                // The category id is part of the key: "armor/header".
                String key = textKey(id, "category." + file.getKey().replace('/', '.'));
                categories.add(new FoliosCategory(
                        file.getKey(),
                        text(category, "name", key + ".name", file.getKey()),
                        text(category, "description", key + ".description", ""),
                        FoliosIcon.read(category.get("icon")),
                        integer(category, "sort", 0),
                        FoliosLock.read(category, id),
                        color(category, "color", -1)));
            } catch (Exception e) {
                Folios.LOGGER.error("Couldn't load the category {} of the guide {}: {}",
                        file.getKey(), id, e.getMessage());
            }
        }

        List<FoliosEntry> entries = new ArrayList<>();
        // An entry's category is the first folder of its key, so basics/start belongs to basics.
        // An entry whose category isn't among the categories that loaded is warned about and
        // dropped.
        for (Map.Entry<String, JsonObject> file : entryFiles.entrySet()) {
            try {
                FoliosEntry entry = readEntry(id, file.getKey(), file.getValue());
                if (categories.stream().noneMatch(category -> category.id().equals(entry.category()))) {
                    Folios.LOGGER.warn("The entry {} of the guide {} is in the category {}, which the book doesn't have",
                            entry.id(), id, entry.category());
                    continue;
                }
                entries.add(entry);
            } catch (Exception e) {
                Folios.LOGGER.error("Couldn't load the entry {} of the guide {}: {}",
                        file.getKey(), id, e.getMessage());
            }
        }

        // getAsJsonObject throws when "cover" or "handheld" isn't an object, which fails the whole
        // book in reload.
        JsonObject cover = json.has("cover") ? json.getAsJsonObject("cover") : new JsonObject();
        JsonObject handheld = json.has("handheld") ? json.getAsJsonObject("handheld") : new JsonObject();
        // Defaults for the arguments below: progress is shown unless "show_progress" is false; an
        // unknown "page_turn" name throws and fails the book; clicking outside closes the book by
        // default only in the handheld style; "progress_scope" counts per book only when it is
        // exactly "copy", and any other value counts per player.
        return new FoliosBook(
                id,
                name,
                bookText(id, json, "subtitle", ""),
                bookText(id, json, "landing", ""),
                style,
                color(json, "accent", DEFAULT_ACCENT),
                color(cover, "color", DEFAULT_COVER),
                cover.has("texture") ? Identifier.parse(cover.get("texture").getAsString()) : null,
                json.has("icon") ? FoliosIcon.read(json.get("icon")) : ownItem(id),
                models(json, cover),
                !json.has("show_progress") || json.get("show_progress").getAsBoolean(),
                handheld.has("tilt") ? Mth.clamp(handheld.get("tilt").getAsFloat(), -45f, 80f) : DEFAULT_TILT,
                handheld.has("distance") ? Mth.clamp(handheld.get("distance").getAsFloat(), 0.3f, 1.5f) : DEFAULT_DISTANCE,
                handheld.has("page_turn") ? FoliosBook.PageTurn.valueOf(handheld.get("page_turn").getAsString().toUpperCase(Locale.ROOT))
                        : FoliosBook.PageTurn.BEND,
                json.has("reveal") ? reveal(json.get("reveal")) : FoliosReveals.DEFAULT,
                textures(json.has("textures") ? json.getAsJsonObject("textures") : new JsonObject()),
                layout(json.has("layout") ? json.getAsJsonObject("layout") : new JsonObject()),
                json.has("close_on_click_outside") ? json.get("close_on_click_outside").getAsBoolean()
                        : style.equals(FoliosStyles.HANDHELD),
                handling(handheld),
                colors(json.has("colors") ? json.getAsJsonObject("colors") : new JsonObject(),
                        json.get("panel")),
                coverText(cover.has("text") ? cover.getAsJsonObject("text") : new JsonObject(),
                        bookText(id, json, "summary", "")),
                categoryView(id, json.has("categories") ? json.getAsJsonObject("categories") : new JsonObject()),
                json.has("progress_scope") && json.get("progress_scope").getAsString().equals("copy")
                        ? FoliosBook.Progress.BOOK : FoliosBook.Progress.PLAYER,
                categories,
                entries);
    }

    /**
     * Only these keys are read from a colours object; any other key is ignored.
     */
    private static final Set<String> PAGE_COLORS = Set.of("paper", "text", "muted",
            "heading", "accent", "link", "panel", "line");
    private static final Set<String> PANEL_COLORS = Set.of("background", "frame",
            "title", "detail");

    /** A book's own colours. */
    private static FoliosBook.Colors colors(JsonObject json, @Nullable JsonElement panel) {
        // A "panel" that is absent or isn't an object gives an empty panel palette.
        Map<String, Integer> panelColors = panel != null && panel.isJsonObject()
                ? named(panel.getAsJsonObject(), PANEL_COLORS) : Map.of();
        // The "dark" object takes the same keys as the normal page palette.
        return new FoliosBook.Colors(named(json, PAGE_COLORS),
                json.has("dark") ? named(json.getAsJsonObject("dark"), PAGE_COLORS) : Map.of(),
                panelColors);
    }

    /**
     * Invalid values are logged by argb and left out, so the returned map holds only the colours
     * that parsed.
     */
    private static Map<String, Integer> named(JsonObject json, Set<String> names) {
        Map<String, Integer> colors = new HashMap<>();
        for (String name : names) {
            Integer value = argb(json, name);
            if (value != null) colors.put(name, value);
        }
        return Map.copyOf(colors);
    }

    /** Where the cover's text lines sit; a line left out is null, a value left out keeps the preset's. */
    private static FoliosBook.CoverText coverText(JsonObject json, String summary) {
        // An omitted summary line takes its missing values from the subtitle preset.
        return new FoliosBook.CoverText(
                line(json, "title", FoliosBook.CoverText.TITLE),
                line(json, "subtitle", FoliosBook.CoverText.SUBTITLE),
                line(json, "summary", FoliosBook.CoverText.SUBTITLE),
                summary);
    }

    private static FoliosBook.CoverText.@Nullable Line line(JsonObject json, String key,
            FoliosBook.CoverText.Line fallback) {
        // An absent line is null; a present one must be an object, or getAsJsonObject throws.
        if (!json.has(key)) return null;
        JsonObject line = json.getAsJsonObject(key);
        // Position is taken as given, while size is clamped to 0.1..4 and width to 0.5..16.
        return new FoliosBook.CoverText.Line(
                line.has("x") ? line.get("x").getAsFloat() : fallback.x(),
                line.has("y") ? line.get("y").getAsFloat() : fallback.y(),
                line.has("size") ? Mth.clamp(line.get("size").getAsFloat(), 0.1f, 4f) : fallback.size(),
                line.has("width") ? Mth.clamp(line.get("width").getAsFloat(), 0.5f, 16f) : fallback.width());
    }

    private static FoliosBook.Handling handling(JsonObject json) {
        // Looking around and walking stay on unless set to false.
        return new FoliosBook.Handling(
                !json.has("look_around") || json.get("look_around").getAsBoolean(),
                !json.has("walk") || json.get("walk").getAsBoolean());
    }

    /** The category view a book shows; anything unknown is the plain list. */
    private static FoliosBook.CategoryView categoryView(Identifier id, JsonObject json) {
        // Unknown values are warned about; only "grid" turns on the grid and only "scroll" turns
        // on scrolling, so anything else acts as list and pages.
        String view = json.has("view") ? json.get("view").getAsString() : "list";
        String overflow = json.has("overflow") ? json.get("overflow").getAsString() : "pages";
        if (!view.equals("list") && !view.equals("grid")) {
            Folios.LOGGER.warn("The guide {} has categories \"view\": \"{}\", which is list or grid", id, view);
        }
        if (!overflow.equals("pages") && !overflow.equals("scroll")) {
            Folios.LOGGER.warn("The guide {} has categories \"overflow\": \"{}\", which is pages or scroll", id, overflow);
        }
        return new FoliosBook.CategoryView(view.equals("grid"), overflow.equals("scroll"));
    }

    /** The book an entry is being read for, per thread. */
    private static final ThreadLocal<Identifier> READING = new ThreadLocal<>();

    /** The book whose entry is being read right now. */
    public static @Nullable Identifier reading() { return READING.get(); }

    /**
     * The book is set for the duration of the read, so code called from readEntryIn can ask
     * reading() which book it belongs to. The finally clears it even when the read throws, so a
     * later read on the same thread doesn't see a stale book.
     */
    private static FoliosEntry readEntry(Identifier book, String id, JsonObject json) {
        READING.set(book);
        try {
            return readEntryIn(book, id, json);
        } finally {
            READING.remove();
        }
    }

    private static FoliosEntry readEntryIn(Identifier book, String id, JsonObject json) {
        // A key with no slash gets an empty category, and readBook then drops the entry unless
        // some category has an empty id.
        String category = id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
        List<FoliosEntry.Page> pages = new ArrayList<>();
        List<FoliosEntry.Listing> listings = new ArrayList<>();
        // Only the string "elements" turns on listing every element; any other "index" value is
        // warned about and ignored.
        boolean listAll = json.has("index") && json.get("index").isJsonPrimitive()
                && json.get("index").getAsString().equals("elements");
        if (json.has("index") && !listAll) {
            Folios.LOGGER.warn("The entry {} of the guide {} has \"index\": {}; an entry"
                    + " takes \"index\": \"elements\", to list its elements", id, book, json.get("index"));
        }
        if (json.has("pages")) {
            int index = pages.size();
            for (JsonElement page : json.getAsJsonArray("pages")) {
                // An anchor other than top, center or bottom is likely meant as a marker:
                // it is reported and dropped from the page.
                JsonObject object = page.isJsonObject() ? page.getAsJsonObject() : null;
                // The page is copied before the anchor is removed, so the parsed file itself keeps
                // its anchor.
                if (object != null && object.has("anchor") && !ANCHORS.contains(object.get("anchor").getAsString())) {
                    Folios.LOGGER.error("Page {} of the entry {} of the guide {} has \"anchor\":"
                            + " \"{}\", which places a page's content (top, center or bottom); to name"
                            + " the page for links, use \"marker\": \"{}\"", index + 1, id, book,
                            object.get("anchor").getAsString(), object.get("anchor").getAsString());
                    object = object.deepCopy();
                    object.remove("anchor");
                    page = object;
                }
                // A page given as a bare string has no marker and no icon, gets FoliosLock.NONE
                // and adds no listings.
                FoliosEntry.Page read = new FoliosEntry.Page(
                        readPage(book, id, index, page),
                        object != null && object.has("marker") ? object.get("marker").getAsString() : null,
                        object != null ? FoliosLock.read(object, book) : FoliosLock.NONE,
                        object != null ? pageIcon(object.get("icon")) : null);
                pages.add(read);
                if (object != null) listings.addAll(listings(book, id, index, object, read, listAll));
                // Pages that failed to read still count, so page numbers in messages match their
                // position in the array.
                index++;
            }
        }
        // The name falls back to the key folios.ns.guide.entry.basics.start.name for the entry
        // basics/start, then to the entry's id. Featured defaults to false, and a reveal left out
        // is null here rather than the book's default.
        return new FoliosEntry(
                id,
                category,
                text(json, "name", textKey(book, "entry." + id.replace('/', '.')) + ".name", id),
                FoliosIcon.read(json.get("icon")),
                integer(json, "sort", 0),
                json.has("featured") && json.get("featured").getAsBoolean(),
                FoliosLock.read(json, book),
                pages,
                json.has("reveal") ? reveal(json.get("reveal")) : null,
                listings);
    }

    /** The indexed things of a page: itself, and its elements. */
    private static List<FoliosEntry.Listing> listings(Identifier book, String entry, int index,
            JsonObject page, FoliosEntry.Page read, boolean all) {
        List<FoliosEntry.Listing> found = new ArrayList<>();
        // The capital form is made by swapping the first letter, turning "page 2 of ..." into
        // "Page 2 of ...".
        String where = "page " + (index + 1) + " of the entry " + entry + " of the guide " + book;
        // A text page with an elements array lists its elements; the page itself is listed
        // by default only when it has none.
        boolean ofElements = page.has("elements") && page.get("elements").isJsonArray()
                && read.page() instanceof TextPage;
        // The page's own listing carries only the page lock and is on by default only when the
        // entry lists everything and the page doesn't list its elements instead.
        FoliosEntry.Listing own = listing(page, index, -1, read.page(),
                List.of(read.lock()), all && !ofElements, "P" + where.substring(1));
        if (own != null) found.add(own);
        if (ofElements && read.page() instanceof TextPage text) {
            JsonArray elements = page.getAsJsonArray("elements");
            // JSON elements are paired with parsed elements by position, stopping at the shorter
            // list, and non-object entries are skipped.
            for (int at = 0; at < elements.size() && at < text.elements().size(); at++) {
                if (!elements.get(at).isJsonObject()) continue;
                TextPage.Item item = text.elements().get(at);
                // An element listing carries both the page lock and the element's own lock.
                FoliosEntry.Listing listing = listing(elements.get(at).getAsJsonObject(), index, at,
                        item.element(), List.of(read.lock(), item.lock()), all, "Element "
                                + (at + 1) + " of " + where);
                if (listing != null) found.add(listing);
            }
        }
        return found;
    }

    private static FoliosEntry.@Nullable Listing listing(JsonObject json, int page, int element,
            FoliosPageElement shown, List<FoliosLock> locks, boolean byDefault, String where) {
        String title = json.has("title") && json.get("title").isJsonPrimitive()
                ? json.get("title").getAsString() : null;
        // Without "index", a page is listed by default only if it has a title or items;
        // true or false decide outright, and an object names the listing.
        if (!json.has("index")) {
            // With byDefault set, a page titled "Ores" is listed; an untitled page with no items
            // is not.
            boolean worth = (title != null && !title.isEmpty()) || !shown.items().isEmpty();
            return byDefault && worth ? new FoliosEntry.Listing(null, null, page, element, title, shown, locks)
                    : null;
        }
        JsonElement index = json.get("index");
        // true or false apply whatever byDefault says.
        if (index.isJsonPrimitive() && index.getAsJsonPrimitive().isBoolean()) {
            return index.getAsBoolean()
                    ? new FoliosEntry.Listing(null, null, page, element, title, shown, locks) : null;
        }
        // Numbers, strings and arrays are warned about and give no listing.
        if (!index.isJsonObject()) {
            Folios.LOGGER.warn("{} has \"index\": {}, which is true, false or {{\"name\": ..., \"icon\": ...}}",
                    where, index);
            return null;
        }
        // Name and icon are optional, and the listing is made even if both are missing.
        JsonObject named = index.getAsJsonObject();
        String name = named.has("name") ? named.get("name").getAsString() : null;
        FoliosIcon icon = named.has("icon") ? pageIcon(named.get("icon")) : null;
        return new FoliosEntry.Listing(name, icon, page, element, title, shown, locks);
    }

    /** The places a page's content can be set to. */
    private static final Set<String> ANCHORS = Set.of("top", "center", "bottom");

    /** A page listing's own icon, or null when none is given or it can't be read. */
    private static @Nullable FoliosIcon pageIcon(@Nullable JsonElement json) {
        // Absent or JSON null means no icon.
        if (json == null || json.isJsonNull()) return null;
        // "none" is an explicit empty icon, unlike an absent one.
        if (json.isJsonPrimitive() && json.getAsString().equals("none")) return FoliosIcon.NONE;
        // An unreadable icon is logged and treated as missing, so the page still loads.
        try {
            return FoliosIcon.read(json);
        } catch (Exception e) {
            Folios.LOGGER.warn("A page names an icon it can't read, {}: {}", json, e.getMessage());
            return null;
        }
    }

    private static FoliosPageElement readPage(Identifier book, String entry, int index, JsonElement json) {
        try {
            JsonObject object;
            // A bare string is read as a text page with that string as its text, and "type"
            // defaults to text.
            if (json.isJsonPrimitive()) {
                object = new JsonObject();
                object.addProperty("text", json.getAsString());
            } else {
                object = json.getAsJsonObject();
            }
            Identifier type = FoliosPageElements.id(object.has("type") ? object.get("type").getAsString() : "text");
            MapCodec<? extends FoliosPageElement> codec = FoliosPageElements.get(type);
            // An unknown type throws and lands in the catch below.
            if (codec == null) throw new IllegalArgumentException("no page type " + type);
            // A codec error is thrown as an IllegalArgumentException, which the catch turns into
            // an error page.
            FoliosPageElement page = codec.codec().parse(JsonOps.INSTANCE, object).getOrThrow(IllegalArgumentException::new);
            ElementLayout settings = ElementLayout.read(object,
                    "Page " + (index + 1) + " of the entry " + entry + " of the guide " + book);
            Observed observed = Observed.read(object);
            // Text pages take the layout and observed settings directly; other non-spread pages
            // are wrapped into a single text page that carries them. Spread pages are returned as
            // parsed, without either setting.
            if (page instanceof TextPage text) {
                return text.with(settings, observed);
            }
            return page.spread()
                    ? page
                    : TextPage.single(page, settings, observed);
        } catch (Exception e) {
            Folios.LOGGER.error("Couldn't read page {} of the entry {} of the guide {}: {}",
                    index + 1, entry, book, e.getMessage());
            return new ErrorPage("Page " + (index + 1) + " couldn't be read: " + e.getMessage());
        }
    }

    /**
     * Item and open models default to Models.DEFAULT. The cover model comes from the cover object,
     * and "none" sets it to null; the GUI uses the model only for the value "model", and hands
     * stay on unless set to false.
     */
    private static FoliosBook.Models models(JsonObject book, JsonObject coverGroup) {
        JsonObject json = book.has("models") ? book.getAsJsonObject("models") : new JsonObject();
        FoliosBook.Models fallback = FoliosBook.Models.DEFAULT;
        Identifier item = json.has("item") ? Identifier.parse(json.get("item").getAsString()) : fallback.item();
        Identifier open = json.has("open") ? Identifier.parse(json.get("open").getAsString()) : fallback.open();
        Identifier cover = fallback.cover();
        if (coverGroup.has("model")) {
            String named = coverGroup.get("model").getAsString();
            cover = named.equals("none") ? null : Identifier.parse(named);
        }
        boolean guiModel = json.has("gui")
                ? json.get("gui").getAsString().equals("model")
                : fallback.guiModel();
        return new FoliosBook.Models(item, open, cover,
                !json.has("hands") || json.get("hands").getAsBoolean(), guiModel);
    }

    /** "none" switches the reveal off; an effect without a namespace is under folios:. */
    private static FoliosReveal.Use reveal(JsonElement json) {
        // A bare string keeps these defaults; only the object form sets seconds (clamped to 0..5),
        // once and unread.
        float seconds = 0.45f;
        boolean once = false;
        boolean unread = false;
        String effect;
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            // Without "effect", the default's id text is used; it contains a colon, so it is
            // parsed as it stands.
            effect = string(object, "effect", FoliosReveals.DEFAULT.effect().toString());
            if (object.has("seconds")) {
                seconds = Mth.clamp(object.get("seconds").getAsFloat(),
                        0f, 5f);
            }
            once = object.has("once") && object.get("once").getAsBoolean();
            unread = object.has("unread") && object.get("unread").getAsBoolean();
        } else {
            effect = json.getAsString();
        }
        if (effect.equals("none")) return FoliosReveal.Use.NONE;
        // "fade" becomes folios:fade, while mod:fade is parsed as written.
        Identifier id = effect.contains(":") ? Identifier.parse(effect)
                : Identifier.fromNamespaceAndPath("folios", effect);
        // An effect nobody registered turns the reveal off with a warning instead of failing the
        // book.
        if (FoliosReveals.get(id) == null) {
            Folios.LOGGER.warn("A guide asks for the reveal effect {}, which no mod has registered", id);
            return FoliosReveal.Use.NONE;
        }
        return new FoliosReveal.Use(id, seconds, once, unread);
    }

    /**
     * The default book icon is the guide book item, with a component naming this book, read like
     * any other item icon.
     */
    private static FoliosIcon ownItem(Identifier book) {
        JsonObject stack = new JsonObject();
        stack.addProperty("id", "folios:guide_book");
        JsonObject components = new JsonObject();
        components.addProperty("folios:guide_book", book.toString());
        stack.add("components", components);
        return FoliosIcon.read(stack);
    }

    private static FoliosBook.Textures textures(JsonObject json) {
        FoliosBook.Textures fallback = FoliosBook.Textures.DEFAULT;
        // The "boards" key fills the cover texture slot.
        return new FoliosBook.Textures(
                texture(json, "page", fallback.page()),
                texture(json, "frame", fallback.frame()),
                texture(json, "boards", fallback.cover()),
                texture(json, "tab", fallback.tab()),
                texture(json, "tab_plate", fallback.tabPlate()),
                json.has("backdrop") ? Identifier.parse(json.get("backdrop").getAsString())
                        : fallback.backdrop(),
                texture(json, "spotlight", fallback.spotlight()));
    }

    /**
     * Each value is clamped to its own range, so a tabs "x" of 50 becomes 40, and a value left out
     * keeps the default layout's.
     */
    private static FoliosBook.Layout layout(JsonObject json) {
        FoliosBook.Layout d = FoliosBook.Layout.DEFAULT;
        JsonObject tabs = json.has("tabs") ? json.getAsJsonObject("tabs") : new JsonObject();
        JsonObject buttons = json.has("turn_buttons") ? json.getAsJsonObject("turn_buttons") : new JsonObject();
        JsonObject numbers = json.has("page_numbers") ? json.getAsJsonObject("page_numbers") : new JsonObject();
        JsonObject close = json.has("close_button") ? json.getAsJsonObject("close_button") : new JsonObject();
        return new FoliosBook.Layout(
                position(tabs, "x", d.tabX(), -20, 40),
                position(tabs, "y", d.tabY(), -20, 160),
                position(tabs, "spacing", d.tabSpacing(), -10, 30),
                position(buttons, "x", d.buttonX(), 0, 60),
                position(buttons, "y", d.buttonY(), 0, 170),
                position(numbers, "x", d.numberX(), -60, 60),
                position(numbers, "y", d.numberY(), 0, 170),
                position(close, "x", d.closeX(), 0, 125),
                position(close, "y", d.closeY(), 0, 169));
    }

    private static int position(JsonObject json, String key, int fallback, int min, int max) {
        // getAsInt throws on a value that isn't a number, which fails the book.
        return json.has(key) ? Mth.clamp(json.get(key).getAsInt(), min, max) : fallback;
    }

    private static Identifier texture(JsonObject json, String key, Identifier fallback) {
        return json.has(key) ? Identifier.parse(json.get(key).getAsString()) : fallback;
    }

    /** The given text, else the fallback. */
    private static String text(JsonObject json, String key, String fallback) {
        // JSON null counts as absent, as it does in the other readers below.
        return json.has(key) && !json.get(key).isJsonNull() ? FoliosText.read(json.get(key)) : fallback;
    }

    /** A literal string wins; a book's own translation next; the fallback last. */
    private static String text(JsonObject json, String key, String translation, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? FoliosText.read(json.get(key))
                : FoliosText.translation(translation, List.of(), fallback);
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    /**
     * Only a string "#RRGGBB" or "#AARRGGBB" is accepted, with surrounding whitespace stripped;
     * anything else is logged and gives null.
     */
    private static @Nullable Integer argb(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) return null;
        JsonElement value = json.get(key);
        String text = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString().strip() : "";
        if (text.startsWith("#") && (text.length() == 7 || text.length() == 9)) {
            try {
                // Parsed as a long so eight digits with a high alpha fit, and the cast keeps the
                // bits: "#80FF0000" gives 0x80FF0000.
                int read = (int) Long.parseLong(text.substring(1), 16);
                // Six digits get full alpha, so "#336699" becomes 0xFF336699.
                return text.length() == 7 ? 0xFF000000 | read : read;
            } catch (NumberFormatException ignored) {
                // Falls through to the error below.
            }
        }
        Folios.LOGGER.error("\"{}\": {} isn't a colour; colours are written \"#RRGGBB\" or \"#AARRGGBB\"",
                key, value);
        return null;
    }

    /**
     * Alpha is masked off, so "#80FF0000" gives 0xFF0000; a missing or invalid colour gives the
     * fallback.
     */
    private static int color(JsonObject json, String key, int fallback) {
        Integer value = argb(json, key);
        return value != null ? value & 0xFFFFFF : fallback;
    }
}
