/*
 * Loads every guide from the JSON files under folios/ in the resource packs and keeps the result
 * in static maps until the next reload. reload is the only entry point that fills these maps, so
 * the lookups return nothing until it has run. It first sorts each parsed file by its path into a
 * book, a category, an entry or a build. It then builds one GuideBook per book file from that
 * book's categories and entries, filling unset fields with defaults and clamping numbers to fixed
 * ranges. Each map is replaced whole, and the cached sessions are closed so they are rebuilt
 * against the new books.
 */
package net.lannetra.folios.internal.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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

import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.api.client.GuideCategory;
import net.lannetra.folios.api.client.GuideEntry;
import net.lannetra.folios.api.client.GuideLock;
import net.lannetra.folios.api.client.GuideReveal;
import net.lannetra.folios.api.client.GuideReveals;
import net.lannetra.folios.api.client.GuideStyles;
import net.lannetra.folios.api.client.page.GuideIcon;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePageTypes;
import net.lannetra.folios.internal.client.handheld.CoverModel;
import net.lannetra.folios.internal.client.page.ErrorPage;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Every guide the loaded resources provide, as read from their JSON.
 *
 * <p>Under {@code folios/}:
 * <ul>
 *   <li>{@code <path>/book.json} is a guide;</li>
 *   <li>{@code <path>/categories/<id>.json} declares a category;</li>
 *   <li>{@code <path>/entries/<id>.json} declares an entry and its pages;</li>
 *   <li>{@code <path>/builds/...json} is a build, kept as raw JSON.</li>
 * </ul>
 * The entry's id is its path under {@code entries/}, so entries of different folders may share
 * a name.
 */
public final class GuideLibrary {
    /**
     * Lists the .json files under folios/ and turns each file name into an id with that prefix and
     * the extension removed, so folios/ex/book.json becomes the path ex/book.
     */
    private static final FileToIdConverter FILES = FileToIdConverter.json("folios");
    /**
     * Plain RGB with no alpha byte, like every value color() returns.
     */
    private static final int DEFAULT_ACCENT = 0x8B6CFF;
    private static final int DEFAULT_COVER = 0x3A2E58;
    /**
     * Used when the book sets no tilt; a tilt the book does set is clamped to -45 to 80.
     */
    private static final float DEFAULT_TILT = 6F;
    /**
     * Used when the book sets no distance; a distance the book does set is clamped to 0.3 to 1.5.
     */
    private static final float DEFAULT_DISTANCE = 0.64F;

    /**
     * These four maps hold immutable copies that reload swaps out whole, so a caller holding one
     * never sees it change underneath it.
     */
    private static Map<Identifier, GuideBook> books = Map.of();
    private static Map<Identifier, JsonObject> builds = Map.of();
    private static Map<Identifier, String> authors = Map.of();
    private static Map<Identifier, CelebrationSettings> celebrations = Map.of();
    /**
     * Unlike the maps above, this one is mutable and never swapped; reload closes and clears its
     * sessions instead.
     */
    private static final Map<Identifier, GuideSession> SESSIONS = new HashMap<>();

    private GuideLibrary() {
    }

    public static @Nullable GuideBook book(Identifier id) {
        // Null for any id that reload did not load as a book, including books whose reading threw.
        return books.get(id);
    }

    public static Map<Identifier, GuideBook> books() {
        // The map is unmodifiable: it is either the empty Map.of() from before the first reload or
        // a Map.copyOf.
        return books;
    }

    /** The author as the book's own {@code book.json} names them. */
    public static @Nullable String author(Identifier book) {
        return authors.get(book);
    }

    /** The book's celebration settings, or none when it sets none. */
    public static CelebrationSettings celebrations(Identifier book) {
        // Every loaded book has an entry here, even one with no celebrations key, so the OFF
        // fallback only answers for ids that aren't loaded books.
        return celebrations.getOrDefault(book, CelebrationSettings.OFF);
    }

    public static @Nullable JsonObject build(Identifier id) {
        return builds.get(id);
    }

