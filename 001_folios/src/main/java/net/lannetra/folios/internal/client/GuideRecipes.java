package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.folios.internal.GuidePayloads;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

import org.jspecify.annotations.Nullable;

/**
 * Batched lookup of the recipes guide pages display, asked of the server in
 * batches and kept by the client. When the server never answers, queries are
 * answered with empty lists after a grace period rather than asked forever.
 */
public final class GuideRecipes {
    private static final Map<Identifier, List<RecipeDisplay>> KNOWN =
            new HashMap<>();

    /** Ids already asked about, answered or not. */
    private static final Set<Identifier> ASKED = new LinkedHashSet<>();

    /** Ids the next tick's requests carry. */
    private static final Set<Identifier> TO_ASK = new LinkedHashSet<>();

    private static int connectedTicks;

    private GuideRecipes() {
    }

    /** The displays of the recipe, or {@code null} until the server has answered. */
    public static synchronized @Nullable List<RecipeDisplay> get(Identifier recipe) {
        var displays = KNOWN.get(recipe);
        if (displays == null && ASKED.add(recipe)) {
            TO_ASK.add(recipe);
        }
        return displays;
    }

    /** Records the server's answer. */
    public static synchronized void receive(GuidePayloads.Recipe payload) {
        KNOWN.put(payload.id(), payload.displays());
    }

    /** Sends the queries gathered since the last tick. */
    public static synchronized void tick() {
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        connectedTicks++;
        if (TO_ASK.isEmpty()) {
            return;
        }
        if (!GuideProgress.serverHasGuides()) {
            // Give the server time to announce itself; after that, answer empty.
            if (connectedTicks < 100)
                return;
            TO_ASK.forEach(id -> KNOWN.put(id, List.of()));
            TO_ASK.clear();
            return;
        }
        var ids = new ArrayList<>(TO_ASK);
        TO_ASK.clear();
        for (int i = 0; i < ids.size(); i += 64) {
            Network.sendToServer(new GuidePayloads.RecipeRequest(
                    ids.subList(i, Math.min(ids.size(), i + 64))));
        }
    }

    /** Forgets the cache, with the connection. */
    public static synchronized void clear() {
        connectedTicks = 0;
        KNOWN.clear();
        ASKED.clear();
        TO_ASK.clear();
    }
}
