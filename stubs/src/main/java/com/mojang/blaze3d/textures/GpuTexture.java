// Stand-in for Mojang's GpuTexture: a labelled texture of a given size and format, keeping the texts last drawn into it.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

import java.util.List;

import net.minecraft.client.renderer.state.gui.GuiTextRenderState;

/**
 * Holds only a size, a format and a copy of the texts last given to setDrawn, with no GPU memory
 * behind it; close only sets a flag.
 */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private boolean closed;
    private List<GuiTextRenderState> drawn = List.of();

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

    /** The texts the GUI renderer last drew into this texture. */
    public List<GuiTextRenderState> drawn() {
        return drawn;
    }

    public void setDrawn(List<GuiTextRenderState> drawn) {
        this.drawn = List.copyOf(drawn);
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
