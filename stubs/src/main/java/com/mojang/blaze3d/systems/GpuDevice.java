// Stand-in for Mojang's GpuDevice: hands out plain texture objects and command encoders.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

public class GpuDevice {
    private final DeviceInfo info;
    private final CommandEncoder encoder = new CommandEncoder();

    public GpuDevice(DeviceInfo info) {
        this.info = info;
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Texture size must be positive, got " + width + "x" + height);
        // Only records the arguments in a plain object, with no GPU memory behind it, where the
        // game's device allocates a real texture.
        return new GpuTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    /** What the device reports about itself. */
    public record DeviceInfo(String name, boolean isZZeroToOne) {
    }
}
