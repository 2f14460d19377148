package net.lannetra.folios.api.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosStack;
import net.lannetra.folios.api.client.page.FoliosText;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * A guide book.
 *
 * @param id             name of the book
 * @param name           the book title, see {@link #title()}
 * @param coverTexture   texture used on the cover, {@code null} for plain
 * @param models         the item, open and cover model ids
 * @param pageTurn       page turn style, {@link PageTurn#FLAT} or {@link PageTurn#BEND}
 * @param textures       the sprites used by the book screen, {@link Textures#DEFAULT}
 * @param layout         how the book is laid out on the screen, {@link Layout#DEFAULT}
 * @param clickOutsideCloses {@code false} keeps the book open when the screen is clicked
 *                             outside it
 * @param handling       how much control the player keeps while the book is in hand, {@link Handling#DEFAULT}
 * @param colors         overrides for the palette the book is drawn with, {@link Colors#DEFAULT}
 * @param coverText      where and how big the title and subtitle sit on the cover, {@link CoverText#DEFAULT}
 * @param categoryView   how the category page presents itself, {@link CategoryView#DEFAULT}
 * @param progress       what reading progress is tracked against
 * @param categories     all categories, sorted by {@code sort} and then by title
 * @param entries        all entries by id, featured ones first, then by {@code sort} and title
 * @param itemIndex      item lookup cache, filled lazily by {@link #about}
 */
public record FoliosBook(
        Identifier id,

        String name,
        String subtitle,
        String landing,

        Identifier style,
        int accent,
        int cover,
        @Nullable Identifier coverTexture,
        FoliosIcon icon,
        Models models,
        boolean showProgress,
        float tilt,
        float distance,
        PageTurn pageTurn,
        net.lannetra.folios.api.client.FoliosReveal.Use reveal,
        Textures textures,
        Layout layout,
        boolean clickOutsideCloses,
        Handling handling,
        Colors colors,
        CoverText coverText,
        CategoryView categoryView,
        Progress progress,

        List<FoliosCategory> categories,
        Map<String, FoliosEntry> entries,
        Map<Item, Location> itemIndex
) {

    public FoliosBook(
            Identifier id, String name, String subtitle, String landing, Identifier style, int accent,
            int cover, @Nullable Identifier coverTexture, FoliosIcon icon, Models models, boolean showProgress,
            float tilt, float distance, PageTurn pageTurn, net.lannetra.folios.api.client.FoliosReveal.Use reveal,
            Textures textures, Layout layout, boolean clickOutsideCloses, Handling handling,
            Colors colors, CoverText coverText, CategoryView categoryView, Progress progress,
            List<FoliosCategory> categories, List<FoliosEntry> entries
    ) {
        this(
                id, name, subtitle, landing, style, accent,
                cover, coverTexture, icon, models, showProgress,
                tilt, distance, pageTurn, reveal,
                textures, layout, clickOutsideCloses, handling,
                colors, coverText, categoryView, progress,
                sortCategories(categories), sortEntries(entries), new HashMap<>()
        );
    }

    public @Nullable Identifier itemModel() {
        return models.item();
    }

    private static List<FoliosCategory> sortCategories(List<FoliosCategory> categories) {
        List<FoliosCategory> sorted = new ArrayList<>(categories);
        sorted.sort(Comparator.comparingInt(FoliosCategory::sort)
                .thenComparing(category -> category.title().getString()));
        return List.copyOf(sorted);
    }

    private static Map<String, FoliosEntry> sortEntries(List<FoliosEntry> entries) {
        List<FoliosEntry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparing((FoliosEntry candidate) -> !candidate.featured())
                .thenComparingInt(FoliosEntry::sort)
                .thenComparing(candidate -> candidate.title().getString()));
        Map<String, FoliosEntry> byId = new LinkedHashMap<>();
        for (FoliosEntry entry : sorted) byId.put(entry.id(), entry);
        return byId;
    }

    /**
     * The books name as a readable {@link Component}.
     */
    public Component title() {
        return FoliosText.inline(name);
    }

    /**
     * Category by id, hidden or not, {@code null} if there is none
     */
    public @Nullable FoliosCategory category(String id) {
        for (FoliosCategory category : categories) {
            if (category.id().equals(id)) return category;
        }
        return null;
    }

    /**
     * Entry by id, hidden or not, {@code null} if there is none
     */
    public @Nullable FoliosEntry entry(String id) {
        return entries.get(id);
    }

    /**
     * Categories that are {@link FoliosCategory#isVisible visible}, in listing order.
     */
    public List<FoliosCategory> visibleCategories() {
        return categories.stream().filter(FoliosCategory::isVisible).toList();
    }

    /**
     * Visible entries of one category, in listing order
     */
    public List<FoliosEntry> entries(String category) {
        return entries.values().stream()
                .filter(entry -> entry.category().equals(category) && entry.isVisible())
                .toList();
    }

    /**
     * Entry and page that show an item, looked up over every listing and page of every entry,
     * {@code null} if no page shows the item.
     *
     * <p>The index is built once on first use, after that a lookup is a map read.</p>
     */
    public @Nullable Location about(ItemStack stack) {
        if (stack.isEmpty()) return null;
        synchronized (itemIndex) {
            if (itemIndex.isEmpty()) index();
            Location found = itemIndex.get(stack.getItem());
            return found != null && found.entry().isEmpty() ? null : found;
        }
    }

    private void index() {
        // listed items first, with page and element; the first one found for an item wins
        for (FoliosEntry entry : entries.values()) {
            for (FoliosEntry.Listing listing : entry.listings()) {
                for (FoliosStack stack : listing.shown().items()) {
                    for (ItemStack item : stack.stacks()) {
                        if (!item.isEmpty()) itemIndex.putIfAbsent(
                                item.getItem(),
                                new Location(entry.id(), listing.page(), listing.element())
                        );
                    }
                }
            }
        }
        // then the items shown on each page
        for (FoliosEntry entry : entries.values()) {
            for (int page = 0; page < entry.pages().size(); page++) {
                for (FoliosStack stack : entry.pages().get(page).page().items()) {
                    for (ItemStack item : stack.stacks()) {
                        if (!item.isEmpty()) itemIndex.putIfAbsent(item.getItem(), new Location(entry.id(), page));
                    }
                }
            }
        }
        itemIndex.putIfAbsent(Items.AIR, new Location("", 0)); // keeps the index non-empty so it is built only once
    }

    /**
     * Where an indexed item lives: entry, page and the element on the page, {@code -1} for none.
     */
    public record Location(String entry, int page, int element) {
        public Location(String entry, int page) {
            this(entry, page, -1);
        }
    }

    /**
     * The book models.
     *
     * @param item     the item model, see {@link FoliosBook#itemModel()}
     * @param open     the model while reading
     * @param cover    the cover model
     * @param hands    {@code false} hides the vanilla arms while reading
     * @param guiModel whether the model is used in the gui
     */
    public record Models(
            @Nullable Identifier item,
            @Nullable Identifier open,
            @Nullable Identifier cover,
            boolean hands,
            boolean guiModel
    ) {
        public static final Identifier DEFAULT_COVER = Identifier.fromNamespaceAndPath("folios", "guide/handheld_cover");
        public static final Models DEFAULT = new Models(null, null, DEFAULT_COVER, true, false);
    }

    /**
     * Every sprite the book screen draws.
     *
     * @param backdrop   {@code null} for none
     */
    public record Textures(
            Identifier page,
            Identifier frame,
            Identifier cover,
            Identifier tab,
            Identifier tabPlate,
            @Nullable Identifier backdrop,
            Identifier spotlight
    ) {
        public static final Textures DEFAULT = new Textures(
                rl("page"), rl("page_frame"), rl("cover"),
                rl("ribbon"), rl("ribbon_plate"), null, rl("spotlight")
        );

        /**
         * Defaults the {@code spotlight} to the built-in one.
         */
        public Textures(Identifier page, Identifier frame, Identifier cover,
                        Identifier tab, Identifier tabPlate, @Nullable Identifier backdrop) {
            this(page, frame, cover, tab, tabPlate, backdrop, DEFAULT.spotlight);
        }

        private static Identifier rl(String name) {
            return Identifier.fromNamespaceAndPath("folios", "textures/book/" + name + ".png");
        }
    }

    /**
     * Positions of the tabs, page buttons, page number and close button on the book screen.
     */
    public record Layout(
            int tabX,
            int tabY,
            int tabSpacing,
            int buttonX,
            int buttonY,
            int numberX,
            int numberY,
            int closeX,
            int closeY
    ) {
        /**
         * The stock layout
         */
        public static final Layout DEFAULT = new Layout(0, 6, 2, 10, 21, 0, 19, 14, 11);
    }

    /**
     * How much control the player keeps while the book is in hand
     *
     * @param lookAround  {@code false} locks the view onto the book
     * @param walk        {@code false} makes the player stand still
     */
    public record Handling(
            boolean lookAround,
            boolean walk
    ) {
        public static final Handling DEFAULT = new Handling(true, true);
    }

    /**
     * How the category page presents itself
     */
    public record CategoryView(
            boolean grid,
            boolean scroll
    ) {
        public static final CategoryView DEFAULT = new CategoryView(false, false);
    }

    /**
     * Book palette overrides, keys mirror the {@link FoliosPalette} colors.
     *
     * <p>Keys are {@code paper}, {@code text}, {@code muted}, {@code heading}, {@code accent}, {@code link},
     * {@code panel}, {@code line}. Unknown keys are ignored, missing keys keep the given palette.</p>
     *
     * @param light  overrides for light mode
     * @param dark   overrides for dark mode
     * @param panel  panel colors
     */
    public record Colors(
            java.util.Map<String, Integer> light,
            java.util.Map<String, Integer> dark,
            java.util.Map<String, Integer> panel
    ) {
        public static final Colors DEFAULT = new Colors(Map.of(), Map.of(), Map.of());

        @Deprecated
        public java.util.Map<String, Integer> tooltip() {
            return panel;
        }

        public FoliosPalette over(FoliosPalette palette, boolean darkMode) {
            java.util.Map<String, Integer> colors = darkMode ? dark : light;
            if (colors.isEmpty()) return palette;
            return new FoliosPalette(
                    colors.getOrDefault("paper", palette.paper()),
                    colors.getOrDefault("text", palette.text()),
                    colors.getOrDefault("muted", palette.muted()),
                    colors.getOrDefault("heading", palette.heading()),
                    colors.getOrDefault("accent", palette.accent()),
                    colors.getOrDefault("link", palette.link()),
                    colors.getOrDefault("panel", palette.panel()),
                    colors.getOrDefault("line", palette.line())
            );
        }
    }

    /**
     * Where the title, subtitle and summary sit on the cover, and how big.
     * A {@code null} line falls back to the given stock line.
     */
    public record CoverText(
            @Nullable Line title,
            @Nullable Line subtitle,
            @Nullable Line summary,
            String summaryText
    ) {
        /**
         * One printed line on the cover
         */
        public record Line(float x, float y, float size, float width) {}

        /**
         * Stock title line
         */
        public static final Line TITLE = new Line(8f, 11.6f, 1.15f, 6.4f);
        /**
         * Stock subtitle line
         */
        public static final Line SUBTITLE = new Line(8f, 4.05f, 0.85f, 6.4f);

        /**
         * All lines missing, no summary
         */
        public static final CoverText DEFAULT = new CoverText(null, null, null, "");

        /**
         * Title and subtitle only, no summary
         */
        public CoverText(@Nullable Line title, @Nullable Line subtitle) {
            this(title, subtitle, null, "");
        }

        /**
         * The title line, or the fallback when it is missing
         */
        public Line titleOr(Line fallback) {
            return title != null ? title : fallback;
        }

        /**
         * The subtitle line, or the fallback when it is missing
         */
        public Line subtitleOr(Line fallback) {
            return subtitle != null ? subtitle : fallback;
        }
    }

    /**
     * What reading progress is tracked against
     */
    public enum Progress {
        /**
         * Per player
         */
        PLAYER,
        /**
         * Per book
         */
        BOOK
    }

    /**
     * How pages turn
     */
    public enum PageTurn {FLAT, BEND}
}
