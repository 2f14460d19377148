/*
 * Exercises the server-facing side of books and quests through the running test game. Book stacks
 * are made by command or by `FoliosBooks.createStack` and read back with `bookOf`.
 * `FoliosBooks.open` sends a book to the local player. Quest completion is driven by advancements,
 * items and flags, and reported to listeners. The tests that open screens or fill slots close or
 * empty them before returning.
 */
package net.lannetra.folios.api;

import static net.lannetra.folios.TestGame.GAME;
import static net.lannetra.folios.TestGame.LOCAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.folios.TestGame;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The book item, and the server API that addons call: book stacks, opening books, and quests. */
class FoliosApiTest {
    private static final Identifier FIRST_STEPS = Identifier.parse("example:first_steps");

    @Test
    void aGivenBookIsNamedForItsGuideAndCreditsItsAuthors() {
        // The stack's book is set through the item component in the command, so the tooltip comes
        // from the book data and not from the stack's own name.
        GAME.chat("/give @s folios:guide_book[folios:guide_book=\"example:field_guide\"]");
        // One tick lets the given stack land in the player's inventory before the slot is read.
        TestGame.tick(1);
        int slot = LOCAL.getInventory().getSelectedSlot();
        try {
            GAME.client.gui.setScreen(new InventoryScreen(GAME.client.player));
            GAME.hover(slot);
            // The tooltip holds exactly two lines, the guide's title and then its author credit,
            // so any extra tooltip line fails this.
            assertEquals(List.of("Field Guide", "Kept by The Keeper"), GAME.frame().tooltip().stream().map(GuiTextRenderState::string).toList());
        } finally {
            // Closing the screen and emptying the slot in `finally` stops the given book from
            // leaking into later tests, even when the assertion fails.
            GAME.client.gui.setScreen(null);
            LOCAL.getInventory().setItem(slot, ItemStack.EMPTY);
        }
    }

    @Test
    void theServerOpensABookAtAnEntry() {
        FoliosBooks.open(LOCAL, Identifier.parse("example:field_guide"), "mining/ores");
        // The entry is sent from the server, so the client needs some ticks to receive it and open
        // the screen before its text is checked.
        TestGame.tick(30);
        TestGame.assertShows("Where ores lie");
        TestGame.press(GLFW.GLFW_KEY_ESCAPE);
    }

    @Test
    void aBookStackNamesItsBook() {
        Identifier book = Identifier.parse("example:field_guide");
        assertEquals(book, FoliosBooks.bookOf(FoliosBooks.createStack("example:field_guide")));
        // A stack of any item can carry a book id: here a plain vanilla book gets one and reports
        // it back.
        assertEquals(book, FoliosBooks.bookOf(FoliosBooks.createStack(Items.BOOK, book)));
        // A vanilla book with no book id, and the empty stack, both give null rather than an id.
        assertNull(FoliosBooks.bookOf(new ItemStack(Items.BOOK)));
        assertNull(FoliosBooks.bookOf(ItemStack.EMPTY));
    }

    @Test
    void questsCompleteFromFlagsAndTellTheListeners() {
        ServerPlayer player = TestGame.join(0);
        List<Identifier> completed = new ArrayList<>();
        // The listener ignores other players, so only this player's completions are counted and
        // `completed` stays exact.
        FoliosQuests.onCompleted((who, quest) -> { if (who == player) completed.add(quest); });
        TestGame.GAME.award(player, Identifier.parse("example:found_the_guide"));
        TestGame.GAME.give(player, new ItemStack(Items.COAL, 4));
        TestGame.tick(1);
        // The advancement and the coal are not enough by themselves: the quest stays open until
        // the flag below is set too.
        assertFalse(FoliosQuests.isDone(player, FIRST_STEPS));
        FoliosQuests.setFlag(player, "met_the_keeper", true);
        TestGame.tick(1);
        assertTrue(FoliosQuests.isDone(player, FIRST_STEPS));
        // The listener fired once, for this quest only; a second call would leave two entries and
        // fail here.
        assertEquals(List.of(FIRST_STEPS), completed);
    }
}