    /** The reader's session with a book, restarted whenever it is no longer current. */
    public static @Nullable GuideSession session(Identifier id) {
        GuideBook book = books.get(id);
        if (book == null) {
            return null;
        }
        GuideSession session = SESSIONS.get(id);
        // A session is reused only while it reports itself current; a stale one is closed before
        // its replacement takes its place.
        if (session == null || !session.isCurrent()) {
            if (session != null) {
                session.close();
            }
            session = new GuideSession(book);
            SESSIONS.put(id, session);
        }
        return session;
    }

    public static void reload(ResourceManager manager) {
        // The cover caches are emptied before any file is read, so nothing built from the previous
        // resources survives the reload.
        CoverModel.clear();
        CoverMarkers.clear();
        Map<Identifier, JsonObject> bookFiles = new LinkedHashMap<>();
        Map<Identifier, Files> parts = new HashMap<>();
        Map<Identifier, JsonObject> buildFiles = new HashMap<>();
        // Files that can't be opened, can't be parsed or aren't a JSON object are logged and
        // skipped, and the rest still load.
        for (var file : FILES.listMatchingResources(manager).entrySet()) {
            Identifier id = FILES.fileToId(file.getKey());
            String path = id.getPath();
            JsonObject json;
            try (Reader reader = file.getValue().openAsReader()) {
                JsonElement element = JsonParser.parseReader(reader);
                if (!element.isJsonObject()) {
                    throw new IllegalStateException("not a JSON object");
                }
                json = element.getAsJsonObject();
            } catch (Exception e) {
                Folios.LOGGER.error("Couldn't read the guide file {}: {}", file.getKey(), e.getMessage());
                continue;
            }
            int categories = path.indexOf("/categories/");
            int entries = path.indexOf("/entries/");
            // A builds folder ahead of any categories or entries folder makes the file a build.
            int buildsAt = path.indexOf("/builds/");
            // Only a file named book directly under a folder counts as a book. ex/book is the book
            // ex, while a top-level book has no slash before it and is ignored, and
            // ex/entries/book is an entry.
            if (path.endsWith("/book") && categories < 0 && entries < 0 && buildsAt < 0) {
                // Trims "/book" from the path, so ex/guides/main/book gives the book id
                // ex:guides/main.
                bookFiles.put(id.withPath(path.substring(0, path.length() - "/book".length())), json);
                continue;
            }
            // The > 0 checks need at least one folder before the marker. A path that matches none
            // of these branches, such as ex/notes/a, is silently ignored.
            if (buildsAt > 0 && (categories < 0 || buildsAt < categories) && (entries < 0 || buildsAt < entries)) {
                buildFiles.put(id, json);
            } else if (categories > 0 && (entries < 0 || categories < entries)) {
                // ex/categories/tools files the category tools under the book ex. The
                // LinkedHashMap keeps categories in the order the files were listed.
                parts.computeIfAbsent(id.withPath(path.substring(0, categories)),
                        book -> new Files(new LinkedHashMap<>(), new LinkedHashMap<>()))
                        .categories.put(path.substring(categories + "/categories/".length()), json);
            } else if (entries > 0) {
                // ex/entries/tools/hammer files the entry tools/hammer under the book ex; the rest
                // of the path after entries/ is the entry id.
                parts.computeIfAbsent(id.withPath(path.substring(0, entries)),
                        book -> new Files(new LinkedHashMap<>(), new LinkedHashMap<>()))
                        .entries.put(path.substring(entries + "/entries/".length()), json);
            }
        }
        Map<Identifier, GuideBook> loaded = new LinkedHashMap<>();
        for (var file : bookFiles.entrySet()) {
            Identifier id = file.getKey();
            try {
                // A book with no categories or entries still loads, with empty lists. An exception
                // while reading drops only that one book.
                loaded.put(id, readBook(id, file.getValue(), parts.getOrDefault(id, new Files(Map.of(), Map.of()))));
            } catch (Exception e) {
                Folios.LOGGER.error("Couldn't load the guide {}: {}", id, e.getMessage());
            }
        }
        // Parts whose folder has no book file are only reported; they are not attached to any
        // book.
        for (Identifier orphan : parts.keySet()) {
            if (!bookFiles.containsKey(orphan)) {
                Folios.LOGGER.warn("Guide files for {} have no book.json beside them", orphan);
            }
        }
        books = Map.copyOf(loaded);
        builds = Map.copyOf(buildFiles);
        // Authors are read only for the books that loaded.
        Map<Identifier, String> named = new HashMap<>();
        // Only books that loaded get an author, and the author is read from the book file's author
        // key.
        bookFiles.forEach((id, json) -> {
            if (loaded.containsKey(id) && json.has("author")) {
                named.put(id, json.get("author").getAsString());
            }
        });
        authors = Map.copyOf(named);
        Map<Identifier, CelebrationSettings> celebrating = new HashMap<>();
        bookFiles.forEach((id, json) -> {
            if (loaded.containsKey(id)) {
                // Every loaded book gets settings, and the celebrations value is passed on as-is,
                // including null when the key is absent.
                celebrating.put(id, CelebrationSettings.read(json.get("celebrations")));
            }
        });
        celebrations = Map.copyOf(celebrating);
        // The sessions are closed after the new books are in place, so the next session() call
        // builds a fresh session from the new GuideBook.
        SESSIONS.values().forEach(GuideSession::close);
        SESSIONS.clear();
        if (!loaded.isEmpty()) {
            Folios.LOGGER.info("Loaded {} guide book(s)", loaded.size());
        }
    }

