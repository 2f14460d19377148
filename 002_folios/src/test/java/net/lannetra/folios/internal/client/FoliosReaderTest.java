/*
 * Checks where a freshly built FoliosReader opens the field guide. A remembered entry that is
 * missing or locked, and a remembered spread in a missing category, each fall back to the "home"
 * landing, while a valid category spread is reopened. The finally clears the remembered spread so
 * other tests open at the landing.
 */
package net.lannetra.folios.internal.client;

import static org.junit.jupiter.api.Assertions.*;

import net.lannetra.folios.TestGame;
import net.lannetra.folios.api.client.FoliosBook;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class FoliosReaderTest {
    @Test
    void aRememberedPlaceThatIsGoneOrLockedFallsBackToTheLanding() {
        TestGame.tick(1);
        Identifier id = Identifier.parse("example:field_guide");
        FoliosMemory memory = FoliosMemory.of(id);
        try {
            memory.setLast(new FoliosBook.Location("basics/gone", 0));
            assertEquals("home", reopened(id));
            memory.setLast(new FoliosBook.Location("basics/keeper", 0));
            assertEquals("home", reopened(id));
            // Last is cleared so only the remembered spread decides where the reader opens.
            memory.setLast(null);
            memory.setLastSpread("category:gone", 2);
            assertEquals("home", reopened(id));
            memory.setLastSpread("category:mining", 0);
            assertEquals("category:mining", reopened(id));
        } finally {
            memory.setLastSpread(null, 0);
        }
    }

    private static String reopened(Identifier id) {
        // Builds the reader straight from the library's book and session, with null as the third
        // argument, and reads the chapter of the spot it starts on.
        return new FoliosReader(FoliosLibrary.book(id), FoliosLibrary.session(id), null).spot.chapter();
    }
}
