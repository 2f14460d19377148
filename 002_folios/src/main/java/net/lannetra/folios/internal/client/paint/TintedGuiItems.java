package net.lannetra.folios.internal.client.paint;

/**
 * Carries the tint for GUI items drawn inside {@link #draw(int, Runnable)}, so item render
 * states can pick it up.
 */
public final class TintedGuiItems {
    private static int current = -1;

    private TintedGuiItems() {}

    /** Runs the draw with the given tint in force, restoring the previous one after. */
    public static void draw(int argb, Runnable draw) {
        int before = current;
        current = argb;
        try { draw.run(); }
        finally { current = before; }
    }

    /** The tint in force, or {@code -1} (opaque white) outside a drawn run. */
    public static int current() {
        return current;
    }

    /** Multiplies a tint's color channels by its alpha. */
    public static int premultiplied(int argb) {
        if (argb == -1) return -1;
        int alpha = argb >>> 24;
        int red = ((argb >> 16) & 0xFF) * alpha / 255;
        int green = ((argb >> 8) & 0xFF) * alpha / 255;
        int blue = (argb & 0xFF) * alpha / 255;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /** Implemented by render states that carry a tint. */
    public interface Tinted {
        int folios$tint();
    }
}
