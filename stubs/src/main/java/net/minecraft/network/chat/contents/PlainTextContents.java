// Stand-in for Minecraft's PlainTextContents: a literal text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    PlainTextContents EMPTY = new LiteralContents("");

    static PlainTextContents create(String text) {
        return text.isEmpty() ? EMPTY : new LiteralContents(text);
    }

    /** A literal text, as given. */
    record LiteralContents(String text) implements PlainTextContents {}
}
