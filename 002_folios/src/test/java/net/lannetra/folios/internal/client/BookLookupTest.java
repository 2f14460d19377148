/*
 * Tests the inventory lookup. When a carried book has an unlocked entry about the hovered item,
 * the tooltip gains a "Hold B" hint, and holding B opens the book at that entry. `carry` puts a
 * book in hotbar slot 0 and an item in slot 1. `hover` opens the inventory, hovers a slot and
 * returns the tooltip joined into one string, so the hint can be found with `contains`.
 */
package net.lannetra.folios.internal.client;

import static net.lannetra.folios.TestGame.GAME;
import static net.lannetra.folios.TestGame.LOCAL;
import static net.lannetra.folios.TestGame.assertShows;
import static net.lannetra.folios.TestGame.putBack;
import static net.lannetra.folios.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_B;
import static org.lwjgl.glfw.GLFW.GLFW_PRESS;
import static org.lwjgl.glfw.GLFW.GLFW_RELEASE;

import java.util.stream.Collectors;

import net.lannetra.folios.api.FoliosBooks;
import net.lannetra.folios.api.client.FoliosGuides;
import net.lannetra.folios.internal.client.paint.ScaledGuiItems;
import net.lannetra.folios.internal.client.screen.FoliosScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Hovering an item in the inventory while a carried book has an entry about it. */
class BookLookupTest {
    private static final String HINT = "Hold B to learn more";

    @Test
    void holdingBOverAnItemOpensTheEntryAboutIt() {
        putBack(() -> {
            // The field guide goes in slot 0 and coal in slot 1, so slot 1 is the item looked up.
            carry(FoliosBooks.createStack(Identifier.parse("example:field_guide")), new ItemStack(Items.COAL));
            assertTrue(hover(1).contains(HINT));
            // The key goes down, is held for 15 ticks, and is then released; a plain tap is not
            // what this checks.
            GAME.key(GLFW_KEY_B, GLFW_PRESS, 0);
            tick(15);
            GAME.key(GLFW_KEY_B, GLFW_RELEASE, 0);
            // Wait for the book screen to open and lay out its page before checking it.
            tick(30);
            assertInstanceOf(FoliosScreen.class, GAME.client.gui.screen());
            // The breadcrumb shows the category and then the entry, and the entry's text is about
            // coal.
            assertShows("Mining  ›  Ores", "Burns in a furnace");
            // The entry draws the coal with `ScaledGuiItems`, so at least one picture in the frame
            // has that type.
            assertTrue(GAME.frame().pictures().stream().anyMatch(ScaledGuiItems.State.class::isInstance), "the coal, drawn sharp at its scale");
        });
    }

    @Test
    void aBookItemOrALockedEntryIsNeverOffered() {
        // The notebook's "Bound" entry, locked by a flag, is about guide books and emeralds.
        putBack(() -> {
            carry(FoliosBooks.createStack(Identifier.parse("test:notebook")), new ItemStack(Items.EMERALD));
            // While its flag is false the entry is locked, so hovering the emerald offers no hint.
            assertFalse(hover(1).contains(HINT), "locked");
            FoliosGuides.setFlag("test_bound", () -> true);
            try {
                assertTrue(hover(1).contains(HINT), "open");
                // Slot 0 holds the notebook itself; even with the entry open, a book item is never
                // offered.
                assertFalse(hover(0).contains(HINT), "a book");
            } finally {
                // Turned back off in `finally`, so the entry is locked again for other tests even
                // if an assertion fails.
                FoliosGuides.setFlag("test_bound", () -> false);
            }
        });
    }

    private static void carry(ItemStack book, ItemStack item) {
        LOCAL.getInventory().setItem(0, book);
        LOCAL.getInventory().setItem(1, item);
        // One tick, so the client sees the new slot contents before a slot is hovered.
        tick(1);
    }

    /** The tooltip of a hotbar slot, in the inventory laid out as the game lays it. */
    private static String hover(int slot) {
        GAME.client.gui.setScreen(new InventoryScreen(GAME.client.player));
        GAME.hover(slot);
        // A tick after hovering, so the frame that is read has the tooltip drawn.
        tick(1);
        // Tooltip lines are joined with spaces, so the hint is found whatever line it falls on.
        return GAME.frame().tooltip().stream().map(GuiTextRenderState::string).collect(Collectors.joining(" "));
    }
}
