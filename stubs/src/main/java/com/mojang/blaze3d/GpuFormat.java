// Stand-in for Mojang's GpuFormat: pixel formats of GPU textures.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM,
    D32_FLOAT
}
