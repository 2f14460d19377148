/*
 * Checks locked entries in the field guide and the `FoliosLock` conditions behind them. One test
 * drives the real screen: a secret entry shows as `???` until its advancement is awarded, and then
 * it reads normally. The other builds a lock from JSON and toggles flags to check that every
 * condition must hold and that a secret lock stays hidden while it is closed. Awarded advancements
 * and set flags are undone in `finally`.
 */
package net.lannetra.folios.api.client;

import static net.lannetra.folios.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Locked entries, and the conditions that open them. */
class FoliosLockTest {
    private static final Identifier BOOK = Identifier.parse("example:field_guide");

    @Test
    void theKeepersNoteOpensOnceTheGuideIsFound() {
        tick(1);
        AdvancementHolder found = GAME.server.getAdvancements().get(Identifier.parse("example:found_the_guide"));
        try {
            assertTrue(FoliosGuides.open(BOOK, "basics/welcome"));
            tick(30);
            // The point is where the Basics tab is drawn; the screen text is captured on that tab.
            click(365, 82); // the Basics tab
            // The text is taken before Escape closes the screen, since it can't be read
            // afterwards.
            String basics = screen();
            press(GLFW.GLFW_KEY_ESCAPE);
            // A locked entry in the list shows as `???`: its own title is hidden, while the open
            // First Steps entry is named.
            assertTrue(basics.contains("First Steps") && basics.contains("???") && !basics.contains("Keeper"), basics);
            assertFalse(FoliosGuides.open(BOOK, "basics/keeper"));
            GAME.award(LOCAL, found.id());
            tick(1);
            read(BOOK, "basics/keeper", "The Keeper's Note", "You found the guide");
        } finally {
            // Revoking the one criterion takes the advancement back, so later tests see the
            // Keeper's Note locked again.
            LOCAL.getAdvancements().revoke(found, "picked_up");
            tick(1);
        }
    }

    @Test
    void aLockNeedsEveryConditionAndASecretOneHidesUntilItOpens() {
        tick(1);
        // Two conditions: flag `test_a` must be true and flag `test_b` must be false (the `!`
        // negates). `secret` hides the lock while it is closed.
        JsonObject json = JsonParser.parseString("{\"requires\": [{\"flag\": \"test_a\"}, {\"flag\": \"!test_b\"}], \"secret\": true}").getAsJsonObject();
        FoliosLock lock = FoliosLock.read(json, BOOK);
        try {
            // With neither flag set, the first condition fails, so the lock is closed and, being
            // secret, also hidden.
            assertFalse(lock.isOpen() || lock.isVisible());
            FoliosGuides.setFlag("test_a", () -> true);
            // Now both conditions hold, so the lock opens and becomes visible in the same step.
            assertTrue(lock.isOpen() && lock.isVisible());
            // The same conditions, bound to a book that doesn't exist, never open.
            assertFalse(FoliosLock.read(json, Identifier.parse("test:missing")).isOpen(), "the lock of a missing book");
            FoliosGuides.setFlag("test_b", () -> true);
            // Setting `test_b` breaks the negated condition, so one failing condition is enough to
            // close and hide the lock again.
            assertFalse(lock.isOpen() || lock.isVisible());
        } finally {
            FoliosGuides.setFlag("test_a", () -> false);
            FoliosGuides.setFlag("test_b", () -> false);
        }
        // JSON with no conditions gives the shared `NONE` lock itself, not a new empty lock.
        assertSame(FoliosLock.NONE, FoliosLock.read(new JsonObject(), BOOK));
    }
}
