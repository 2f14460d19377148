package net.lannetra.folios.internal;

import static net.lannetra.folios.TestGame.GAME;
import static net.lannetra.folios.TestGame.putBack;
import static net.lannetra.folios.TestGame.screen;
import static net.lannetra.folios.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Recipes and structures that pages ask of the server. */
class FoliosNetworkTest {
    @Test
    void theServerSendsWhatItHasAndPagesNameWhatItLacks() {
        // putBack closes the mentioned page and restores the reading progress afterwards.
        putBack(() -> {
            // On the left the iron block recipe and a plinth, which the server has; on the right what it lacks.
            assertOnlyMissing("example:field_guide mining/ores 2", "No recipe example:diamond_b");
            assertOnlyMissing("test:notebook pages/built 0", "No structure test:nope");
        });
    }

    private static void assertOnlyMissing(String spread, String missing) {
        // Opens the given book and entry on the given spread; the arguments are book, entry, then
        // spread number.
        GAME.chat("/folios mention " + spread);
        tick(30);
        String shown = screen();
        // indexOf equals lastIndexOf only when "No " occurs at most once. No "Loading" means every
        // reply arrived within the 30 ticks.
        assertTrue(shown.contains(missing) && shown.indexOf("No ") == shown.lastIndexOf("No ") && !shown.contains("Loading"), shown);
    }
}
