// Stand-in for Mojang's NativeImage: a width x height array of ARGB pixels.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /** A blank (fully transparent) image; {@code useCalloc} only says the memory starts zeroed. */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes an image (PNG and the other formats ImageIO knows). */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside the " + width + "x" + height + " image");
        return y * width + x;
    }

    /** The ARGB colour at a pixel. */
    public int getPixel(int x, int y) {
        return pixels[index(x, y)];
    }

    /** Sets the ARGB colour at a pixel. */
    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    /** Fills a rectangle with one ARGB colour. */
    public void fillRect(int x, int y, int width, int height, int argb) {
        for (int row = y; row < y + height; row++)
            for (int column = x; column < x + width; column++)
                setPixel(column, row, argb);
    }

    @Override
    public void close() {
        pixels = null;
    }
}
