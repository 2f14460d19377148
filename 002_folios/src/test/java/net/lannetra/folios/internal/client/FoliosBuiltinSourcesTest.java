/*
 * Checks the client's built-in source tables. `folios:quests` is followed through `FoliosSources`
 * while the local player completes a quest and then resets it. The second test calls
 * `FoliosBuiltinSources` directly for a table it doesn't have and for entries of books that don't
 * exist.
 */
package net.lannetra.folios.internal.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lannetra.folios.TestGame;
import net.lannetra.folios.api.FoliosQuests;
import net.lannetra.folios.api.FoliosSources;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The client's built-in tables, as an observe page reads them. */
class FoliosBuiltinSourcesTest {

    @Test
    void theQuestTableFollowsTheLocalPlayer() {
        Identifier quests = Identifier.parse("folios:quests");
        Identifier quest = Identifier.parse("example:first_steps");
        TestGame.tick(1);
        // The quest table is built in, so it exists without being loaded from a pack.
        assertTrue(FoliosSources.exists(quests));
        FoliosQuests.complete(TestGame.LOCAL, quest);
        // One tick, so the completion reaches the client's table.
        TestGame.tick(1);
        // The row's id is the quest id as a string, so the quest is matched with `toString()`.
        FoliosSources.Row row = FoliosSources.rows(quests).stream().filter(each -> each.id().equals(quest.toString())).findFirst().orElseThrow();
        // Field values are strings, so done reads as "true".
        assertEquals("true", row.field("done"));
        // The quest is reset, so later tests find it undone again.
        FoliosQuests.reset(TestGame.LOCAL, quest);
        TestGame.tick(1);
    }

    @Test
    void unknownTablesAndBooksHaveNoRows() {
        // `folios:books` is not a built-in table: `rows` gives null and `has` gives false.
        assertNull(FoliosBuiltinSources.rows(Identifier.parse("folios:books"), null));
        assertFalse(FoliosBuiltinSources.has(Identifier.parse("folios:books")));
        // An entries table for an unknown book, or for no book, gives an empty list rather than
        // null.
        assertEquals(List.of(), FoliosBuiltinSources.rows(Identifier.parse("folios:entries"), "example:nothing"));
        assertEquals(List.of(), FoliosBuiltinSources.rows(Identifier.parse("folios:entries"), null));
    }
}
