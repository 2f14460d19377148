// Stand-in for Minecraft's TextureSetup: the texture a GUI element samples, by id or by view and sampler.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public record TextureSetup(@Nullable Identifier location, @Nullable GpuTextureView texture, @Nullable GpuSampler sampler) {
    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(null, texture, sampler);
    }
}
