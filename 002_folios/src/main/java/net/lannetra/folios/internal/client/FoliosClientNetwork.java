package net.lannetra.folios.internal.client;

import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.client.handheld.SharedBooks;
import net.lannetra.folios.internal.client.screen.BookCache;
import net.minecraft.client.Minecraft;

/**
 * Client handlers for Folios payloads; each runs its work on the client thread.
 */
public final class FoliosClientNetwork {

    private FoliosClientNetwork() {}

    /**
     * Opens the book and entry named by the server.
     */
    public static void open(FoliosPayloads.Open payload) {
        // An absent entry is passed on as null rather than as an empty Optional.
        Minecraft.getInstance().execute(() -> FoliosClient.open(payload.book(), payload.entry().orElse(null), null)
        );
    }

    public static void recipe(FoliosPayloads.Recipe payload) {
        Minecraft.getInstance().execute(() -> {
            // Store the data before calling BookCache.changed, so any screen that refreshes reads
            // the new recipes.
            FoliosRecipes.receive(payload);
            // Let open book screens pick up the new data.
            BookCache.changed();
        });
    }
    /** Stores received structure data and refreshes open books. */
    public static void structure(FoliosPayloads.Structure payload) {
        Minecraft.getInstance().execute(() -> {
            FoliosStructures.receive(payload);
            BookCache.changed();
        });
    }

    /**
     * Stores the received shared reading state, then refreshes open books, in the same
     * store-then-refresh order as the other handlers.
     */
    public static void sharedReading(FoliosPayloads.SharedReading payload) {
        Minecraft.getInstance().execute(() -> {
            SharedBooks.receive(payload);
            BookCache.changed();
        });
    }

    /**
     * Receives this player's advancement progress and refreshes open books.
     */
    public static void advancements(FoliosPayloads.Advancements payload) {
        Minecraft.getInstance().execute(() -> {
            FoliosProgress.receive(payload);
            BookCache.changed();
        });
    }

}
