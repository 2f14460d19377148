/*
 * Tests reading along from the watcher's side. Two extra players join: one at horizontal distance
 * about 7.1 (5, 5) and one at 40. ReadingAt payloads are handed to the server as if their clients
 * had sent them, and the local client should show only the near reader's book in their hands. The
 * near reader turning to another entry must not mark it read for the local player, and a closing
 * payload hides the book. Both extra players leave in the finally.
 */
package net.lannetra.folios.internal.client.handheld;

import static net.lannetra.folios.TestGame.GAME;
import static net.lannetra.folios.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.folios.TestGame;
import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.client.FoliosMemory;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Reading along: a book held open by another player, as the local player sees it. */
class SharedBooksTest {
    private static final Identifier GUIDE = Identifier.parse("example:field_guide");
    /**
     * The first field is true here and false in the closing payload sent with NO_BOOK and an empty
     * target, which is what ends the showing.
     */
    private static final FoliosPayloads.ReadingAt WELCOME = new FoliosPayloads.ReadingAt(true, GUIDE, "entry:basics/welcome", 0, false);

    @Test
    void aBookReadNearbyIsShownInTheReadersHandsAndOneFarOffIsNotAndWatchingMarksNothingRead() {
        ServerPlayer near = TestGame.join(0);
        ServerPlayer far = TestGame.join(0);
        near.setPos(5, TestGame.LOCAL.getY(), 5);
        // The read-along radius must fall between about 7.1 and 40 for both asserts below to hold.
        far.setPos(40, TestGame.LOCAL.getY(), 0);
        try {
            TestGame.putBack(() -> {
                // Empty progress plus forget() on the client means nothing starts read, so the
                // later isRead check can only pass if watching marked nothing.
                FoliosRegistry.PLAYER_PROGRESS.set(TestGame.LOCAL, Map.of()); // a reader new to every book
                tick(1);
                FoliosMemory.forget();
                // What their clients, which the host plays, tell the server.
                Network.receiveFrom(near, WELCOME);
                Network.receiveFrom(far, WELCOME);
                tick(30);
                assertTrue(SharedBooks.isShown(near.getId()));
                assertTrue(GAME.frame().inHand().contains("Field Guide"), "held open in the reader's hands");
                assertFalse(SharedBooks.isShown(far.getId()), "beyond the read-along radius");
                // Their turning to another entry marks nothing read for the one watching.
                Network.receiveFrom(near, new FoliosPayloads.ReadingAt(true, GUIDE, "entry:mining/ores", 0, false));
                tick(30);
                assertFalse(FoliosMemory.of(GUIDE).isRead("mining/ores"));
                // The closing payload; one tick is enough for the near reader's book to stop being
                // shown.
                Network.receiveFrom(near, new FoliosPayloads.ReadingAt(false, FoliosPayloads.NO_BOOK, "", 0, false));
                tick(1);
                assertFalse(SharedBooks.isShown(near.getId()));
            });
        } finally {
            GAME.leave(near);
            GAME.leave(far);
        }
    }
}
