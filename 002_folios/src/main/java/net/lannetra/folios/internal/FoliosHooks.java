package net.lannetra.folios.internal;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;

import org.jspecify.annotations.Nullable;

/**
 * Folios' plugin seams: settable hooks, each with a working default, and a single
 * call at the point of use.
 */
public final class FoliosHooks {

    /** Opens a book for the given hand. Does nothing by default. */
    public static BiConsumer<Identifier, InteractionHand> opener = (book, hand) -> {};

    /** The book's name. Defaults to {@link #defaultName}. */
    public static Function<Identifier, Component> names = FoliosHooks::defaultName;

    /** An attribution line per book, or null. */
    public static Function<Identifier, @Nullable Component> credits = book -> null;

    private FoliosHooks() {}

    public static void openFromItem(Identifier id, InteractionHand hand) {
        opener.accept(id, hand);
    }

    public static Component bookName(Identifier id) {
        return names.apply(id);
    }

    public static @Nullable Component bookCredit(Identifier id) {
        return credits.apply(id);
    }

    /** A lang key for the book, falling back to its path's last segment in title case. */
    public static Component defaultName(Identifier id) {
        String path = id.getPath();
        String stem = path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
        /* Title case by hand: one word at a time, first letter up and the rest untouched. */
        StringBuilder title = new StringBuilder();
        for (String word : stem.split(" ")) {
            if (word.isEmpty()) continue;
            if (!title.isEmpty()) title.append(' ');
            title.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.translatableWithFallback("folios." + id.getNamespace() + "." + path.replace('/', '.') + ".name", title.toString());
    }
}