    private static GuideBook readBook(Identifier id, JsonObject json, Files files) {
        // When the book has no name, a translation key is built from its id: ex:guides/main gives
        // guide.ex.guides.main.name.
        String name = string(json, "name", "guide." + id.getNamespace() + "."
                + id.getPath().replace('/', '.') + ".name");
        Identifier style = json.has("style") ? GuideStyles.id(json.get("style").getAsString()) : GuideStyles.SCREEN;
        List<GuideCategory> categories = new ArrayList<>();
        // A category that fails to read is logged and left out, and the book still loads without
        // it. A category's id is its path under categories/.
        for (var file : files.categories.entrySet()) {
            try {
                JsonObject category = file.getValue();
                categories.add(new GuideCategory(file.getKey(),
                        string(category, "name", file.getKey()),
                        string(category, "description", ""),
                        GuideIcon.read(category.get("icon")),
                        integer(category, "sort", 0),
                        GuideLock.read(category),
                        color(category, "color", -1)));
            } catch (Exception e) {
                Folios.LOGGER.error("Couldn't load the category {} of the guide {}: {}", file.getKey(), id, e.getMessage());
            }
        }
        List<GuideEntry> entries = new ArrayList<>();
        for (var file : files.entries.entrySet()) {
            try {
                GuideEntry entry = readEntry(id, file.getKey(), file.getValue());
                // An entry must name a category the book loaded; otherwise it is dropped with a
                // warning. The book file's category, and a failed category, count as missing here.
                if (categories.stream().noneMatch(category -> category.id().equals(entry.category()))) {
                    Folios.LOGGER.warn("The entry {} of the guide {} is in the category {}, which the book doesn't have",
                            entry.id(), id, entry.category());
                    continue;
                }
                entries.add(entry);
            } catch (Exception e) {
                Folios.LOGGER.error("Couldn't load the entry {} of the guide {}: {}", file.getKey(), id, e.getMessage());
            }
        }
        // page_turn and progress must name enum constants in any letter case, for example "bend".
        // Any other value makes valueOf throw, and reload then drops the whole book.
        return new GuideBook(id, name, string(json, "subtitle", ""),
                string(json, "landing", ""), style,
                color(json, "accent", DEFAULT_ACCENT), color(json, "cover", DEFAULT_COVER),
                json.has("cover_texture") ? Identifier.parse(json.get("cover_texture").getAsString()) : null,
                json.has("icon") ? GuideIcon.read(json.get("icon")) : ownItem(id),
                models(json),
                !json.has("show_progress") || json.get("show_progress").getAsBoolean(),
                json.has("tilt") ? Mth.clamp(json.get("tilt").getAsFloat(), -45F, 80F) : DEFAULT_TILT,
                json.has("distance") ? Mth.clamp(json.get("distance").getAsFloat(), 0.3F, 1.5F) : DEFAULT_DISTANCE,
                json.has("page_turn") ? GuideBook.PageTurn.valueOf(json.get("page_turn").getAsString().toUpperCase(Locale.ROOT))
                        : GuideBook.PageTurn.BEND,
                json.has("reveal") ? reveal(json.get("reveal")) : GuideReveals.DEFAULT,
                textures(json.has("textures") ? json.getAsJsonObject("textures") : new JsonObject()),
                layout(json.has("layout") ? json.getAsJsonObject("layout") : new JsonObject()),
                json.has("close_on_click_outside") ? json.get("close_on_click_outside").getAsBoolean()
                        : style.equals(GuideStyles.HANDHELD),
                handling(json.has("handheld") ? json.getAsJsonObject("handheld") : new JsonObject()),
                colors(json.has("colors") ? json.getAsJsonObject("colors") : new JsonObject(), json.get("panel")),
                coverText(json.has("cover_text") ? json.getAsJsonObject("cover_text") : new JsonObject(),
                        string(json, "summary", "")),
                json.has("progress") ? GuideBook.Progress.valueOf(
                        json.get("progress").getAsString().toUpperCase(Locale.ROOT)) : GuideBook.Progress.PLAYER,
                categories, entries);
    }

