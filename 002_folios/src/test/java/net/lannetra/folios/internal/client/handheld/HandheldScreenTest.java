/*
 * Follows the pocket book through a held reading. A use raises it shut in a HandheldScreen; space
 * opens it at the remembered place; keys turn pages; holding the right button turns the player's
 * view; third-person view still shows it; the bar's close shuts it; escape lowers it. The READING
 * component on the held stack, checked by marked(), is expected only while the book is open in
 * hand. The last part shows that opening the same book by a mention ends reading it in hand.
 */
package net.lannetra.folios.internal.client.handheld;

import static net.lannetra.folios.TestGame.GAME;
import static net.lannetra.folios.TestGame.LOCAL;
import static net.lannetra.folios.TestGame.click;
import static net.lannetra.folios.TestGame.press;
import static net.lannetra.folios.TestGame.putBack;
import static net.lannetra.folios.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_D;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE;
import static org.lwjgl.glfw.GLFW.GLFW_PRESS;
import static org.lwjgl.glfw.GLFW.GLFW_RELEASE;

import java.util.List;

import net.lannetra.folios.api.FoliosBooks;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.internal.client.FoliosMemory;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.minecraft.client.CameraType;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The pocket book, read in hand. */
class HandheldScreenTest {
    private static final Identifier POCKET = Identifier.parse("example:pocket_book");

    @Test
    void aHeldBookIsRaisedOpenedTurnedShutAndLowered() {
        putBack(() -> {
            tick(1);
            // Set before the stack is in hand, so space opens at walks/river, whose text is
            // "Follow the water".
            FoliosMemory.of(POCKET).setLast(new FoliosBook.Location("walks/river", 0)); // where it was left
            LOCAL.getInventory().setItem(LOCAL.getInventory().getSelectedSlot(), FoliosBooks.createStack(POCKET));
            tick(1);
            GAME.use();
            // Twenty ticks let the raise finish before the screen is checked.
            tick(20);
            assertInstanceOf(HandheldScreen.class, GAME.client.gui.screen());
            // inHand lists text drawn on the held book, so an empty list means no page is drawn.
            assertEquals(List.of(), GAME.frame().inHand(), "raised with its cover shut");
            press(GLFW_KEY_SPACE);
            assertTrue(GAME.frame().inHand().contains("Follow the water"));
            assertTrue(marked(), "the server knows the book is read");
            // D turns on to the next entry, The Sea; LEFT turns back to The River.
            press(GLFW_KEY_D);
            assertTrue(GAME.frame().inHand().contains("The Sea"));
            press(GLFW_KEY_LEFT);
            assertTrue(GAME.frame().inHand().contains("The River"));
            // Holding the right button, the mouse looks about.
            float yaw = GAME.client.player.getYRot();
            GAME.move(200, 120);
            // Button 1 is GLFW's right button; the cursor moves 40 to the right while it is held,
            // which must raise the yaw.
            GAME.button(1, GLFW_PRESS);
            GAME.move(240, 120);
            GAME.button(1, GLFW_RELEASE);
            assertTrue(GAME.client.player.getYRot() > yaw, "turned right");
            GAME.client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            tick(1);
            assertTrue(GAME.frame().inHand().contains("Follow the water"), "seen from outside, in the player's hands");
            // Back to first person so the close on the bar sits where the click below expects it.
            GAME.client.options.setCameraType(CameraType.FIRST_PERSON);
            GAME.move(294, 58); // the bar's close, held up above the pages
            tick(1);
            click(294, 58);
            assertEquals(List.of(), GAME.frame().inHand(), "shut");
            // Shutting the cover removes the mark while the screen is still up.
            assertFalse(marked());
            press(GLFW_KEY_ESCAPE);
            assertNull(GAME.client.gui.screen());
            // Opened again by a mention while held, it is no longer read in hand.
            tick(20);
            GAME.use();
            tick(20);
            press(GLFW_KEY_SPACE);
            assertTrue(marked());
            GAME.chat("/folios mention example:pocket_book walks/river 0");
            press(GLFW_KEY_ESCAPE);
            // The mention took the book out of the player's hands, so closing it leaves the stack
            // unmarked.
            assertFalse(marked());
        });
    }

    private static boolean marked() {
        // True while the selected stack carries the READING component.
        return LOCAL.getInventory().getSelectedItem().has(FoliosRegistry.READING.get());
    }
}
