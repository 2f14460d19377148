/*
 * Checks how book text is laid out and how its inline markup is read. `FoliosText.of` splits
 * markdown-like source into headings, rows and bullets that fit a width. `window` cuts out a band
 * of rows, and `plain`, `translation`, `isBlank` and `inline` handle bold, code, links, colours
 * and `{lang:...}` tags. The test font is 6 px per glyph, which makes every width below countable.
 */
package net.lannetra.folios.api.client.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.Test;

/** Book text: wrapping, alignment, windows and the inline tags (the stand-in font sets every glyph 6 px wide). */
class FoliosTextTest {
    private static final Font FONT = new Font();

    @Test
    void textWrapsIntoRowsAndBlocks() {
        // At 60 px the row holds 10 glyphs, so the paragraph wraps as "Coal sits", "near the",
        // "top of the", "world" and adds four rows after the heading.
        FoliosText text = FoliosText.of(FONT, "# Ores\nCoal sits near the top of the world\n\n- iron", 60, null);
        List<FoliosText.Line> lines = text.lines();
        assertEquals(FoliosText.Kind.HEADING, lines.getFirst().kind());
        assertTrue(lines.stream().allMatch(line -> FONT.width(line.text()) <= 60));
        FoliosText.Line bullet = lines.getLast();
        assertEquals(FoliosText.Kind.BULLET, bullet.kind());
        assertEquals("•", bullet.marker());
        // The bullet's text starts 8 px in, with the marker drawn in that space.
        assertEquals(8, bullet.x());
        // Rows 10 apart, a heading and a paragraph gap spaced further.
        assertEquals(List.of(0, 12, 22, 32, 42, 56), text.lineTops());
        // The window takes rows whose tops are from 22 up to but not including 42, that is the
        // rows at 22 and 32, and moves them so the first starts at 0.
        FoliosText window = text.window(22, 20);
        assertEquals(2, window.lines().size());
        assertEquals(0, window.lines().getFirst().y());
    }

    @Test
    void rowsAlignAcrossTheirBlock() {
        // "aaaa bbbb" is 9 glyphs, 54 px, and adding " cccc" makes 84 px, so the text wraps into a
        // 54 px row and a 24 px row.
        String words = "aaaa bbbb cccc";
        assertEquals(List.of(0, 0), xs(FoliosText.of(FONT, words, 60, FoliosAlign.LEFT)));
        // Centred: (60 − 54) / 2 = 3 and (60 − 24) / 2 = 18; right-aligned gives 6 and 36.
        assertEquals(List.of(3, 18), xs(FoliosText.of(FONT, words, 60, FoliosAlign.CENTER)));
        assertEquals(List.of(6, 36), xs(FoliosText.of(FONT, words, 60, FoliosAlign.RIGHT)));
        List<FoliosText.Line> justified = FoliosText.of(FONT, words, 60, FoliosAlign.JUSTIFY).lines();
        // The justified first row is spread to the full 60 px, while the block's last row is left
        // unspread.
        assertEquals(List.of(60, 0), justified.stream().map(FoliosText.Line::spread).toList());
    }

    @Test
    void inlineTagsStyleLinkAndTranslate() {
        // The loop key points at itself, which checks that a `{lang:...}` tag can't expand
        // forever.
        Language.inject(new Language(Map.of("example.ore", "**Ore** of %s", "example.loop", "{lang:example.loop}")));
        try {
            assertEquals("Ore of iron", FoliosText.plain(FoliosText.translation("example.ore", List.of("iron"), "?")));
            // A `{lang:...}` tag with no arguments leaves the `%s` as it is.
            assertEquals("Ore of %s", FoliosText.plain("{lang:example.ore}"));
            // Markup is stripped to its visible text, and a key with no translation is shown as
            // the key itself.
            assertEquals("bold code link missing.key", FoliosText.plain("**bold** `code` [link](entry:basics/start) {lang:missing.key}"));
            assertEquals("example.loop", FoliosText.plain("{lang:example.loop}"));
            // Bold markers around a space and a colour tag with no text count as blank.
            assertTrue(FoliosText.isBlank("** ** {#ff0000}{/}"));
            List<Style> styles = new java.util.ArrayList<>();
            FoliosText.inline("**a** [b](entry:basics/start) {#ff0000}c").visit((style, piece) -> {
                // Empty pieces are skipped, so the styles list follows the visible pieces: "a",
                // the space, "b", the space, "c".
                if (!piece.isEmpty()) styles.add(style);
                return java.util.Optional.empty();
            }, Style.EMPTY);
            assertTrue(styles.getFirst().isBold());
            // A link is carried as the style's insertion text, with the `LINK` prefix before the
            // target.
            assertEquals(FoliosText.LINK + "entry:basics/start", styles.get(2).getInsertion());
            assertEquals(0xFF0000, styles.getLast().getColor().getValue());
        } finally {
            // An empty language is injected afterwards, so the test keys don't stay loaded for
            // later tests.
            Language.inject(new Language(Map.of()));
        }
    }

    private static List<Integer> xs(FoliosText text) {
        return text.lines().stream().map(FoliosText.Line::x).toList();
    }
}
