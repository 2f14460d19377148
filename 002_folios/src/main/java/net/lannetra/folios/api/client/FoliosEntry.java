package net.lannetra.folios.api.client;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosText;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One entry of a guide book: a list of pages.
 *
 * @param sort     order inside the category
 * @param featured sorted ahead of the other entries if {@code true}
 * @param lock     locks or hides the entry until its conditions are met
 * @param reveal   reveal settings, {@code null} for none
 */
public record FoliosEntry(
        String id,

        String category,
        String name,
        FoliosIcon icon,

        int sort,
        boolean featured,
        FoliosLock lock,
        List<Page> pages,
        FoliosReveal.@Nullable Use reveal,
        List<Listing> listings
) {

    public FoliosEntry {
        listings = List.copyOf(listings);
    }

    public FoliosEntry(
            String id,

            String category,
            String name,
            FoliosIcon icon,

            int sort,
            boolean featured,
            FoliosLock lock,
            List<Page> pages,
            FoliosReveal.@Nullable Use reveal
    ) {
        this(id, category, name, icon, sort, featured, lock, pages, reveal, List.of());
    }

    public FoliosEntry(
            String id,

            String category,
            String name,
            FoliosIcon icon,

            int sort,
            boolean featured,
            FoliosLock lock,
            List<Page> pages
    ) {
        this(id, category, name, icon, sort, featured, lock, pages, null);
    }

    /**
     * One page: the page element, its marker ({@code null} for none), its lock and its icon.
     */
    public record Page(FoliosPageElement page, @Nullable String marker, FoliosLock lock, @Nullable FoliosIcon icon) {
        public Page(FoliosPageElement page, @Nullable String marker, FoliosLock lock) {
            this(page, marker, lock, null);
        }
    }

    /**
     * A listed link to a page, or an element on it, of the entry.
     *
     * @param name   listed instead of the entry title, {@code null} for the default label
     * @param icon   {@code null} for the first shown item, or the entry icon
     * @param page   the page the link points to
     * @param title  label used when {@code name} is {@code null}
     */
    public record Listing(
            @Nullable String name,
            @Nullable FoliosIcon icon,
            int page,
            int element,
            @Nullable String title,
            FoliosPageElement shown,
            List<FoliosLock> locks
    ) {
        public Listing {
            locks = List.copyOf(locks);
        }

        /**
         * The label as a {@link Component}: the {@code name} when set, otherwise
         * {@code title}, otherwise the first shown item, otherwise the entry title.
         */
        public Component title(FoliosEntry entry) {
            if (name != null) return FoliosText.inline(name);
            if (title != null && !title.isEmpty()) return FoliosText.inline(title);
            ItemStack item = item();
            return item.isEmpty() ? entry.title() : item.getHoverName();
        }

        public FoliosIcon icon(FoliosEntry entry) {
            if (icon != null) return icon;
            for (net.lannetra.folios.api.client.page.FoliosStack stack : shown.items())
                if (!stack.first().isEmpty()) return FoliosIcon.of(stack);
            return entry.icon();
        }

        private ItemStack item() {
            for (net.lannetra.folios.api.client.page.FoliosStack stack : shown.items()) {
                ItemStack first = stack.first();
                if (!first.isEmpty()) return first;
            }
            return ItemStack.EMPTY;
        }

        /**
         * The internal link this listing resolves to
         */
        public String link(FoliosEntry entry) {
            return "entry:" + entry.id() + "#@" + page + (element >= 0 ? "." + element : "");
        }

        /**
         * {@code true} while the entry and every lock of this listing are open
         */
        public boolean isOpen(FoliosEntry entry) {
            if (!entry.isOpen()) return false;
            for (FoliosLock lock : locks) if (!lock.isOpen()) return false;
            return true;
        }

        /**
         * {@code false} while the entry or any lock of this listing hides it
         */
        public boolean isVisible(FoliosEntry entry) {
            if (!entry.isVisible()) return false;
            for (FoliosLock lock : locks) if (!lock.isVisible()) return false;
            return true;
        }
    }

    /**
     * The entries name as a readable {@link Component}.
     */
    public Component title() {
        return FoliosText.inline(name);
    }

    /**
     * Every objective on every page, in page order
     */
    public List<FoliosObjective> objectives() {
        List<FoliosObjective> all = new ArrayList<>();
        for (Page page : pages) all.addAll(page.page().objectives());
        return all;
    }

    /**
     * {@code true} if any page carries objectives
     */
    public boolean isQuest() {
        return pages.stream().anyMatch(page -> !page.page().objectives().isEmpty());
    }

    /**
     * {@code false} while the entry is still locked
     */
    public boolean isOpen() {
        return lock.isOpen();
    }

    /**
     * {@code false} while the entry is hidden
     */
    public boolean isVisible() {
        return lock.isVisible();
    }
}
