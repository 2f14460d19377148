/*
 * Checks the toasts that the field guide shows. It starts the local player from empty progress and
 * waits out any toasts still showing, then reads entries. Reading the welcome entry raises an
 * entry toast and an objective toast. Reading the first steps entry after it raises a category
 * toast for Basics.
 */
package net.lannetra.folios.internal.client;

import static net.lannetra.folios.TestGame.GAME;
import static net.lannetra.folios.TestGame.LOCAL;
import static net.lannetra.folios.TestGame.assertShows;
import static net.lannetra.folios.TestGame.putBack;
import static net.lannetra.folios.TestGame.read;
import static net.lannetra.folios.TestGame.tick;

import java.util.Map;

import net.lannetra.folios.internal.core.FoliosRegistry;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** What the sample book, which asks for celebrations, shows when something is done. */
class CelebrationsTest {
    private static final Identifier GUIDE = Identifier.parse("example:field_guide");

    @Test
    void readingAnEntryAndFinishingACategoryShowTheirToasts() {
        putBack(() -> {
            // Empty progress means the entries below are read for the first time, which is what
            // raises the toasts.
            FoliosRegistry.PLAYER_PROGRESS.set(LOCAL, Map.of()); // a reader new to every book
            tick(1);
            // Waits up to 200 ticks for toasts from earlier tests to clear, so the ones checked
            // below are not hidden behind them.
            for (int wait = 0; wait < 200 && !GAME.client.gui.toastManager().visibleToasts().isEmpty(); wait++) tick(1);
            read(GUIDE, "basics/welcome", "Your first day");
            // Twenty ticks, so the toasts are drawn before the screen is checked.
            tick(20);
            assertShows("Entry read Welcome", "Objective complete Read Welcome");
            read(GUIDE, "basics/first_steps", "Getting ready");
            tick(20);
            // With both entries now read, Basics is finished, and its category toast shows.
            assertShows("Category complete Basics");
        });
    }
}
