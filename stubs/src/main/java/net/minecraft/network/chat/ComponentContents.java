// Stand-in for Minecraft's ComponentContents: what a component says, before its siblings.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    /** The text as shown. */
    String text();

    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return consumer.accept(text());
    }

    /** Visits the text in the given style; contents made of other components visit them in theirs. */
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text());
    }
}