    /**
     * The keys read from the colours object and from its dark object; keys outside this set are
     * ignored.
     */
    private static final Set<String> PAGE_COLORS =
            Set.of("paper", "text", "muted", "heading", "accent", "link", "panel", "line");
    /**
     * The keys read from the panel object, or from the colours' tooltip object.
     */
    private static final Set<String> PANEL_COLORS =
            Set.of("background", "frame", "title", "detail");

    /** The page colours, and those for the page in {@code dark} mode. */
    private static GuideBook.Colors colors(JsonObject json, @Nullable JsonElement panel) {
        // Panel colours come from the book's panel object, else from the colours' tooltip object.
        Map<String, Integer> panelColors = panel != null && panel.isJsonObject()
                ? named(panel.getAsJsonObject(), PANEL_COLORS)
                : json.has("tooltip")
                ? named(json.getAsJsonObject("tooltip"), PANEL_COLORS)
                : Map.of();
        // The dark map holds only what dark sets, so keys it leaves out are absent rather than
        // copied from the light colours.
        return new GuideBook.Colors(
                named(json, PAGE_COLORS),
                json.has("dark") ? named(json.getAsJsonObject("dark"), PAGE_COLORS) : Map.of(),
                panelColors);
    }

    /** The named colours {@code names} lists that {@code json} sets, as ARGB. */
    private static Map<String, Integer> named(JsonObject json, Set<String> names) {
        // Names are checked one at a time against json, so unset names are simply missing from the
        // result.
        Map<String, Integer> colors = new HashMap<>();
        for (String name : names) {
            if (!json.has(name)) {
                continue;
            }
            String text = json.get(name).getAsString().strip();
            if (text.startsWith("#")) {
                text = text.substring(1);
            }
            // Eight digits carry the alpha, six mean opaque.
            int value = (int) Long.parseLong(text, 16);
            // "#80FF0000" keeps its alpha as 0x80FF0000, while "FF0000" gets full alpha as
            // 0xFFFF0000.
            colors.put(name, text.length() > 6 ? value : 0xFF000000 | value);
        }
        return Map.copyOf(colors);
    }

    /** The cover's text lines; a line the book doesn't set is null. */
    private static GuideBook.CoverText coverText(JsonObject json, String summary) {
        // The summary line takes its default position and size from the subtitle's defaults. The
        // summary text itself comes from the book's top-level summary key.
        return new GuideBook.CoverText(
                line(json, "title", GuideBook.CoverText.TITLE),
                line(json, "subtitle", GuideBook.CoverText.SUBTITLE),
                line(json, "summary", GuideBook.CoverText.SUBTITLE),
                summary);
    }

