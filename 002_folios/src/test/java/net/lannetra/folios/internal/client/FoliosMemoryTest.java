/*
 * Tests where a reader's marks are kept. The first test follows read marks, a bookmark and the
 * last place from the open client book to the server's per-player record, through a leave, and
 * back to the client on a new join. The second checks that a book kept per copy writes its marks
 * onto the item stack and not the player record. The third checks the bookmark cap. All three
 * share the running game and its LOCAL player; the second puts the emptied slot back in a finally
 * block.
 */
package net.lannetra.folios.internal.client;

import static net.lannetra.folios.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.lannetra.folios.api.FoliosBooks;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosGuides;
import net.lannetra.folios.internal.FoliosRecord;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** What the reader remembers: kept by the server for the player, or on the book copy. */
class FoliosMemoryTest {
    @Test
    void readMarksBookmarksAndThePlaceReachTheServerAndComeBackOnANewJoin() {
        tick(1);
        Identifier book = Identifier.parse("example:old_notes");
        // open must return true here, so the entry exists and is open to this player before
        // anything is marked.
        assertTrue(FoliosGuides.open(book, "notes/first_night"));
        tick(30);
        // star() bookmarks the page on show, which is the spread 0 Place expected on the server
        // below.
        star();
        // Leaving with the book open: it saves as it closes, and that reaches the server before the player leaves.
        GAME.leave(LOCAL);
        // Read straight after the leave, so this passes only if the save reached the server before
        // the player was removed.
        FoliosRecord kept = FoliosRegistry.PLAYER_PROGRESS.get(LOCAL).get(book);
        assertTrue(kept.read().contains("notes/first_night"));
        assertEquals(List.of(new FoliosRecord.Place("notes/first_night", 0)), kept.bookmarks());
        // Rejoining under the same name is what lets the server find the record and send it back.
        GAME.join(LOCAL.getName().getString(), 4);
        tick(1);
        assertTrue(FoliosGuides.isRead(book, "notes/first_night"));
        // The server's Place and the client's Location carry the same entry and spread, so one
        // bookmark comes back unchanged.
        assertEquals(List.of(new FoliosBook.Location("notes/first_night", 0)), FoliosMemory.of(book).bookmarks());
        assertEquals(new FoliosBook.Location("notes/first_night", 0), FoliosMemory.of(book).last());
    }

    @Test
    void aBookKeptPerCopyKeepsItsMarksOnTheStack() {
        Identifier book = Identifier.parse("test:notebook");
        int slot = LOCAL.getInventory().getSelectedSlot();
        // A per-copy book in the selected slot; the finally empties the slot again so later tests
        // start with an empty hand.
        LOCAL.getInventory().setItem(slot, FoliosBooks.createStack(book));
        tick(1);
        try {
            GAME.use();
            tick(30);
            click("Plain");
            star();
            press(GLFW.GLFW_KEY_ESCAPE);
            // getOrDefault with EMPTY keeps this from failing when the player has no record at all
            // for this book.
            assertEquals(List.of(), FoliosRegistry.PLAYER_PROGRESS.get(LOCAL).getOrDefault(book, FoliosRecord.EMPTY).bookmarks());
            // The marks are read off the stack now in the slot, since this book keeps them per
            // copy.
            FoliosRecord onStack = FoliosRegistry.BOOK_PROGRESS.get(LOCAL.getInventory().getItem(slot));
            assertEquals(List.of("pages/plain"), onStack.read());
            assertEquals(List.of(new FoliosRecord.Place("pages/plain", 0)), onStack.bookmarks());
        } finally {
            LOCAL.getInventory().setItem(slot, ItemStack.EMPTY);
            tick(30);
        }
    }

    @Test
    void bookmarksAreCappedByDroppingTheOldest() {
        tick(1);
        FoliosMemory memory = FoliosMemory.of(Identifier.parse("test:capped"));
        // Adds MAX_BOOKMARKS + 1 distinct places, entry0 to entryMAX. With a cap of N, N + 1 go
        // in, so exactly one must drop, and the asserts show it is entry0, the first added.
        for (int entry = 0; entry <= FoliosMemory.MAX_BOOKMARKS; entry++) memory.toggleBookmark(new FoliosBook.Location("entry" + entry, 0));
        assertEquals(FoliosMemory.MAX_BOOKMARKS, memory.bookmarks().size());
        assertFalse(memory.isBookmarked("entry0"));
        assertTrue(memory.isBookmarked("entry" + FoliosMemory.MAX_BOOKMARKS));
    }
}
