// Stand-in for Minecraft's Font: fixed metrics (every glyph 6 px wide, 9 px lines) with word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A {@code §} and the character after it are a formatting code and take no room. */
public class Font {
    /**
     * Every glyph counts as 6 px here, unlike Minecraft's Font, which asks its glyph providers for
     * each character's own width, so narrow letters such as i take less room there.
     */
    private static final int GLYPH_WIDTH = 6;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> GLYPH_WIDTH);

    public Font() {
    }

    public int width(String text) {
        int glyphs = 0;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint == '§' && index < text.length()) {
                index++;
                continue;
            }
            glyphs++;
        }
        return glyphs * GLYPH_WIDTH;
    }

    public int width(FormattedText text) {
        return width(Language.getInstance().getVisualOrder(text));
    }

    public int width(FormattedCharSequence text) {
        int[] glyphs = {0};
        text.accept((index, style, codePoint) -> {
            glyphs[0]++;
            return true;
        });
        return glyphs[0] * GLYPH_WIDTH;
    }

    /** Wraps the text into lines no wider than {@code width}. */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, width, Style.EMPTY)) lines.add(Language.getInstance().getVisualOrder(line));
        return lines;
    }

    /** The longest start of the text no wider than {@code width}. */
    public FormattedText substrByWidth(FormattedText text, int width) {
        return splitter.headByWidth(text, width, Style.EMPTY);
    }

    public String plainSubstrByWidth(String text, int width) {
        return plainSubstrByWidth(text, width, false);
    }

    /** The longest start of the text no wider than {@code width}, or with {@code tail} the longest end. */
    public String plainSubstrByWidth(String text, int width, boolean tail) {
        int room = width / GLYPH_WIDTH;
        if (!tail) {
            int index = 0;
            while (index < text.length()) {
                int codePoint = text.codePointAt(index);
                int size = Character.charCount(codePoint);
                if (codePoint == '§' && index + size < text.length()) {
                    index += size + 1;
                    continue;
                }
                if (room == 0) break;
                room--;
                index += size;
            }
            return text.substring(0, index);
        }
        int index = text.length();
        while (index > 0) {
            int codePoint = text.codePointBefore(index);
            int size = Character.charCount(codePoint);
            boolean code = index - size - 1 >= 0 && text.charAt(index - size - 1) == '§';
            if (code) {
                index -= size + 1;
                continue;
            }
            if (room == 0) break;
            room--;
            index -= size;
        }
        return text.substring(index);
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** How text drawn in the world shows through what is in front of it. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
