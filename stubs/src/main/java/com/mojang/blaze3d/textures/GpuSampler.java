// Stand-in for Mojang's GpuSampler: how a texture is sampled (edge mode and filter).
package com.mojang.blaze3d.textures;

public record GpuSampler(AddressMode addressMode, FilterMode filter) {
}
