// Stand-in for Minecraft's Language: the loaded translations, by key, and the display order of text.
package net.minecraft.locale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

public class Language {
    private static Language instance = new Language(Map.of());

    private final Map<String, String> strings;

    public Language(Map<String, String> strings) {
        this.strings = new HashMap<>(strings);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    /** The translation, or the key itself. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }

    /**
     * The styled characters of {@code text}, left to right. A {@code §} and the character after it are a legacy
     * formatting code: they are not shown and change the style of what follows in the same piece.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        record Glyph(Style style, int codePoint) {}
        List<Glyph> glyphs = new ArrayList<>();
        text.visit((base, piece) -> {
            Style style = base;
            for (int index = 0; index < piece.length(); ) {
                int codePoint = piece.codePointAt(index);
                index += Character.charCount(codePoint);
                if (codePoint == '§' && index < piece.length()) {
                    ChatFormatting formatting = byCode(piece.charAt(index));
                    index++;
                    if (formatting != null) style = formatting == ChatFormatting.RESET ? base : style.applyFormat(formatting);
                    continue;
                }
                glyphs.add(new Glyph(style, codePoint));
            }
            return Optional.empty();
        }, Style.EMPTY);
        return sink -> {
            for (int index = 0; index < glyphs.size(); index++) {
                Glyph glyph = glyphs.get(index);
                if (!sink.accept(index, glyph.style(), glyph.codePoint())) return false;
            }
            return true;
        };
    }

    private static @Nullable ChatFormatting byCode(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatFormatting formatting : ChatFormatting.values()) if (formatting.getChar() == lower) return formatting;
        return null;
    }
}
