package net.lannetra.folios.internal.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.lannetra.folios.api.FoliosBooks;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosEntry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Hover an item in a container while a carried Folios book has an open entry
 * about it: a tooltip hint appears, and holding the lookup key opens the book
 * at that entry.
 */
public final class BookLookup {

    private BookLookup() {
    }

    /** The key held to open the entry about the hovered item. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.folios.lookup", InputConstants.KEY_B, KeyMapping.Category.INVENTORY);

    /** How long the key must be held to open the entry. */
    static final long HOLD_MILLIS = 650L;

    /** How long a find stays alive after the last hover reported it. */
    private static final long HOVER_MILLIS = 150L;

    /** A carried book with an open entry about the hovered item. */
    public record Found(Identifier book, FoliosBook.Location location, ItemStack bookItem) {

        /** Whether two finds are about the same entry of the same book. */
        boolean same(@Nullable Found other) {
            return other != null
                    && book.equals(other.book) && location.equals(other.location);
        }
    }

    private static @Nullable Found shown;

    private static long shownAt;

    private static long heldSince = -1;

    /** The tooltip for the current hover, waiting to be taken by the container drawing it. */
    private static @Nullable ClientTooltipComponent pending;

    private static boolean held;

    /**
     * The carried Folios book with an open entry about the given item, if any.
     * The selected item is preferred, the rest of the inventory follows in order.
     */
    public static @Nullable Found find(ItemStack stack) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Books themselves are never looked up.
        if (player == null || stack.isEmpty() || FoliosBooks.bookOf(stack) != null) {
            return null;
        }
        Inventory inventory = player.getInventory();
        Found found = book(inventory.getSelectedItem(), stack);
        for (int i = 0; found == null && i < inventory.getContainerSize(); i++) {
            found = book(inventory.getItem(i), stack);
        }
        return found;
    }

    private static @Nullable Found book(ItemStack carried, ItemStack about) {
        Identifier id = FoliosBooks.bookOf(carried);
        FoliosBook book = id != null ? FoliosLibrary.book(id) : null;
        if (book == null) {
            return null;
        }
        FoliosBook.Location location = book.about(about);
        if (location == null) {
            return null;
        }
        // Only entries the player can already open are offered.
        FoliosEntry entry = book.entry(location.entry());
        return entry != null && entry.isOpen()
                ? new Found(id, location, carried.copyWithCount(1))
                : null;
    }

    /** Called while an item is hovered: records the find and arms its tooltip. */
    public static void hovering(ItemStack stack) {
        Found found = find(stack);
        if (found == null) {
            pending = null;
            return;
        }
        // A different entry restarts the hold.
        if (!found.same(shown)) {
            heldSince = -1;
        }
        shown = found;
        shownAt = FoliosClock.millis();
        pending = new LookupTooltip(found);
    }

    /** The tooltip for the current hover, for the container about to draw it. */
    public static @Nullable ClientTooltipComponent takePending() {
        ClientTooltipComponent taken = pending;
        pending = null;
        return taken;
    }

    /** A hover ends: nothing stays to be shown. */
    public static void doneHovering() {
        pending = null;
    }

    /** How far the hold has come: 0 when not held, 1 when the entry opens. */
    static float progress(Found found) {
        if (heldSince < 0 || !found.same(shown)) {
            return 0;
        }
        return Math.min(1, (FoliosClock.millis() - heldSince) / (float) HOLD_MILLIS);
    }

    /** Per client tick: drop a stale find, open the entry once the key has been held long enough. */
    public static void tick(Minecraft minecraft) {
        long now = FoliosClock.millis();
        // A find stays alive briefly after the last hover, and only inside a container screen.
        if (shown == null || now - shownAt > HOVER_MILLIS
                || !(minecraft.gui.screen() instanceof AbstractContainerScreen)) {
            shown = null;
            heldSince = -1;
            return;
        }
        if (!held) {
            heldSince = -1;
            return;
        }
        if (heldSince < 0) {
            heldSince = now;
        }
        if (now - heldSince < HOLD_MILLIS) {
            return;
        }
        // Consumed before it opens, so no later tick opens it again.
        Found found = shown;
        shown = null;
        heldSince = -1;
        FoliosClient.open(found.book(), found.location());
    }

    public static void key(KeyEvent event, int action) {
        if (KEY.matches(event)) {
            held = action != 0;
        }
    }

    /** A mouse bind arrives as a button, not a key, and is honoured the same. */
    public static void button(int button, int action) {
        InputConstants.Key key = InputConstants.getKey(KEY.saveString());
        if (key.getType() == InputConstants.Type.MOUSE && key.getValue() == button) {
            held = action != 0;
        }
    }
}
