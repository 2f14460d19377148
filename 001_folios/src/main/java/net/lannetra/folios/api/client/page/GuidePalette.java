package net.lannetra.folios.api.client.page;

/**
 * The colors a guide renderer uses: an ARGB value per role.
 */
public record GuidePalette(int paper, int text, int muted, int heading, int accent, int link, int panel, int line) {

    /** {@code color} with its alpha replaced by {@code alpha}. */
    public static int alpha(int color, int alpha) {
        return (alpha & 0xFF) << 24 | (color & 0xFFFFFF);
    }

    /** The color {@code fraction} of the way from {@code from} to {@code to}, per channel. */
    public static int mix(int from, int to, float fraction) {
        int a = Math.round((from >>> 24) + ((to >>> 24) - (from >>> 24)) * fraction);
        int r = Math.round((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * fraction);
        int g = Math.round((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * fraction);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * fraction);

        return a << 24 | r << 16 | g << 8 | b;
    }
}
