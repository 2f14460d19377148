/*
 * Tests the build guide on the shelter page. show() opens the page by mention and clicks its "Show
 * in the world" control, after which the hut is drawn as 24 ghost blocks beside a panel listing
 * its materials. The first test moves the panel to a corner through the client settings, then
 * checks that a use sets the hut down and a sneaking use puts it away; the settings are cleared in
 * a finally. The second checks that walking far from a hut set down ends it.
 */
package net.lannetra.folios.internal.client.build;

import static net.lannetra.folios.TestGame.GAME;
import static net.lannetra.folios.TestGame.LOCAL;
import static net.lannetra.folios.TestGame.assertShows;
import static net.lannetra.folios.TestGame.click;
import static net.lannetra.folios.TestGame.putBack;
import static net.lannetra.folios.TestGame.screen;
import static net.lannetra.folios.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lannetra.folios.TestGame;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.world.InteractionResult;

import org.junit.jupiter.api.Test;

/** The shelter page's stone hut, shown in the world to build along. */
class BuildGuideTest {
    @Test
    void theHutIsShownInTheConfiguredCornerSetDownAndPutAway() {
        // Writes JSON into the folios-client settings; passing null in the finally clears them
        // again.
        TestGame.settings("folios-client", "{\"buildPanel\": {\"corner\": \"BOTTOM_RIGHT\"}}");
        try {
            putBack(() -> {
                show();
                assertShows("Stone hut", "0 / 24", "Oak Planks ×9", "Stone ×15", "Right-click to set it here");
                GuiTextRenderState name = GAME.frame().texts().stream().filter(text -> text.string().equals("Stone hut")).findFirst().orElseThrow();
                // Halves of the 427 by 240 screen size compared against: the label must lie right
                // of and below the middle.
                assertTrue(name.x > 427 / 2 && name.y > 240 / 2, "at the bottom right");
                assertEquals(24, GAME.frame().ghosts().size(), "drawn in the world");
                assertEquals(InteractionResult.FAIL, GAME.use(), "the guide takes the use");
                // After the first use the hut is set down, so the hint now shown is about putting
                // it away.
                tick(1);
                assertShows("Sneak + right-click to put away");
                // Sneak is set on both the server and client player so each side sees it, then
                // cleared so later steps aren't sneaking.
                sneak(true);
                GAME.use();
                sneak(false);
                tick(1);
                assertTrue(GAME.frame().ghosts().isEmpty() && !screen().contains("Stone hut"));
                assertEquals("Build guide put away", GAME.client.gui.overlayMessage().getString());
            });
        } finally {
            TestGame.settings("folios-client", null);
        }
    }

    @Test
    void aHutSetDownEndsWhenLeftBehind() {
        putBack(() -> {
            show();
            GAME.use();
            // Still shown at x 40 and gone at x 50, so the cut-off lies between those two
            // positions.
            walk(40);
            assertShows("Stone hut");
            walk(50);
            assertFalse(screen().contains("Stone hut"));
            assertEquals("You left the build behind", GAME.client.gui.overlayMessage().getString());
            // Walks back to x 0 so later tests start where this one did.
            walk(0);
        });
    }

    /** "Show in the world", on the shelter's first page. */
    private static void show() {
        GAME.chat("/folios mention example:field_guide mining/shelter 0");
        tick(30);
        // Screen position of the control on the shelter's left page.
        click(95, 81);
    }

    private static void sneak(boolean on) {
        LOCAL.setShiftKeyDown(on);
        GAME.client.player.setShiftKeyDown(on);
    }

    private static void walk(double x) {
        // Moves both the server and client player so the two sides agree on the position.
        LOCAL.setPos(x, 0, 0);
        GAME.client.player.setPos(x, 0, 0);
        tick(1);
    }
}
