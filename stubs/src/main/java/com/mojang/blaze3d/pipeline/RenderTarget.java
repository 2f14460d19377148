// Stand-in for Mojang's RenderTarget: a colour (and optional depth) texture to draw into.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

public abstract class RenderTarget {
    // Usage bits of the textures: copy target (1), sampled (4), render attachment (8).
    private static final int COLOR_USAGE = 13;
    private static final int DEPTH_USAGE = 9;

    public int width;
    public int height;
    protected final String label;
    protected final boolean useDepth;
    protected final GpuFormat format;
    protected @Nullable GpuTexture colorTexture;
    protected @Nullable GpuTextureView colorTextureView;
    protected @Nullable GpuTexture depthTexture;
    protected @Nullable GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth, GpuFormat format) {
        this.label = label;
        this.useDepth = useDepth;
        this.format = format;
    }

    /** Recreates the textures at a new size. */
    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    /** Closes the textures. */
    public void destroyBuffers() {
        if (colorTextureView != null) colorTextureView.close();
        if (colorTexture != null) colorTexture.close();
        if (depthTextureView != null) depthTextureView.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = depthTexture = null;
        colorTextureView = depthTextureView = null;
    }

    /** Creates the colour texture, and the depth texture if this target has one. */
    protected void createBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        colorTexture = device.createTexture(() -> label + " / Color", COLOR_USAGE, format, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
        if (useDepth) {
            depthTexture = device.createTexture(() -> label + " / Depth", DEPTH_USAGE, GpuFormat.D32_FLOAT, width, height, 1, 1);
            depthTextureView = device.createTextureView(depthTexture);
        }
    }

    public @Nullable GpuTexture getColorTexture() {
        return colorTexture;
    }

    public @Nullable GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public @Nullable GpuTexture getDepthTexture() {
        return depthTexture;
    }
}
