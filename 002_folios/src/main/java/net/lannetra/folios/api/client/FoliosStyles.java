package net.lannetra.folios.api.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannetra.folios.internal.core.Folios;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;

import org.jspecify.annotations.Nullable;

/**
 * The styles of opening a book, and the registry that names them.
 *
 * @see FoliosReveals
 */
public final class FoliosStyles {
    /** Opens the book as a screen. */
    public static final Identifier SCREEN = Folios.rl("screen");

    /** Opens the book held in a hand. */
    public static final Identifier HANDHELD = Folios.rl("handheld");

    private static final Map<Identifier, Style> STYLES = new ConcurrentHashMap<>();

    private FoliosStyles() {
    }

    /**
     * A way of opening a book.
     */
    @FunctionalInterface
    public interface Style {
        void open(FoliosBook book, FoliosBook.@Nullable Location origin, @Nullable InteractionHand hand);
    }

    /**
     * Registers a style under {@code id}. A later registration for the same id replaces the earlier
     * one.
     */
    public static void register(Identifier id, Style style) {
        STYLES.put(id, style);
    }

    /** The style registered under {@code id}, or {@code null}. */
    public static @Nullable Style get(Identifier id) {
        return STYLES.get(id);
    }

    /**
     * Reads a written style id: a full identifier carries its own namespace, a bare one
     * belongs to Folios.
     */
    public static Identifier id(String written) {
        return written.indexOf(':') >= 0 ? Identifier.parse(written) : Folios.rl(written);
    }
}