    private static GuideBook.CoverText.@Nullable Line line(JsonObject json, String key,
                                                           GuideBook.CoverText.Line fallback) {
        // The fallback is used only for fields missing inside a line object the book does set. A
        // line the book leaves out is null, not the default line.
        if (!json.has(key)) {
            return null;
        }
        JsonObject line = json.getAsJsonObject(key);
        return new GuideBook.CoverText.Line(
                line.has("x") ? line.get("x").getAsFloat() : fallback.x(),
                line.has("y") ? line.get("y").getAsFloat() : fallback.y(),
                line.has("size") ? Mth.clamp(line.get("size").getAsFloat(), 0.1F, 4F) : fallback.size(),
                line.has("width") ? Mth.clamp(line.get("width").getAsFloat(), 0.5F, 16F) : fallback.width());
    }

    /** Whether the reader may look around and walk while holding the book. */
    private static GuideBook.Handling handling(JsonObject json) {
        // Both default to true when the handheld object leaves them out or is absent.
        return new GuideBook.Handling(
                !json.has("look_around") || json.get("look_around").getAsBoolean(),
                !json.has("walk") || json.get("walk").getAsBoolean());
    }

    private static GuideEntry readEntry(Identifier book, String id, JsonObject json) {
        // A category may be declared inside the entry's file, or decided by the folder.
        String category = json.has("category") ? json.get("category").getAsString()
                : id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
        List<GuideEntry.Page> pages = new ArrayList<>();
        // The text shorthand becomes the first page, with no anchor, no lock and no icon.
        if (json.has("text")) {
            pages.add(new GuideEntry.Page(
                    readPage(book, id, 0, new JsonPrimitive(json.get("text").getAsString())), null,
                    GuideLock.NONE));
        }
        if (json.has("pages")) {
            // Numbering continues after a text page, so with text set the first array page gets
            // index 1. The index is used only to number pages in error messages.
            int index = pages.size();
            for (JsonElement page : json.getAsJsonArray("pages")) {
                // A page given as a bare string has no object to carry an anchor, lock or icon, so
                // it gets null, NONE and null.
                JsonObject object = page.isJsonObject() ? page.getAsJsonObject() : null;
                pages.add(new GuideEntry.Page(
                        readPage(book, id, index++, page),
                        object != null && object.has("anchor") ? object.get("anchor").getAsString() : null,
                        object != null ? GuideLock.read(object) : GuideLock.NONE,
                        object != null ? pageIcon(object.get("icon")) : null));
            }
        }
        // The entry's name defaults to its id, its sort to 0 and featured to false. Its reveal
        // stays null when unset, unlike the book's reveal, which defaults.
        return new GuideEntry(id, category, string(json, "name", id),
                GuideIcon.read(json.get("icon")), integer(json, "sort", 0),
                json.has("featured") && json.get("featured").getAsBoolean(), GuideLock.read(json), pages,
                json.has("reveal") ? reveal(json.get("reveal")) : null);
    }

    /** A page's own icon, or {@code none} to show none -- null when it names none or can't be read. */
    private static @Nullable GuideIcon pageIcon(@Nullable JsonElement json) {
        // A missing or null icon means the page names none.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // The bare word "none" asks for no icon at all.
        if (json.isJsonPrimitive() && json.getAsString().equals("none")) {
            return GuideIcon.NONE;
        }
        // A page icon that can't be read is only warned about, so it never makes the entry fail.
        try {
            return GuideIcon.read(json);
        } catch (Exception e) {
            Folios.LOGGER.warn("A page names an icon it can't read, {}: {}", json, e.getMessage());
            return null;
        }
    }

