// Stand-in for Mojang's Window: the game window's pixel size, GUI scale and GUI-scaled size.
package com.mojang.blaze3d.platform;

/** No real window: a handle of 0 unless given, and sizes set by the host. */
public class Window {
    private final long handle;
    private int width;
    private int height;
    private int guiScale;

    /** A window of {@code width} x {@code height} pixels, at the largest GUI scale that fits. */
    public Window(int width, int height) {
        this(0L, width, height);
    }

    public Window(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = calculateScale(0, false);
    }

    public long handle() {
        return handle;
    }

    /** Width in pixels. */
    public int getWidth() {
        return width;
    }

    /** Height in pixels. */
    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Pixels per GUI unit. */
    public int getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(int guiScale) {
        this.guiScale = Math.max(1, guiScale);
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil((double) width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil((double) height / guiScale);
    }

    /**
     * The largest scale, up to {@code wanted} (0 for no limit), that leaves at least 320 x 240 GUI units; with
     * {@code forceUnicode} an odd scale is raised to the next even one.
     */
    public int calculateScale(int wanted, boolean forceUnicode) {
        int scale = 1;
        while (scale != wanted && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }
}
