// Stand-in for Mojang's GpuTexture: a labelled texture of a given size and format.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuTexture[" + label + ", " + width + "x" + height + " " + format + "]";
    }
}
