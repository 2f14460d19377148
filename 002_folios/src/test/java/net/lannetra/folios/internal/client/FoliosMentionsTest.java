/*
 * Tests chat mentions of pages. A /folios mention command opens a page, pressing M over a page
 * puts its token into the chat box, and incoming chat lines have each token turned into a "[Book ›
 * Entry]" label or a hidden-page placeholder. The received helper sends a literal line through the
 * client's incoming-chat path and returns the text shown. The second test awards an advancement to
 * unlock a page and revokes it in a finally block.
 */
package net.lannetra.folios.internal.client;

import static net.lannetra.folios.TestGame.GAME;
import static net.lannetra.folios.TestGame.LOCAL;
import static net.lannetra.folios.TestGame.assertShows;
import static net.lannetra.folios.TestGame.press;
import static net.lannetra.folios.TestGame.putBack;
import static net.lannetra.folios.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_M;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** Pages named in chat by a [[book|entry|page]] token. */
class FoliosMentionsTest {
    @Test
    void aPageIsOpenedByCommandMentionedWithMAndShownAsAChip() {
        putBack(() -> {
            GAME.chat("/folios mention example:field_guide mining/ores 1");
            tick(30);
            // The command asked for page 1, yet the token below ends in 0: M copies the page under
            // the cursor, and the cursor is put on the left page.
            assertShows("Mining  ›  Ores", "Burns in a furnace");
            GAME.move(200, 120); // over the left page, drawn once
            tick(1);
            press(GLFW_KEY_M);
            assertInstanceOf(ChatScreen.class, GAME.client.gui.screen());
            assertShows("[[example:field_guide|mining/ores|0]]");
            press(GLFW_KEY_ESCAPE);
            GAME.chat("/folios mention example:field_guide basics/keeper 0");
            tick(1);
            // basics/keeper is locked until example:found_the_guide is awarded, so the command
            // answers in chat and opens no screen.
            assertEquals("You can't open that page", GAME.client.gui.chatMessages().getLast().getString());
            assertNull(GAME.client.gui.screen());
            // A known token becomes its label and the words around it are kept as they were.
            assertEquals("look at [Field Guide › Welcome] please", received("look at [[example:field_guide|basics/welcome|0]] please"));
        });
    }

    @Test
    void tokensAreReadStrictlyAndLocksAreCheckedAgain() {
        String keeper = "[[example:field_guide|basics/keeper|0]]";
        // Case by case: the locked keeper page, an unknown book, and the welcome entry with a page
        // 9 it lacks all become the placeholder; the token with an upper-case namespace is not
        // read as one and stays as typed; page index 2 shows as "p. 3", counted from one.
        assertEquals("[Folios hidden page] [Folios hidden page] [Folios hidden page] [[Example:guide|x|0]] [Field Guide › Ores, p. 3]",
                received(keeper + " [[nope:book|x|0]] [[example:field_guide|basics/welcome|9]] [[Example:guide|x|0]] [[example:field_guide|mining/ores|2]]"));
        AdvancementHolder found = GAME.server.getAdvancements().get(Identifier.parse("example:found_the_guide"));
        try {
            putBack(() -> {
                GAME.award(LOCAL, found.id());
                tick(1);
                // Once awarded and a tick has passed, the same token is checked again on receipt
                // and now shows the entry's title.
                assertEquals("[Field Guide › The Keeper's Note]", received(keeper));
                GAME.chat("/folios mention example:field_guide basics/keeper 0");
                tick(30);
                assertShows("You found the guide");
            });
        } finally {
            LOCAL.getAdvancements().revoke(found, "picked_up");
        }
    }

    /**
     * Returns the line as the chat would show it after tokens are replaced.
     */
    private static String received(String line) {
        return GAME.receive(Component.literal(line)).getString();
    }
}
