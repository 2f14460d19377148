// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage that is uploaded on request.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    // Usage bits: copy target (1), sampled (4).
    private static final int USAGE = 5;

    private @Nullable NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        create(label, pixels.getWidth(), pixels.getHeight());
        upload();
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        create(label, width, height);
    }

    private void create(Supplier<String> label, int width, int height) {
        GpuDevice device = RenderSystem.getDevice();
        texture = device.createTexture(label, USAGE, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        textureView = device.createTextureView(texture);
        sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);
    }

    /** Sends the pixels to the GPU texture; here it only counts the uploads. */
    public void upload() {
        // A closed texture throws here, whereas Minecraft's DynamicTexture only logs a warning and
        // skips the upload.
        if (pixels == null || texture == null) throw new IllegalStateException("Uploading a closed texture");
        uploads++;
    }

    public NativeImage getPixels() {
        // Throws once closed, where Minecraft's getPixels returns null.
        if (pixels == null) throw new IllegalStateException("The texture is closed");
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