    /** A page from its JSON, or the page that says it couldn't be read. */
    private static GuidePage readPage(Identifier book, String entry, int index, JsonElement json) {
        try {
            JsonObject object;
            // A bare string is wrapped as an object with a text key, so it parses as a text page.
            if (json.isJsonPrimitive()) {
                object = new JsonObject();
                object.addProperty("text", json.getAsString());
            } else {
                object = json.getAsJsonObject();
            }
            // Type defaults to text. GuidePageTypes.id resolves the name given into the id the
            // registry is keyed by.
            Identifier type = GuidePageTypes.id(object.has("type") ? object.get("type").getAsString() : "text");
            MapCodec<? extends GuidePage> codec = GuidePageTypes.get(type);
            if (codec == null) {
                throw new IllegalArgumentException("no page type " + type);
            }
            // The whole object, type key included, goes to the codec, and a parse error is raised
            // as an IllegalArgumentException carrying its message.
            return codec.codec().parse(JsonOps.INSTANCE, object).getOrThrow(IllegalArgumentException::new);
        } catch (Exception e) {
            Folios.LOGGER.error("Couldn't read page {} of the entry {} of the guide {}: {}", index + 1, entry, book, e.getMessage());
            // The failed page is replaced rather than dropped, so the entry keeps its page count.
            // Page numbers here are 1-based.
            return new ErrorPage("Page " + (index + 1) + " couldn't be read: " + e.getMessage());
        }
    }

    /** The models the book is shown as, with anything the pack left out kept as it was. */
    private static GuideBook.Models models(JsonObject book) {
        JsonObject models = book.has("models") ? book.getAsJsonObject("models") : new JsonObject();
        GuideBook.Models fallback = GuideBook.Models.DEFAULT;
        // A models.item key wins; otherwise a top-level item_model key is used, and then the
        // default item.
        Identifier item = models.has("item") ? Identifier.parse(models.get("item").getAsString())
                : book.has("item_model") ? Identifier.parse(book.get("item_model").getAsString())
                : fallback.item();
        Identifier open = models.has("open") ? Identifier.parse(models.get("open").getAsString()) : fallback.open();
        // No cover is written as "none"; leaving the key out keeps the default.
        Identifier cover = fallback.cover();
        if (models.has("cover")) {
            String named = models.get("cover").getAsString();
            // "none" gives a null cover; any other string must parse as an identifier.
            cover = named.equals("none") ? null : Identifier.parse(named);
        }
        // Only the string "model" turns the GUI model on; any other string turns it off, and
        // leaving the key out keeps the default.
        boolean guiModel = models.has("gui") ? models.get("gui").getAsString().equals("model") : fallback.guiModel();
        return new GuideBook.Models(item, open, cover,
                !models.has("hands") || models.get("hands").getAsBoolean(), guiModel);
    }

