/*
 * Exposes GuiGraphicsExtractor's private innerBlit, which draws a textured quad from an explicit
 * pipeline, texture view, sampler, screen bounds, UV range and packed color.
 */
package net.lannetra.folios.internal.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsInvoker {

    /**
     * Bounds come as x0, x1 then y0, y1, not x, y, width, height. UVs likewise come as u0, u1 then
     * v0, v1.
     */
    @Invoker("innerBlit")
    void folios$blit(RenderPipeline pipeline, GpuTextureView textureView, GpuSampler sampler, int x0, int x1, int y0, int y1, float u0, float u1, float v0, float v1, int color);
}
