/*
 * Tests FoliosSession against the example field guide. session() ticks once before taking the
 * session from FoliosLibrary. resolve is expected to accept "entry:" ids, bare entry ids,
 * "category:" ids and web links, giving null for unknown or locked targets. search is expected to
 * rank entries named by the query ahead of ones that only mention it, and to require every word.
 */
package net.lannetra.folios.internal.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.lannetra.folios.TestGame;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** What a link leads to, and what a search finds, in the sample book. */
class FoliosSessionTest {
    private static FoliosSession session() {
        TestGame.tick(1);
        return FoliosLibrary.session(Identifier.parse("example:field_guide"));
    }

    @Test
    void linksLeadToOpenEntriesAndCategoriesOnly() {
        FoliosSession session = session();
        assertEquals("mining/ores", session.resolve("entry:mining/ores").entry());
        // The "entry:" prefix is optional: a bare id resolves to the same entry.
        assertEquals("mining/ores", session.resolve("mining/ores").entry());
        assertEquals("mining", session.resolve("category:mining").category());
        assertEquals("https://docs.example/folios/", session.resolve("https://docs.example/folios/").url());
        // Unknown ids and locked entries both come back as null, so a caller can't tell one from
        // the other.
        assertNull(session.resolve("entry:mining/nothing"));
        assertNull(session.resolve("category:nothing"));
        assertNull(session.resolve("entry:basics/keeper"), "the keeper's note is locked");
    }

    @Test
    void searchPutsHitsByNameBeforeMentionsAndNeedsEveryWord() {
        FoliosSession session = session();
        // "First Steps" is named so; the other two only say "first" in their text.
        assertEquals(List.of("basics/first_steps", "mining/ores", "basics/welcome"), ids(session.search("First")));
        // With two words only welcome contains both, so first_steps and ores drop out.
        assertEquals(List.of("basics/welcome"), ids(session.search("first day")));
    }

    private static List<String> ids(List<FoliosSession.Found> found) {
        // Keeps only the entry ids, in the order search returned them.
        return found.stream().map(hit -> hit.entry().id()).toList();
    }
}
