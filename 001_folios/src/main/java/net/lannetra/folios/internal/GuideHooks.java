package net.lannetra.folios.internal;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.lannetra.coolcatcore.api.platform.Platform;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;

/**
 * Replaceable hooks for opening a book from an item and for naming a book and its author.
 *
 * <p>By default the item opens nothing, the name comes from the book id and the author from the
 * book's mod.
 */
public final class GuideHooks {
    private GuideHooks() {}

    /** Opens a book from an item held in the given hand. */
    public static BiConsumer<Identifier, InteractionHand> opener = (book, hand) -> {};

    /** Gives a book's shown name. */
    public static Function<Identifier, Component> names = GuideHooks::defaultName;

    /** Gives a book's written-by line. */
    public static Function<Identifier, Component> authors = GuideHooks::defaultAuthor;

    /** The book's author: its mod's display name, falling back to the namespace. */
    public static Component defaultAuthor(Identifier book) {
        String namespace = book.getNamespace();
        return Component.literal(Platform.getModName(namespace).orElseGet(
                () -> namespace.substring(0, 1).toUpperCase(Locale.ROOT)
                        + namespace.substring(1).replace('_', ' ')));
    }

    public static void openFromItem(Identifier book, InteractionHand hand) {
        opener.accept(book, hand);
    }

    /**
     * A book's default name. It is built from the final path segment: spaces for the underscores,
     * every word capitalised.
     *
     * <p>The name stays translatable, so a language file naming the book wins over the built
     * fallback.
     */
    public static Component defaultName(Identifier book) {
        String path = book.getPath();
        String last = path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
        StringBuilder shown = new StringBuilder();
        for (String word : last.split(" ")) {
            if (word.isEmpty()) continue;
            if (!shown.isEmpty()) shown.append(' ');
            shown.append(word.substring(0, 1).toUpperCase(Locale.ROOT))
                    .append(word.substring(1));
        }
        return Component.translatableWithFallback(
                "guide." + book.getNamespace() + '.' + path.replace('/', '.') + ".name",
                shown.toString());
    }

    /** A book's shown name, as given by {@link #names}. */
    public static Component bookName(Identifier book) {
        return names.apply(book);
    }

    /** A book's written-by line, as given by {@link #authors}. */
    public static Component bookAuthor(Identifier book) {
        return authors.apply(book);
    }
}