    /** A reveal effect named alone, by its id, or the parts it is read from. */
    private static GuideReveal.Use reveal(JsonElement json) {
        // These defaults hold for the bare string form and for object keys left out: 0.45 seconds,
        // not once, not only unread.
        float seconds = 0.45F;
        boolean once = false;
        boolean unread = false;
        String effect;
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            // An object with no effect key falls back to the default reveal's effect id.
            effect = string(object, "effect", GuideReveals.DEFAULT.effect().toString());
            if (object.has("seconds")) {
                // Seconds are clamped to 0 to 5, so 8 becomes 5.
                seconds = Mth.clamp(object.get("seconds").getAsFloat(), 0F, 5F);
            }
            once = object.has("once") && object.get("once").getAsBoolean();
            unread = object.has("unread") && object.get("unread").getAsBoolean();
        } else {
            effect = json.getAsString();
        }
        if (effect.equals("none")) {
            return GuideReveal.Use.NONE;
        }
        // A name without a namespace is taken as a folios effect, so "fade" means folios:fade.
        Identifier id = effect.contains(":") ? Identifier.parse(effect)
                : Identifier.fromNamespaceAndPath("folios", effect);
        // An effect no mod has registered is replaced by no reveal, so the book or entry still
        // loads.
        if (GuideReveals.get(id) == null) {
            Folios.LOGGER.warn("A guide asks for the reveal effect {}, which no mod has registered", id);
            return GuideReveal.Use.NONE;
        }
        return new GuideReveal.Use(id, seconds, once, unread);
    }

    private static GuideIcon ownItem(Identifier book) {
        // The default icon is a folios:guide_book stack whose component names this book, such as
        // ex:guide, built as JSON and read like any other icon.
        JsonObject stack = new JsonObject();
        stack.addProperty("id", "folios:guide_book");
        JsonObject components = new JsonObject();
        components.addProperty("folios:guide_book", book.toString());
        stack.add("components", components);
        return GuideIcon.read(stack);
    }

    /** The texture overrides a book makes, with anything it didn't name kept as it was. */
    private static GuideBook.Textures textures(JsonObject json) {
        GuideBook.Textures fallback = GuideBook.Textures.DEFAULT;
        // Each texture the book names must parse as an identifier; the others keep their defaults.
        return new GuideBook.Textures(
                texture(json, "page", fallback.page()),
                texture(json, "frame", fallback.frame()),
                texture(json, "cover", fallback.cover()),
                texture(json, "tab", fallback.tab()),
                texture(json, "tab_plate", fallback.tabPlate()),
                json.has("backdrop") ? Identifier.parse(json.get("backdrop").getAsString()) : fallback.backdrop());
    }

    /**
     * The positions a book sets of its furniture, each clamped to where a reader can reach
     * it, with anything it didn't name kept as it was.
     */
    private static GuideBook.Layout layout(JsonObject json) {
        GuideBook.Layout fallback = GuideBook.Layout.DEFAULT;
        // A group the layout leaves out is read as an empty object, so all of its positions keep
        // their defaults.
        JsonObject tabs = json.has("tabs") ? json.getAsJsonObject("tabs") : new JsonObject();
        JsonObject buttons = json.has("turn_buttons") ? json.getAsJsonObject("turn_buttons") : new JsonObject();
        JsonObject numbers = json.has("page_numbers") ? json.getAsJsonObject("page_numbers") : new JsonObject();
        JsonObject close = json.has("close_button") ? json.getAsJsonObject("close_button") : new JsonObject();
        // Set values are clamped, so tabs x of 100 becomes 40 and close button y of -5 becomes 0.
        return new GuideBook.Layout(
                position(tabs, "x", fallback.tabX(), -20, 40),
                position(tabs, "y", fallback.tabY(), -20, 160),
                position(tabs, "spacing", fallback.tabSpacing(), -10, 30),
                position(buttons, "x", fallback.buttonX(), 0, 60),
                position(buttons, "y", fallback.buttonY(), 0, 170),
                position(numbers, "x", fallback.numberX(), -60, 60),
                position(numbers, "y", fallback.numberY(), 0, 170),
                position(close, "x", fallback.closeX(), 0, 125),
                position(close, "y", fallback.closeY(), 0, 169));
    }

    private static int position(JsonObject json, String key, int fallback, int min, int max) {
        // A key that is absent gives the fallback unclamped; only values the book sets are clamped
        // to min..max.
        return json.has(key) ? Mth.clamp(json.get(key).getAsInt(), min, max) : fallback;
    }

    private static Identifier texture(JsonObject json, String key, Identifier fallback) {
        return json.has(key) ? Identifier.parse(json.get(key).getAsString()) : fallback;
    }

    private static String string(JsonObject json, String key, String fallback) {
        // A JSON null counts the same as a missing key.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    /** A colour as {@code #rrggbb}, or the number it was given as. */
    private static int color(JsonObject json, String key, int fallback) {
        // A JSON null counts the same as a missing key. The fallback is returned unmasked, so -1
        // stays distinct from every parsed colour, which lies in 0 to 0xFFFFFF.
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return fallback;
        }
        JsonElement value = json.get(key);
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            // Numbers are taken as given, so 16711680 becomes 0xFF0000, and any bits above the low
            // 24 are dropped.
            return value.getAsInt() & 0x00FFFFFF;
        }
        String text = value.getAsString().strip();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        // "#ff0000" and "ff0000" both give 0xFF0000; the mask drops any alpha.
        return Integer.parseInt(text, 16) & 0x00FFFFFF;
    }

    /**
     * A book's category and entry JSON, keyed by path under categories/ or entries/, in the order
     * the files were listed.
     */
    private record Files(Map<String, JsonObject> categories, Map<String, JsonObject> entries) {
    }
}
