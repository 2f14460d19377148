package net.lannetra.folios.api.client;

import java.util.Collection;
import java.util.function.BooleanSupplier;

import net.lannetra.folios.internal.client.FoliosClient;
import net.lannetra.folios.internal.client.FoliosLibrary;
import net.lannetra.folios.internal.client.FoliosMemory;
import net.lannetra.folios.internal.client.FoliosProgress;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Entry point for other mods to read and open guide books, from client code.
 */
public final class FoliosGuides {
    private FoliosGuides() {
    }

    /**
     * The guide book with this id, or {@code null} if there is none
     */
    public static @Nullable FoliosBook book(Identifier id) {
        return FoliosLibrary.book(id);
    }

    /**
     * All guide books loaded right now
     */
    public static Collection<FoliosBook> books() {
        return FoliosLibrary.books().values();
    }

    /**
     * Sets a flag for {@link FoliosLock} conditions on this client
     */
    public static void setFlag(String flag, BooleanSupplier value) {
        FoliosProgress.setFlag(flag, value);
    }

    /**
     * Signals that progress changed, for example after a flag changed
     */
    public static void refresh() {
        FoliosProgress.changed();
    }

    /**
     * Opens the guide book screen at the front page
     */
    public static boolean open(Identifier book) {
        return FoliosClient.open(book, null, null);
    }

    /**
     * Opens the guide book screen at the given entry
     */
    public static boolean open(Identifier book, String entry) {
        return FoliosClient.open(book, entry, null);
    }

    /**
     * Whether the entry has been read
     */
    public static boolean isRead(Identifier book, String entry) {
        return FoliosMemory.of(book).isRead(entry);
    }
}
