/*
 * Receives guide payloads and hands each one to its client-side handler. Every method queues its
 * work on the client thread through Minecraft.execute, so the handlers change client state there
 * rather than on the thread that delivered the payload.
 */
package net.lannetra.folios.internal.client;

import net.lannetra.folios.internal.GuidePayloads;
import net.lannetra.folios.internal.client.handheld.SharedBooks;
import net.minecraft.client.Minecraft;

/**
 * The client's half of the guide exchange.
 */
public final class GuideClientNetwork {
    private GuideClientNetwork() {}

    public static void open(GuidePayloads.Open payload) {
        // Server-sent opens carry an optional entry and never a hand.
        Minecraft.getInstance().execute(() -> GuideClient.open(payload.book(), payload.entry().orElse(null), null));
    }

    public static void recipe(GuidePayloads.Recipe payload) {
        Minecraft.getInstance().execute(() -> GuideRecipes.receive(payload));
    }

    public static void structure(GuidePayloads.Structure payload) {
        Minecraft.getInstance().execute(() -> GuideStructures.receive(payload));
    }

    public static void sharedReading(GuidePayloads.SharedReading payload) {
        Minecraft.getInstance().execute(() -> SharedBooks.receive(payload));
    }

    public static void advancements(GuidePayloads.Advancements payload) {
        Minecraft.getInstance().execute(() -> GuideProgress.receive(payload));
    }

}
