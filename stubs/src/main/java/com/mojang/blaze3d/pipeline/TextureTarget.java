// Stand-in for Mojang's TextureTarget: an off-screen render target.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

import org.jspecify.annotations.Nullable;

public class TextureTarget extends RenderTarget {
    public TextureTarget(@Nullable String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(label == null ? "TextureTarget" : label, useDepth, format);
        createBuffers(width, height);
    }
}
