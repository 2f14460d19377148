package net.lannetra.folios.api.client.page;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Horizontal alignment for guide text blocks
 */
public enum FoliosAlign {

    LEFT, CENTER, RIGHT, JUSTIFY;

    /**
     * Resolves an authored name ("left", "center"/"centre", "right" and "justify") to an alignment, or
     * {@code null} for an unknown name
     *
     * @param name authored alignment name, case-insensitive
     * @return the matching alignment, or {@code null} when the name is not recognised
     */
    public static @Nullable FoliosAlign named(final String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "left" -> LEFT;
            case "center", "centre" -> CENTER;
            case "right" -> RIGHT;
            case "justify" -> JUSTIFY;
            default -> null;
        };
    }

    /**
     * The horizontal offset that places a run of the given width within the available row under
     * this alignment
     *
     * <p>Justify centers the run, the same as {@link #CENTER}.
     *
     * @param available the width the block is aligned within
     * @param used the width the aligned content occupies
     * @return the offset from the left margin that aligns the content under this setting
     */
    public int offset(final int available, final int used) {
        return switch (this) {
            case LEFT -> 0;
            case CENTER, JUSTIFY -> (available - used) / 2;
            case RIGHT -> available - used;
        };
    }
}
