/*
 * Covers what another mod can do with guides on the client: look books up, open entries, track
 * reading, unlock entries by flags and objective sources, add page element types and register link
 * schemes. Most checks go through `read`, which opens an entry and expects its text. Flags are set
 * back to false in `finally` blocks, because flags set here stay set for the tests that run after.
 */
package net.lannetra.folios.api.client;

import static net.lannetra.folios.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPageElements;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** What other mods do with guides from the client: find, open, unlock and extend them. */
class FoliosGuidesTest {
    private static final Identifier GUIDE = Identifier.parse("example:field_guide");
    private static final Identifier NOTEBOOK = Identifier.parse("test:notebook");

    @Test
    void guidesAreFoundOpenedReadAndUnlockedByAFlag() {
        // One tick first, so the books are loaded before they are looked up.
        tick(1);
        assertEquals("Field Guide", FoliosGuides.book(GUIDE).title().getString());
        // An id with no book gives null, not an exception.
        assertNull(FoliosGuides.book(Identifier.parse("nope:nothing")));
        assertTrue(FoliosGuides.books().stream().anyMatch(book -> book.id().equals(NOTEBOOK)));
        assertFalse(FoliosGuides.isRead(GUIDE, "mining/shelter"));
        read(GUIDE, "mining/shelter", "Walls of stone");
        assertTrue(FoliosGuides.isRead(GUIDE, "mining/shelter"));
        // `open` returns false for a locked entry and shows nothing, so the flag below is what
        // opens it.
        assertFalse(FoliosGuides.open(NOTEBOOK, "pages/flagged"));
        FoliosGuides.setFlag("test_open", () -> true);
        try {
            read(NOTEBOOK, "pages/flagged", "Open.");
        } finally {
            // The flag supplier is registered by name and replaced, not removed, so setting it
            // back to false is how the entry is locked again for later tests.
            FoliosGuides.setFlag("test_open", () -> false);
        }
    }

    @Test
    void aRegisteredSourceFeedsASourceObjective() {
        tick(1);
        // An array, because the lambda below can only capture an effectively final variable, while
        // the test still has to change the value it returns.
        float[] charge = {1};
        FoliosObjectives.register(Identifier.parse("test:charge"), player -> charge[0]);
        // With the source at 1, the entry stays locked; the message records the 1 of 3 progress
        // expected at this point.
        assertFalse(FoliosGuides.open(NOTEBOOK, "pages/charged"), "1 of 3");
        charge[0] = 3;
        // The registered source is asked again on each check, so raising the value to 3 opens the
        // entry with no new registration.
        read(NOTEBOOK, "pages/charged", "Full.");
    }

    @Test
    void aRegisteredPageElementShowsOnItsPage() {
        FoliosPageElements.register(Identifier.parse("test:stamp"), Stamp.CODEC);
        // The pages are read again after registering, so the stamped page can decode the new
        // `test:stamp` element type.
        GAME.reloadAssets();
        read(NOTEBOOK, "pages/stamped", "Inked");
    }

    @Test
    void aReservedLinkSchemeIsRefused() {
        // `entry` is a scheme the library keeps for itself, so registering it fails fast with an
        // exception.
        assertThrows(IllegalArgumentException.class, () -> FoliosLinks.register("entry", new FoliosLinks.Kind() {}));
    }

    /**
     * A page element with one string field; its codec reads `word` from the page JSON, and laying
     * it out yields one text draw of that word at (12, 40) in opaque black.
     */
    private record Stamp(String word) implements FoliosPageElement {
        static final MapCodec<Stamp> CODEC = RecordCodecBuilder.mapCodec(stamp -> stamp.group(
                Codec.STRING.fieldOf("word").forGetter(Stamp::word)).apply(stamp, Stamp::new));

        @Override
        public List<Laid> lay(FoliosLayout layout) {
            return List.of(painter -> painter.text(Component.literal(word), 12, 40, 0xFF000000));
        }
    }
}
