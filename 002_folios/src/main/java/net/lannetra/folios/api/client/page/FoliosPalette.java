package net.lannetra.folios.api.client.page;

/**
 * The colors a printed page is drawn in
 *
 * @param paper the page's ground.
 * @param text the page's writing.
 * @param muted secondary text.
 * @param heading headings.
 * @param accent the accent color.
 * @param link links.
 * @param panel the ground of inset panels.
 * @param line rules and lines.
 */
public record FoliosPalette(int paper, int text, int muted, int heading, int accent, int link, int panel, int line) {

    /**
     * The color with its alpha replaced by the low byte of {@code alpha}
     */
    public static int alpha(final int color, final int alpha) {
        return (alpha & 0xFF) << 24 | (color & 0x00FF_FFFF);
    }

    /**
     * Linear blend between two ARGB colors, alpha included, at {@code t}
     */
    public static int mix(final int a, final int b, final float t) {
        final int alpha = Math.round((a >>> 24) + ((b >>> 24) - (a >>> 24)) * t);
        final int red = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        final int green = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        final int blue = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
