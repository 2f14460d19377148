// Stand-in for Mojang's CommandEncoder: records GPU commands; here it only checks them and draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

public class CommandEncoder {
    public void clearColorAndDepthTextures(@Nullable GpuTexture colorTexture, Vector4fc clearColor, @Nullable GpuTexture depthTexture, double clearDepth) {
        if (colorTexture != null && colorTexture.isClosed()) throw new IllegalStateException("Clearing a closed texture " + colorTexture);
        if (depthTexture != null && depthTexture.isClosed()) throw new IllegalStateException("Clearing a closed texture " + depthTexture);
    }
}
