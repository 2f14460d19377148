// Stand-in for Minecraft's FormattedCharSequence: a sequence of styled characters, fed one by one to a sink.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds each character to the sink, in order; false once the sink has stopped it. */
    boolean accept(Sink sink);

    static FormattedCharSequence codepoint(int codePoint, Style style) {
        return sink -> sink.accept(0, style, codePoint);
    }

    /** The characters of {@code text}, all in {@code style}. */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int index = 0; index < text.length(); ) {
                int codePoint = text.codePointAt(index);
                if (!sink.accept(index, style, codePoint)) return false;
                index += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> kept = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence part : kept) if (!part.accept(sink)) return false;
            return true;
        };
    }

    /** Receives one character: its index in its run, its style and its code point; returns false to stop. */
    @FunctionalInterface
    interface Sink {
        boolean accept(int index, Style style, int codePoint);
    }
}
