// Stand-in for Minecraft's AbstractTexture: a GPU texture, its view and its sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

/**
 * Has no getter for the texture itself, unlike Minecraft's AbstractTexture, which offers
 * getTexture.
 */
public abstract class AbstractTexture implements AutoCloseable {
    protected @Nullable GpuTexture texture;
    protected @Nullable GpuTextureView textureView;
    protected @Nullable GpuSampler sampler;

    public GpuTextureView getTextureView() {
        if (textureView == null) throw new IllegalStateException("Texture view does not exist");
        return textureView;
    }

    public GpuSampler getSampler() {
        if (sampler == null) throw new IllegalStateException("Sampler does not exist");
        return sampler;
    }

    @Override
    public void close() {
        if (textureView != null) textureView.close();
        if (texture != null) texture.close();
        textureView = null;
        texture = null;
    }
}
