// Stand-in for Minecraft's StringSplitter: measures styled text and cuts it into lines that fit a width.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widths;

    public StringSplitter(WidthProvider widths) {
        this.widths = widths;
    }

    /** One styled character. */
    private record Glyph(Style style, int codePoint) {}

    private static List<Glyph> glyphs(FormattedText text, Style style) {
        List<Glyph> glyphs = new ArrayList<>();
        Language.getInstance().getVisualOrder(text)
                .accept((index, glyphStyle, codePoint) -> glyphs.add(new Glyph(glyphStyle.applyTo(style), codePoint)));
        return glyphs;
    }

    /** The glyphs {@code from} (inclusive) to {@code to} (exclusive) as text, one piece per run of equal style. */
    private static FormattedText text(List<Glyph> glyphs, int from, int to) {
        List<FormattedText> pieces = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Style runStyle = null;
        for (int index = from; index < to; index++) {
            Glyph glyph = glyphs.get(index);
            if (runStyle != null && !glyph.style().equals(runStyle)) {
                pieces.add(FormattedText.of(run.toString(), runStyle));
                run.setLength(0);
            }
            runStyle = glyph.style();
            run.appendCodePoint(glyph.codePoint());
        }
        if (runStyle != null) pieces.add(FormattedText.of(run.toString(), runStyle));
        return pieces.isEmpty() ? FormattedText.EMPTY : FormattedText.composite(pieces);
    }

    public float stringWidth(FormattedText text) {
        float width = 0;
        for (Glyph glyph : glyphs(text, Style.EMPTY)) width += widths.getWidth(glyph.codePoint(), glyph.style());
        return width;
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public FormattedText headByWidth(FormattedText text, int maxWidth, Style style) {
        List<Glyph> glyphs = glyphs(text, style);
        float width = 0;
        int end = 0;
        while (end < glyphs.size()) {
            Glyph glyph = glyphs.get(end);
            float next = width + widths.getWidth(glyph.codePoint(), glyph.style());
            if (next > maxWidth) break;
            width = next;
            end++;
        }
        return text(glyphs, 0, end);
    }

    /**
     * Cuts {@code text} into lines no wider than {@code maxWidth}, breaking after the last space that fits (the
     * space itself is dropped) or, in a word longer than the line, mid-word; a newline always breaks.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<Glyph> glyphs = glyphs(text, style);
        List<FormattedText> lines = new ArrayList<>();
        if (glyphs.isEmpty()) return lines;
        int start = 0;
        int lastSpace = -1;
        float width = 0;
        for (int index = 0; index < glyphs.size(); index++) {
            Glyph glyph = glyphs.get(index);
            if (glyph.codePoint() == '\n') {
                lines.add(text(glyphs, start, index));
                start = index + 1;
                lastSpace = -1;
                width = 0;
                continue;
            }
            float glyphWidth = widths.getWidth(glyph.codePoint(), glyph.style());
            if (width + glyphWidth > maxWidth && index > start && glyph.codePoint() != ' ') {
                if (lastSpace >= start) {
                    int end = lastSpace;
                    while (end > start && glyphs.get(end - 1).codePoint() == ' ') end--;
                    lines.add(text(glyphs, start, end));
                    start = lastSpace + 1;
                } else {
                    lines.add(text(glyphs, start, index));
                    start = index;
                }
                lastSpace = -1;
                width = 0;
                for (int at = start; at < index; at++) width += widths.getWidth(glyphs.get(at).codePoint(), glyphs.get(at).style());
            }
            if (glyph.codePoint() == ' ') lastSpace = index;
            width += glyphWidth;
        }
        lines.add(text(glyphs, start, glyphs.size()));
        return lines;
    }

    /** The width of one character in a style. */
    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
