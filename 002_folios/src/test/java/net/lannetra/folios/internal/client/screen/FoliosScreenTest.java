/*
 * Drives the field guide on screen. It opens from a given item and by the /folios guide command,
 * turns pages with arrow keys, page keys and the wheel, follows tabs, the index and a link with
 * backspace back, searches, and lists a starred page under the star tab. open() and forget() clear
 * the remembered place and spread first, so every opening lands on the landing page.
 */
package net.lannetra.folios.internal.client.screen;

import static net.lannetra.folios.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import java.util.List;

import net.lannetra.folios.internal.client.FoliosMemory;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The sample book read on screen, from where a new reader starts: its landing page. */
class FoliosScreenTest {
    private static final String LANDING = "Notes for a first week";

    @Test
    void theBookOpensFromItsItemAndByCommand() {
        forget();
        // Gives a guide book whose component names the example field guide.
        GAME.chat("/give @s folios:guide_book[folios:guide_book=\"example:field_guide\"]");
        tick(1);
        GAME.use();
        tick(30);
        // The slot is emptied right after the use so the item doesn't stay for later tests.
        LOCAL.getInventory().setItem(LOCAL.getInventory().getSelectedSlot(), ItemStack.EMPTY);
        assertInstanceOf(FoliosScreen.class, GAME.client.gui.screen());
        assertShows(LANDING);
        press(GLFW_KEY_ESCAPE);
        open();
        press(GLFW_KEY_ESCAPE);
        // An unknown id gets exactly one chat line and no screen.
        assertEquals(List.of("No guide book with that id"), GAME.chat("/folios guide nope:nothing").stream().map(Component::getString).toList());
        tick(30);
        assertNull(GAME.client.gui.screen());
    }

    @Test
    void pagesTurnTabsLeadAndLinksGoAndComeBack() {
        open();
        press(GLFW_KEY_RIGHT);
        assertShows("Categories", "Basics", "Mining");
        press(GLFW_KEY_LEFT);
        assertShows(LANDING);
        press(GLFW_KEY_PAGE_DOWN);
        assertShows("Categories");
        press(GLFW_KEY_PAGE_UP);
        assertShows(LANDING);
        GAME.move(200, 120);
        // Wheel down (-1) turns forward, wheel up (1) turns back.
        GAME.scroll(-1);
        tick(30);
        assertShows("Categories");
        GAME.scroll(1);
        tick(30);
        assertShows(LANDING);
        click(365, 103); // the Mining tab
        assertShows("Ores", "A Small Shelter");
        click(365, 216); // the index tab
        assertShows("Index", "A Small Shelter", "First Steps", "Ores", "Welcome");
        // HOME goes to the landing and RIGHT to the categories, where the Basics category can be
        // clicked.
        press(GLFW_KEY_HOME);
        press(GLFW_KEY_RIGHT);
        click("Basics");
        click("Welcome");
        assertShows("Your first day");
        click(170, 128); // the link on "ores"
        assertShows("Where ores lie");
        // BACKSPACE returns from the linked entry to the one the link was on.
        press(GLFW_KEY_BACKSPACE);
        assertShows("Your first day");
        press(GLFW_KEY_HOME);
        assertShows(LANDING);
        press(GLFW_KEY_ESCAPE);
        assertNull(GAME.client.gui.screen());
    }

    @Test
    void searchListsTheHitsOfTwoLettersOrMore() {
        open();
        press(GLFW_KEY_F, GLFW_MOD_CONTROL);
        GAME.type("o");
        tick(30);
        // With one letter typed no search runs, so no hits are listed.
        assertFalse(screen().contains("Ores"), "one letter doesn't search");
        GAME.type("re");
        tick(30);
        // Typing adds to the query, making it "ore", which matches Ores and Welcome.
        assertShows("Search Ores Welcome");
        GAME.type("zzz");
        tick(30);
        // The query is now "orezzz", which matches nothing.
        assertShows("Nothing matches \"orezzz\".");
        press(GLFW_KEY_ESCAPE);
    }

    @Test
    void aStarredPageIsListedUnderTheStarTab() {
        open();
        click(365, 103); // the Mining tab
        click("Ores");
        star();
        click(365, 196); // the star tab, above the index
        assertShows("Bookmarks Ores");
        click("Ores");
        // Starring again removes the bookmark; BACKSPACE then goes back to the star tab, which is
        // now empty.
        star();
        press(GLFW_KEY_BACKSPACE);
        assertShows("Nothing bookmarked yet.");
        press(GLFW_KEY_ESCAPE);
    }

    private static void open() {
        forget();
        GAME.chat("/folios guide example:field_guide");
        tick(30);
        assertShows(LANDING);
    }

    private static void forget() {
        tick(1);
        FoliosMemory memory = FoliosMemory.of(Identifier.parse("example:field_guide"));
        // Both the last entry and the last spread are cleared, so the guide opens at its landing.
        memory.setLast(null);
        memory.setLastSpread(null, 0);
    }
}
