/*
 * Checks books as the packs supply them, read through the screen with `read`, `click` and `press`.
 * It covers an observed source that is sorted and filtered, an entry id that could be taken for a
 * book, an old-format book that is upgraded on load, and a page with an unknown type shown as an
 * error.
 */
package net.lannetra.folios.internal.client;

import static net.lannetra.folios.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Books as the packs give them. */
class FoliosLibraryTest {
    @Test
    void anObservedSourceShowsThePacksRowsSortedAndFiltered() {
        tick(1);
        // Highest first; Emerald lies above y 200.
        String shown = read(Identifier.parse("example:field_guide"), "mining/ores", "• Coal: near y 96 • Iron: near y 16 • Diamond: near y -59");
        // Emerald is in the pack table but is filtered out of this page.
        assertFalse(shown.contains("Emerald"), shown);
    }

    @Test
    void anEntryNamedBookStaysAnEntryOfItsGuide() {
        tick(1);
        read(Identifier.parse("test:notebook"), "pages/book", "Bound in cloth.");
    }

    @Test
    void aBookInTheOldFormatIsUpgradedAndRead() {
        // The guide is opened by command, since this book is reached with `/folios guide`.
        GAME.chat("/folios guide example:old_notes");
        tick(30);
        // Home goes to the book's front page, where the title and its categories show.
        press(GLFW.GLFW_KEY_HOME);
        assertShows("Old Notes", "Categories");
        click("Notes");
        click("The First Night");
        assertShows("Dig into a hillside");
        press(GLFW.GLFW_KEY_ESCAPE);
    }

    @Test
    void aPageOfAnUnknownTypeIsShownAsAnError() {
        tick(1);
        // A page whose type isn't known is shown as an error page that names the page and the
        // missing type, instead of failing the whole entry.
        read(Identifier.parse("test:notebook"), "pages/broken", "Error Page 1 couldn't be read: no page type test:nope");
    }
}
