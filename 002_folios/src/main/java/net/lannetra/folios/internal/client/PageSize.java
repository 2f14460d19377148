package net.lannetra.folios.internal.client;

import net.minecraft.client.Minecraft;

/**
 * The scale pages are drawn at, derived from the window's automatic GUI scale so a page grows with the window.
 */
public final class PageSize {
    /** The largest factor a page is drawn at. */
    public static final float MOST = 2.5F;
    /** The share of the window width a held page may take. */
    private static final float HANDHELD_SPAN = 0.2F;
    /** The page's width in GUI pixels at factor 1. */
    private static final int NOMINAL_SPAN = 136;
    private static final float HANDHELD_PRINT = 1.5F;

    private PageSize() {
    }

    /**
     * How many times bigger than nominal the page draws: the automatic GUI scale over {@link #pixels()},
     * kept between 1 and {@link #MOST}.
     */
    public static float factor() {
        return Math.max(1.0F, Math.min(MOST, (float) auto() / pixels()));
    }

    /** The pixel scale the page is drawn with - at least one above the current GUI scale, at most the automatic one. */
    public static int pixels() {
        final int auto = auto();
        return Math.min(auto, Math.max(guiScale() + 1, (int) Math.ceil(auto / MOST)));
    }

    /** {@link #pixels()} relative to the current GUI scale. */
    public static float drawn() {
        return (float) pixels() / guiScale();
    }

    /** The GUI scale as a whole number, at least 1. */
    private static int guiScale() {
        return Math.max(1, Math.round((float) Minecraft.getInstance().getWindow().getGuiScale()));
    }

    private static int auto() {
        return Minecraft.getInstance().getWindow().calculateScale(0, Minecraft.getInstance().isEnforceUnicode());
    }

    /** The factor for a held page, capped so it takes no more than its share of the window width. */
    public static float handheldFactor() {
        final float readable = Minecraft.getInstance().getWindow().getWidth() * HANDHELD_SPAN / 204.0F;
        return Math.max(1.0F, Math.min(factor(), readable));
    }

    /** The page's width at a factor. */
    public static int width(final float factor) {
        return Math.round(NOMINAL_SPAN * Math.max(1.0F, factor));
    }

    public static int height(final float factor) {
        return Math.round(180.0F * Math.max(1.0F, factor));
    }
}
