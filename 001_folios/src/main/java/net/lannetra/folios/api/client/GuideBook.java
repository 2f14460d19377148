package net.lannetra.folios.api.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.folios.api.client.page.GuideIcon;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.api.client.page.GuideStack;
import net.lannetra.folios.api.client.page.GuideText;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** A complete guide: its look, its categories and its entries.
 *
 * @param id         The book's id.
 * @param name       The title, as a Guide Text document.
 * @param pageTurn   How pages turn: laid flat, or shown bending.
 * @param textures   What is drawn for the page, the frame around it, the cover and the tabs.
 * @param layout     Where the tabs, page buttons, page number and close button sit.
 * @param colors     Overrides for the {@linkplain GuidePalette palette} the text is drawn with.
 * @param coverText  Where the title and subtitle sit on the cover, and a short summary under them.
 * @param categories Every category, ordered by {@code sort}, then by title.
 * @param entries    Every entry, keyed by id: featured first, then by {@code sort}, then by title.
 * @param itemIndex  Items to the first entry page that shows them, built on first demand by {@link #about}.
 */
public record GuideBook(
        Identifier id,
        String name,
        String subtitle,
        String landing,
        Identifier style,
        int accent,
        int cover,
        @Nullable Identifier coverTexture,
        GuideIcon icon,
        Models models,
        boolean showProgress,
        float tilt,
        float distance,
        PageTurn pageTurn,
        GuideReveal.Use reveal,
        Textures textures,
        Layout layout,
        boolean clickOutsideCloses,
        Handling handling,
        Colors colors,
        CoverText coverText,
        Progress progress,
        List<GuideCategory> categories,
        Map<String, GuideEntry> entries,
        Map<Item, Location> itemIndex)
{
    /** The models the book is drawn with. */
    public record Models(
            @Nullable Identifier item,
            @Nullable Identifier open,
            @Nullable Identifier cover,
            boolean hands,
            boolean guiModel)
    {
        public static final Identifier DEFAULT_COVER = Identifier.fromNamespaceAndPath("folios", "guide/handheld_cover");

        public static final Models DEFAULT = new Models(null, null, DEFAULT_COVER, true, false);
    }

    /** Which pieces of the book's art are drawn. */
    public record Textures(Identifier page, Identifier frame, Identifier cover, Identifier tab,
                           Identifier tabPlate, @Nullable Identifier backdrop) {
        public static final Textures DEFAULT = new Textures(rl("page"), rl("page_frame"),
                rl("cover"), rl("ribbon"), rl("ribbon_plate"), null);

        private static Identifier rl(String path) {
            return Identifier.fromNamespaceAndPath("folios", "textures/book/" + path + ".png");
        }
    }

    /** Where the page's tabs, buttons, page number and close button sit. */
    public record Layout(int tabX, int tabY, int tabSpacing,
                         int buttonX, int buttonY, int numberX, int numberY,
                         int closeX, int closeY) {
        public static final Layout DEFAULT = new Layout(0, 6, 2, 8, 19, 0, 17, 14, 11);
    }

    /** What the player may still do while a book is open. */
    public record Handling(boolean lookAround, boolean walk) {
        public static final Handling DEFAULT = new Handling(true, true);
    }

    /** Where the title, subtitle and summary sit on the cover.
     * A line left {@code null} falls back to the one given by the caller. */
    public record CoverText(@Nullable Line title, @Nullable Line subtitle, @Nullable Line summary,
                            String summaryText) {
        /** Where a line of cover text sits, its size and its width. */
        public record Line(float x, float y, float size, float width) {}

        public static final Line TITLE = new Line(8, 11.6f, 1.15f, 6.4f);
        public static final Line SUBTITLE = new Line(8, 4.05f, 0.85f, 6.4f);
        public static final CoverText DEFAULT = new CoverText(null, null, null, "");

        public CoverText(@Nullable Line title, @Nullable Line subtitle) {
            this(title, subtitle, null, "");
        }

        public Line titleOr(Line fallback) {
            return title != null ? title : fallback;
        }

        public Line subtitleOr(Line fallback) {
            return subtitle != null ? subtitle : fallback;
        }
    }

    /** Overrides for the palette the book's text is drawn with, one per scheme.
     * Absent keys keep the base palette's value, so a book only writes the roles it means to change.
     * Keys are the {@link GuidePalette} names. */
    public record Colors(Map<String, Integer> light, Map<String, Integer> dark, Map<String, Integer> panel) {
        public static final Colors DEFAULT = new Colors(Map.of(), Map.of(), Map.of());

        @Deprecated
        public Map<String, Integer> tooltip() {
            return panel;
        }

        /** {@code base} with the scheme's overrides laid over it. */
        public GuidePalette over(GuidePalette base, boolean isDark) {
            Map<String, Integer> overrides = isDark ? dark : light;
            if (overrides.isEmpty()) return base;
            return new GuidePalette(
                    overrides.getOrDefault("paper", base.paper()), overrides.getOrDefault("text", base.text()),
                    overrides.getOrDefault("muted", base.muted()), overrides.getOrDefault("heading", base.heading()),
                    overrides.getOrDefault("accent", base.accent()), overrides.getOrDefault("link", base.link()),
                    overrides.getOrDefault("panel", base.panel()), overrides.getOrDefault("line", base.line()));
        }
    }

    public enum Progress {
        PLAYER,
        BOOK
    }

    /** How a turning page is drawn. */
    public enum PageTurn {
        /** Laid flat. */
        FLAT,
        /** Shown bending. */
        BEND
    }

    /** Where an item is documented: the entry to open, and the page it sits on. */
    public record Location(String entry, int page) {}

    public GuideBook(Identifier id, String name, String subtitle, String landing, Identifier style, int accent,
                     int cover, @Nullable Identifier coverTexture, GuideIcon icon, Models models,
                     boolean showProgress, float tilt, float distance, PageTurn pageTurn, GuideReveal.Use reveal,
                     Textures textures, Layout layout, boolean clickOutsideCloses, Handling handling,
                     Colors colors, CoverText coverText, Progress progress,
                     List<GuideCategory> categories, List<GuideEntry> entries)
    {
        this(id, name, subtitle, landing, style, accent, cover, coverTexture, icon,
                models, showProgress, tilt, distance, pageTurn, reveal, textures, layout, clickOutsideCloses,
                handling, colors, coverText, progress, sortCategories(categories), sortEntries(entries), new HashMap<>());
    }

    /** The book's item model, or {@code null} to draw the default. */
    public @Nullable Identifier itemModel() {
        return models.item();
    }

    private static List<GuideCategory> sortCategories(List<GuideCategory> categories) {
        List<GuideCategory> sorted = new ArrayList<>(categories);
        sorted.sort(Comparator.<GuideCategory>comparingInt(GuideCategory::sort)
                .thenComparing(category -> category.title().getString()));
        return List.copyOf(sorted);
    }

    private static Map<String, GuideEntry> sortEntries(List<GuideEntry> entries) {
        List<GuideEntry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparing((GuideEntry entry) -> !entry.featured())
                .thenComparingInt(GuideEntry::sort)
                .thenComparing(entry -> entry.title().getString()));
        Map<String, GuideEntry> byId = new LinkedHashMap<>();
        // Keyed by id, keeping the sorted order.
        for (GuideEntry entry : sorted) byId.put(entry.id(), entry);
        return byId;
    }

    /** The cover's title, as a component, ready for the page. */
    public Component title() {
        return GuideText.inline(name);
    }

    /** The category with that id, or {@code null}. */
    public @Nullable GuideCategory category(String id) {
        for (GuideCategory category : categories) if (category.id().equals(id)) return category;
        return null;
    }

    /** The entry with that id, or {@code null}. */
    public @Nullable GuideEntry entry(String id) {
        return entries.get(id);
    }

    /** Categories that are not hidden. */
    public List<GuideCategory> visibleCategories() {
        return categories.stream().filter(GuideCategory::isVisible).toList();
    }

    /** Entries of a category that are not hidden, in their order. */
    public List<GuideEntry> entries(String category) {
        return entries.values().stream()
                .filter(entry -> entry.category().equals(category) && entry.isVisible())
                .toList();
    }

    /** The entry page that shows {@code stack}, with the index built on first call.
     * Access to the index is synchronized on it.
     *
     * @param stack the item to look up, matched by its {@linkplain ItemStack#getItem item}.
     * @return the location, or {@code null} if no page shows it. */
    public @Nullable Location about(ItemStack stack) {
        if (stack.isEmpty()) return null;
        synchronized (itemIndex) {
            if (itemIndex.isEmpty()) index();
            Location location = itemIndex.get(stack.getItem());
            // The AIR marker has no entry and is never an answer.
            return location != null && location.entry().isEmpty() ? null : location;
        }
    }

    private void index() {
        for (GuideEntry entry : entries.values()) {
            for (int page = 0; page < entry.pages().size(); page++) {
                for (GuideStack stacks : entry.pages().get(page).page().items()) {
                    for (ItemStack stack : stacks.stacks()) {
                        if (!stack.isEmpty()) itemIndex.putIfAbsent(stack.getItem(), new Location(entry.id(), page));
                    }
                }
            }
        }
        // Keeps the index non-empty, so it is built only once even for a book without items.
        itemIndex.putIfAbsent(Items.AIR, new Location("", 0));
    }
}
