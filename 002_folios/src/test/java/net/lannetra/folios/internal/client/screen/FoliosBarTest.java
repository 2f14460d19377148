/*
 * Checks two controls on the book's top bar. The button at (331, 21) flips the theme between light
 * and dark, and its tooltip names the mode it will switch to. The pocket at (213, 29) folds the
 * bar away, hiding the breadcrumb, and a click on the same spot brings it back.
 */
package net.lannetra.folios.internal.client.screen;

import static net.lannetra.folios.TestGame.GAME;
import static net.lannetra.folios.TestGame.assertShows;
import static net.lannetra.folios.TestGame.click;
import static net.lannetra.folios.TestGame.putBack;
import static net.lannetra.folios.TestGame.screen;
import static net.lannetra.folios.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.coolcatcore.api.config.ConfigTheme;

import org.junit.jupiter.api.Test;

/** The bar along the top of the open book. */
class FoliosBarTest {
    @Test
    void theThemeTogglesAndTheBarFoldsAway() {
        putBack(() -> {
            GAME.chat("/folios mention example:field_guide mining/ores 0");
            tick(30);
            // The starting mode is read first, so the test works from either theme and two clicks
            // return it to where it began.
            ConfigTheme.Mode mode = ConfigStyle.mode();
            hover(331, 21);
            assertShows(mode == ConfigTheme.Mode.DARK ? "Light mode" : "Dark mode");
            click(331, 21);
            assertEquals(mode == ConfigTheme.Mode.DARK ? ConfigTheme.Mode.LIGHT : ConfigTheme.Mode.DARK, ConfigStyle.mode());
            click(331, 21);
            assertEquals(mode, ConfigStyle.mode());
            click(213, 29); // the pocket under the bar's middle
            // The breadcrumb lives on the bar, so its absence shows the bar folded.
            assertFalse(screen().contains("Mining  ›  Ores"), "folded");
            hover(213, 29);
            assertShows("Show the bar");
            click(213, 29);
            assertShows("Mining  ›  Ores");
        });
    }

    private static void hover(double x, double y) {
        // One tick after moving lets the tooltip under the cursor be drawn.
        GAME.move(x, y);
        tick(1);
    }
}
