package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.folios.internal.FoliosPayloads;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

import org.jspecify.annotations.Nullable;

/**
 * Resolves crafting displays for the reader's grids. Recipes live server-side,
 * so each id is asked of the server once and the answer kept for the
 * connection.
 **/
public final class FoliosRecipes {
    /** Displays resolved per recipe id; a server without the mod leaves them empty **/
    private static final Map<Identifier, List<RecipeDisplay>> KNOWN = new HashMap<>();
    /** Ids already requested, so a reader full of grids asks once each **/
    private static final Set<Identifier> ASKED = new LinkedHashSet<>();
    /** Named but not yet asked about -- flushed in batches once the server is heard from **/
    private static final Set<Identifier> TO_ASK = new LinkedHashSet<>();
    /** Ticks since connecting, to give the server time to be heard from **/
    private static int connectedTicks;

    private FoliosRecipes() {}

    /** Null until resolved; queues the id to be asked about once **/
    public static synchronized @Nullable List<RecipeDisplay> get(Identifier recipe) {
        List<RecipeDisplay> displays = KNOWN.get(recipe);
        // ASKED.add is false for a repeat, so each id is queued once per connection, even while no
        // answer has come back.
        if (displays == null && ASKED.add(recipe))
            TO_ASK.add(recipe);
        return displays;
    }

    public static synchronized void receive(FoliosPayloads.Recipe payload) {
        KNOWN.put(payload.id(), payload.displays());
    }

    /** Sends the queued requests, or resolves them empty on a server without the mod **/
    public static synchronized void tick() {
        if (Minecraft.getInstance().getConnection() == null)
            return;

        connectedTicks++;
        if (TO_ASK.isEmpty())
            return;

        if (!FoliosProgress.serverHasGuides()) {
            // This gives the server about 100 connected ticks to report itself.
            if (connectedTicks < 100)
                return; // give the server time to be heard from

            // Filling KNOWN with empty lists makes get return an empty list rather than null.
            // ASKED keeps these ids from being queued again.
            TO_ASK.forEach(id -> KNOWN.put(id, List.of())); // a server without the mod answers nothing
            TO_ASK.clear();
            return;
        }

        // The copy lets TO_ASK be cleared while the sublists still read from it. For example, 130
        // ids go out as requests of 64, 64 and 2.
        List<Identifier> ids = new ArrayList<>(TO_ASK);
        TO_ASK.clear();
        // batched, 64 ids per request
        for (int i = 0; i < ids.size(); i += 64)
            Network.sendToServer(new FoliosPayloads.RecipeRequest(
                    ids.subList(i, Math.min(ids.size(), i + 64))));
    }

    /**
     * Resetting ASKED lets the next connection ask about every id afresh.
     */
    public static synchronized void clear() {
        connectedTicks = 0;
        KNOWN.clear();
        ASKED.clear();
        TO_ASK.clear();
    }
}
