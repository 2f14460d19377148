/*
 * Builds, on first use, a map from each book to the item stacks asked for by its category, entry,
 * page and text-element locks and its entry objectives, then on each tick checks the player's
 * inventory against that map. A scan runs only when the inventory object or its change count
 * differs from the last look. Newly marked ids are saved book by book, and progress is signalled
 * once per scan. `has` gathers obtained ids across every book. `clear` drops the map so the next
 * scan rebuilds it from the library.
 */
package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosCategory;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.FoliosLock;
import net.lannetra.folios.api.client.FoliosObjective;
import net.lannetra.folios.api.client.page.FoliosStack;
import net.lannetra.folios.internal.client.page.TextPage;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Watches the player's inventory for the items that locks and objectives in the library ask for, and marks
 * them as obtained in each book's memory. The flag is only ever turned on
 * ({@link FoliosMemory#markObtained}), so dropping the item afterwards changes nothing.
 */
public final class ObtainedItems {
    /**
     * Book id to the stacks that book watches; null until `watched()` fills it.
     */
    private static @Nullable Map<Identifier, List<FoliosStack>> watched;
    /**
     * The inventory last scanned and its `getTimesChanged` value; a scan runs only when either
     * differs.
     */
    private static @Nullable Inventory inventory;
    private static int changes = -1;

    private ObtainedItems() {
    }

    public static void clear() {
        // The next scan rebuilds the map from the library's current books.
        watched = null;
        changes = -1;
    }

    /**
     * Whether any of {@code items} has been marked obtained in the memory of any book. Nothing matches while no
     * item has been obtained at all.
     */
    public static boolean has(final FoliosStack items) {
        // A union over all books, so an item obtained for one book counts for every book.
        final Set<String> had = new HashSet<>();
        for (final Identifier book : FoliosLibrary.books().keySet()) {
            had.addAll(FoliosMemory.of(book).obtained());
        }
        if (had.isEmpty()) {
            return false;
        }
        for (final ItemStack stack : items.stacks()) {
            // Matching is by registry id alone, so any stack of the same item counts, whatever its
            // count or other data.
            if (had.contains(id(stack))) {
                return true;
            }
        }
        return false;
    }

    public static void tick(final Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            inventory = null;
            return;
        }
        /* Only rescan when the inventory changed since the last look. */
        final Inventory now = minecraft.player.getInventory();
        // A different `Inventory` object forces a scan even when its change count matches the old
        // one.
        if (now == inventory && now.getTimesChanged() == changes) {
            return;
        }
        inventory = now;
        changes = now.getTimesChanged();

        final Map<Identifier, List<FoliosStack>> asked = watched();
        // An empty map is cached as well, so a library that asks for no items costs only this
        // check.
        if (asked.isEmpty()) {
            return;
        }
        final Set<String> present = new HashSet<>();
        // Collects the ids of every non-empty slot the container reports.
        for (int slot = 0; slot < now.getContainerSize(); slot++) {
            final ItemStack stack = now.getItem(slot);
            if (!stack.isEmpty()) {
                present.add(id(stack));
            }
        }
        boolean found = false;
        for (final var book : asked.entrySet()) {
            final FoliosMemory memory = FoliosMemory.of(book.getKey());
            boolean noted = false;
            for (final FoliosStack stack : book.getValue()) {
                for (final ItemStack alternative : stack.stacks()) {
                    final String key = id(alternative);
                    // Thanks to `&&`, `markObtained` is called only for items actually held, and
                    // `noted` is set only when it returns true.
                    if (present.contains(key) && memory.markObtained(key)) {
                        noted = true;
                    }
                }
            }
            if (noted) {
                // Saved once per book, not once per item.
                memory.save();
                found = true;
            }
        }
        if (found) {
            // One signal per scan, however many books changed.
            FoliosProgress.changed();
        }
    }

    private static Map<Identifier, List<FoliosStack>> watched() {
        if (watched != null) {
            return watched;
        }
        final Map<Identifier, List<FoliosStack>> found = new HashMap<>();
        for (final FoliosBook book : FoliosLibrary.books().values()) {
            final List<FoliosStack> items = new ArrayList<>();
            for (final FoliosCategory category : book.visibleCategories()) {
                add(items, category.lock());
            }
            for (final FoliosEntry entry : book.entries().values()) {
                add(items, entry.lock());
                for (final FoliosEntry.Page page : entry.pages()) {
                    add(items, page.lock());
                    /* Single elements of a text page can carry their own locks too. */
                    if (page.page() instanceof final TextPage text) {
                        for (TextPage.Item line : text.elements()) {
                            add(items, line.lock());
                        }
                    }
                }
                /* Items the entry's objectives ask for are watched as well. */
                for (final FoliosObjective objective : entry.objectives()) {
                    items.addAll(objective.obtained());
                }
            }
            if (!items.isEmpty()) {
                // Books asking for no items get no key; duplicate stacks are kept as they are.
                found.put(book.id(), List.copyOf(items));
            }
        }
        return watched = Map.copyOf(found);
    }

    private static void add(final List<FoliosStack> items, final FoliosLock lock) {
        for (final FoliosObjective condition : lock.requires()) {
            // Only the `obtained` stacks of each required objective are watched.
            items.addAll(condition.obtained());
        }
    }

    private static String id(final ItemStack stack) {
        // The item's registry key as text, the same form used for the memory's obtained ids.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }
}
