/*
 * Checks the lettering on a book's cover. `rows` fits a title or subtitle into its plate,
 * shrinking it to fit and cutting it short when it is too long. `plateAt` finds which plate lies
 * under a point. `CoverMarkers.of` gives the markers of a model, or `NONE` when the model can't be
 * found. The helper `text` turns the laid-out rows back into strings for comparison.
 */
package net.lannetra.folios.internal.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lannetra.folios.TestGame;
import net.lannetra.folios.api.client.FoliosBook;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.junit.jupiter.api.Test;

/** The cover's lettering: set in the rows of its marker, and found under a point of the cover. */
class CoverMarkersTest {
    private static final Font FONT = new Font();
    /**
     * The one plate used by every case; its `width()` bounds the laid-out rows.
     */
    private static final FoliosBook.CoverText.Line PLATE = new FoliosBook.CoverText.Line(8F, 11F, 0.5F, 6F);

    @Test
    void letteringShrinksToItsRowsThenIsCutShort() {
        CoverMarkers.Rows one = rows(CoverMarkers.Kind.TITLE, "Field Guide");
        // A short title fits in one row as it is.
        assertEquals(List.of("Field Guide"), text(one.lines()));
        CoverMarkers.Rows shrunk = rows(CoverMarkers.Kind.TITLE, "The Field Guide to Every Ore, Stone and Gem Under the World, From Top to Bottom");
        // A long title gets a smaller scale and takes at most two rows.
        assertTrue(shrunk.lines().size() <= 2 && shrunk.scale() < one.scale(), "a long title shrinks into two rows");
        // Each row's width at its scale stays within the plate; the 0.001 allows for float
        // rounding.
        assertTrue(shrunk.lines().stream().allMatch(row -> FONT.width(row) * shrunk.scale() <= PLATE.width() + 0.001F));
        CoverMarkers.Rows cut = rows(CoverMarkers.Kind.SUBTITLE, "word ".repeat(60));
        // Sixty words can't fit as a subtitle, so the text stops after two rows.
        assertEquals(2, cut.lines().size());
        // The cut row ends in an ellipsis to show that text was dropped.
        assertTrue(text(cut.lines()).getLast().endsWith("…"));
    }

    @Test
    void aPointFindsThePlateUnderIt() {
        // Only the title marker is set; the other markers are null or empty.
        CoverMarkers.Markers markers = new CoverMarkers.Markers(new CoverMarkers.Marked(PLATE, 1F), null, null, List.of(), null);
        // The first point lies on the title plate, and the point just beside it finds nothing.
        assertEquals(CoverMarkers.Kind.TITLE, CoverMarkers.plateAt(markers, 10.9F, 11.2F));
        assertNull(CoverMarkers.plateAt(markers, 11.1F, 11F));
        // With `NONE` markers no point finds a plate.
        assertNull(CoverMarkers.plateAt(CoverMarkers.Markers.NONE, 8F, 11F));
        // A model that can't be found has no markers.
        assertEquals(CoverMarkers.Markers.NONE, CoverMarkers.of(Identifier.parse("example:item/missing")));
    }

    private static CoverMarkers.Rows rows(CoverMarkers.Kind kind, String words) {
        return CoverMarkers.rows(FONT, new CoverMarkers.Lettering(kind, Component.literal(words), PLATE, 1F));
    }

    private static List<String> text(List<FormattedCharSequence> rows) {
        return rows.stream().map(row -> {
            StringBuilder out = new StringBuilder();
            // Each character is added by codepoint, and returning true keeps the walk going to the
            // end of the row.
            row.accept((position, style, codepoint) -> {
                out.appendCodePoint(codepoint);
                return true;
            });
            return out.toString();
        }).toList();
    }
}
